/*
 * notify and notifyIfNotOpen check on the calling thread that the workbench runs and that the
 * preference allows popups. They then build a Popup on the UI thread and add it to the static open
 * list before opening it. Popup.close takes itself out of that list, so findOpen, close and
 * closeIfOpen see only popups not yet closed. Every access to the list holds its lock. close and
 * closeIfOpen walk a copy and send each close to the UI thread.
 */
package org.zeroturnaround.eclipse.notifications;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.notifications.AbstractNotificationPopup;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.util.EclipseUtil;

/**
 * Shows PopupNotifications as small popups in the corner of the workbench and keeps track of the
 * open ones. Callable from any thread; the popups are built on the UI thread. Nothing is shown
 * while the notifications preference is off.
 */
public class NotificationManager {

  public static final String PREF_NOTIFICATIONS_ENABLED = "jrebelNotificationsEnabled";

  /**
   * Guarded by its own monitor; read and changed from the UI thread and from the threads that call
   * findOpen or the close methods.
   */
  private static final List<Popup> open = new ArrayList<Popup>();

  public static void notify(final PopupNotification notification) {
    show(notification, false);
  }

  private static void show(final PopupNotification notification, final boolean onlyIfNotOpen) {
    if (!PlatformUI.isWorkbenchRunning() || !isEnabled()) {
      return;
    }
    EclipseUtil.runInUiThread(new Runnable() {
      public void run() {
        // The duplicate check and the add run in the same UI-thread runnable.
        if (onlyIfNotOpen && findOpen(notification) != null) {
          return;
        }
        Popup popup = new Popup(Display.getDefault(), notification);
        synchronized (open) {
          open.add(popup);
        }
        popup.open();
      }
    });
  }

  public static void notifyIfNotOpen(PopupNotification notification) {
    show(notification, true);
  }

  /**
   * An open notification that is the same as the given one, or null.
   */
  public static PopupNotification findOpen(PopupNotification notification) {
    synchronized (open) {
      for (Popup popup : open) {
        // Asked both ways because subclasses may narrow isSameAs. A DynamicNotification compares
        // title and text, while the default compares classes.
        if (popup.notification.isSameAs(notification) || notification.isSameAs(popup.notification)) {
          return popup.notification;
        }
      }
    }
    return null;
  }

  public static void close(final PopupNotification notification) {
    for (final Popup popup : openPopups()) {
      // Compared by identity, not isSameAs: only the popups showing this very object close.
      if (popup.notification == notification) {
        EclipseUtil.runInUiThread(new Runnable() {
          public void run() {
            popup.close();
          }
        });
      }
    }
  }

  public static void closeIfOpen(Class<? extends PopupNotification> type) {
    for (final Popup popup : openPopups()) {
      if (type.isInstance(popup.notification)) {
        EclipseUtil.runInUiThread(new Runnable() {
          public void run() {
            popup.close();
          }
        });
      }
    }
  }

  private static List<Popup> openPopups() {
    synchronized (open) {
      // A copy, so the close runnables can take popups out of open without disturbing the caller's
      // loop.
      return new ArrayList<Popup>(open);
    }
  }

  private static boolean isEnabled() {
    RebelPlugin plugin = RebelPlugin.getDefault();
    // With no plug-in instance the preference cannot be read, and notifications count as enabled.
    return plugin == null || plugin.getPreferenceStore().getBoolean(PREF_NOTIFICATIONS_ENABLED);
  }

  private static class Popup extends AbstractNotificationPopup {

    final PopupNotification notification;
    private Image image;

    Popup(Display display, PopupNotification notification) {
      super(display);
      this.notification = notification;
      // A display time of 0 becomes a delay of 0, which scheduleAutoClose below treats as staying
      // open.
      setDelayClose(notification.getDisplayTimeInMillis());
    }

    @Override
    protected String getPopupShellTitle() {
      return notification.getTitle();
    }

    @Override
    protected Image getPopupShellImage(int maximumHeight) {
      // The image is made once per popup and disposed in close.
      if (image == null) {
        ImageDescriptor icon = notification.getTitleIcon();
        image = icon == null ? null : icon.createImage(false);
      }
      return image;
    }

    @Override
    protected void createContentArea(Composite parent) {
      notification.createContentArea(parent);
    }

    @Override
    protected void scheduleAutoClose() {
      // Only a positive delay schedules the closing; 0 leaves the popup open until the user or the
      // code closes it.
      if (getDelayClose() > 0) {
        super.scheduleAutoClose();
      }
    }

    @Override
    public boolean close() {
      synchronized (open) {
        // Taken out before the shell closes, so a closed popup no longer counts in findOpen or the
        // close methods.
        open.remove(this);
      }
      if (image != null) {
        image.dispose();
        image = null;
      }
      return super.close();
    }
  }

}
