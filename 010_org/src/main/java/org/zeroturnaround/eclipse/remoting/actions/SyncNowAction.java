/*
 * Context-menu action that runs a manual JRebel Remoting synchronization for each project in the
 * selection. selectionChanged caches the selection and enables the action only when
 * RebelXmlGenerator resolves it to a remoting project. run collects each element that is or adapts
 * to a project and passes the list to a background Job, which syncs the projects one at a time
 * through ManualBuilder.
 */
package org.zeroturnaround.eclipse.remoting.actions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.actions.RebelXmlGenerator;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingProject;
import org.zeroturnaround.eclipse.jrebel.remoting.builder.ManualBuilder;
import org.zeroturnaround.eclipse.jrebel.remoting.console.RemotingConsole;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.remoting.RemotingPlugin;

public class SyncNowAction implements IObjectActionDelegate {

	private ISelection selection;
	
	@Override
	public void run(IAction action) {
		
		RemotingConsole.debug("Manually triggered JRebel remoting synchronization.");

		if (selection instanceof IStructuredSelection) {
			
			List<IProject> projects = new ArrayList<IProject>();
			
			for (Iterator it = ((IStructuredSelection) selection).iterator(); it.hasNext();) {
				
				Object element = (Object) it.next();
				IProject project = null;
				if (element instanceof IProject) {
					project = (IProject) element;
				} else if (element instanceof IAdaptable) {
					project = (IProject) ((IAdaptable) element).getAdapter(IProject.class);
				}
				// Enablement is set again for each element, so it ends up reflecting only the last
				// element in the selection.
				action.setEnabled(project != null);
				if (project != null) {
					projects.add(project);
				}
			}
			
			// If no element resolved to a project, nothing is scheduled.
			if (!projects.isEmpty()) {
				synchronizeProjects(projects);
			}
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		this.selection = selection;
		IProject project = RebelXmlGenerator.getProjectFromSelection(selection);
		action.setEnabled(project != null && ProjectHelper.isJRebelRemotingProject(project));
	}

	
	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	
	private void synchronizeProjects(final List<IProject> projects) {
		
		// Joins the names with ", ". For example, projects A and B give "A, B", which is used in
		// the log line and the job name.
		StringBuilder buf = new StringBuilder();
		for (IProject project : projects) {			
			if (buf.length() != 0) {
				buf.append(", ");
			}
			buf.append(project.getName());
		}
		
		final String projectNames = buf.toString();
		RemotingConsole.debug("Scheduling JRebel Remoting synchronization for projects: " + projectNames);
		
		final Job job = new Job("Synchronizing JRebel Remoting projects: " + projectNames) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				boolean someSuccess = false;
				
				for (IProject project : projects) {
					// Cancellation is checked only between projects; a sync already running
					// continues until it returns or throws InterruptedException.
					if (monitor.isCanceled()) {
						return Status.CANCEL_STATUS;
					}
					try {
						ManualBuilder synchronizer = new ManualBuilder(new RemotingProject(project));
						synchronizer.synchronizeProject(monitor);
						someSuccess = true;
					} catch (InterruptedException ie) {
						return Status.CANCEL_STATUS;
					} catch (Exception e) {
						Status error = new Status(IStatus.ERROR, RemotingPlugin.PLUGIN_ID, "JRebel Remoting sychronization failed for project: " + project.getName(), e);
						RebelLog.log(error);
					}
				}
				// The job reports OK if at least one project synced. For example, one success and
				// two failures out of three gives OK, and the two failures appear only in the log.
				if (someSuccess) {
					return Status.OK_STATUS;
				} else {
					return new Status(IStatus.ERROR, RemotingPlugin.PLUGIN_ID, "JRebel Remoting sychronization failed for projects: " + projectNames);
				}
			}
		};
		
		// The job runs in the background, so run returns before any synchronization happens.
		job.schedule();
	}
	
}
