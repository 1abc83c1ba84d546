/*
 * Stand-in part of WTP's server editor (org.eclipse.wst.server.ui): base of the editor's own sections.
 * Makes the titled section and shows the working copy again whenever its attributes change.
 */
package org.eclipse.wst.server.ui.internal.editor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.wst.server.ui.editor.ServerEditorSection;

abstract class OverviewSection extends ServerEditorSection implements PropertyChangeListener {

  protected FormToolkit toolkit;
  private Composite client;

  /** A section with the given title and description; returns its two-column client. */
  protected Composite createSection(Composite parent, String title, String description) {
    super.createSection(parent);
    toolkit = getFormToolkit(parent.getDisplay());
    Section section = toolkit.createSection(parent, ExpandableComposite.TITLE_BAR | Section.DESCRIPTION | ExpandableComposite.EXPANDED);
    section.setText(title);
    section.setDescription(description);
    section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    client = toolkit.createComposite(section);
    client.setLayout(new GridLayout(2, false));
    section.setClient(client);
    server.addPropertyChangeListener(this);
    return client;
  }

  /** Shows the working copy's current state in the widgets. */
  protected abstract void refresh();

  @Override
  public void propertyChange(PropertyChangeEvent event) {
    Display.getDefault().asyncExec(() -> {
      if (client != null && !client.isDisposed()) {
        refresh();
      }
    });
  }

  @Override
  public void dispose() {
    if (server != null) {
      server.removePropertyChangeListener(this);
    }
  }
}
