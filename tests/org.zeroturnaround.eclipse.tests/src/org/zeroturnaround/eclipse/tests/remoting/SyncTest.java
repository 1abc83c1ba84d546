/*
 * Tests synchronisation of a project's files to a local RemoteServer through the remoting library
 * directly, outside the workbench UI. setUp creates a workspace project with class files written
 * as text, a rebel.xml and a rebel-remote.xml, starts and registers the server, and swaps in a
 * logger that collects errors; tearDown undoes each step. TestProject builds its configuration
 * from those two files. sync() schedules a sync through RemoteServers and returns the entries the
 * server newly applied, sorted. Other tests cover a retry after a failed upload, a commit reply
 * without a response header, the file observer, module-specific servers and the older rebel.xml
 * parser.
 */
package org.zeroturnaround.eclipse.tests.remoting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.eclipse.EclipseIdeProject;
import org.zeroturnaround.eclipse.remoting.console.JrConsole;
import org.zeroturnaround.eclipse.remoting.pusher.ConfigurationParser;

import com.talnolio.jrebel.remoting.AddFileResult;
import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations.ServerSelection;
import com.talnolio.jrebel.remoting.RemoteServers;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.configuration.ConfigurationError;
import com.talnolio.jrebel.remoting.configuration.builders.ConfigurationBuilder;
import com.talnolio.jrebel.remoting.fsobserver.ActionPair;
import com.talnolio.jrebel.remoting.fsobserver.FSController;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.IntellijFSObserver;
import com.talnolio.jrebel.remoting.io.FileSource;
import com.talnolio.jrebel.remoting.io.FileSystemBasedNavigator;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.util.RebelRemoteEditor;

import remoteserver.RemoteServer;

/** Synchronisation of a project's classes to the replacement remote server, through the library. */
public class SyncTest {

  private Path remoteDir;
  private IProject iproject;
  private File projectDir;
  private RemoteServer server;
  private RemoteServerConfiguration serverConfig;
  /**
   * The Logger instance is shared through static accessors, so the previous one is kept here and
   * put back in tearDown.
   */
  private Logger previousLogger;
  /**
   * A CopyOnWriteArrayList is used because the library may log from its sync threads while the
   * test reads the list.
   */
  private final List<String> errors = new CopyOnWriteArrayList<String>();

  /** A project whose rebel.xml sends bin/ except *.txt, and whose rebel-remote.xml names module "app". */
  private class TestProject extends Project {
    TestProject() {
      super(new EclipseIdeProject(iproject));
    }

    public String getName() {
      return iproject.getName();
    }

    public Configuration getConf() {
      try {
        // Builds a new Configuration from the two files on each call, so edits to them are seen.
        // projectDir is the base for relative paths. Its parent is where
        // ${rebel.workspace.path}/remoting-test/bin must resolve to projectDir/bin.
        return new ConfigurationBuilder(new FileSource(projectDir, file("src/rebel.xml")), new FileSource(projectDir, file("src/rebel-remote.xml")),
            projectDir, projectDir.getParentFile()).build();
      } catch (ConfigurationError e) {
        // ConfigurationError is a checked exception that the overridden getter cannot declare, so
        // it is wrapped.
        throw new IllegalStateException(e);
      }
    }
  }

  @BeforeEach
  public void setUp() throws Exception {
    remoteDir = Files.createTempDirectory("remote-server");
    iproject = ResourcesPlugin.getWorkspace().getRoot().getProject("remoting-test");
    iproject.create(null);
    iproject.open(null);
    projectDir = iproject.getLocation().toFile();
    write("bin/a/A.class", "A1");
    write("bin/B.class", "B1");
    write("bin/notes.txt", "not sent");
    write("src/rebel.xml", "<application><classpath><dir name=\"${rebel.workspace.path}/remoting-test/bin\">"
        + "<exclude name=\"**/*.txt\"/></dir></classpath></application>");
    // Generates a rebel-remote.xml whose id, app, is the module name the server files under, as in
    // app/classpath/a/A.class.
    RebelRemoteEditor editor = new RebelRemoteEditor();
    editor.setId("app");
    Files.write(file("src/rebel-remote.xml").toPath(), editor.generateXml());

    server = new RemoteServer(0, remoteDir.toFile()).start();
    serverConfig = addServer(server);

    previousLogger = Logger.getInstance();
    // Only the two error methods are overridden, so only error output is collected; other logging
    // keeps the base Logger behaviour.
    Logger.setInstance(new Logger() {
      public void error(String msg) {
        errors.add(msg);
      }

      public void error(Throwable t) {
        // String.valueOf turns a null message into "null", so an exception without a message still
        // adds an entry.
        errors.add(String.valueOf(t.getMessage()));
      }
    });
  }

