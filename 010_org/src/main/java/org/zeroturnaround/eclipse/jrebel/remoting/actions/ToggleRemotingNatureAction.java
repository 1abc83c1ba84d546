/*
 * Context-menu action that switches JRebel Remoting on or off for a single selected project and
 * keeps the menu entry's check mark, label and enablement in step with that project. The workbench
 * pushes the selection and active part in, and they are cached in fields. run resolves the project
 * from the cached selection, hands the toggle to RebelRemotingProvider with the cached shell, then
 * refreshes the entry.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.actions;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.jrebel.remoting.RebelRemotingProvider;
import org.zeroturnaround.eclipse.nature.ProjectHelper;

/**
 * Object action delegate that enables or disables JRebel Remoting for the selected project.
 */
public class ToggleRemotingNatureAction implements IObjectActionDelegate {

	private ISelection selection;
	/**
	 * Taken from the active part's site. It stays null until a part with a site is set, and is
	 * passed to the provider as it is.
	 */
	private Shell shell;


	@Override
	public void run(IAction action) {
		IProject project = getSelectedProject();
		if (project != null && ProjectHelper.isJRebelProject(project)) {
			action.setEnabled(true);
			toggleNature(project);
		}else {
			action.setEnabled(false);
		}
		// Runs after the toggle, so the label and check mark show the project's new state.
		updateDescription(action);
	}

	
	protected void toggleNature(IProject project) {
		
		// The target state is the inverse of what the project reports now, not of the action's
		// check mark.
		boolean wasEnabled = ProjectHelper.isJRebelRemotingProject(project);
		try {
			new RebelRemotingProvider().updateRemotingEnablement(project, !wasEnabled, shell, null);
		} catch (CoreException e) {
			RebelLog.log(e);
		}
		
	}


	private void updateDescription(IAction action) {
		IProject project = getSelectedProject();
		if (project != null) {
			boolean isRemotingProject = ProjectHelper.isJRebelRemotingProject(project);
			action.setChecked(isRemotingProject);
			action.setText(isRemotingProject ? "Disable Remoting" : "Enable Remoting");
			// Enabled only when the single project is a JRebel project.
			action.setEnabled(ProjectHelper.isJRebelProject(project));
		}else {
			action.setChecked(false);
			action.setEnabled(false);
		}
	}


	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		this.selection = selection;
		// Keeps the entry's label and enablement current before the menu is shown.
		updateDescription(action);
	}


	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		if (targetPart != null && targetPart.getSite() != null) {
			this.shell = targetPart.getSite().getShell();
		}
		updateDescription(action);
	}

	
	/**
	 * Returns the single selected project, or null if none or more than one is selected.
	 */
	protected IProject getSelectedProject() {
		IProject project = null;
		if (selection instanceof IStructuredSelection) {
			for (Object element : ((IStructuredSelection) selection).toArray()) {
				IProject p = null;
				if (element instanceof IProject) {
					p = (IProject) element;
				} else if (element instanceof IAdaptable) {
					p = (IProject) ((IAdaptable) element).getAdapter(IProject.class);
				}
				if (p != null) {
					if (project != null) {
						// A second project anywhere in the selection makes the result null. For
						// example, two selected projects give null, while one project plus an
						// element that does not adapt to a project still gives that project.
						return null;
					}else {
						project = p;
					}
				}				
			}
		}
		return project;
	}

}
