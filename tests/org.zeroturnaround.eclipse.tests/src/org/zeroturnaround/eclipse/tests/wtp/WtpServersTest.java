/*
 * Drives the agent integration for WTP servers end to end in a running workbench. Servers of
 * several types are defined, and their agent is switched through the editor section's check box,
 * the Java EE servers tab tree or a bound server adaptor. Each test then reads the place where
 * that server type keeps its start arguments. Further tests check the rebel.xml written for a web
 * project, agent module detection on a server holding EAR modules, and the EAR action. Servers and
 * projects a test registers are removed in cleanUp along with the runtime folder, and waitFor
 * pumps the display until asynchronous work finishes.
 */
package org.zeroturnaround.eclipse.tests.wtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zeroturnaround.eclipse.tests.config.ConfigCentreTest.click;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.ServerUtil;
import org.eclipse.wst.server.core.internal.ResourceManager;
import org.eclipse.wst.server.ui.internal.ServerUIPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.XRebel;
import org.zeroturnaround.eclipse.jrebel.events.JRebelServiceChangeListener;
import org.zeroturnaround.eclipse.nature.JRebelProject;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.tests.config.ConfigCentreTest;
import org.zeroturnaround.eclipse.tests.remoting.SyncTest;
import org.zeroturnaround.eclipse.ui.SWTUtil;
import org.zeroturnaround.eclipse.wtp.config.servers.ServerHelper;
import org.zeroturnaround.eclipse.wtp.config.servers.ServerLifecycleListener;
import org.zeroturnaround.eclipse.wtp.launching.BoundRebelServer;
import org.zeroturnaround.eclipse.wtp.launching.IRebelServer;
import org.zeroturnaround.eclipse.wtp.launching.RebelServerProviders;
import org.zeroturnaround.eclipse.wtp.launching.ServerLaunchables;
import org.zeroturnaround.eclipse.wtp.ui.config.WTPServersTabProvider;
import org.zeroturnaround.eclipse.wtp.ui.earhack.EarHackAction;

/**
 * Job 12: the agent for WTP servers of each kind, through the server editor's section and the Java EE
 * servers tab; the WTP entries of rebel.xml; the EAR action.
 */
public class WtpServersTest {

  /**
   * The WTP server type id used by most tests.
   */
  static final String TOMCAT = "org.eclipse.jst.server.tomcat.90";
  /**
   * Label of the editor check box that switches the agent; checkBox finds buttons by this exact
   * text.
   */
  static final String AGENT_BOX = "Enable JRebel agent";

  /**
   * Everything recorded here is stopped and deleted after each test, so tests register servers
   * through add and projects through the project helpers.
   */
  private final List<IServer> servers = new ArrayList<>();
  private final List<IProject> projects = new ArrayList<>();
  private File runtime;

  @BeforeEach
  public void createRuntime() throws IOException {
    runtime = Files.createTempDirectory("runtime").toFile();
  }

  @AfterEach
  public void cleanUp() throws Exception {
    // Editors are closed first so that no open server editor refers to a server being deleted.
    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
    for (IServer server : servers) {
      server.stop(true);
      server.delete();
    }
    for (IProject project : projects) {
      project.delete(true, true, null);
    }
    SyncTest.deleteTree(runtime.toPath());
  }

  /**
   * A new server of the type, once the agent was switched on for it as for every new server (by the
   * listener the start-up registers): its files are in place, automatic publishing is off.
   */
  public static IServer define(String typeId, File runtime) throws CoreException {
    // Only the start-up's lifecycle listener switches the agent on for a new server. A server
    // created before that listener is registered would stay off, and the wait below would time
    // out.
    waitFor(() -> Arrays.stream(ResourceManager.LISTENERS.getListeners()).anyMatch(ServerLifecycleListener.class::isInstance));
    IServer server = ServerCore.findServerType(typeId).createServer(null, new Path(runtime.getPath()), null).save(false, null);
    IRebelServer adaptor = RebelServerProviders.createRebelServer(server);
    // The server is ready once automatic publishing is at 1 and the adaptor reports the agent
    // enabled. The default of 2 makes a missing attribute count as not ready yet.
    waitFor(() -> server.getAttribute("auto-publish-setting", 2) == 1 && adaptor.isJRebelEnabled(server));
    return server;
  }

