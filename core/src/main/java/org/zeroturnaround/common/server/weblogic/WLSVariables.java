package org.zeroturnaround.common.server.weblogic;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.util.EnvironmentUtil;

/**
 * What the start scripts of a WebLogic domain set up. They are run the way the domain's start
 * script runs them, and the variables read afterwards.
 */
public class WLSVariables {

  private final Maybe<File> installLocation;
  private final File domainDir;
  private final File tmpDir;

  /**
   * @param installLocation the WebLogic installation, when known: its commEnv script is the fallback
   * @param tmpDir where the helper script for Windows is written
   */
  public WLSVariables(Maybe<File> installLocation, File domainDir, File tmpDir) {
    this.installLocation = installLocation;
    this.domainDir = domainDir;
    this.tmpDir = tmpDir;
  }

  /**
   * JAVA_HOME as setDomainEnv (or else the installation's commEnv) sets it, when that folder
   * exists.
   */
  public Maybe<String> getJavaHome() {
    for (File script : getScripts()) {
      if (script.isFile()) {
        String javaHome = readVariable(script, "JAVA_HOME");
        if (!javaHome.isEmpty() && new File(javaHome).isDirectory()) {
          return Maybe.some(javaHome);
        }
      }
    }
    return Maybe.none();
  }

  private List<File> getScripts() {
    String ext = EnvironmentUtil.isWindows() ? ".cmd" : ".sh";
    List<File> scripts = new ArrayList<File>();
    scripts.add(new File(domainDir, "bin/setDomainEnv" + ext));
    if (installLocation.isDefined()) {
      scripts.add(new File(installLocation.get(), "wlserver/common/bin/commEnv" + ext));
      scripts.add(new File(installLocation.get(), "common/bin/commEnv" + ext));
    }
    return scripts;
  }

  private String readVariable(File script, String name) {
    try {
      ProcessBuilder builder;
      if (EnvironmentUtil.isWindows()) {
        File helper = new File(tmpDir, "wls-env.cmd");
        tmpDir.mkdirs();
        Files.writeString(helper.toPath(), "@call \"" + script + "\" >nul 2>&1\r\n@echo %" + name + "%\r\n", Charset.defaultCharset());
        builder = new ProcessBuilder("cmd", "/c", helper.getPath());
      } else {
        builder = new ProcessBuilder("sh", "-c", ". \"$0\" >/dev/null 2>&1; printf %s \"$" + name + "\"", script.getPath());
      }
      Process process = builder.directory(domainDir.isDirectory() ? domainDir : null).redirectInput(ProcessBuilder.Redirect.from(nullFile())).start();
      String value = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset()).trim();
      process.waitFor(30, TimeUnit.SECONDS);
      return value.equals("%" + name + "%") ? "" : value;
    } catch (IOException e) {
      return "";
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return "";
    }
  }

  private static File nullFile() {
    return new File(EnvironmentUtil.isWindows() ? "NUL" : "/dev/null");
  }

}
