/*
 * Gives each test a new temporary folder and builds file trees in it shaped like server
 * installations, which the rule solver recognises by their scripts, jars and configuration files.
 * Tests call tomcat() or glassfish() to lay out a server, detect() to obtain its single
 * ContainerInfo, and write and read for any further files. deleteDir removes the whole folder
 * after each test.
 */
package org.zeroturnaround.eclipse.tests.serversetup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talnolio.serversetup.investigator.RuleSolver;
import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.investigator.dsl.ServerRuleSet;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.zeroturnaround.eclipse.tests.remoting.SyncTest;

/**
 * Folders laid out like real server installations, with their own start scripts and configuration
 * file names, in a fresh temporary folder per test.
 */
public abstract class ServerLayouts {

  protected File dir;

  @BeforeEach
  protected void createDir() throws IOException {
    // The folder is created anew before each test, so files from one test never reach another.
    dir = Files.createTempDirectory("serversetup").toFile();
  }

  @AfterEach
  protected void deleteDir() throws IOException {
    // The whole tree is deleted, including every file a test applied or backed up.
    SyncTest.deleteTree(dir.toPath());
  }

  /**
   * Both glassfish domains receive this text, and ServerChangesTest compares edited and restored
   * files against it, so any change to its whitespace changes the expected edits there.
   */
  public static final String DOMAIN_XML = "<domain>\n  <configs>\n    <config name=\"server-config\">\n      <java-config debug-enabled=\"false\">\n"
      + "        <jvm-options>-Xmx512m</jvm-options>\n      </java-config>\n    </config>\n  </configs>\n</domain>\n";

  public static File tomcat(File root) {
    write(root, "bin/catalina.sh", "#!/bin/sh\n");
    write(root, "bin/catalina.bat", "@echo off\r\n");
    write(root, "lib/catalina.jar", "");
    // ServerDetectionTest expects the version in this line to appear in the container's name, as
    // Tomcat 9.0.85.
    write(root, "RELEASE-NOTES", "                     Apache Tomcat Version 9.0.85\n");
    return root;
  }

  /**
   * GlassFish with two domains; asenv.conf names the Java home of the running VM.
   */
  public static File glassfish(File root) {
    write(root, "bin/asadmin", "#!/bin/sh\n");
    write(root, "glassfish/bin/asadmin", "#!/bin/sh\n");
    write(root, "glassfish/config/asenv.conf", "AS_JAVA=\"" + System.getProperty("java.home") + "\"\n");
    write(root, "glassfish/domains/domain1/config/domain.xml", DOMAIN_XML);
    write(root, "glassfish/domains/domain2/config/domain.xml", DOMAIN_XML);
    return root;
  }

  public static ContainerInfo detect(File root) {
    RuleSolver solver = new RuleSolver(root, new ServerRuleSet[0]);
    solver.solve();
    // Fails with the root and the list of matches when the folder matches no server or several.
    assertEquals(1, solver.getContainerInfo().size(), root + ": " + solver.getContainerInfo());
    return solver.getContainerInfo().get(0);
  }

  static File write(File root, String path, String text) {
    File file = new File(root, path);
    try {
      // Parent folders are created first, so deep paths such as the domain config folders work. An
      // IOException is rethrown unchecked, so the layout helpers need no throws clause.
      Files.createDirectories(file.getParentFile().toPath());
      Files.writeString(file.toPath(), text);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return file;
  }

  public static String read(File file) throws IOException {
    return Files.readString(file.toPath());
  }

}
