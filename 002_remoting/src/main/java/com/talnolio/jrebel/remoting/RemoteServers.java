package com.talnolio.jrebel.remoting;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs the syncs of projects to their remote servers, one after another on a background thread. */
public class RemoteServers {

  private static final RemoteServers INSTANCE = new RemoteServers();

  private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "remote-server-sync");
    thread.setDaemon(true);
    return thread;
  });

  public static RemoteServers getInstance() {
    return INSTANCE;
  }

  /**
   * Sends the files queued with Project.addFilesForSync to every server of
   * getRemoteServersForSync, then calls listener.finished(), whatever the outcome.
   */
  public void scheduleSync(Project project, SyncOperation.Listener listener) {
    executor.execute(new SyncOperation(project, project.takeFilesForSync(), listener));
  }
}
