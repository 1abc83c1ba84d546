package org.zeroturnaround.eclipse.util;

import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;

/**
 * The latest known licence for code that must not wait: the watched status, read once when none is
 * known yet.
 */
public class LicenseStatusProvider {

  private static final LicenseStatusProvider instance = new LicenseStatusProvider();

  public static LicenseStatusProvider getInstance() {
    return instance;
  }

  public boolean hasLicense() {
    return getStatus().isValid();
  }

  /** The licence info, or null when there is no licence. */
  public Licensing.SDKLicenseInfo getLatestLicenseInfo() {
    return getStatus().license;
  }

  private LicensingStatus getStatus() {
    LicensingStatus status = Watcher.getLastLicensingStatus();
    return status != null ? status : JRebel.getEmbeddedLicensing().getLicensingStatus();
  }
}
