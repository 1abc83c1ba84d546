package org.zeroturnaround.eclipse;

import java.net.URL;

import org.eclipse.ui.PlatformUI;

/**
 * Opens links in the browser the user chose for external links in the workbench preferences.
 */
public class BrowserUtil {

  private static final RebelLog log = RebelLog.getInstance(BrowserUtil.class);

  public static void openUrlInExternalBrowser(String url) {
    try {
      PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL(url));
    } catch (Exception e) {
      log.error("Could not open {} in the external browser", url, e);
    }
  }

}