  @AfterEach
  public void tearDown() throws Exception {
    Logger.setInstance(previousLogger);
    RemoteServerConfigurations.getInstance().deleteServer(serverConfig);
    server.stop();
    iproject.delete(true, true, null);
    deleteTree(remoteDir);
  }

  /** Adds the server to the workspace's remote servers, with sync on. */
  static RemoteServerConfiguration addServer(RemoteServer server) throws Exception {
    RemoteServerConfiguration config = new RemoteServerConfiguration();
    config.setUrl(url(server.getPort()).toURI());
    RemoteServerConfigurations.getInstance().added(config);
    config.setSyncEnabled(true);
    RemoteServerConfigurations.getInstance().syncEnabledChanged();
    return config;
  }

  /** Deletes the folder and everything in it. */
  public static void deleteTree(Path dir) throws IOException {
    try (Stream<Path> paths = Files.walk(dir)) {
      // Reverse order puts each path after the paths inside it, so files and subfolders are
      // deleted before their folder. The results of the deletes are ignored.
      paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
    }
  }

  @Test
  public void syncSendsNewThenOnlyChangedThenDeletedClasses() throws Exception {
    Project project = new TestProject();
    // Both classes arrive under module app and classpath with bin/ dropped, and notes.txt is
    // absent. After sorting, B.class comes before a/A.class because uppercase 'B' sorts before
    // lowercase 'a'.
    assertEquals(List.of("app add/change classpath/B.class", "app add/change classpath/a/A.class"), syncAll(project));
    assertEquals("A1", Files.readString(remoteDir.resolve("app/classpath/a/A.class")));

    write("bin/a/A.class", "A2");
    // syncAll queues every file of bin again, yet only the changed A.class is applied. So the
    // library skips files whose content the server already has.
    assertEquals(List.of("app add/change classpath/a/A.class"), syncAll(project));
    assertEquals("A2", Files.readString(remoteDir.resolve("app/classpath/a/A.class")));

    // as after a restart of the IDE: the server's listing shows nothing differs
    assertEquals(List.of(), syncAll(new TestProject()));

    Files.delete(file("bin/B.class").toPath());
    // No observer runs here, so the deletion is queued by hand as fileDeleted. sync() is used
    // instead of syncAll, which would re-queue the remaining files as modified.
    project.addFilesForSync(new FileSource(projectDir, file("bin/B.class")), OpType.fileDeleted);
    assertEquals(List.of("app delete classpath/B.class"), sync(project));
    assertFalse(Files.exists(remoteDir.resolve("app/classpath/B.class")));
  }

  @Test
  public void failedUploadIsSentAgain() throws Exception {
    Project project = new TestProject();
    syncAll(project);
    write("bin/a/A.class", "A2");
    FileSource a = new FileSource(projectDir, file("bin/a/A.class"));
    Transaction transaction = new Transaction(project, url(server.getPort()));
    transaction.begin();
    assertEquals(AddFileResult.OK, transaction.addFile(a, OpType.fileModified));
    // Stopping the server between addFile and uploadAndCommit makes the upload of A2 fail.
    server.stop();
    transaction.uploadAndCommit();

    server.start();
    Transaction retry = new Transaction(project, url(server.getPort()));
    retry.begin();
    // After a restart, addFile again answers OK for the same file. So the library still counts A2
    // as not on the server and would send it again.
    assertEquals(AddFileResult.OK, retry.addFile(a, OpType.fileModified));
  }

