/*
 * A popup titled "JRebel Activated" telling the user they can now configure projects and servers.
 * It keeps only the base class's single configuration link.
 */
package org.zeroturnaround.eclipse.config.notifications;

import org.zeroturnaround.eclipse.notifications.PopupNotification;

public class JRebelActivatedNotification extends AbstractConfigureJRebelNotification {

  @Override
  public String getTitle() {
    return "JRebel Activated";
  }

  @Override
  protected String getNotificationText() {
    return "You can now configure your projects and servers.";
  }

  @Override
  protected boolean isSameAs(PopupNotification obj) {
    // Same rule as in ConfigureJRebelNotification: any configure-style notification matches, so
    // the two kinds count as one popup.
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
