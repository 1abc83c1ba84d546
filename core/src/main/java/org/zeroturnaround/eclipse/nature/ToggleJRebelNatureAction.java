package org.zeroturnaround.eclipse.nature;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.actions.RebelXmlGenerator;

/**
 * Enables the selected project, or disables it when it is enabled. The action is checked while the
 * project is enabled and usable only for an open Java project.
 */
public class ToggleJRebelNatureAction implements IObjectActionDelegate {

  private IProject project;
  private Shell shell;

  public void setActivePart(IAction action, IWorkbenchPart targetPart) {
    shell = targetPart == null ? null : targetPart.getSite().getShell();
  }

  public void selectionChanged(IAction action, ISelection selection) {
    project = RebelXmlGenerator.getProjectFromSelection(selection);
    action.setEnabled(ProjectHelper.isEligibleForJRebel(project));
    action.setChecked(ProjectHelper.isJRebelProject(project));
  }

  public void run(IAction action) {
    if (project == null) {
      return;
    }
    try {
      JRebelProject.updateJRebelEnablement(project, !ProjectHelper.isJRebelProject(project), shell, null);
    } catch (CoreException e) {
      RebelLog.log(e);
    }
    action.setChecked(ProjectHelper.isJRebelProject(project));
  }
}
