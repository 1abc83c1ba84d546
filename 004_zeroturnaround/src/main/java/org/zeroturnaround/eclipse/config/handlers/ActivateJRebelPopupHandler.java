/*
 * Opens the JRebel license activation dialog from a command. It first reads the licensing status
 * under a modal progress dialog, then builds the dialog on the shell of the event's window, or
 * else of the workbench's active window. The dialog gets a callback that opens the startup page of
 * the JRebel configuration center. Any failure while reading the status is logged, and no dialog
 * is shown.
 */
package org.zeroturnaround.eclipse.config.handlers;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;
import org.zeroturnaround.eclipse.config.ui.newactivation.ActivationDialogNew;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.utils.LicenseUtils;

public class ActivateJRebelPopupHandler extends AbstractHandler {

  private static final Log log = Log.getInstance(ActivateJRebelPopupHandler.class);

  public Object execute(final ExecutionEvent event) throws ExecutionException {
    // The status is held in an AtomicReference because the anonymous runnable below must fill in a
    // final variable whose value is read after the progress dialog returns.
    final AtomicReference<LicensingStatus> status = new AtomicReference<LicensingStatus>();
    try {
      IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
      if (window == null) {
        window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
      }
      // With fork=false and cancelable=false, the runnable runs on the UI thread and cannot be
      // cancelled, so status is set by the time run returns.
      new ProgressMonitorDialog(window.getShell()).run(false, false, new IRunnableWithProgress() {
        public void run(IProgressMonitor monitor) throws InvocationTargetException ,InterruptedException {
          monitor.beginTask("Getting JRebel licensing state", 3);
          status.set(Watcher.getLastLicensingStatus());
          monitor.worked(1);
          boolean isGetLicensingStatusSometimesSuperSlow = LicenseUtils.isPreferredLicenseServer() || LicenseUtils.isPreferredMyJRebel();
          monitor.worked(1);
          // The cached status is kept only when it exists and a license server or myJRebel is
          // preferred; in every other case the embedded licensing is queried.
          if (status.get() == null || !isGetLicensingStatusSometimesSuperSlow) {
            status.set(JRebel.getEmbeddedLicensing().getLicensingStatus());
          }
          monitor.worked(1);
          monitor.done();
        }
      });
    } catch (Exception e) {
      log.error(e);
      return null;
    }
    // This window is captured for the callback that opens the startup page, which runs only if the
    // dialog invokes it.
    final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    Runnable openjcc = new Runnable() {
      public void run() {
        JRebelConfigCenter.openStartup(window);
      }
    };
    IWorkbenchWindow eventWindow = HandlerUtil.getActiveWorkbenchWindow(event);
    ActivationDialogNew dialog = new ActivationDialogNew((eventWindow != null ? eventWindow : window).getShell(), null, status.get(), openjcc);
    // Only an SWT Event trigger whose text is exactly "openLicenseActivationEnterLicense" moves
    // the dialog's initial tab to index 1; all other triggers keep the dialog's default.
    if (event != null && event.getTrigger() != null && (event.getTrigger() instanceof Event)) {
      Event trigger = (Event)event.getTrigger();
      if ("openLicenseActivationEnterLicense".equals(trigger.text)) {
        dialog.forceInitialTab = 1;
      }
    }
    dialog.open();
    return null;
  }

}
