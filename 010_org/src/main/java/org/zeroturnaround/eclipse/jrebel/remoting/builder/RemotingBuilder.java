/*
 * Synchronizes a remoting-enabled project's files to its remote servers as part of an Eclipse
 * build, but only when the old sync implementation flag is on and sync-on-build is enabled
 * globally. build() checks those switches, takes a non-blocking per-project lock from ProjectLock,
 * and runs synchronizeProject. synchronizeProject refreshes the project, builds a RemotingProject,
 * and queues files on it through a resource visitor (full) or a delta visitor (incremental). It
 * then schedules a Job that hands the queued files to RemoteServers. SynchronizationUtil calls the
 * same static synchronizeProject for manual syncs, with a null builder.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.builder;

import com.talnolio.jrebel.remoting.RemoteServers;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.SyncOperation;
import com.talnolio.jrebel.remoting.log.Logger;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingProject;
import org.zeroturnaround.eclipse.jrebel.remoting.console.RemotingConsole;
import org.zeroturnaround.eclipse.jrebel.remoting.preferences.PreferenceReader;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.util.EclipseConstantsStringifier;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.RemotingNotifier;

/**
 * <p>This builder is used to detect changes in resources of a project
 * that has remoting enabled. If sync on build is enabled,
 * changed files are synchronized to the remote servers.</p>
 *
 */
public class RemotingBuilder extends IncrementalProjectBuilder {

  private static final Log log = Log.getInstance(RemotingBuilder.class);
  public static final String BUILDER_ID = "org.zeroturnaround.eclipse.remoting.remotingBuilder";

