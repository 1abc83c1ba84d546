/*
 * Abstract base for project-bound popups about the remote server URL, where subclasses supply only
 * the title and body text. The content area renders that text as one SWT Link. Clicking the link
 * closes the popup and opens the project's property dialog on the JRebel page. Before notifying,
 * the popup asks the notification manager for an open match and skips showing itself when that
 * match belongs to the same project.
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
import org.zeroturnaround.eclipse.properties.JRebelPropertiesPage;
import org.zeroturnaround.eclipse.properties.JRebelPropertiesPageData;

public abstract class RemotingUrlNotification extends PopupNotification {

  protected final IProject project;

  public RemotingUrlNotification(IProject project) {
    this.project = project;
  }

  /**
   * A null lookup result or an open popup for another project leads to notify.
   */
  public void noptifyIfNotOpenForSameProject() {
    RemotingUrlNotification existingPopup = (RemotingUrlNotification) NotificationManager.findOpen(this);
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

    // Three columns, with the link spanning all of them and filling both directions.
    GridLayout containerLayout = new GridLayout(3, false);
    container.setLayout(containerLayout);

    Link link = new Link(container, SWT.NONE);
    link.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
    String txt = getText();
    link.setText(txt);
    link.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // The popup is closed before the property dialog is opened for the project it was built
        // with.
        NotificationManager.close(RemotingUrlNotification.this);
        PreferencesUtil.createPropertyDialogOn(getShell(), project,
            JRebelPropertiesPage.PAGE_ID, null, new JRebelPropertiesPageData(true)).open();
      }
    });

    return container;
  }

  @Override
  protected boolean isSameAs(PopupNotification other) {
    if (other instanceof RemotingUrlNotification) {
      RemotingUrlNotification o = (RemotingUrlNotification) other;
      // Equality rests on title and text, e.g. two missing-URL popups for different projects
      // differ because the text embeds the name, and a missing-URL and a needed popup differ by
      // title.
      if (o.getText().equals(getText()) && o.getTitle().equals(getTitle())) {
        return true;
      }
      return false;
    }
    // Any other notification type is compared by the superclass rule.
    return super.isSameAs(other);
  }

}
