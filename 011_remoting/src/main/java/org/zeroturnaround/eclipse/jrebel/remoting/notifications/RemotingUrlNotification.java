/*
 * Shared base for the deployment-URL popups. It holds the project, builds a body made of one SWT
 * link whose anchor opens the project's JRebel properties page, and decides when two popups are
 * duplicates. Subclasses supply only the title and the text. Both subclasses put the project name
 * in the title, so the title-and-text comparison in isSameAs also tells apart popups for different
 * projects.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.notifications;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingPlugin;
import org.zeroturnaround.eclipse.notifications.NotificationManager;
import org.zeroturnaround.eclipse.notifications.PopupNotification;
import org.zeroturnaround.eclipse.properties.JRebelPropertiesPageData;

/**
 * Abstract class with common properties for notification told if
 * server URL is needed or it is missing.
 * 
 */
public abstract class RemotingUrlNotification extends PopupNotification {

  protected final IProject project;

  public RemotingUrlNotification(IProject project) {
    this.project = project;
  }

  /**
   * Shows this popup unless the manager finds an open one for the same project. A match found for
   * another project still lets this one show.
   */
  public void noptifyIfNotOpenForSameProject() {
    RemotingUrlNotification existingPopup = (RemotingUrlNotification)NotificationManager.findOpen(this);
    if (existingPopup == null || !existingPopup.project.equals(project)) {
      NotificationManager.notify(this);
    }
  }

  public int getDisplayTimeInMillis() {
    return 0;
  }

  public ImageDescriptor getTitleIcon() {
    return RemotingPlugin.getImageDescriptor("/icons/zt-cloud-icon.png");
  }

  protected abstract String getText();

  public Control createContentArea(Composite parent) {
    Composite container = new Composite(parent, SWT.NONE);
    GridLayout containerLayout = new GridLayout(3, false);
    container.setLayout(containerLayout);

    Link link = new Link(container, SWT.NONE);
    // The container's grid has three columns, and the link spans all three and fills the space.
    link.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
    String txt = getText();

    // SWT Link draws the <a> part of the text as a clickable anchor. Selecting it fires the
    // listener below.
    link.setText(txt);
    link.addSelectionListener(new SelectionAdapter() {

      public void widgetSelected(SelectionEvent e) {

        // Closes this popup, then opens the project's JRebel properties page, passing
        // JRebelPropertiesPageData(true) as the page data.
        NotificationManager.close(RemotingUrlNotification.this);

        PreferencesUtil.createPropertyDialogOn(getShell(), project, "org.zeroturnaround.eclipse.properties.jrebelPropertiesPage",
          null, new JRebelPropertiesPageData(true)).open();

      }

    });

    return container;
  }

  @Override
  protected boolean isSameAs(PopupNotification other) {
    // Two URL popups match only when both title and text are equal. For example, the missing-URL
    // popups for projects A and B differ in title, and the needed and missing popups for one
    // project differ in text. Any other kind of popup falls back to the parent's rule.
    if (other instanceof RemotingUrlNotification) {
      RemotingUrlNotification o = (RemotingUrlNotification)other;
      if (o.getText().equals(this.getText()) && o.getTitle().equals(this.getTitle())) {
        return true;
      } else {
        return false;
      }
    } else {
      return super.isSameAs(other);
    }
  }

}
