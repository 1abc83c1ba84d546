package org.zeroturnaround.common.jvm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * A Java VM, known by the path of its java executable.
 */
public class JavaVM {

  private final String javaExe;
  /**
   * The Java major version; 0 while not looked up, -1 when it cannot be told.
   */
  int majorVersion;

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
   * The Java major version (8, 11, 17, ...) that the release file of the VM's home names, or -1
   * when it cannot be told. JVMCache also asks the VM itself.
   */
  public int getMajorVersion() {
    if (majorVersion == 0) {
      majorVersion = -1;
      File release = getHome() == null ? null : new File(getHome(), "release");
      if (release != null && release.isFile()) {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(release.toPath())) {
          properties.load(in);
          majorVersion = parseMajorVersion(properties.getProperty("JAVA_VERSION", "").replace("\"", ""));
        } catch (IOException e) {
          // unknown
        }
      }
    }
    return majorVersion;
  }

  /**
   * "1.8.0_292" is 8, "17.0.2" is 17; -1 for what is no version.
   */
  public static int parseMajorVersion(String version) {
    String[] parts = version.split("[._+-]");
    try {
      int major = Integer.parseInt(parts[0]);
      return major == 1 && parts.length > 1 ? Integer.parseInt(parts[1]) : major;
    } catch (NumberFormatException e) {
      return -1;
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
