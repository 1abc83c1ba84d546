/*
 * A popup that stays open until it is closed. Its only link closes the popup and runs the
 * activation command through the workbench's handler service.
 */
package org.zeroturnaround.eclipse.notifications;

import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.zeroturnaround.eclipse.RebelLog;

/**
 * Tells that the licence has ended; its link opens the activation dialog on the licence tab.
 */
public class LicenseExpiredNotification extends SimpleLinkNotification {

  static final String ACTIVATE_COMMAND = "org.zeroturnaround.eclipse.commands.activateJRebelPopup";

  @Override
  public String getTitle() {
    return "License expired";
  }

  @Override
  public String getNotificationText() {
    return "Your license has expired. <a href=\"activate\">Enter a license</a> to keep reloading classes.";
  }

  @Override
  public int getDisplayTimeInMillis() {
    return 0;
  }

  @Override
  protected void linkActivated(String href) {
    NotificationManager.close(this);
    Event trigger = new Event();
    // This text goes to the command's handler as the trigger of the call.
    trigger.text = "openLicenseActivationEnterLicense";
    try {
      PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(ACTIVATE_COMMAND, trigger);
    } catch (Exception e) {
      RebelLog.log(e);
    }
  }
}
