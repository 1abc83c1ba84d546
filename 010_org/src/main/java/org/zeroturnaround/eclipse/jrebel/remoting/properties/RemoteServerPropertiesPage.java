/*
 * Project property page that edits the remote server stored for one project. It builds a settings
 * panel pre-filled with that project's stored server. On OK it stores the panel's result for the
 * same project, and the page stays open when the panel yields no result.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.PropertyPage;
import org.zeroturnaround.eclipse.EclipseIdeProject;
import org.zeroturnaround.eclipse.ui.remoteservers.RemoteServerSettingsPanel;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;

/**
 * A project's own remote server (used when the project's server selection is the module's own).
 */
public class RemoteServerPropertiesPage extends PropertyPage {

  private RemoteServerSettingsPanel panel;

  @Override
  protected Control createContents(Composite parent) {
    // Only OK stores the server; the page offers neither Restore Defaults nor Apply.
    noDefaultAndApplyButton();
    Composite content = new Composite(parent, SWT.NONE);
    content.setLayout(new GridLayout(1, false));
    panel = new RemoteServerSettingsPanel(content, RemoteServerConfigurations.getInstance().getModuleSpecificRemoteServer(getModule()));
    return content;
  }

  /** Stays open while the panel refuses its input. */
  @Override
  public boolean performOk() {
    RemoteServerConfiguration server = panel.getResult();
    if (server == null) {
      return false;
    }
    RemoteServerConfigurations.getInstance().setModuleSpecificRemoteServer(getModule(), server);
    return true;
  }

  private EclipseIdeProject getModule() {
    // Wraps the page's element, adapted to a project, on each call, so createContents and
    // performOk read and write the entry of the same project.
    return new EclipseIdeProject(getElement().getAdapter(IProject.class));
  }
}
