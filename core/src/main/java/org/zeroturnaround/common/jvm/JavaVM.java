package org.zeroturnaround.common.jvm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A Java VM, known by the path of its java executable.
 */
public class JavaVM {

  private final String javaExe;

  public JavaVM(String pathToJavaExe) {
    this.javaExe = pathToJavaExe;
  }

  /**
   * The VM of the Java home (JDK or JRE folder) at the given path.
   */
  public static JavaVM getJavaJVM(String javaHome) {
    return new JavaHomeJVM(new File(javaHome));
  }

  public String pathToJavaExe() {
    return javaExe;
  }

  /**
   * Whether this is an IBM J9 or OpenJ9 VM: its release file names one of them, or its home has the
   * j9vm folder such VMs ship.
   */
  public boolean isIBM() {
    File home = getHome();
    if (home == null) {
      return false;
    }
    for (String j9vm : new String[] { "lib/j9vm", "bin/j9vm", "jre/bin/j9vm" }) {
      if (new File(home, j9vm).isDirectory()) {
        return true;
      }
    }
    File release = new File(home, "release");
    try {
      String text = release.isFile() ? Files.readString(release.toPath()) : "";
      return text.contains("IBM") || text.toLowerCase().contains("openj9");
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * The folder above the executable's bin folder.
   */
  protected File getHome() {
    File bin = new File(javaExe).getAbsoluteFile().getParentFile();
    return bin == null ? null : bin.getParentFile();
  }

  @Override
  public String toString() {
    return javaExe;
  }

}
