package org.zeroturnaround.jrebel.ide.common.utils;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.ide.common.ui.activation.IDEContextType;

/**
 * Web pages the licence screens link to.
 */
public class WebLink {

  public static final String JREBEL_EULA = "https://vendor.example/software/eula/";

  /** Where a user whose trial ended asks for more time: the sales page. */
  public static String getJrebelExtendTrialLink(LicensingStatus status) {
    return "http://sales.vendor.example/?source=eclipse-config";
  }

  public static String getOfflineRegistrationLink(IDEContextType context) {
    return "http://vendor.example/software/offline-registration/?source=" + context.name().toLowerCase() + "-config";
  }
}
