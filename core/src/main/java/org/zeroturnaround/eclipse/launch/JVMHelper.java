package org.zeroturnaround.eclipse.launch;

import java.io.File;

public class JVMHelper {

  /**
   * The java executable of a Java home (bin/java.exe on Windows, else bin/java).
   */
  public static String getPathToJava(File javaHome) {
    File exe = new File(javaHome, "bin/java.exe");
    return (exe.isFile() ? exe : new File(javaHome, "bin/java")).getPath();
  }

}
