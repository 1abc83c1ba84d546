package org.zeroturnaround.eclipse.jrebel.remoting.notifications;

import org.zeroturnaround.eclipse.jrebel.remoting.preferences.PreferenceReader;
import org.zeroturnaround.eclipse.notifications.DynamicNotification;
import org.zeroturnaround.eclipse.notifications.NotificationManager;

/** Popups about synchronizations. */
public class RemotingNotificationsHelper {

  /**
   * Tells of the first successful synchronization once; later ones are reported on the remote
   * servers console only.
   */
  public static void showFirstSuccessfulSyncNotification() {
    if (PreferenceReader.isShowSyncSucceededNotification()) {
      PreferenceReader.setShowSyncSucceededNotification(false);
      NotificationManager.notifyIfNotOpen(new DynamicNotification("Synchronization succeeded",
          "The projects' changes were sent to their remote servers. Later synchronizations are reported on the remote servers console.",
          DynamicNotification.Level.INFO));
    }
  }
}
