/*
 * Runs as a Runnable and pushes a fixed list of pending files to each remote server the project
 * lists for sync. It uses one Transaction per server and calls begin, then addFile for each kept
 * file, then uploadAndCommit. A missing configuration stops the run before any server is tried. A
 * server without a URL, or one that fails with an exception, is logged and the loop moves on,
 * while an interrupt ends the run. The finally block makes listener.finished() run on every exit
 * path, including the early return.
 */
package com.talnolio.jrebel.remoting;

import java.net.URL;
import java.util.List;

import com.talnolio.jrebel.remoting.Project.PendingFile;
import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.net.OpType;

/**
 * One sync of a project's queued files: a {@link Transaction} per server URL. A failure with one
 * server is logged and the next server is tried; the listener always hears finished().
 */
public class SyncOperation implements Runnable {

  public interface Listener {
    void finished();
  }

  private final Project project;
  private final List<PendingFile> files;
  private final Listener listener;

  SyncOperation(Project project, List<PendingFile> files, Listener listener) {
    this.project = project;
    this.files = files;
    this.listener = listener;
  }

  public void run() {
    Logger log = project.getLogger();
    try {
      if (project.getConf() == null) {
        log.error("Project " + project.getName() + " has no usable rebel.xml and rebel-remote.xml, nothing synchronized");
        return;
      }
      for (RemoteServerConfiguration server : project.getRemoteServersForSync()) {
        if (server.getUrl() == null) {
          log.error("A remote server of project " + project.getName() + " has no URL");
          continue;
        }
        try {
          sync(server, server.getUrl().toURL());
        } catch (RemotingException e) {
          // Transaction.begin has logged it
        } catch (InterruptedException e) {
          // Restores the interrupt flag so the owner of the thread can see it, and skips the
          // remaining servers; finished() still runs from the finally block.
          Thread.currentThread().interrupt();
          return;
        } catch (Exception e) {
          log.error("Synchronizing " + project.getName() + " with " + server.getNameOrUrl() + " failed: " + e);
        }
      }
    } finally {
      listener.finished();
    }
  }

  private void sync(RemoteServerConfiguration server, final URL url) throws InterruptedException {
    final Logger log = project.getLogger();
    Transaction transaction = new Transaction(project, url);
    transaction.addListener(new EventListener() {
      @Override
      public void finished(boolean isSuccess) {
        log.echo("Project " + project.getName() + (isSuccess ? " synchronized with " : " not synchronized with ") + url);
      }
    });
    transaction.begin();
    // Read per server: when it is false, queued deletions are left out and only additions and
    // modifications are sent to that server.
    boolean delete = project.getDeleteFilesOnSync(server);
    for (PendingFile file : files) {
      if (delete || file.opType() != OpType.fileDeleted) {
        transaction.addFile(file.source(), file.opType());
      }
    }
    transaction.uploadAndCommit();
  }
}
