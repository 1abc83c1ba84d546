package org.zeroturnaround.common.jvm;

import java.io.File;

/**
 * A Java VM known by its Java home, the JDK or JRE folder that holds bin/java.
 */
public class JavaHomeJVM extends JavaVM {

  public final File javaHome;

  public JavaHomeJVM(File javaHome) {
    super(javaExe(javaHome).getPath());
    this.javaHome = javaHome;
  }

  /**
   * Whether the folder at path is a Java home, i.e. has bin/java or bin/java.exe.
   */
  public static boolean isValid(String path) {
    return javaExe(new File(path)).isFile();
  }

  @Override
  protected File getHome() {
    return javaHome;
  }

  private static File javaExe(File javaHome) {
    File exe = new File(javaHome, "bin/java.exe");
    return exe.isFile() ? exe : new File(javaHome, "bin/java");
  }

}
