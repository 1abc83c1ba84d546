/*
 * Turns JRebel service activation changes into a user notification. Only activation events are
 * handled.
 */
package org.zeroturnaround.eclipse.config;

import org.zeroturnaround.eclipse.config.notifications.JRebelActivatedNotification;
import org.zeroturnaround.eclipse.jrebel.events.JRebelActivationChangedEvent;
import org.zeroturnaround.eclipse.jrebel.events.JRebelServiceChangeAdapter;
import org.zeroturnaround.eclipse.notifications.NotificationManager;

final class JRebelServiceChangeNotifyingListener extends JRebelServiceChangeAdapter {
  public void rebelActivationChanged(JRebelActivationChangedEvent ev) {
    // Deactivation events fall through without any action.
    if (ev.wasActivated) {
      JRebelActivatedNotification notification = new JRebelActivatedNotification();
      NotificationManager.notifyIfNotOpen(notification);
    }
  }
}
