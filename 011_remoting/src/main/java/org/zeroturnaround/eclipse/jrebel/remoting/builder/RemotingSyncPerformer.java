/*
 * Checks, fills and commits a sync of one Eclipse project to a remote server through a
 * TransactionGroup built from the project's remoting configuration. initSynchronization makes sure
 * a deployment URL is set and begins the transaction. fullBuild feeds the project's resources into
 * that transaction through a visitor. finishSynchronization uploads and commits it, so the three
 * calls are used in that order. The configuration, transaction and project are fixed at
 * construction and shared by every step.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.builder;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.TransactionGroup;
import com.talnolio.jrebel.remoting.TransactionInterface;
import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.net.RebelAction;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingProject;
import org.zeroturnaround.eclipse.jrebel.remoting.console.RemotingConsole;
import org.zeroturnaround.eclipse.jrebel.remoting.notifications.MissingRemotingUrlNotification;

/**
 * This class initiates a transaction between the plugin and the server and
 * delegates it to the {@link #transaction} property.
 * 
 */
public class RemotingSyncPerformer {

  private final Configuration conf;

  private final TransactionInterface transaction;

  private final IProject eclipseProject;

  /**
   * Throws IllegalArgumentException when the project has no configuration, so a constructed
   * instance always holds a non-null conf.
   */
  public RemotingSyncPerformer(RemotingProject project) {
    this.eclipseProject = project.getProject();
    this.conf = project.getConf();
    if (conf == null) {
      throw new IllegalArgumentException("Unable to initialize JRebel Remoting configuration for project "
          + project.getName());
    }
    transaction = new TransactionGroup(project);
  }

  protected boolean initSynchronization(IProgressMonitor monitor) throws InterruptedException, CoreException {
    if (conf == null) {
      return false;
    }
    // With no URL list the sync stops and returns false at once. The console error and popup are
    // posted to the UI thread with asyncExec, because SWT widgets may only be touched there, and
    // this method does not wait for them.
    if (transaction.getProject().getRemoteUrls() == null) { //Check if app url set
      Display.getDefault().asyncExec(new Runnable() {
        public void run() {
          RemotingConsole.error("Missing the applications deployment URL for project: "
              + eclipseProject.getName());
          // The popup is skipped when one is already open for this same project.
          new MissingRemotingUrlNotification(eclipseProject).noptifyIfNotOpenForSameProject();
        }
      });
      return false;
    }

    try {
      transaction.begin();

      // The listener reacts only to the commit event, echoing a console message whatever isSuccess
      // is. Every other event is ignored.
      transaction.addListener(new EventListener() {

        public void transactionStarting() {}

        public void transactionStarted() {}

        public void synchronizationStarting() {}

        public void synchronizationFinished() {}

        public void rolledBack(boolean isSuccess) {}

        public void rollbackStarting() {}

        public void finished(boolean isSuccess) {}

        public void fileUploaded(RebelAction file, boolean isSuccess) {}

        public void fileUploadStarting(RebelAction file) {}

        public void fileAdded(RebelAction action) {}

        public void commited(boolean isSuccess) {
          RemotingConsole.echo("Transaction committed!");
        }

        public void commitStarting() {}

      });
    } catch (RemotingException e) {
      // A RemotingException ends setup with false and prints nothing, while any other exception is
      // logged to the console first.
      return false;
    } catch (Exception e) {
      RemotingConsole.error(e);
      return false;
    }

    return true;
  }

  /**
   * Full build. Posts all project resources to {@link #transaction}.
   */
  public void fullBuild(IProject project, IProgressMonitor monitor) throws CoreException {
    RemotingConsole.trace("RemotingSyncPerformer.fullBuild() for project "+(project==null?"null":project.getName()));
    // The visitor gets the same transaction that initSynchronization began, so the resources it
    // reaches go into that transaction.
    project.accept(new RemotingResourceVisitor(transaction));
  }

  protected void finishSynchronization(IProgressMonitor monitor) throws IOException {
    RemotingConsole.trace("RemotingSyncPerformer.finishSynchronization()");

    // An IOException from the upload propagates to the caller. An interruption is printed, the
    // interrupt flag is restored and it is reported to the caller as an InterruptedIOException.
    try {
      transaction.uploadAndCommit();
    } catch (InterruptedException e) {
      e.printStackTrace();
      Thread.currentThread().interrupt();
      InterruptedIOException ioe = new InterruptedIOException("Transaction upload and commit interrupted");
      ioe.initCause(e);
      throw ioe;
    }

  }

  public TransactionInterface getTransaction() {
    return transaction;
  }

  /**
   * Re-reads the whole project tree from the file system, where DEPTH_INFINITE covers every nested
   * folder and file. Progress is reported through the given monitor.
   */
  public static void refreshProject(IProject project, IProgressMonitor monitor) throws CoreException {
    RemotingConsole.echo("Refreshing project " + project.getName() + "...");
    project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
  }
}
