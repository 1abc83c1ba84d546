package org.zeroturnaround.eclipse.notifications;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.zeroturnaround.eclipse.RebelPlugin;

/**
 * What a popup shows; NotificationManager puts it on the screen.
 */
public abstract class PopupNotification {

  /** Popups close by themselves after this long unless getDisplayTimeInMillis says otherwise. */
  public static final int DEFAULT_DISPLAY_TIME = 8000;

  public abstract String getTitle();

  public abstract Control createContentArea(Composite parent);

  /**
   * How long the popup stays open; 0 keeps it open until the user or the code closes it.
   */
  public int getDisplayTimeInMillis() {
    return DEFAULT_DISPLAY_TIME;
  }

  public ImageDescriptor getTitleIcon() {
    return RebelPlugin.getImageDescriptor("icons/jrebel_16x16.png");
  }

  /**
   * Whether other stands for the same popup, so it need not be shown twice; by default popups of
   * the same class are the same.
   */
  protected boolean isSameAs(PopupNotification other) {
    return other != null && other.getClass() == getClass();
  }

  /**
   * A shell for dialogs that the popup opens: the active workbench window's.
   */
  protected Shell getShell() {
    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0) {
      window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
    }
    return window == null ? null : window.getShell();
  }

}
