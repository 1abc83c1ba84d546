package org.zeroturnaround.jrebel.client.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.common.util.EnvironmentUtil;

/**
 * Windows paths without blanks, for places that split arguments at blanks.
 */
public class ShortFilenameUtil {

  /**
   * On Windows, the 8.3 short form of a path with blanks (as cmd's %~s gives it), or the path itself
   * when the file system keeps no short names; elsewhere, and for paths without blanks, the path.
   */
  public static String ifWindowsReplaceSpacesWithShortNames(String path) {
    if (path == null || !path.contains(" ") || !EnvironmentUtil.isWindows() || !new File(path).exists()) {
      return path;
    }
    try {
      Process process = new ProcessBuilder("cmd", "/c", "for %I in (\"" + path + "\") do @echo %~sI").start();
      String shortPath = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset()).trim();
      process.waitFor(10, TimeUnit.SECONDS);
      return shortPath.isEmpty() || shortPath.contains(" ") ? path : shortPath;
    } catch (IOException e) {
      return path;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return path;
    }
  }

}
