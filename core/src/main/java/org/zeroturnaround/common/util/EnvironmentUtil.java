package org.zeroturnaround.common.util;

import java.io.File;

/**
 * Facts about the machine the IDE runs on.
 */
public class EnvironmentUtil {

  public static boolean isWindows() {
    return File.separatorChar == '\\';
  }

}
