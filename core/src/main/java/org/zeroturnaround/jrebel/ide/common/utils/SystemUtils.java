package org.zeroturnaround.jrebel.ide.common.utils;

import org.zeroturnaround.eclipse.BrowserUtil;

/**
 * Small system helpers.
 */
public class SystemUtils {

  /** Opens the link in the browser; a failure is only logged. */
  public static void silentBrowseLink(String url) {
    BrowserUtil.openUrlInExternalBrowser(url);
  }

  /** The name with every character other than letters, digits, '.', '-' and '_' made '_'. */
  public static String ensurePathAndURLSafeName(String name) {
    return name.replaceAll("[^A-Za-z0-9._-]", "_");
  }
}