  @Test
  public void standardServerStartsWithTheAgentTickedInItsEditorSection() throws Exception {
    IServer server = add(define(TOMCAT, runtime));
    ILaunchConfiguration config = server.getLaunchConfiguration(false, null);
    Button agent = checkBox(server, AGENT_BOX);
    // New servers come with the agent on, so the editor box starts ticked.
    assertTrue(agent.getSelection());

    // Unticking takes the ${jrebel_args variable out of the launch VM arguments and sets automatic
    // publishing back to 2.
    click(agent, false);
    assertFalse(vmArgs(config).contains("${jrebel_args"), vmArgs(config));
    assertEquals(2, server.getAttribute("auto-publish-setting", 0));

    // The listener collects every agent service event fired while the second agent's box is
    // ticked.
    List<Object> events = new ArrayList<>();
    JRebelServiceChangeListener listener = events::add;
    RebelPlugin.getJRebelService().addListener(listener);
    click(checkBox(server, "Enable XRebel agent"), true);
    RebelPlugin.getJRebelService().removeListener(listener);
    assertTrue(vmArgs(config).contains(XRebel.ARG.getValue()), vmArgs(config));
    // the second agent is no change of the agent's enablement
    assertTrue(events.isEmpty());

    // Ticking again sets automatic publishing to 1, and the started process's command line then
    // holds the -javaagent option for the agent jar.
    click(agent, true);
    assertEquals(1, server.getAttribute("auto-publish-setting", 0));
    server.start("run", null);
    ILaunch launch = Arrays.stream(DebugPlugin.getDefault().getLaunchManager().getLaunches())
        .filter(l -> config.equals(l.getLaunchConfiguration())).findFirst().orElseThrow();
    waitFor(() -> launch.getProcesses().length > 0);
    String commandLine = launch.getProcesses()[0].getAttribute(IProcess.ATTR_CMDLINE);
    assertTrue(commandLine.contains("-javaagent:" + JRebel.getDefault().getJarPath()), commandLine);
  }

  @Test
  public void failedTickIsTakenBackInTheEditorSection() throws Exception {
    // domain.xml exists when the server is defined. The agent is then switched off and the file
    // deleted, so the later tick has nothing to edit and fails.
    File domainXml = glassFishDomain();
    IServer server = add(define("glassfish.server", runtime));
    bind(server).setJRebelEnabled(false);
    domainXml.delete();
    Button agent = checkBox(server, AGENT_BOX);
    click(agent, true);
    // After the failure the box is unticked again and stays enabled for another try.
    assertFalse(agent.getSelection());
    assertTrue(agent.isEnabled());
  }

  @Test
  public void glassFishDomainXmlHoldsTheAgentsWhileTicked() throws Exception {
    File domainXml = glassFishDomain();
    IServer server = add(define("glassfish.server", runtime));
    // The bound adaptor edits domain.xml directly, adding the second agent as its own jvm-options
    // element and removing it again while the first agent stays for the check below.
    BoundRebelServer bound = bind(server);
    bound.setXRebelEnabled(true);
    assertTrue(read(domainXml).contains("<jvm-options>" + XRebel.ARG.getValue() + "</jvm-options>"), read(domainXml));
    bound.setXRebelEnabled(false);
    assertFalse(read(domainXml).contains(XRebel.ARG.getValue()), read(domainXml));
    assertPlacedAndRemoved(server, () -> read(domainXml));
    // Removing the agents leaves the original -Xmx512m option in place.
    assertTrue(read(domainXml).contains("<jvm-options>-Xmx512m</jvm-options>"), read(domainXml));
  }

  @Test
  public void libertyJvmOptionsHoldTheAgentWhileTicked() throws Exception {
    IServer server = add(define("com.ibm.ws.st.server.wlp", runtime));
    // For this server type the agent is kept in jvm.options of defaultServer under usr/servers in
    // the runtime folder.
    assertPlacedAndRemoved(server, () -> read(new File(runtime, "usr/servers/defaultServer/jvm.options")));
  }

  @Test
  public void webSphereServerXmlHoldsTheAgentWhileTicked() throws Exception {
    File profile = new File(runtime, "profiles/AppSrv01");
    // The profile registry points at the profile folder, and the cell, node and server files
    // complete the tree in which the adaptor finds server.xml.
    write(new File(runtime, "properties/profileRegistry.xml"), "<profiles><profile name=\"AppSrv01\" path=\"" + profile + "\"/></profiles>");
    File cell = new File(profile, "config/cells/cell1");
    write(new File(cell, "cell.xml"), "<cell/>");
    write(new File(cell, "nodes/node1/node.xml"), "<node/>");
    File serverXml = write(new File(cell, "nodes/node1/servers/server1/server.xml"),
        "<process:Server xmlns:process=\"http://www.ibm.com/websphere/appserver/schemas/5.0/process.xmi\">"
            + "<processDefinitions><jvmEntries genericJvmArguments=\"-Xmx1g\"/></processDefinitions></process:Server>");
    IServer server = add(define("com.ibm.ws.ast.st.v9.server.base", runtime));
    assertPlacedAndRemoved(server, () -> read(serverXml));
  }

