/*
 * Replaces the synchronize behaviour with a prompt to activate a licence. Both the toolbar click
 * and the single drop-down entry post the activation command to the display thread instead of
 * syncing.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.zeroturnaround.eclipse.RebelLog;

public class SyncNowToolbarActionUnlicensed extends SyncNowToolbarAction {

  @Override
  public void run(IAction action) {
    log.trace("run()");
    openActivationDialog();
  }

  @Override
  protected void fillMenu(Menu menu) {
    IAction action = new Action("Activate JRebel") {
      @Override
      public void run() {
        log.trace("fillMenu(...).new Action() {...}.run()");
        openActivationDialog();
      }
    };

    addToMenu(menu, action, false);
  }

  protected void openActivationDialog() {
    final IHandlerService handlerService = (IHandlerService) PlatformUI.getWorkbench().getService(IHandlerService.class);
    // Failures while executing the command are only logged, so nothing visible happens if the
    // command cannot run.
    Display.getDefault().asyncExec(new Runnable() {
      public void run() {
        try {
          handlerService.executeCommand("org.zeroturnaround.eclipse.commands.activateJRebelPopup", null);
        } catch (Exception e1) {
          RebelLog.log(e1);
        }
      }
    });
  }

}
