/*
 * Runs manual synchronization of remoting-enabled workspace projects in one background job and
 * folds the per-project failures into a single status message. Each project is synced either
 * through FileEventProcessorManager (new implementation) or, under the old implementation, by
 * taking the same ProjectLock the builder uses. The old path then calls
 * RemotingBuilder.synchronizeProject with FULL_BUILD and a null builder, so every file is queued.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.builder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.jrebel.remoting.EclipseRemotingClient;
import org.zeroturnaround.eclipse.jrebel.remoting.console.RemotingConsole;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.notifications.NPSNotification;
import org.zeroturnaround.eclipse.notifications.NotificationManager;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;

public class SynchronizationUtil {

  private static final Log log = Log.getInstance(SynchronizationUtil.class);

  /**
   * Synchronizes all projects that have remoting enabled.
   * The synchronization runs in a job so the eclipse GUI thread is not blocked.
   */
  public static void synchronizeAll() {
    // Trigger remote server synchronizations
    List<IProject> remotingProjects = getRemotingProjectsList();
    
    // With no remoting projects, no job is scheduled.
    if (!remotingProjects.isEmpty()) {
      synchronizeProjects(remotingProjects);
    }
  }

  public static boolean hasProjectsWithRemotingEnabled() {
    List<IProject> remotingProjects = getRemotingProjectsList();
    return !remotingProjects.isEmpty();
  }

  /**
   * Returns a list of those projects that have the remoting enabled.
   *
   * @return a list of projects with remoting enabled.
   */
  public static List<IProject> getRemotingProjectsList() {
    //collect all remoting enabled projects
    IProject[] allProjects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
    // Keeps the order in which the workspace root returns its projects.
    List<IProject> remotingProjects = new ArrayList<IProject>();
    for(IProject project: allProjects) {
      if(ProjectHelper.isJRebelRemotingProject(project)) {
        remotingProjects.add(project);
      }
    }
    return remotingProjects;
  }

  /**
   * Synchronizes a single project.
   */
  public static void synchronizeProject(IProject project) {
    // A single project goes through the same job path as a list.
    synchronizeProjects(Collections.singletonList(project));
  }

  /**
   * This method schedules a job which synchronizes the list of projects.
   * This method does not block the GUI thread.
   * This method does the actual synchronization.
   */
  public static void synchronizeProjects(final List<IProject> projects) {
    
    // The system property switches synchronization off and only shows the notification on the UI
    // thread.
    if(Boolean.getBoolean("rebel.ide.test_nps_notification")) {
      Display.getDefault().asyncExec( new Runnable() {
        @Override
        public void run() {
          NotificationManager.notifyIfNotOpen(new NPSNotification());
        }
      });
      return;
    }
    
    RemotingConsole.debug("Scheduling remote server synchronization for " + projects.size() + " projects.");
    Job job = new Job("Synchronizing " + projects.size() + " projects to remote servers.") {
      // These fields gather results across the loop: names in failure order, and reasons
      // deduplicated by the Set.
      private final List<String> failedProjects = new ArrayList<String>();
      private final Set<String> failureReasons = new HashSet<String>();

      protected IStatus run(IProgressMonitor monitor) {
        boolean someFailure = false;
        for (IProject project : projects) {
          // Cancellation is checked only between projects, so a project that is already syncing
          // runs to completion.
          if (monitor.isCanceled()) {
            return Status.CANCEL_STATUS;
          }
          try {
            // A false result (lock busy, no configuration, no servers) records the project name
            // with no reason. An exception records its message as well.
            boolean thisSuccess = SynchronizationUtil.synchronizeProject(monitor, project);
            if (!thisSuccess) {
              failedProjects.add(project.getName());
              someFailure = true;
            }
          } catch (InterruptedException e) {
            // Interruption ends the whole job as cancelled, and the remaining projects are
            // skipped.
            return Status.CANCEL_STATUS;
          } catch (Exception e) {
            log.error("JRebel remote server synchronization failed for project: " + project.getName(), e);
            failureReasons.add(e.getMessage());
            failedProjects.add(project.getName());
            someFailure = true;
          }
        }

        if (someFailure) {
          // The status carries severity OK with the error text from formatStatusError as its
          // message.
          return new Status(IStatus.OK, "org.zeroturnaround.eclipse.remoting", formatStatusError());
        }

        return Status.OK_STATUS;
      }

      private String formatStatusError() {
        String reason = null;
        // One distinct reason is appended, several are replaced by a pointer to the log, and none
        // leaves only the names. A single null message also leaves only the names. Example: A and
        // B failing with {"timeout"} gives "...for projects: A, B<br><br>timeout".
        if (failureReasons.size() == 1) {
          reason = failureReasons.iterator().next();
        } else if (failureReasons.size() > 1) {
          reason = "Please refer to log for details. ";
        }

        StringBuilder projectsBuilder = new StringBuilder();
        // failedProjects is never empty here, because someFailure is set only right after a name
        // is added.
        projectsBuilder.append(failedProjects.get(0));
        for (int i=1; i < failedProjects.size(); i++) {
          projectsBuilder.append(", ").append(failedProjects.get(i));
        }
        String projectNamesMessage = String.format("ERROR: JRebel remote server synchronization failed for project%s: %s",
            failedProjects.size() > 1 ? "s" : "",
            projectsBuilder.toString());

        return reason == null ? projectNamesMessage : projectNamesMessage + "<br><br>" + reason;
      }
    };
    job.schedule();
  }

  /**
   * This method, while being a part of a scheduled job, should not block the GUI thread.
   * Notifications shown during the synchronization are delegated to Display.asyncExec().
   */
  private static boolean synchronizeProject(IProgressMonitor monitor, final IProject project) 
  throws InterruptedException, CoreException {
    // Under the new implementation the result is always true.
    if (!RebelPlugin.OLD_SYNC_IMPLEMENTATION) {
      FileEventProcessorManager.getInstance().syncChanges(project);
      // assume sync is always successful
      return true;
    }
    
    // Does not wait for the lock, so a build or manual sync already running for the project makes
    // this call return false.
    if (ProjectLock.getProjectBuildLock(project)) {
      try {
        RemotingConsole.echo("[Project " + project.getName() + "] Starting manual synchronization ..");

        boolean enableExternalFolders = JRebelConfiguration.getDefault().getBoolean("rebel.remoting.enableExternalFolders", false);
        boolean forceFullSync = JRebelConfiguration.getDefault().getBoolean("rebel.remoting.forceFullSync", false);
        if (enableExternalFolders) {
          RemotingConsole.echo("rebel.remoting.enableExternalFolders is enabled");
        } 

        RemotingConsole.trace("rebel.remoting.forceFullSync" + "=" + forceFullSync);

        // Either setting gives this sync a new timestamped session id, stored in a static field of
        // EclipseRemotingClient.
        if (enableExternalFolders || forceFullSync) {
          RemotingConsole.echo("remote server full sync is enabled");
          // Full Sync option specific handling: a new session id is set for this sync.
          EclipseRemotingClient.sessionId = "Eclipse " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        }
        // FULL_BUILD with a null builder forces a full traversal; the builder's result becomes
        // this method's result.
        return RemotingBuilder.synchronizeProject(IncrementalProjectBuilder.FULL_BUILD, project, monitor, null);
      } finally {
        // The lock is released even when the sync throws.
        ProjectLock.releaseProjectBuildLock(project);
      }
    } else {
      RemotingConsole.echo("[" + project.getName() + "] Skipping synchronization because one is already in progress for the project");
    }
    return false;
  }
}
