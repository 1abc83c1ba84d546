/*
 * Checks remote server support as the workbench reaches it, against a local RemoteServer that
 * setUp starts on a free port in a temporary folder and registers. Several tests build a Java
 * project enabled for the agent and then for remoting. They check what the server applied, what
 * the console shows, how the context menu actions and the server dialog behave, and which toolbar
 * action set shows without a licence. Sync-on-build is off during each test, so changes reach the
 * server only through sync(), which runs the Sync Now action. Every wait goes through pumpUntil,
 * which keeps SWT events flowing on the UI thread while jobs finish.
 */
package org.zeroturnaround.eclipse.tests.remoting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.internal.WorkbenchPage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.eclipse.jrebel.remoting.RebelRemotingProvider;
import org.zeroturnaround.eclipse.jrebel.remoting.actions.ActivationStateUpdater;
import org.zeroturnaround.eclipse.jrebel.remoting.actions.SyncNowAction;
import org.zeroturnaround.eclipse.jrebel.remoting.actions.ToggleRemotingNatureAction;
import org.zeroturnaround.eclipse.jrebel.remoting.builder.FileEventProcessorManager;
import org.zeroturnaround.eclipse.jrebel.remoting.console.RemotingConsole;
import org.zeroturnaround.eclipse.jrebel.remoting.preferences.PreferenceReader;
import org.zeroturnaround.eclipse.nature.JRebelProject;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.nature.RemotingModuleAdapter;
import org.zeroturnaround.eclipse.tests.config.ConfigCentreTest;
import org.zeroturnaround.eclipse.ui.remoteservers.RemoteServerDialog;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;

import remoteserver.RemoteServer;

/**
 * Remote server support as the IDE reaches it: a Java project enabled for the agent gets remoting
 * and is synchronised to the replacement server (started here); the console, the server dialog and
 * the licence gate of the toolbar.
 */
public class RemoteServerSupportTest {

  /**
   * These action set ids are compared with the ids of the active page's action sets. Without a
   * licence only the unlicensed one may be present.
   */
  private static final String LICENSED = "org.zeroturnaround.eclipse.remoting.SyncNowToolbarActions";
  private static final String UNLICENSED = "org.zeroturnaround.eclipse.remoting.SyncNowToolbarActionSetUnlicensed";

  private Path remoteDir;
  private RemoteServer server;
  private RemoteServerConfiguration serverConfig;
  /**
   * Set only by tests that create a project, so it stays null in the dialog and toolbar tests;
   * tearDown checks for that before disposing and deleting.
   */
  private IProject project;
  /**
   * Holds the global sync-on-build preference as found before the test, put back in tearDown so
   * later tests see it unchanged.
   */
  private boolean syncOnBuild;

  @BeforeEach
  public void setUp() throws Exception {
    // the plug-in's start-up has put its console logger in place
    pumpUntil(() -> RemotingModuleAdapter.getInstance() != null, "remoting start-up");
    remoteDir = Files.createTempDirectory("remote-server");
    // Port 0 lets the server take any free port. SyncTest.addServer reads the port taken back
    // through getPort() to build the URL it registers.
    server = new RemoteServer(0, remoteDir.toFile()).start();
    serverConfig = SyncTest.addServer(server);
    // changes wait for a synchronisation the user asks for
    syncOnBuild = PreferenceReader.isSyncOnBuildGlobal();
    PreferenceReader.setSyncOnBuildGlobal(false);
  }

  @AfterEach
  public void tearDown() throws Exception {
    PreferenceReader.setSyncOnBuildGlobal(syncOnBuild);
    if (project != null) {
      FileEventProcessorManager.getInstance().dispose(project);
      project.delete(true, true, null);
    }
    // RemoteServerConfigurations is reached through getInstance(), so the added server would
    // otherwise stay registered for later tests.
    RemoteServerConfigurations.getInstance().deleteServer(serverConfig);
    server.stop();
    SyncTest.deleteTree(remoteDir);
  }