  @Test
  public void webLogicStartScriptGetsTheAgentInJavaOptionsWhileTicked() throws Exception {
    IServer server = add(define("weblogic.server", runtime));
    ILaunchConfiguration config = server.getLaunchConfiguration(false, null);
    // This server type carries the agent in the launch environment rather than in a file, so the
    // check reads the configuration's environment as one string.
    assertPlacedAndRemoved(server, () -> Arrays.toString(DebugPlugin.getDefault().getLaunchManager().getEnvironment(config)));
  }

  @Test
  public void javaEeServersListShowsTheServersAndItsCheckBoxesChangeTheirAgent() throws Exception {
    File domainXml = glassFishDomain();
    IServer tomcat = add(define(TOMCAT, runtime));
    IServer glassFish = add(define("glassfish.server", runtime));
    // The editor box is opened first so that the test can watch it follow a change made from the
    // tab.
    Button editorBox = checkBox(glassFish, AGENT_BOX);
    Shell shell = new Shell();
    try {
      assertEquals("Eclipse Java EE Servers", new WTPServersTabProvider().createTab(new CTabFolder(shell, SWT.NONE)).getTabItem().getText());
      // as Startup's "Run via IDE" shows it
      Composite runViaIde = new Composite(shell, SWT.NONE);
      new WTPServersTabProvider().createControl(runViaIde);
      Tree tree = SWTUtil.findFirstChildOfType(runViaIde, Tree.class);
      assertTrue(item(tree, tomcat.getName()).getChecked());
      TreeItem item = item(tree, glassFish.getName());
      // setChecked fires no event, so a Selection event with detail CHECK is sent by hand, as a
      // click on the item's check box would send it.
      item.setChecked(false);
      Event event = new Event();
      event.detail = SWT.CHECK;
      event.item = item;
      tree.notifyListeners(SWT.Selection, event);
      // domain.xml loses the agent at once, and the open editor box is unticked once the display
      // has processed the update.
      assertFalse(read(domainXml).contains("-javaagent"), read(domainXml));
      waitFor(() -> !editorBox.getSelection());
    } finally {
      // The shell and the tab controls inside it are disposed even when an assertion fails.
      shell.dispose();
    }
  }

  @Test
  public void webModuleGivesItsOutputAndWebContentFoldersToRebelXml() throws Exception {
    IProject project = javaProject("webmodule", "WebContent");
    // Enabling the project writes src/rebel.xml. Its classpath dir is the bin output folder and
    // its link to / is WebContent, and the src folder itself must not appear as a dir.
    JRebelProject.updateJRebelEnablement(project, true, null);
    String xml = read(project.getFile("src/rebel.xml").getLocation().toFile());
    assertTrue(xml.contains("<classpath>\n    <dir name=\"" + location(project.getFolder("bin")) + "\"/>"), xml);
    assertTrue(xml.contains("<link target=\"/\">\n      <dir name=\"" + location(project.getFolder("WebContent")) + "\"/>"), xml);
    assertFalse(xml.contains(location(project.getFolder("src")) + "\""), xml);
  }

  @Test
  public void serverWithAnEnabledModuleInTheFirstOfTwoEarsServesAgentModules() throws Exception {
    IProject web = javaProject("earweb", "WebContent");
    JRebelProject.updateJRebelEnablement(web, true, null);
    IServerWorkingCopy workingCopy = add(define(TOMCAT, runtime)).createWorkingCopy();
    // The first EAR references the enabled web project and the second references none. One enabled
    // module among the server's modules is enough for hasJRebelModules.
    workingCopy.modifyModules(new IModule[] { module(earProject("ear1", web)), module(earProject("ear2")) }, null, null);
    assertTrue(ServerHelper.hasJRebelModules(workingCopy.save(false, null)));
  }

  @Test
  public void earActionMakesAnEarProjectAJavaProjectEnabledForTheAgent() throws Exception {
    IProject ear = earProject("earhack");
    EarHackAction delegate = new EarHackAction();
    Action action = new Action() {
    };
    // Selecting an EAR project enables the action.
    delegate.selectionChanged(action, new StructuredSelection(ear));
    assertTrue(action.isEnabled());
    // The button press is armed before run, so the message dialog that run opens gets its OK
    // pressed by the timer.
    pressWhenOpen("OK");
    delegate.run(action);
    assertTrue(ear.hasNature(JavaCore.NATURE_ID));
    assertTrue(ProjectHelper.isJRebelProject(ear));
  }

  private IServer add(IServer server) {
    servers.add(server);
    return server;
  }

  private static BoundRebelServer bind(IServer server) {
    // A new adaptor is created and bound on every call.
    return ServerLaunchables.bind(server, RebelServerProviders.createRebelServer(server));
  }

