/*
 * A project property page with a checkbox for class reloading and a label naming the project's
 * rebel.xml. On OK, the enablement is changed only when the checkbox differs from the project's
 * current state.
 */
package org.zeroturnaround.eclipse.properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.dialogs.PropertyPage;
import org.zeroturnaround.eclipse.actions.RebelXmlGenerator;
import org.zeroturnaround.eclipse.nature.JRebelProject;
import org.zeroturnaround.eclipse.nature.ProjectHelper;

/**
 * A project's class reloading page: whether the project is enabled, and where its rebel.xml is.
 */
public class JRebelPropertiesPage extends PropertyPage {

  public static final String PAGE_ID = "org.zeroturnaround.eclipse.properties.jrebelPropertiesPage";

  private Button enabled;

  private IProject getProject() {
    return getElement().getAdapter(IProject.class);
  }

  @Override
  protected Control createContents(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new GridLayout(1, false));
    IProject project = getProject();
    enabled = new Button(composite, SWT.CHECK);
    enabled.setText("Reload changed classes and resources of this project (writes rebel.xml)");
    // Starts from the project's current state, which performOk compares against.
    enabled.setSelection(ProjectHelper.isJRebelProject(project));
    // A project that is not eligible shows its state, but the checkbox cannot be changed.
    enabled.setEnabled(ProjectHelper.isEligibleForJRebel(project));
    IFile rebelXml = ProjectHelper.findClasspathFile(project, RebelXmlGenerator.REBEL_XML, false);
    // The full workspace path is shown, or "none" when the lookup finds no rebel.xml.
    new Label(composite, SWT.NONE).setText("rebel.xml: " + (rebelXml == null ? "none" : rebelXml.getFullPath().toString()));
    return composite;
  }

  @Override
  public boolean performOk() {
    IProject project = getProject();
    // If the selection is unchanged, nothing is written and OK simply closes the page.
    if (enabled.getSelection() != ProjectHelper.isJRebelProject(project)) {
      try {
        // Passes the checkbox state and the page's shell; a failure comes back as a CoreException.
        JRebelProject.updateJRebelEnablement(project, enabled.getSelection(), getShell(), null);
      } catch (CoreException e) {
        // Returning false keeps the dialog open with the error shown, so the user can try again or
        // cancel.
        setErrorMessage(e.getMessage());
        return false;
      }
    }
    return true;
  }
}
