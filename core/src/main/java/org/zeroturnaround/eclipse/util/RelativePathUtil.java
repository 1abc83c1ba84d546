package org.zeroturnaround.eclipse.util;

import java.io.File;
import java.nio.file.Path;

/**
 * Paths relative to a folder, for showing them to the user.
 */
public class RelativePathUtil {

  /** The path of file relative to base, with '/' separators ("" for base itself). */
  public static String getRelativePath(File base, File file) {
    Path from = base.getAbsoluteFile().toPath().normalize();
    Path to = file.getAbsoluteFile().toPath().normalize();
    return from.relativize(to).toString().replace(File.separatorChar, '/');
  }
}
