package org.zeroturnaround.jrebel.ide.common.notifications;

import org.zeroturnaround.eclipse.notifications.LicenseExpiredNotification;
import org.zeroturnaround.eclipse.notifications.NotificationManager;
import org.zeroturnaround.jrebel.client.licensing.Watcher;

/**
 * Shows the licence-expired popup when the watched status turns to a licence that is no longer
 * valid, unless new notifications are suspended (while the activation dialog is open).
 */
public class LicenseNotifier {

  private static volatile boolean suspended;

  private static final Watcher.Listener listener = status -> {
    if (!suspended && status.hasLicense() && !status.isValid()) {
      NotificationManager.notifyIfNotOpen(new LicenseExpiredNotification());
    }
  };

  public static void watch() {
    Watcher.listenForLicenseChange(listener);
  }

  public static void suspendNewNotifications() {
    suspended = true;
  }

  public static void resumeNewNotifications() {
    suspended = false;
  }
}
