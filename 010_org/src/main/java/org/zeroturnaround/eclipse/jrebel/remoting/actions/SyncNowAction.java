/*
 * Context-menu action that triggers an immediate synchronization of the selected projects to their
 * remote servers. selectionChanged stores the selection and enables the action only when the first
 * element maps to a JRebel remoting project. run later resolves every selected element to a
 * project and hands the non-empty list to SynchronizationUtil.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.actions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.zeroturnaround.eclipse.actions.RebelXmlGenerator;
import org.zeroturnaround.eclipse.jrebel.remoting.builder.SynchronizationUtil;
import org.zeroturnaround.eclipse.jrebel.remoting.console.RemotingConsole;
import org.zeroturnaround.eclipse.nature.ProjectHelper;

public class SyncNowAction implements IObjectActionDelegate {
	
	private ISelection selection;

	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	@Override
	public void run(IAction action) {
		RemotingConsole.debug("Manually triggered remote server synchronization.");

		if (selection instanceof IStructuredSelection) {
			List<IProject> projects = new ArrayList<IProject>();
			for (Iterator<?> it = ((IStructuredSelection) selection).iterator(); it.hasNext(); ) {
				Object element = it.next();
				IProject project = null;
				if (element instanceof IProject) {
					project = (IProject) element;
				}
				else if (element instanceof IAdaptable) {
					project = (IProject) ((IAdaptable)element).getAdapter(IProject.class);
				}
				// Because this runs for each element, the final enabled state reflects only the
				// last element examined.
				action.setEnabled(project != null);
				if (project != null) {
					projects.add(project);
				}
			}
			if (!projects.isEmpty()) {
				SynchronizationUtil.synchronizeProjects(projects);
			}
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		this.selection = selection;
		// Enablement is decided from the first element alone, using the other generator class's
		// helper together with the remoting-project check.
		IProject project = RebelXmlGenerator.getProjectFromSelection(selection);
		action.setEnabled(project != null && ProjectHelper.isJRebelRemotingProject(project));
	}

}
