package org.zeroturnaround.jrebel.client.common;

import java.util.Locale;

/**
 * Facts about the machine the IDE runs on.
 */
public class EnvironmentUtil {

  public static boolean isLinux() {
    return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).contains("linux");
  }
}
