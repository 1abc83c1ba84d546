/*
 * Plans and applies the file changes that switch the agent on and off for several server layouts,
 * then compares the resulting files with exact text. plan() asks the modifier made for the
 * domain's container for a list of ChangedFile entries, which the tests expect to leave the disk
 * untouched. SimpleUpdater.applyChanges then writes those entries, and enabled() asks a new
 * modifier whether the files now hold the agent. Each test enables, applies and checks the agent
 * line, and most then disable and check that the original text is back.
 */
package org.zeroturnaround.eclipse.tests.serversetup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.serversetup.ide.SimpleUpdater;
import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.investigator.dsl.impl.ServerDSLContextImpl;
import com.talnolio.serversetup.updater.model.Domain;
import com.talnolio.serversetup.updater.model.Domains;
import com.talnolio.serversetup.updater.modifiers.AbstractModifier;
import com.talnolio.serversetup.updater.modifiers.ChangedFile;
import com.talnolio.serversetup.updater.modifiers.ModifierFactory;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

public class ServerChangesTest extends ServerLayouts {

  /**
   * The jar path contains a space, so the expected script lines carry the -javaagent argument in
   * quotes; javaagent is the bare form and quoted the quoted form.
   */
  private final JRebel agent = new JRebel(new File("/opt/my agent/jrebel.jar"), false);
  private final String javaagent = "-javaagent:" + agent.getJarPath();
  private final String quoted = "\"" + javaagent + "\"";

  /**
   * Passing enable as false yields the changes that undo enabling. A new modifier and a context
   * rooted at the container's root are made on each call.
   */
  private List<ChangedFile> plan(Domain domain, boolean enable) throws IOException {
    AbstractModifier mod = ModifierFactory.getInstance().make(domain.containerInfo);
    return mod.setJRebelEnabled(new ServerDSLContextImpl(domain.containerInfo.getRoot()), domain, agent, enable, new Properties(), ProgressMonitor.NONE);
  }

  private boolean enabled(Domain domain) throws IOException {
    return ModifierFactory.getInstance().make(domain.containerInfo).isJRebelEnabled(domain, agent);
  }

  @Test
  public void tomcatGetsSetenvScriptsAndLosesThemOnDisable() throws IOException {
    File root = tomcat(dir);
    Domain domain = Domains.getDomains(detect(root)).get(0);
    File setenvSh = new File(root, "bin/setenv.sh");
    File setenvBat = new File(root, "bin/setenv.bat");

    List<ChangedFile> changes = plan(domain, true);
    assertEquals(2, changes.size());
    // Both setenv scripts are new files, with the sh one first in the list, and neither is marked
    // executable.
    assertTrue(changes.get(0).isNew() && !changes.get(0).isExecutable());
    assertEquals(setenvSh, changes.get(0).getDestinationFile());
    assertEquals(setenvBat, changes.get(1).getDestinationFile());
    // Nothing may exist on disk until applyChanges runs.
    assertFalse(setenvSh.exists(), "planning writes nothing");

    assertFalse(new SimpleUpdater().applyChanges(changes).hasErrors());
    // In the sh file the whole CATALINA_OPTS value sits in double quotes, so the quotes around the
    // agent inside it are escaped as backslash-quote. The bat file quotes the whole set assignment
    // and ends its lines with CRLF.
    assertTrue(read(setenvSh).contains("CATALINA_OPTS=\"$CATALINA_OPTS \\\"" + javaagent + "\\\"\"\n"));
    assertTrue(read(setenvBat).contains("set \"CATALINA_OPTS=%CATALINA_OPTS% " + quoted + "\"\r\n"));
    assertTrue(enabled(domain));

    changes = plan(domain, false);
    // Disabling plans the removal of both files rather than edits to them, so after applying
    // neither file exists.
    assertTrue(changes.get(0).isRemoval() && changes.get(1).isRemoval());
    assertFalse(new SimpleUpdater().applyChanges(changes).hasErrors());
    assertFalse(setenvSh.exists() || setenvBat.exists());
    assertFalse(enabled(domain));
  }