  @Test
  public void enabledProjectIsSynchronizedThenOnlyItsChangedAndDeletedClassesAreSent() throws Exception {
    enabledProject();
    assertTrue(ProjectHelper.isJRebelRemotingProject(project));
    // Enabling remoting wrote src/rebel-remote.xml with the project's name, remote-app, as its id.
    // The server files everything it receives under that id.
    assertTrue(new String(project.getFile("src/rebel-remote.xml").getContents().readAllBytes(), StandardCharsets.UTF_8)
        .contains("<id>remote-app</id>"));

    // containsAll lets the first full sync send other files besides the two classes. The supplier
    // prints the whole list if the check fails.
    List<String> first = sync();
    assertTrue(first.containsAll(List.of("remote-app add/change classpath/p/A.class", "remote-app add/change classpath/p/B.class")),
        first::toString);
    // The server's copy equals the compiled class byte for byte. It is stored under
    // remote-app/classpath with the package folder p kept and bin/ dropped.
    assertArrayEquals(Files.readAllBytes(project.getFile("bin/p/A.class").getLocation().toFile().toPath()),
        Files.readAllBytes(remoteDir.resolve("remote-app/classpath/p/A.class")));
    assertConsoleShows("Uploading file\tbin/p/A.class");
    assertConsoleShows("Project remote-app synchronized with");

    // Only A.java changes, so after the incremental build the next sync sends just A.class,
    // although B.class is still in bin.
    project.getFile("src/p/A.java").setContents(source("package p; public class A { int changed; }"), true, false, null);
    project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
    assertEquals(List.of("remote-app add/change classpath/p/A.class"), sync());

    // Deleting the source makes the build remove B.class. The next sync sends that as a delete,
    // and the server removes its copy.
    project.getFile("src/p/B.java").delete(true, null);
    project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
    assertEquals(List.of("remote-app delete classpath/p/B.class"), sync());
    assertFalse(Files.exists(remoteDir.resolve("remote-app/classpath/p/B.class")));
  }

  @Test
  public void enablingRemotingLogsNoError() throws Throwable {
    // errorsLoggedWhile gathers the errors logged while enabledProject runs. The empty list means
    // enabling for the agent and for remoting logged none.
    assertEquals(List.of(), ConfigCentreTest.errorsLoggedWhile(this::enabledProject));
  }

  @Test
  public void enableRemotingOfTheContextMenuIsOffUntilTheProjectIsEnabledForTheAgent() throws Exception {
    project = ConfigCentreTest.javaProject("remote-app", "src");
    // A bare Action stands in for the menu item, so the action's enabled state and text can be
    // read after each selectionChanged call.
    IAction item = new Action() {
    };
    ToggleRemotingNatureAction action = new ToggleRemotingNatureAction();
    action.selectionChanged(item, new StructuredSelection(project));
    assertFalse(item.isEnabled());
    // Enabling the project for the agent is the only change between the two selectionChanged
    // calls. So that enablement alone is what turns the remoting toggle on and labels it for
    // enabling.
    JRebelProject.updateJRebelEnablement(project, true, null, null);
    action.selectionChanged(item, new StructuredSelection(project));
    assertTrue(item.isEnabled());
    assertEquals("Enable Remoting", item.getText());
  }

  @Test
  public void stoppedServerIsReportedOnTheConsoleAndTheSyncEnds() throws Exception {
    enabledProject();
    // With the server down nothing is applied. sync() still returns, because its jobs end after
    // the console reports the unreachable URL.
    server.stop();
    assertEquals(List.of(), sync());
    assertConsoleShows("Cannot reach " + SyncTest.url(server.getPort()));
  }

  @Test
  public void serverDialogRefusesAnEmptyOrMalformedUrl() {
    // Counted first so the last assertion can show that neither rejected attempt added a server.
    int servers = RemoteServerConfigurations.getInstance().getInstanceServers().size();
    RemoteServerDialog dialog = new RemoteServerDialog(shell());
    dialog.setBlockOnOpen(false);
    dialog.open();
    try {
      Text url = ConfigCentreTest.find(dialog.getShell(), Text.class).stream().filter(t -> "http://".equals(t.getText())).findFirst().orElseThrow();
      Button save = ConfigCentreTest.find(dialog.getShell(), Button.class).stream().filter(b -> "Save".equals(b.getText())).findFirst().orElseThrow();
      // An empty string and a URL without a scheme are each submitted. The shell still being
      // non-null after Save shows that the dialog stayed open.
      for (String text : new String[] { "", "localhost:8090" }) {
        url.setText(text);
        save.notifyListeners(SWT.Selection, new Event());
        assertFalse(dialog.getShell() == null, "dialog closed for '" + text + "'");
      }
    } finally {
      dialog.close();
    }
    assertEquals(servers, RemoteServerConfigurations.getInstance().getInstanceServers().size());
  }

