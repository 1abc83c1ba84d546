/*
 * Exercises the behaviour of WTP servers that the agent integration relies on, using a server
 * defined through WtpServersTest.define in a new temporary folder. One test checks that starting
 * the server runs a JVM whose command line carries the VM arguments saved in the server's launch
 * configuration, and that stopping it ends the launch. The other checks that Section, contributed
 * to the server editor, edits the editor's working copy and that its changes are saved with the
 * editor. Section records its latest instance in a static field so the test can reach it.
 */
package org.zeroturnaround.eclipse.tests.wtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.ui.editor.ServerEditorPart;
import org.eclipse.wst.server.ui.editor.ServerEditorSection;
import org.eclipse.wst.server.ui.internal.ServerUIPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** What the server integration (job 12) relies on in the WTP stand-in. */
public class ServerStandInTest {

  private IServer server;

  @BeforeEach
  public void defineServer() throws Exception {
    // once the agent was switched on for it, as for every new server, so that nothing changes it meanwhile
    server = WtpServersTest.define(WtpServersTest.TOMCAT, Files.createTempDirectory("tomcat").toFile());
  }

  @AfterEach
  public void deleteServer() throws Exception {
    // Forcing the stop ends any server a test left running before the server is deleted.
    server.stop(true);
    server.delete();
  }

  @Test
  public void startingAServerRunsAJvmWithItsLaunchConfigurationsVmArguments() throws Exception {
    ILaunchConfigurationWorkingCopy config = server.getLaunchConfiguration(true, null).getWorkingCopy();
    // The argument is appended to the existing VM arguments with a leading space. The copy must be
    // saved before start so that the launch reads it.
    config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS,
        config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "") + " -Dagent.check=on");
    ILaunchConfiguration saved = config.doSave();

    server.start("run", null);
    // Starting returns no launch, so it is found among all launches by its launch configuration.
    ILaunch launch = Arrays.stream(DebugPlugin.getDefault().getLaunchManager().getLaunches())
        .filter(l -> saved.equals(l.getLaunchConfiguration())).findFirst().orElseThrow();
    // the process's output goes to the console; its command line is what the JVM was started with
    WtpServersTest.waitFor(() -> launch.getProcesses().length > 0);
    // The argument is searched for with a space on each side, so it must sit inside the command
    // line and not at its end.
    assertTrue(launch.getProcesses()[0].getAttribute(IProcess.ATTR_CMDLINE).contains(" -Dagent.check=on "));
    assertEquals(IServer.STATE_STARTED, server.getServerState());

    server.stop(false);
    // Waiting for the launch to terminate before reading the state keeps the check from racing the
    // stop.
    WtpServersTest.waitFor(launch::isTerminated);
    assertEquals(IServer.STATE_STOPPED, server.getServerState());
  }

  @Test
  public void aContributedSectionIsShownInTheServerEditorAndSavedWithIt() throws Exception {
    ServerUIPlugin.editServer(server);
    IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    IEditorPart editor = page.getActiveEditor();
    // created is set only in createSection and is static, so it holds the section the editor just
    // built or an older one from an earlier run.
    Section section = Section.created;
    assertNotNull(section);
    assertSame(editor, section.part);
    assertSame(server, section.part.getServer().getOriginal());
    assertNotNull(section.getShell());

    // Setting an attribute on the editor's working copy makes the editor dirty, and saving the
    // editor writes the value to the original server.
    section.part.getServer().setAttribute("section.value", "set");
    assertTrue(editor.isDirty());
    page.saveEditor(editor, false);
    assertEquals("set", server.getAttribute("section.value", (String) null));
    page.closeEditor(editor, false);
  }

  /** Contributed for Tomcat servers in this bundle's plugin.xml. */
  public static class Section extends ServerEditorSection {

    /**
     * This static field lets the test reach the instance the editor creates; each new section
     * overwrites it.
     */
    static Section created;
    ServerEditorPart part;

    @Override
    public void init(IEditorSite site, IEditorInput input) {
      super.init(site, input);
      // The site's part is the server editor, kept so the test can check which server the section
      // edits.
      part = (ServerEditorPart) site.getPart();
    }

    @Override
    public void createSection(Composite parent) {
      super.createSection(parent);
      getFormToolkit(parent.getDisplay()).createLabel(parent, "test section");
      // This is assigned after the label is added, so once the test sees the section its controls
      // exist.
      created = this;
    }
  }
}
