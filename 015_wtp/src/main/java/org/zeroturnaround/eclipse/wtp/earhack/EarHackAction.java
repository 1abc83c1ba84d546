/*
 * Context-menu action that offers JRebel for an EAR project that is not yet a Java project.
 * Selection changes and part activation re-check enablement: the action is on only when exactly
 * one open project is selected, it lacks the Java nature and one of its server modules has type
 * jst.ear. Running it asks for confirmation, appends the Java nature to the project description,
 * then turns on JRebel for the project. Failures are logged, never shown to the user.
 */
package org.zeroturnaround.eclipse.wtp.earhack;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.ServerUtil;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.nature.JRebelProject;

public class EarHackAction implements IObjectActionDelegate {

  /**
   * Last selection passed to selectionChanged; read by getSelectedProject.
   */
  private ISelection selection;

  /**
   * Parent for the confirmation dialog, taken from the active part; null until setActivePart has
   * run.
   */
  private Shell shell;

  /**
   * Asks for confirmation, then adds the Java nature to the selected EAR project and enables JRebel for it.
   */
  public void run(IAction action) {
    IProject project = getSelectedProject();

    if (project != null && project.isOpen()) {
      try {
        // A project that already has the Java nature gets no dialog and no change.
        boolean isJava = project.hasNature("org.eclipse.jdt.core.javanature");
        if (!isJava) {
          if (MessageDialog.openConfirm(
              shell,
              "Enable JRebel for EAR Project?",
              "The EAR Project '" + project.getName() + "' is not currently a Java project.\n\n"
                  + "To enable JRebel, the Java nature needs to be added. "
                  + "You also need to modify the Java build path appropriately to make resource folders Java source folders (e.g. APP-INF/classes).\n\n"
                  + "Enable JRebel for this EAR Project?")) {
            // Both steps use a NullProgressMonitor, so no progress is shown for them.
            addNatureTo(project, new NullProgressMonitor());
            JRebelProject.updateJRebelEnablement(project, true, shell, new NullProgressMonitor());
          }
        }
      } catch (CoreException e) {
        RebelLog.log(e);
      }
    }
  }

  public static void addNatureTo(IProject project, IProgressMonitor monitor) {
    try {
      IProjectDescription description = project.getDescription();
      String[] natures = description.getNatureIds();

      // Returns without writing the description when the nature is already present, so repeated
      // calls never add a duplicate.
      for (String nature : natures) {
        // Already have it?
        if (nature.equals("org.eclipse.jdt.core.javanature")) {
          return;
        }
      }

      // Add the Java nature at the end
      String[] newNatures = new String[natures.length + 1];
      // Example: natures {a, b} become {a, b, org.eclipse.jdt.core.javanature}.
      System.arraycopy(natures, 0, newNatures, 0, natures.length);
      newNatures[natures.length] = "org.eclipse.jdt.core.javanature";
      description.setNatureIds(newNatures);
      // Changing the description object alone has no effect; the nature is added only when it is
      // written back here.
      project.setDescription(description, monitor);
    } catch (CoreException e) {
      RebelLog.log(e);
    }
  }

  /**
   * Selection in the workbench has been changed. We
   * can change the state of the 'real' action here
   * if we want, but this can only happen after
   * the delegate has been created.
   * @see IObjectActionDelegate#selectionChanged
   */
  public void selectionChanged(IAction action, ISelection selection) {
    this.selection = selection;
    updateAction(action);
  }

  /**
   * Enables the action only for one open, non-Java project that has at least one module of type
   * jst.ear.
   */
  protected void updateAction(IAction action) {
    IProject project = getSelectedProject();

    try {
      if (project != null && project.isOpen() && !project.hasNature("org.eclipse.jdt.core.javanature")) {
        IModule[] modules = ServerUtil.getModules(project);
        for (IModule module : modules) {
          if ("jst.ear".equals(module.getModuleType().getId())) {
            action.setEnabled(true);
            return;
          }
        }
      }
    } catch (Exception e) {
      RebelLog.log(e);
    }

    // Reached by every case that does not return early, including any exception, so failures leave
    // the action disabled.
    action.setEnabled(false);
  }

  /**
   * Sets the active part for the delegate.
   */
  public void setActivePart(IAction action, IWorkbenchPart targetPart) {
    updateAction(action);
    shell = targetPart.getSite().getShell();
  }

  /**
   * Returns a project only when exactly one selection element is, or adapts to, a project.
   * Elements that resolve to no project are skipped. Example: {projectA, a non-adapting file}
   * gives projectA, and {projectA, projectB} gives null.
   */
  private IProject getSelectedProject() {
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
            // A second project makes the selection ambiguous, so no project is returned.
            return null;
          }
          project = p;
        }
      }
    }
    return project;
  }

}
