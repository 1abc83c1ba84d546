/*
 * Checks once, when the class is initialized, whether the m2e core plugin class can be loaded, and
 * keeps that answer so callers can avoid touching m2e types when it is absent.
 */
package org.zeroturnaround.eclipse.maven;

import org.zeroturnaround.jrebel.client.logger.Log;

public class MavenIntegrationChecker {

  private static final Log log = Log.getInstance(MavenIntegrationChecker.class);
  private static final boolean IS_SUPPORTED = hasMavenPlugin();

  public static boolean isSupported() {
    return IS_SUPPORTED;
  }

  private static boolean hasMavenPlugin() {
    if (!hasClass("org.eclipse.m2e.core.MavenPlugin")) {
      log.debug("Not found org.eclipse.m2e.core.MavenPlugin");
      return false;
    }
    return true;
  }

  private static boolean hasClass(String name) {
    try {
      Class.forName(name);
      return true;
    } catch(ClassNotFoundException cnfe) {
    }
    return false;
  }

}
