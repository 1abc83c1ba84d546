package org.zeroturnaround.eclipse.notifications.controllers;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

/**
 * The activation dialog as its controller drives it.
 */
public interface IActivationDialogNew {

  boolean close();

  /** Shows the status; callable from any thread. */
  void setLicensingStatus(LicensingStatus licensingStatus);

  void switchToTab(int index);
}
