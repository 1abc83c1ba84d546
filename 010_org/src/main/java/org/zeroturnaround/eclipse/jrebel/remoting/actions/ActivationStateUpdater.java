/*
 * Switches which of two toolbar action sets the active workbench page shows, depending on whether
 * the last known licensing status is valid, and passes that status on to the shared activation
 * source. update() with no argument pulls the last status from the watcher, and
 * licenseStatusChanged pushes each new status. Both reach the same synchronized private update,
 * which decides validity on the calling thread and defers the page changes to the display thread.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.actions;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.Workbench;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.jrebel.remoting.extensions.sourceproviders.ActivationState;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;

/**
 * Keeps one of the two sync toolbar action sets visible, the licensed or the unlicensed one, to
 * match license validity, and tells the licence source of the menus.
 */
public final class ActivationStateUpdater implements Watcher.Listener {

  private static final String ACTIONSET_LICENSED = "org.zeroturnaround.eclipse.remoting.SyncNowToolbarActions";
  private static final String ACTIONSET_UNLICENSED = "org.zeroturnaround.eclipse.remoting.SyncNowToolbarActionSetUnlicensed";

  private static final RebelLog log = RebelLog.getInstance(ActivationStateUpdater.class);

  public static void update() {
    LicensingStatus status = Watcher.getLastLicensingStatus();
    update(status);
  }

  /**
   * A null status counts as unlicensed, so the unlicensed set is shown. The lock only covers
   * scheduling the runnable; asyncExec runs the posted runnables later, in posting order, on the
   * display thread.
   */
  private static synchronized void update(final LicensingStatus status) {
    final boolean hasLicense = isValidLicense(status);
    log.debug("update() " + hasLicense);

    Display.getDefault().asyncExec(new Runnable() {

      @Override
      public void run() {
        IWorkbenchWindow window = Workbench.getInstance().getActiveWorkbenchWindow();
        if (hasLicense) {
          window.getActivePage().showActionSet(ACTIONSET_LICENSED);
          window.getActivePage().hideActionSet(ACTIONSET_UNLICENSED);
        } else {
          window.getActivePage().showActionSet(ACTIONSET_UNLICENSED);
          window.getActivePage().hideActionSet(ACTIONSET_LICENSED);
        }
        // the menu and command contributions follow the licence through this source
        ActivationState.getInstance().setStatus(status);
      }
    });


  }

  private static boolean isValidLicense(LicensingStatus status) {
    return status == null ? false : status.isValid();
  }

  @Override
  public void licenseStatusChanged(LicensingStatus newStatus) {
    log.debug("licenseStatusChanged() valid=" + newStatus.isValid());
    log.debug("newstatus " + " " + newStatus);
    update(newStatus);
  }

}
