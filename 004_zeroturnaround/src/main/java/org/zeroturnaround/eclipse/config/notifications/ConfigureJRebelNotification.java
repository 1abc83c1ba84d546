/*
 * A popup shown when no projects or servers are configured yet, titled "Configure JRebel". Besides
 * the inherited configuration link, it adds a second link that sets the
 * "jrebelNoProjectsOrServersCheck" preference to false and closes the popup. isSameAs makes this
 * popup match any configure-style notification, including the activated one.
 */
package org.zeroturnaround.eclipse.config.notifications;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.notifications.NotificationManager;
import org.zeroturnaround.eclipse.notifications.PopupNotification;

public class ConfigureJRebelNotification extends AbstractConfigureJRebelNotification {

  @Override
  public String getTitle() {
    return "Configure JRebel";
  }

  @Override
  protected String getNotificationText() {
    return "You haven't configured any projects or servers yet. Open the JRebel Configuration to do so.";
  }

  @Override
  protected void createAdditionalLink(Composite container) {
    // not applying for activated notification
    Link configLink = new Link(container, SWT.NONE);
    // Sits in the second column of the base class's grid, right of the main link.
    configLink.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, true, false, 1, 1));
    configLink.setText("<a>I don't care, don't hint again!</a>");
    configLink.addSelectionListener(new SelectionListener() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Disables showing this popup in the future
        RebelPlugin.getDefault().getPreferenceStore().setValue("jrebelNoProjectsOrServersCheck", false);
        // Closes the popup after the preference is written, so dismissal follows the opt-out.
        NotificationManager.close(ConfigureJRebelNotification.this);
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
      }
    });
  }

  @Override
  protected boolean isSameAs(PopupNotification obj) {
    // Any AbstractConfigureJRebelNotification, this class or JRebelActivatedNotification, counts
    // as the same popup. The net result is true only for that type; null or any other type ends as
    // false.
    if (obj instanceof AbstractConfigureJRebelNotification)
      return true;
    if (obj == null)
      return false;
    if (obj == this)
      return true;
    if (obj.getClass() != getClass())
      return false;
    return true;
  }
}
