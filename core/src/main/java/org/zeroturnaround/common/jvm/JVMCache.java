package org.zeroturnaround.common.jvm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The VMs the user pointed at, with their Java versions. A VM whose home has no release file is
 * asked for its version once (java -version); the answer is kept in jvm-versions.properties in the
 * given folder until the executable changes.
 */
public class JVMCache {

  private static final Map<File, JVMCache> instances = new HashMap<File, JVMCache>();
  private static final Pattern VERSION = Pattern.compile("version \"([^\"]+)\"");

  private final File file;
  private final Properties versions = new Properties();
  private final Map<String, JavaVM> vms = new HashMap<String, JavaVM>();

  private JVMCache(File dir) {
    this.file = new File(dir, "jvm-versions.properties");
    if (file.isFile()) {
      try (InputStream in = Files.newInputStream(file.toPath())) {
        versions.load(in);
      } catch (IOException e) {
        // starts empty
      }
    }
  }

  public static synchronized JVMCache getInstance(File dir) {
    return instances.computeIfAbsent(dir, JVMCache::new);
  }

  /**
   * The VM of a java executable.
   */
  public synchronized JavaVM getJavaExeJVM(String javaExe) {
    return vms.computeIfAbsent(javaExe, path -> withVersion(new JavaVM(path)));
  }

  /**
   * The VM of a Java home (JDK or JRE folder).
   */
  public synchronized JavaHomeJVM getJavaHomeJVM(String javaHome) {
    return (JavaHomeJVM) vms.computeIfAbsent(new File(javaHome).getAbsolutePath() + File.separator, path -> withVersion(new JavaHomeJVM(new File(javaHome))));
  }

  private JavaVM withVersion(JavaVM vm) {
    if (vm.getMajorVersion() > 0) {
      return vm;
    }
    File exe = new File(vm.pathToJavaExe()).getAbsoluteFile();
    String key = exe.getPath() + "@" + exe.lastModified();
    String known = versions.getProperty(key);
    if (known == null && exe.isFile()) {
      int major = askVersion(exe);
      if (major > 0) {
        known = String.valueOf(major);
        versions.setProperty(key, known);
        save();
      }
    }
    if (known != null) {
      vm.majorVersion = Integer.parseInt(known);
    }
    return vm;
  }

  private static int askVersion(File exe) {
    try {
      Process process = new ProcessBuilder(exe.getPath(), "-version").redirectErrorStream(true).start();
      String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      process.waitFor(10, TimeUnit.SECONDS);
      Matcher m = VERSION.matcher(output);
      return m.find() ? JavaVM.parseMajorVersion(m.group(1)) : -1;
    } catch (IOException e) {
      return -1;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return -1;
    }
  }

  private void save() {
    file.getParentFile().mkdirs();
    try (OutputStream out = Files.newOutputStream(file.toPath())) {
      versions.store(out, null);
    } catch (IOException e) {
      // asked again next time
    }
  }

}
