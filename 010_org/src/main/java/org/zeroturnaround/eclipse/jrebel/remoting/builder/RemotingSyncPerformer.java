/*
 * Wraps one remoting transaction for an Eclipse project and feeds it the project's files. A caller
 * creates it, calls initSynchronization to register a tracing listener and begin the transaction,
 * adds files with fullBuild, then calls finishSynchronization to upload and commit. refreshProject
 * is a standalone static helper called beforehand so the file walk sees the current disk state.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.builder;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.TransactionGroup;
import com.talnolio.jrebel.remoting.TransactionInterface;
import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.net.RebelAction;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingProject;
import org.zeroturnaround.eclipse.jrebel.remoting.console.RemotingConsole;
import org.zeroturnaround.eclipse.jrebel.remoting.files.EclipseSource;
import org.zeroturnaround.jrebel.ide.common.notifications.RemotingNotifier;

public class RemotingSyncPerformer {

  private final Configuration conf;
  private final TransactionInterface transaction;
  private final IProject eclipseProject;
  private final RebelLog log = RebelLog.getInstance(RemotingSyncPerformer.class);

  /**
   * Fails fast with IllegalArgumentException when the project has no configuration, so every
   * instance holds a non-null conf and a TransactionGroup built from the same project.
   */
  public RemotingSyncPerformer(RemotingProject project) {
    this.eclipseProject = project.getProject();
    this.conf = project.getConf();
    if (conf == null) {
      throw new IllegalArgumentException("Unable to initialize remote server support for project " + project.getName());
    }
    this.transaction = new TransactionGroup(project);
  }

  /**
   * Returns false, without beginning the transaction, when no remote URLs are set, or when
   * anything other than RemotingException fails during listener registration or begin.
   * RemotingException is rethrown to the caller. A true result means the transaction has begun and
   * files may be added.
   */
  protected boolean initSynchronization(IProgressMonitor monitor) throws InterruptedException, CoreException {
    log.trace("RemotingSyncPerformer.initSynchronization()");
    if (conf == null) {
      return false;
    }

    if (transaction.getProject().getRemoteUrls() == null) {
      // The console error and the notification are posted to the SWT display thread
      // asynchronously, so the method returns false at once without waiting for them.
      Display.getDefault().asyncExec(new Runnable() {
        public void run() {
          RemotingConsole.error("Missing the applications deployment URL for project: "
              + eclipseProject.getName());
          RemotingNotifier.showNoRemoteServersConfiguredNotification();
        }
      });
      return false;
    }

    try {
      // Only the lifecycle events and the commit and finish outcomes are traced to the separate
      // listener log. The per-file, rollback and commit-starting callbacks do nothing.
      transaction.addListener(new EventListener() {

        RebelLog transactionLog = RebelLog.getInstance("RemotingSyncPerformerListener");

        @Override
        public void transactionStarting() {
          transactionLog.trace("transactionStarting()");
        }

        @Override
        public void transactionStarted() {
          transactionLog.trace("transactionStarted()");
        }

        @Override
        public void synchronizationStarting() {
          transactionLog.trace("synchronizationStarting()");
        }

        @Override
        public void synchronizationFinished() {
          transactionLog.trace("synchronizationFinished()");
        }

        @Override
        public void rolledBack(boolean isSuccess) {
        }

        @Override
        public void rollbackStarting() {
        }

        @Override
        public void finished(boolean isSuccess) {
          transactionLog.trace("finished() isSuccess: " + isSuccess);
        }

        @Override
        public void fileUploaded(RebelAction file, boolean isSuccess) {
        }

        @Override
        public void fileUploadStarting(RebelAction file) {
        }

        @Override
        public void fileAdded(RebelAction action) {
        }

        @Override
        public void commited(boolean isSuccess) {
          transactionLog.trace("commited() isSuccess: " + isSuccess);

        }

        @Override
        public void commitStarting() {
        }
      });
      transaction.begin();
      return true;
    } catch(RemotingException e) {
      log.trace(" ********* RemotingException " + e);
      throw e;
    } catch(Exception e) {
      log.trace(" ********* Exception " + e);
      RemotingConsole.error(e);
      return false;
    }
  }

  /**
   * The visitor returns true for every resource, so the walk descends into all folders. Each
   * existing file is queued with OpType.fileModified, so no delta is computed and the whole
   * project is sent. ManualBuilder calls this between initSynchronization and
   * finishSynchronization. The monitor is not used here.
   */
  public void fullBuild(IProject project, IProgressMonitor monitor) throws CoreException {
    RemotingConsole.trace("RemotingSyncPerformer.fullBuild() for project " + (project == null ? "null" : project.getName()));

    // Adds every existing file of the project to this transaction as modified.
    project.accept(resource -> {
      if (resource.getType() == IResource.FILE && resource.exists()) {
        transaction.addFile(new EclipseSource((IFile) resource), OpType.fileModified);
      }
      return true;
    });
  }

  protected void finishSynchronization(IProgressMonitor monitor) throws IOException {
    RemotingConsole.trace("RemotingSyncPerformer.finishSynchronization()");
    try {
      transaction.uploadAndCommit();
    } catch (InterruptedException e) {
      e.printStackTrace();
      Thread.currentThread().interrupt();
      throw (InterruptedIOException) new InterruptedIOException("Synchronization was interrupted").initCause(e);
    }
  }

  public TransactionInterface getTransaction() {
    return transaction;
  }

  public static void refreshProject(IProject project, IProgressMonitor monitor) throws CoreException {
    RemotingConsole.echo("[Project " + project.getName() + "] Refreshing project ..");
    // A DEPTH_INFINITE refresh brings the workspace model in line with files changed outside
    // Eclipse, so the later fullBuild walk includes them.
    project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
  }

}