  @Test
  public void commitAnsweredWithoutResponseCodeIsAFailure() throws Exception {
    // A raw loopback socket on a free port plays the server, with a backlog of 5.
    try (ServerSocket socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      Thread fakeServer = new Thread(() -> {
        // begin is accepted; the commit reply has no x-rebel-response header
        for (String headers : new String[] { "x-rebel-response: OK\r\nx-rebel-transactionId: 1\r\n", "" }) {
          // Each of the two connections is read up to the blank line that ends the request headers
          // and answered with 200 and that round's headers. Connection: close makes the client
          // open a new connection for the commit. Request bodies are not read.
          try (Socket s = socket.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            }
            s.getOutputStream().write(("HTTP/1.1 200 OK\r\n" + headers + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
          } catch (IOException e) {
            // An accept or write error ends the fake server. The assertion below then reports the
            // list of logged errors.
            return;
          }
        }
      });
      fakeServer.start();
      Transaction transaction = new Transaction(new TestProject(), url(socket.getLocalPort()));
      transaction.begin();
      transaction.uploadAndCommit();
      // The failed commit surfaces only as a logged error starting with "Failed to commit", caught
      // by the logger installed in setUp. errors::toString prints the list if none matches.
      assertTrue(errors.stream().anyMatch(e -> e.startsWith("Failed to commit")), errors::toString);
    }
  }

  @Test
  public void observerReportsAClassInANewFolder() throws Exception {
    BlockingQueue<ActionPair> events = new LinkedBlockingQueue<ActionPair>();
    // The observer watches the folders that the project's configuration names, here bin.
    IntellijFSObserver observer = new IntellijFSObserver(new FSController(), new TestProject().getConf());
    try {
      observer.addFSEventListener((source, action) -> events.add(action));
      write("bin/b/C.class", "C1");
      // Waits up to 10 seconds for each event and skips events for other files until one names
      // C.class. A null poll fails the test.
      for (ActionPair action = events.poll(10, TimeUnit.SECONDS); ; action = events.poll(10, TimeUnit.SECONDS)) {
        assertTrue(action != null, "no event for C.class");
        if (action.getFile().equals(file("bin/b/C.class"))) {
          break;
        }
      }
    } finally {
      observer.dispose();
    }
  }

  @Test
  public void moduleSpecificServerIsFoundForTheProject() throws Exception {
    RemoteServerConfigurations store = RemoteServerConfigurations.getInstance();
    RemoteServerConfiguration own = new RemoteServerConfiguration();
    own.setUrl(new URI("http://localhost:1/own/"));
    // With MODULE selection, the store answers with the project's own server instead of the shared
    // list. A new EclipseIdeProject is made for each call, and the test expects the store to match
    // them as the same project.
    store.setServerSelection(new EclipseIdeProject(iproject), ServerSelection.MODULE);
    store.setModuleSpecificRemoteServer(new EclipseIdeProject(iproject), own);
    assertEquals(List.of(own.getUrl()), store.getRemoteServersForModule(new EclipseIdeProject(iproject)).stream().map(s -> s.getUrl()).toList());
    // With selection turned off for the project, no server is returned, although setUp registered
    // one with sync on.
    store.setServerSelectionEnabled(new EclipseIdeProject(iproject), false);
    assertTrue(store.getRemoteServersForModule(new EclipseIdeProject(iproject)).isEmpty());
  }

  @Test
  public void olderParserTakesALinkWithoutTargetAsTheWebRootAndWalksAFolderWithAnExcludedFile() throws Exception {
    // This is the older pusher Configuration, fully qualified because the library's Configuration
    // is imported. Its projectRoot is set by hand to the project's folder.
    var conf = new org.zeroturnaround.eclipse.remoting.pusher.Configuration(iproject);
    conf.projectRoot = iproject.getLocation().toString();
    // the console the parser writes to, which that plug-in's start opened
    JrConsole.createConsole();
    try {
      ConfigurationParser.parseRebelXml(conf, new ByteArrayInputStream(("<application><web><link><dir name=\"" + conf.projectRoot
          + "/web\"><exclude name=\"css/old.css\"/><exclude name=\"**/*.tmp\"/></dir></link></web></application>").getBytes(StandardCharsets.UTF_8)));
    } finally {
      JrConsole.destroyConsole();
    }
    // A link without a target makes the folder the web root, so web/css/a.css maps to the remote
    // path css/a.css.
    assertEquals("css/a.css", conf.getUploadData(iproject.getFile("web/css/a.css")).remotePath);
    // The folder pattern still matches the start of css although css/old.css is excluded, so the
    // walk enters that folder.
    assertTrue(conf.webPath.get(0).dirs.get(0).pattern.matchStart("css"));
  }

  /** Queues every file of bin/ as modified, as a full sync does, and syncs. */
  private List<String> syncAll(Project project) throws Exception {
    // Every file under bin, notes.txt included, is queued. Only the exclusion in rebel.xml keeps
    // it off the server.
    for (FileSource source : new FileSystemBasedNavigator(projectDir).getFiles(file("bin").getAbsolutePath())) {
      project.addFilesForSync(source, OpType.fileModified);
    }
    return sync(project);
  }

  /** Runs a sync and returns the changes the server applied, sorted. */
  private List<String> sync(Project project) throws Exception {
    int before = server.applied().size();
    CountDownLatch finished = new CountDownLatch(1);
    // The callback counts the latch down when the sync finishes. The 60 second wait bounds a sync
    // that never ends.
    RemoteServers.getInstance().scheduleSync(project, finished::countDown);
    assertTrue(finished.await(60, TimeUnit.SECONDS), "sync did not finish");
    // Copied because subList is a view of the server's list.
    List<String> applied = new ArrayList<String>(server.applied().subList(before, server.applied().size()));
    Collections.sort(applied);
    return applied;
  }

  private File file(String path) {
    return new File(projectDir, path);
  }

  private void write(String path, String content) throws IOException {
    file(path).getParentFile().mkdirs();
    Files.writeString(file(path).toPath(), content);
  }

  static URL url(int port) throws Exception {
    return new URI("http", null, InetAddress.getLoopbackAddress().getHostAddress(), port, "/", null, null).toURL();
  }
}