  protected IProject[] build(int kind, @SuppressWarnings("rawtypes") Map args,
      IProgressMonitor monitor) throws CoreException {
    
    // When the flag is off this builder does nothing and returns null, so no other projects are
    // requested for delta tracking.
    if (!RebelPlugin.OLD_SYNC_IMPLEMENTATION) {
      return null;
    }
    
    try {
      IProject project = getProject();
      boolean projectHasRemotingEnabled = ProjectHelper.isJRebelRemotingProject(project);
      boolean syncOnBuildGlobal = PreferenceReader.isSyncOnBuildGlobal();
      // Non-remoting projects and a disabled global sync-on-build both end up here.
      if (shouldSkipSynchronization(projectHasRemotingEnabled, syncOnBuildGlobal)) {
        
        // A skipped, non-eligible project still has its JRebel natures rechecked, so the build can
        // correct the project setup even though nothing is synced.
        if (!ProjectHelper.isEligibleForJRebel(project)) {
          Logger.getInstance().debug("skipping sync for non-eligible project " + project.getName());
          // Re-check the JRebel natures of the project
          ProjectHelper.checkNatures(project);
        }
        
        log.trace("skipping sync for project " + getProject().getName() 
            + " kind=" + EclipseConstantsStringifier.getIncrementalProjectBuilderKind(kind));
        return null;
      }

      // The lock attempt does not wait, and ProjectLock is shared with manual synchronization; if
      // either path already holds it, this build only prints a console message.
      if (ProjectLock.getProjectBuildLock(project)) {
        try {
          RemotingConsole.echo("[Project " + project.getName() + "] Starting synchronization ..");
          synchronizeProject(kind, project, monitor, this);
        } catch(IllegalArgumentException e) {
          RemotingConsole.echo(e.getMessage());
        } catch(RemotingException e) {
          RemotingConsole.echo(e.getMessage());        
        } finally {
          ProjectLock.releaseProjectBuildLock(project);
        }
      } else {
        RemotingConsole.echo("[Project " + project.getName() 
            + "] Skipping synchronization because one is already in progress for the project.");
      }
      return null;
    } catch(CoreException ce) {
      throw ce;
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
  }


  /**
   * Returns false only when both flags are true, for example (true, true) gives false and (true,
   * false) gives true; each call is traced to the console.
   */
  protected boolean shouldSkipSynchronization(boolean isJRebelRemotingProject, boolean isSyncOnBuildGlobal) {
    RemotingConsole.trace("isJRebelRemotingProject=" + isJRebelRemotingProject + "; isSyncOnBuildGlobal=" + isSyncOnBuildGlobal);
    if (isJRebelRemotingProject && isSyncOnBuildGlobal) {
      return false;
    }
    return true;
  }


  /**
   * Returns false when the project has no configuration or no sync servers. Otherwise it returns
   * true as soon as the sync job is scheduled, not when the sync finishes.
   */
  protected static boolean synchronizeProject(int kind, final IProject project, IProgressMonitor monitor, 
      IncrementalProjectBuilder builder) throws InterruptedException, CoreException {
    // Refreshing first lets the visitors see files changed on disk outside Eclipse.
    refreshProject(project, monitor);

    //try to initialize a project, which retrieves information about the remote servers
    final RemotingProject remotingProject = new RemotingProject(project);
    // A null configuration means the project could not be initialized, so nothing is queued.
    if(remotingProject.getConf()==null) {
      return false;
    }
    if(remotingProject.getRemoteServersForSync().isEmpty()) {
      // The notification is posted with asyncExec because the caller runs on a build or job
      // thread, not on the UI thread.
      Display.getDefault().asyncExec(new Runnable() {
        @Override
        public void run() {
          RemotingConsole.error("Missing the applications deployment URL for project: " + project.getName());
          RemotingNotifier.showNoRemoteServersConfiguredNotification();
        }
      });
      return false;
    }

    // a full build request syncs all files of the project
    boolean forceFullSync = JRebelConfiguration.getDefault().getBoolean("rebel.remoting.forceFullSync", false);
    RemotingConsole.trace("rebel.remoting.forceFullSync" + "=" + forceFullSync);
    // A full build or the forceFullSync setting queues every existing file as modified.
    if(kind == IncrementalProjectBuilder.FULL_BUILD || forceFullSync) {
      fullBuild(remotingProject, project, monitor);
    } else {
      IResourceDelta delta = null;
      // The builder is null on the manual path, and getDelta can return null when there is no
      // previous build state; both cases fall back to a full traversal.
      if(builder!=null) {
        delta = builder.getDelta(project);
      }
      if(delta == null) {
        fullBuild(remotingProject, project, monitor);
      } else {
        incrementalBuild(delta, remotingProject, monitor);
      }
    }

    // ASYNC_FINISH keeps the job marked as running until the listener's finished() calls
    // done(OK_STATUS).
    Job job = new Job("Synchronizing " + remotingProject.getName() + " to remote servers") {
      protected IStatus run(IProgressMonitor monitor) {
        RemoteServers.getInstance().scheduleSync(remotingProject, new SyncOperation.Listener() {
          public void finished() {
            done(Status.OK_STATUS);
          }
        });
        return Job.ASYNC_FINISH;
      }
    };
    job.schedule();
    return true;
  }

  private static void scheduleNoRemoteServersConfiguredNotification(final IProject project) {
    Display.getDefault().asyncExec(new Runnable() {
      @Override
      public void run() {
        RemotingConsole.error("Missing the applications deployment URL for project: " + project.getName());
        RemotingNotifier.showNoRemoteServersConfiguredNotification();
      }
    });
  }


  private static void fullBuild(RemotingProject remotingProject, IProject project, IProgressMonitor monitor)
  throws CoreException {
    RemotingConsole.trace("fullBuild");
    // Visits the whole project tree, so every file is resent regardless of whether it changed.
    project.accept(new RemotingResourceVisitor(remotingProject));
  }

  private static void incrementalBuild(IResourceDelta delta, RemotingProject remotingProject, 
      IProgressMonitor monitor) throws CoreException {
    RemotingConsole.trace("incrementalBuild");
    // Only the resources recorded in the delta are visited.
    delta.accept(new RemotingDeltaVisitor(remotingProject));
  }

  private static void refreshProject(IProject project, IProgressMonitor monitor) throws CoreException {
    RemotingConsole.echo("[Project " + project.getName() + "] Refreshing project ..");
    //refresh the whole resource tree of the project
    project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
  }
}
