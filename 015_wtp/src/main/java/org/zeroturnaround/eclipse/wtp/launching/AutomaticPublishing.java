package org.zeroturnaround.eclipse.wtp.launching;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.zeroturnaround.eclipse.wtp.config.servers.ServerHelper;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/** 
 * The setting for automatic publishing of Eclipse server module changes.  
 *
 * The default is AUTO_PUBLISH_WHEN_RESOURCES_CHANGE.
 */
public class AutomaticPublishing {

  /**
   * Server attribute holding the publishing mode. A missing value counts as
   * AUTO_PUBLISH_WHEN_RESOURCES_CHANGE.
   */
  private static final String AUTO_PUBLISH_SETTING = "auto-publish-setting";
  /**
   * Backup of the mode that was in place before JRebel forced "never". It exists only between
   * disabling and restoring.
   */
  private static final String AUTO_PUBLISH_SETTING_OLD = "jrebel.old-auto-publish-setting";

  // Constants for the values of the "auto-publish-setting" attribute.
  private static final int AUTO_PUBLISH_NEVER = 1;
  private static final int AUTO_PUBLISH_WHEN_RESOURCES_CHANGE = 2;

  /**
   * Update the setting for automatic publishing of Eclipse server module changes.
   *
   * JRebel requires that this setting be set to "never".
   * We save the old setting so we can restore it later.
   *
   * @param workingCopy the working copy of the server
   * @param rebelEnabled <code>true</code> if JRebel will be enabled
   * @return <code>true</code> if the setting was changed
   */
  public static boolean updateAutomaticPublishingSetting(IServerWorkingCopy workingCopy, boolean rebelEnabled) throws CoreException {
    // This overload always shows the user notification.
    return updateAutomaticPublishingSetting(workingCopy, rebelEnabled, true);
  }

  /**
   * Update the setting for automatic publishing of Eclipse server module changes.
   *
   * JRebel requires that this setting be set to "never".
   * We save the old setting so we can restore it later.
   *
   * @param workingCopy the working copy of the server
   * @param rebelEnabled <code>true</code> if JRebel will be enabled
   * @param showNotification <code>true</code> to notify the user about the change
   * @return <code>true</code> if the setting was changed
   */
  public static boolean updateAutomaticPublishingSetting(IServerWorkingCopy workingCopy, boolean rebelEnabled,
      boolean showNotification) {
    // JRebel wants automatic publishing to be set to "never".
    if (rebelEnabled) {
      // An unset attribute reads as 2, so a server that never had the setting gets 2 stored as its
      // backup.
      if (ServerHelper.getAttribute(workingCopy, AUTO_PUBLISH_SETTING, AUTO_PUBLISH_WHEN_RESOURCES_CHANGE) != AUTO_PUBLISH_NEVER) {

        // Save the old value of the setting so we can restore it later.
        int oldSetting = ServerHelper.getAttribute(workingCopy, AUTO_PUBLISH_SETTING, AUTO_PUBLISH_WHEN_RESOURCES_CHANGE);
        // The backup must be written before the setting is overwritten, or the original value is
        // lost.
        ServerHelper.setAttribute(workingCopy, AUTO_PUBLISH_SETTING_OLD, oldSetting);

        ServerHelper.setAttribute(workingCopy, AUTO_PUBLISH_SETTING, AUTO_PUBLISH_NEVER);

        if (showNotification) {
          notifyAutoPublishChanged(workingCopy.getName(), false);
        }

        // Tell the caller we changed something.
        return true;
      }
    }

    // disable, so
    else {
      if (ServerHelper.getAttribute(workingCopy, AUTO_PUBLISH_SETTING, AUTO_PUBLISH_WHEN_RESOURCES_CHANGE) == AUTO_PUBLISH_NEVER) {

        // Get the old setting.
        int oldSetting = ServerHelper.getAttribute(workingCopy, AUTO_PUBLISH_SETTING_OLD, -1);
        if (oldSetting > -1) {
          ServerHelper.setAttribute(workingCopy, AUTO_PUBLISH_SETTING, oldSetting);

          // Removing the backup lets the next enable record a fresh value.
          ServerHelper.removeAttribute(workingCopy, AUTO_PUBLISH_SETTING_OLD);

          if (showNotification) {
            notifyAutoPublishChanged(workingCopy.getName(), true);
          }

          // Tell the caller we changed something.
          return true;
        }
      }
    }

    // Tell the caller nothing changed.
    return false;

  }

  private static void notifyAutoPublishChanged(String serverName, boolean publishingEnabled) {
    notifyAutoPublishChanged(Collections.singletonList(serverName), publishingEnabled);
  }

  /**
   * A null or empty list sends no notification.
   */
  public static void notifyAutoPublishChanged(List<String> servers, boolean publishingEnabled) {
    if (servers == null || servers.isEmpty()) {
      return;
    }

    HtmlMessageProducer message = createNotification(servers, publishingEnabled);

    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.IDE, Level.INFO).setMessage(message).send();
  }

  /**
   * For ["A"] with publishingEnabled false, the body reads "Disabled Automatic Publishing setting
   * for A<br>…". For three servers, it reads "…setting for 3 servers<br>…".
   */
  static HtmlMessageProducer createNotification(List<String> servers, boolean publishingEnabled) {
    StringBuilder bodyBuilder = new StringBuilder();
    bodyBuilder.append(publishingEnabled ? "Restored" : "Disabled").append(" Automatic Publishing setting for ");
    if (servers.size() == 1) {
      bodyBuilder.append(servers.get(0));
    }
    else {
      bodyBuilder.append(servers.size()).append(" servers");
    }
    bodyBuilder.append("<br>(JRebel needs Automatic Publishing to be turned off)");

    String title = publishingEnabled ? "Automatic Publishing restored" : "Automatic Publishing disabled";

    return new HtmlMessageProducer(title, bodyBuilder.toString());
  }

}