  @Test
  public void withoutLicenceTheToolbarOffersTheUnlicensedActionAndTheCommandIsOff() {
    WorkbenchPage page = (WorkbenchPage) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    // update() recomputes the toolbar action sets, and the change can arrive later on the UI
    // thread, so the page's ids are polled instead of read once.
    ActivationStateUpdater.update();
    pumpUntil(() -> {
      List<String> ids = Arrays.stream(page.getActionSets()).map(set -> set.getId()).toList();
      return ids.contains(UNLICENSED) && !ids.contains(LICENSED);
    }, "unlicensed toolbar");
    ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
    // Besides the toolbar, the synchronize command itself must be disabled without a licence.
    assertFalse(commands.getCommand("org.zeroturnaround.eclipse.remoting.commands.synchronize").isEnabled());
  }

  /** A built Java project with two classes, enabled for the agent and then for remote servers. */
  private void enabledProject() throws Exception {
    project = ConfigCentreTest.javaProject("remote-app", "src");
    project.getFolder("src/p").create(true, true, null);
    IJavaProject javaProject = JavaCore.create(project);
    // Keeps only the first raw classpath entry and adds the default JRE container, so A and B
    // compile when the project is built.
    javaProject.setRawClasspath(new IClasspathEntry[] { javaProject.getRawClasspath()[0], JavaRuntime.getDefaultJREContainerEntry() }, null);
    project.getFile("src/p/A.java").create(source("package p; public class A {}"), true, null);
    project.getFile("src/p/B.java").create(source("package p; public class B {}"), true, null);
    // Built before any enablement, so bin already holds A.class and B.class when remoting first
    // looks at the project.
    project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
    JRebelProject.updateJRebelEnablement(project, true, null, null);
    // Remoting is enabled after the agent enablement just above. The workbench shell is passed as
    // the parent for any dialog the call opens.
    new RebelRemotingProvider().updateRemotingEnablement(project, true, shell(), null);
  }

  /**
   * Synchronises the project through its context menu action, after the file watcher has had time
   * to see the build's changes; returns what the server applied, sorted.
   */
  private List<String> sync() {
    // Pumps events for one second so the file watcher can see the build's output before the sync
    // starts. The empty failure text is never shown, since the 60 second deadline cannot pass
    // first.
    long watched = System.currentTimeMillis() + 1000;
    pumpUntil(() -> System.currentTimeMillis() > watched, "");
    // The server's list keeps growing across syncs, so the entries from this sync are taken from
    // this count onwards.
    int before = server.applied().size();
    IAction item = new Action() {
    };
    SyncNowAction action = new SyncNowAction();
    action.selectionChanged(item, new StructuredSelection(project));
    // Asserted before run, so a Sync Now action disabled for this selection fails here instead of
    // the test waiting on a sync that never started.
    assertTrue(item.isEnabled());
    action.run(item);
    // The synchronisation runs as jobs whose names start with "Synchronizing". When none is found,
    // the server's list is final for this sync.
    pumpUntil(() -> Arrays.stream(Job.getJobManager().find(null)).noneMatch(job -> job.getName().startsWith("Synchronizing")),
        "synchronisation did not end");
    // Copied because subList is a view of the server's list, which later syncs extend.
    List<String> applied = new ArrayList<String>(server.applied().subList(before, server.applied().size()));
    Collections.sort(applied);
    return applied;
  }

  private static void assertConsoleShows(String text) {
    pumpUntil(() -> RemotingConsole.getConsole().getDocument().get().contains(text), "console lacks " + text);
  }

  /**
   * Checks the condition on the UI thread, dispatching one pending SWT event between checks or
   * sleeping 20 ms when none is queued. It fails with the given text once 60 seconds pass. It must
   * run on the display thread, since Display.getCurrent() returns null elsewhere.
   */
  private static void pumpUntil(BooleanSupplier done, String failure) {
    Display display = Display.getCurrent();
    long deadline = System.currentTimeMillis() + 60000;
    while (!done.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < deadline, failure);
      if (!display.readAndDispatch()) {
        try {
          Thread.sleep(20);
        } catch (InterruptedException e) {
          // The interrupt flag is restored, and polling goes on until the condition holds or the
          // deadline passes.
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  private static Shell shell() {
    return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
  }

  /**
   * Returns the text's UTF-8 bytes as an InputStream, the form that IFile.create and setContents
   * take.
   */
  private static InputStream source(String text) {
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }
}
