/*
 * Stand-in part of WTP's server editor (org.eclipse.wst.server.ui): the server's name, type and
 * runtime location.
 */
package org.eclipse.wst.server.ui.internal.editor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wst.server.core.internal.Server;

public class GeneralSection extends OverviewSection {

  private Text name;
  private Text location;

  @Override
  public void createSection(Composite parent) {
    Composite client = createSection(parent, "General Information", "Name, type and installation folder of the server.");
    toolkit.createLabel(client, "Server name:");
    name = toolkit.createText(client, "");
    name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    toolkit.createLabel(client, "Server type:");
    toolkit.createLabel(client, server.getServerType() == null ? "(not declared)" : server.getServerType().getName());
    toolkit.createLabel(client, "Runtime location:");
    location = toolkit.createText(client, "");
    location.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    refresh();
    // Edits go straight to the working copy, so they cannot be undone; WTP routes such edits
    // through editor commands that support undo.
    name.addModifyListener(e -> server.setName(name.getText()));
    location.addModifyListener(e -> server.setAttribute(Server.ATTR_RUNTIME_LOCATION, location.getText()));
    toolkit.paintBordersFor(client);
  }

  @Override
  protected void refresh() {
    if (!name.getText().equals(server.getName())) {
      name.setText(server.getName());
    }
    String runtimeLocation = server.getAttribute(Server.ATTR_RUNTIME_LOCATION, "");
    if (!location.getText().equals(runtimeLocation)) {
      location.setText(runtimeLocation);
    }
  }
}
