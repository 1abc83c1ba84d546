/*
 * Finds workspace projects with remoting enabled and synchronizes them in one background Eclipse
 * Job. The job runs ManualBuilder.synchronizeProject for each project in turn and collects failed
 * project names and exception messages. It reports a failure as an OK-severity status whose
 * message starts with "ERROR: ". A job-change listener turns that message into an error
 * notification, or else shows the first-successful-sync notification.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.extensions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingProject;
import org.zeroturnaround.eclipse.jrebel.remoting.builder.ManualBuilder;
import org.zeroturnaround.eclipse.jrebel.remoting.console.RemotingConsole;
import org.zeroturnaround.eclipse.jrebel.remoting.notifications.RemotingNotificationsHelper;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.jrebel.ide.common.notifications.RemotingNotifier;

public class SynchronizationUtil {

  private static RebelLog log = RebelLog.getInstance(SynchronizationUtil.class);

  public SynchronizationUtil() {}

  /**
   * An empty list schedules no job at all.
   */
  public static void synchronizeAll() {
    List<IProject> remotingProjects = getRemotingProjectsList();
    if (!remotingProjects.isEmpty()) {
      synchronizeProjects(remotingProjects);
    }
  }

  public static boolean hasProjectsWithRemotingEnabled() {
    return !getRemotingProjectsList().isEmpty();
  }

  public static List<IProject> getRemotingProjectsList() {
    IProject[] allProjects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
    List<IProject> remotingProjects = new ArrayList<IProject>();
    for (IProject project : allProjects) {
      if (ProjectHelper.isJRebelRemotingProject(project)) {
        remotingProjects.add(project);
      }
    }
    return remotingProjects;
  }

  public static void synchronizeProject(IProject project) {
    List<IProject> projects = new ArrayList<IProject>();
    projects.add(project);
    synchronizeProjects(projects);
  }

  /**
   * Returns as soon as the job is scheduled; the work and the notifications happen later on the
   * job's thread.
   */
  public static void synchronizeProjects(final List<IProject> projects) {
    RemotingConsole.debug("Scheduling remote server synchronization for " + projects.size() + " projects.");

    IJobChangeListener listener = new JobChangeAdapter() {

      public void done(IJobChangeEvent event) {
        // Cancelled runs return CANCEL_STATUS, whose severity is not OK, so they show no
        // notification. Status.OK_STATUS carries a message without the prefix and so leads to the
        // success notification.
        if (event.getResult().getSeverity() == IStatus.OK) {
          String resultMessage = event.getResult().getMessage();
          if (resultMessage == null) {
            return;
          }
          if (resultMessage.startsWith("ERROR: ")) {
            resultMessage = resultMessage.substring("ERROR: ".length());
            RemotingNotifier.createSingleErrorNotification("Synchronization failed!", resultMessage);
          } else {
            RemotingNotificationsHelper.showFirstSuccessfulSyncNotification();
          }
        }
      }
    };

    Job job = new Job("Synchronizing " + projects.size() + " projects to remote servers.") {

      // Failed names keep their order. Reasons are a set, so an identical exception message from
      // several projects counts once.
      private final List<String> failedProjects = new ArrayList<String>();
      private final Set<String> failureReasons = new HashSet<String>();

      @Override
      protected IStatus run(IProgressMonitor monitor) {

        boolean someFailure = false;
        for (IProject project : projects) {
          // Cancellation is checked here before each project starts. An InterruptedException also
          // ends the whole job as cancelled and skips the remaining projects.
          if (monitor.isCanceled()) {
            return Status.CANCEL_STATUS;
          }
          boolean thisSuccess = true;
          try {
            ManualBuilder synchronizer = new ManualBuilder(new RemotingProject(project));
            thisSuccess = synchronizer.synchronizeProject(monitor);
            // A false result adds the name but no reason. A failure from a held lock or missing
            // URLs therefore leaves the message without a reason suffix.
            if (!thisSuccess) {
              failedProjects.add(project.getName());
              someFailure = true;
            }
          } catch (InterruptedException e) {
            return Status.CANCEL_STATUS;
          } catch (Exception e) {
            log.error("JRebel remote server synchronization failed for project: " + project.getName(), e);
            failureReasons.add(e.getMessage());
            failedProjects.add(project.getName());
            someFailure = true;
          }
        }
        if (someFailure) {
          // the failure message travels in an OK status and is picked up by the job listener
          return new Status(IStatus.OK, "org.zeroturnaround.eclipse.remoting", formatStatusError());
        }
        return Status.OK_STATUS;
      }

      // Only called when someFailure is set, and each path that sets it also adds a name, so
      // failedProjects.get(0) exists. Example: failures in A and B with one reason "timeout" give
      // "ERROR: JRebel remote server synchronization failed for projects: A, B<br><br>timeout".
      // Two or more distinct reasons put the pointer to the log in place of the reason, and no
      // reason leaves the suffix off.
      private String formatStatusError() {
        String reason = null;
        if (failureReasons.size() == 1) {
          reason = failureReasons.iterator().next();
        } else if (failureReasons.size() > 1) {
          reason = "Please refer to log for details. ";
        }
        StringBuilder projectsBuilder = new StringBuilder();
        projectsBuilder.append(failedProjects.get(0));
        for (int i = 1; i < failedProjects.size(); i++) {
          projectsBuilder.append(", ").append(failedProjects.get(i));
        }
        String projectNamesMessage = String.format("ERROR: JRebel remote server synchronization failed for project%s: %s",
            failedProjects.size() > 1 ? "s" : "", projectsBuilder.toString());
        return reason == null ? projectNamesMessage : projectNamesMessage + "<br><br>" + reason;
      }
    };
    job.addJobChangeListener(listener);
    job.schedule();
  }

}