  /** The agent is where the server's start reads it, and gone after unticking. */
  private static void assertPlacedAndRemoved(IServer server, Callable<String> where) throws Exception {
    // define leaves the agent on, so it must be found before unticking and be gone afterwards. The
    // callable reads the location again for each check and each failure message.
    String agent = "-javaagent:" + JRebel.getDefault().getJarPath();
    assertTrue(where.call().contains(agent), where.call());
    bind(server).setJRebelEnabled(false);
    assertFalse(where.call().contains(agent), where.call());
  }

  private File glassFishDomain() throws IOException {
    // The file is written before the server is defined, so the agent is added to it when the new
    // server is switched on.
    return write(new File(runtime, "glassfish/domains/domain1/config/domain.xml"),
        "<domain><configs><config><java-config>\n<jvm-options>-Xmx512m</jvm-options>\n</java-config></config></configs></domain>");
  }

  private static Button checkBox(IServer server, String text) {
    // Opening the editor puts its controls into the workbench window, where the box is then
    // searched for by label.
    ServerUIPlugin.editServer(server);
    Button box = find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), text);
    assertNotNull(box, text);
    return box;
  }

  private static Button find(Composite parent, String text) {
    // Only visible buttons count, so a box with the same label on a hidden editor page is skipped;
    // null means no match.
    return ConfigCentreTest.find(parent, Button.class).stream().filter(b -> text.equals(b.getText()) && b.isVisible()).findFirst().orElse(null);
  }

  private static TreeItem item(Tree tree, String text) {
    // Throws if no top-level item has exactly this text.
    return Arrays.stream(tree.getItems()).filter(i -> i.getText().equals(text)).findFirst().orElseThrow();
  }

  /** Presses the button of the message dialog that opens next. */
  private static void pressWhenOpen(String label) {
    Display display = Display.getCurrent();
    // Polls every 100 ms for up to 300 tries, about 30 seconds, for a shell whose data is a
    // MessageDialog and which holds the labelled button. The timer runs on the UI thread, so it
    // fires only while something dispatches events.
    display.timerExec(100, new Runnable() {
      int tries = 300;

      public void run() {
        for (Shell shell : display.getShells()) {
          if (shell.getData() instanceof MessageDialog && find(shell, label) != null) {
            // A Selection event on the button acts as a press.
            find(shell, label).notifyListeners(SWT.Selection, new Event());
            return;
          }
        }
        if (--tries > 0) {
          display.timerExec(100, this);
        }
      }
    });
  }

  private IProject project(String name, String... folders) throws CoreException {
    // This is a plain project with no natures, used for EARs. Its extra folders are created inside
    // it, and it is recorded for deletion.
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
    project.create(null);
    project.open(null);
    projects.add(project);
    for (String folder : folders) {
      project.getFolder(folder).create(true, true, null);
    }
    return project;
  }

  /** A Java project with source folder src, output folder bin and the other folders. */
  private IProject javaProject(String name, String... folders) throws CoreException {
    IProject project = ConfigCentreTest.javaProject(name, "src");
    projects.add(project);
    for (String folder : folders) {
      project.getFolder(folder).create(true, true, null);
    }
    // bin is created explicitly, since rebel.xml is expected to name its location as the classpath
    // dir.
    project.getFolder("bin").create(true, true, null);
    return project;
  }

  private IProject earProject(String name, IProject... modules) throws CoreException {
    IProject ear = project(name, "EarContent");
    IProjectDescription description = ear.getDescription();
    // The given projects become the EAR's referenced projects.
    description.setReferencedProjects(modules);
    ear.setDescription(description, null);
    return ear;
  }

  private static IModule module(IProject project) {
    // Takes the first module WTP offers for the project; this throws if there is none.
    return ServerUtil.getModules(project)[0];
  }

  private static String location(IFolder folder) {
    // The absolute OS path, the form rebel.xml is expected to hold in dir name attributes.
    return folder.getLocation().toOSString();
  }

  private static String vmArgs(ILaunchConfiguration config) throws CoreException {
    return config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "");
  }

  private static File write(File file, String text) throws IOException {
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), text);
    return file;
  }

  private static String read(File file) throws IOException {
    // A missing file reads as empty, so a contains check fails with a message rather than an
    // exception; the test that deletes domain.xml depends on this.
    return file.isFile() ? Files.readString(file.toPath()) : "";
  }

  static void waitFor(BooleanSupplier condition) {
    // Gives the condition up to 30 seconds. Display.getCurrent means this must run on the UI
    // thread; it dispatches pending events and sleeps 50 ms only when none was waiting.
    long deadline = System.currentTimeMillis() + 30_000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
      if (!Display.getCurrent().readAndDispatch()) {
        try {
          Thread.sleep(50);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    }
    // The condition is tested once more after the loop, so it still passes if it became true just
    // at the deadline.
    assertTrue(condition.getAsBoolean(), "timed out");
  }
}
