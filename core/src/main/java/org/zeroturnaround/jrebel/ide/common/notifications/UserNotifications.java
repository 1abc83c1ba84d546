/*
 * One shared instance hands out Notification builders that hold a repeat rule, an area and a
 * level; setMessage must come before send, because send reads the message. For Repeat.ONCE, send
 * records in the plug-in's preference store that the HTML was shown, under a key made from its
 * hash code, and skips it on later calls. For Area.IDE it shows an HtmlPopup titled from the
 * HTML's first title element.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.preference.IPreferenceStore;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.notifications.DynamicNotification;
import org.zeroturnaround.eclipse.notifications.NotificationManager;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * Notifications for the user, built as startNotification(..).setMessage(..).send().
 */
public class UserNotifications {

  private static final UserNotifications instance = new UserNotifications();
  /**
   * Case-insensitive, with "." also matching line breaks, and lazy, so a title that spans lines is
   * found and matching stops at the first closing tag.
   */
  private static final Pattern TITLE = Pattern.compile("(?is)<title>(.*?)</title>");

  public static UserNotifications getInstance() {
    return instance;
  }

  public Notification startNotification(Repeat repeat, Area area, Level level) {
    return new Notification(repeat, area, level);
  }

  public static class Notification {

    private final Repeat repeat;
    private final Area area;
    private final Level level;
    private HtmlMessageProducer message;

    Notification(Repeat repeat, Area area, Level level) {
      this.repeat = repeat;
      this.area = area;
      this.level = level;
    }

    public Notification setMessage(HtmlMessageProducer message) {
      this.message = message;
      return this;
    }

    /** Shows the message, unless it is to be shown once and was shown before. */
    public void send() {
      // send needs setMessage first; with no message this call throws NullPointerException.
      String html = message.getHtml();
      if (repeat == Repeat.ONCE) {
        IPreferenceStore prefs = RebelPlugin.getDefault().getPreferenceStore();
        // The key depends only on the HTML, so any change to the text makes it show again, and two
        // texts with the same hash code share one key; e.g. a hash code of 255 gives
        // "notificationShown.ff".
        String key = "notificationShown." + Integer.toHexString(html.hashCode());
        if (prefs.getBoolean(key)) {
          return;
        }
        // Marked as shown before the popup is posted, so the notice counts as shown even if it
        // never appears.
        prefs.setValue(key, true);
      }
      if (area == Area.IDE) {
        Matcher title = TITLE.matcher(html);
        // "Notice" when the HTML has no title; every level other than WARNING becomes INFO.
        NotificationManager.notify(new HtmlPopup(title.find() ? title.group(1).trim() : "Notice", html,
            level == Level.WARNING ? DynamicNotification.Level.WARNING : DynamicNotification.Level.INFO));
      }
    }
  }
}
