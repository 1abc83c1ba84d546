/*
 * Static helpers that build the remote-server popups. The welcome notice goes through
 * UserNotifications with Repeat.ONCE, so it is shown only the first time that HTML is sent. The
 * other notices go straight to NotificationManager: the "enabled" notice through notify, the
 * warning and the error through notifyIfNotOpen.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import org.zeroturnaround.eclipse.notifications.DynamicNotification;
import org.zeroturnaround.eclipse.notifications.NotificationManager;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * The popups of remote server synchronisation.
 */
public class RemotingNotifier {

  /** The IDE the notice is for. */
  public enum Product {
    ECLIPSE
  }

  /**
   * Once, to users who have projects with remote server support: where remote servers are set up
   * now.
   */
  public static void showWelcomeToRemote2Notification(boolean anyRemotingProjects, Product product) {
    // Returning here records nothing, so the once-only notice can still appear on a later call
    // that passes true.
    if (!anyRemotingProjects) {
      return;
    }
    // The first argument becomes the popup title: HtmlMessageProducer puts it in a title element,
    // which send reads back.
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.IDE, Level.INFO).setMessage(new HtmlMessageProducer("Remote servers",
        "Remote servers are now set up once for the whole workspace, on the Remote servers tab of the Configuration "
            + "Centre, and each project picks the servers it synchronizes to."))
        .send();
  }

  public static void showRemoteServerSupportEnabledNotification(String projectName) {
    // A plain DynamicNotification at INFO level; the project name goes into the text as it is.
    NotificationManager.notify(new DynamicNotification("Remote server support enabled", "Project " + projectName
        + " now synchronizes its changes to the remote servers chosen for it.", DynamicNotification.Level.INFO));
  }

  public static void showNoRemoteServersConfiguredNotification() {
    NotificationManager.notifyIfNotOpen(new DynamicNotification("No remote server",
        "Changes were not synchronized: no remote server is set up. Add one on the Remote servers tab of the "
            + "Configuration Centre.", DynamicNotification.Level.WARNING));
  }

  public static void createSingleErrorNotification(String title, String html) {
    // ERROR level gives this popup a display time of zero in HtmlPopup, so it stays until it is
    // closed.
    NotificationManager.notifyIfNotOpen(new HtmlPopup(title, html, DynamicNotification.Level.ERROR));
  }
}
