package org.zeroturnaround.eclipse.actions;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.properties.JRebelPropertiesPage;
import org.zeroturnaround.eclipse.properties.JRebelPropertiesPageData;

/**
 * Opens the selected project's properties on the class reloading page; usable for enabled
 * projects. After OK the given runnable runs.
 */
public class OpenJRebelProjectPropertiesAction implements IObjectActionDelegate {

  private final Runnable onSave;
  private final JRebelPropertiesPageData data;
  private IProject project;
  private Shell shell;

  public OpenJRebelProjectPropertiesAction() {
    this(null, null);
  }

  /** @param onSave may be null; @param data handed to the page, may be null */
  public OpenJRebelProjectPropertiesAction(Runnable onSave, JRebelPropertiesPageData data) {
    this.onSave = onSave;
    this.data = data;
  }

  public void setActivePart(IAction action, IWorkbenchPart targetPart) {
    shell = targetPart == null ? null : targetPart.getSite().getShell();
  }

  public void selectionChanged(IAction action, ISelection selection) {
    project = RebelXmlGenerator.getProjectFromSelection(selection);
    action.setEnabled(ProjectHelper.isJRebelProject(project));
  }

  public void run(IAction action) {
    if (project == null) {
      return;
    }
    Shell parent = shell != null ? shell : Display.getCurrent().getActiveShell();
    if (PreferencesUtil.createPropertyDialogOn(parent, project, JRebelPropertiesPage.PAGE_ID, null, data).open() == Window.OK
        && onSave != null) {
      onSave.run();
    }
  }
}