  @Test
  public void glassFishDomainXmlChangedWithBackupAndRestored() throws IOException {
    List<Domain> domains = Domains.getDomains(detect(glassfish(dir)));
    File domainXml = new File(domains.get(0).location, "config/domain.xml");

    List<ChangedFile> changes = plan(domains.get(0), true);
    SimpleUpdater updater = new SimpleUpdater();
    // Adding, removing and then adding backups twice must still leave exactly one backup entry,
    // which the count of 2 below checks: repeated adds do not duplicate the entry, and a removal
    // undoes an add.
    updater.addBackups(changes);
    updater.removeBackups(changes);
    updater.addBackups(changes);
    updater.addBackups(changes);
    assertEquals(2, changes.size());
    assertTrue(changes.get(0).isBackup());
    // The backup entry, domain.xml plus .bak, comes before the edit. After applying, the .bak file
    // holds the untouched DOMAIN_XML.
    assertEquals(new File(domainXml.getPath() + ".bak"), changes.get(0).getDestinationFile());
    assertEquals(domainXml, changes.get(1).getSourceFile());
    assertEquals(DOMAIN_XML, read(domainXml), "planning writes nothing");

    assertFalse(updater.applyChanges(changes).hasErrors());
    assertEquals(DOMAIN_XML, read(new File(domainXml.getPath() + ".bak")));
    // The agent goes in as the first jvm-options element, ahead of the existing -Xmx512m, with the
    // same indentation as its siblings.
    assertTrue(read(domainXml).contains(
        "<java-config debug-enabled=\"false\">\n        <jvm-options>" + javaagent + "</jvm-options>\n        <jvm-options>-Xmx512m"));
    assertTrue(enabled(domains.get(0)));
    // Only the planned domain changes; domain2 has its own domain.xml and stays disabled.
    assertFalse(enabled(domains.get(1)));

    assertFalse(updater.applyChanges(plan(domains.get(0), false)).hasErrors());
    // Disabling restores domain.xml to DOMAIN_XML exactly, whitespace included.
    assertEquals(DOMAIN_XML, read(domainXml));
  }

  @Test
  public void webSphereServerXmlArgumentsOfApplicationServersOnly() throws IOException {
    write(dir, "bin/startServer.sh", "");
    write(dir, "properties/version/WAS.product", "<product><version>9.0.5.0</version></product>");
    String nodes = "profiles/AppSrv01/config/cells/cell1/nodes/node1/servers/";
    String xml = "<process:Server>\n  <jvmEntries xmi:id=\"JavaVirtualMachine_1\" genericJvmArguments=\"-Xmx1g\"/>\n</process:Server>\n";
    File server1 = write(dir, nodes + "server1/server.xml", xml);
    // Both server folders get the same XML, so the test can show that only server1 is edited and
    // the nodeagent file is not.
    File nodeagent = write(dir, nodes + "nodeagent/server.xml", xml);
    ContainerInfo info = detect(dir);
    assertEquals("WebSphere 9.0.5.0", info.toString());
    Domain profile = Domains.getDomains(info).get(0);
    assertEquals("AppSrv01", profile.location.getName());

    assertFalse(new SimpleUpdater().applyChanges(plan(profile, true)).hasErrors());
    // The agent is appended after a space inside genericJvmArguments. Its quotes are written as
    // &quot; because the value is itself an XML attribute.
    assertTrue(read(server1).contains("genericJvmArguments=\"-Xmx1g &quot;" + javaagent + "&quot;\""));
    assertEquals(xml, read(nodeagent));
    assertTrue(enabled(profile));

    assertFalse(new SimpleUpdater().applyChanges(plan(profile, false)).hasErrors());
    // Disabling restores server1's text exactly, including the -Xmx1g argument.
    assertEquals(xml, read(server1));
  }

  @Test
  public void jettyGetsANewLaunchScript() throws IOException {
    write(dir, "start.jar", "");
    write(dir, "etc/jetty.xml", "<Configure/>");
    Domain domain = Domains.getDomains(detect(dir)).get(0);

    List<ChangedFile> changes = plan(domain, true);
    // Unlike the setenv scripts, this planned file is marked executable, and the file on disk can
    // be executed after applying.
    assertTrue(changes.get(0).isNew() && changes.get(0).isExecutable());
    assertFalse(new SimpleUpdater().applyChanges(changes).hasErrors());
    File script = changes.get(0).getDestinationFile();
    assertTrue(script.canExecute());
    // The script runs java with the quoted agent before $JAVA_OPTIONS and -jar start.jar.
    assertTrue(read(script).contains("\"java\" " + quoted + " $JAVA_OPTIONS -jar start.jar"));
  }

}
