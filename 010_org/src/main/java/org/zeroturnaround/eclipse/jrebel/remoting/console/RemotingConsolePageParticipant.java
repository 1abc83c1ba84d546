/*
 * Adds controls to the remoting console page. On init it builds a close action plus debug-output,
 * show-on-output and show-on-error actions, places them on the page's tool bar, and adds a menu
 * entry that opens the JRebel configuration center. Dispose releases the three toggle actions,
 * while activation, deactivation and adapter lookups do nothing.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.console;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsolePageParticipant;
import org.eclipse.ui.console.actions.CloseConsoleAction;
import org.eclipse.ui.part.IPageBookViewPage;
import org.zeroturnaround.eclipse.preferences.JRebelConfigCenterProxy;

/**
 * Provides the actions to be contributed to the console's tool bar and the actions
 * for the menu.
 */
@SuppressWarnings("unchecked")
public class RemotingConsolePageParticipant implements IConsolePageParticipant {

  private CloseConsoleAction      closeAction;
  private RemotingDebugOutputAction debugOutputAction;
  private ShowOnOutputAction      showOnOutputAction;
  private ShowOnErrorAction       showOnErrorAction;

  /**
   * The actions must exist before configureToolBar runs, because that method only places fields
   * that are already created.
   */
  public void init(IPageBookViewPage page, IConsole console) {
    closeAction     = new CloseConsoleAction(console);
    debugOutputAction    = new RemotingDebugOutputAction();
    showOnOutputAction  = new ShowOnOutputAction();
    showOnErrorAction   = new ShowOnErrorAction();
    
    IActionBars actionBars = page.getSite().getActionBars();
    configureToolBar(actionBars.getToolBarManager());
    configureMenu(actionBars.getMenuManager(), page.getSite().getShell());
  }
  
  /**
   * Adds the close, debug output and show-on-write actions to the console's tool bar.
   */
  private void configureToolBar(IToolBarManager mgr) {
    mgr.appendToGroup(IConsoleConstants.LAUNCH_GROUP, closeAction);
    // Prepending puts the debug toggle at the front of the output group, ahead of the two
    // show-on-write actions appended after it.
    mgr.prependToGroup(IConsoleConstants.OUTPUT_GROUP, debugOutputAction);
    mgr.appendToGroup(IConsoleConstants.OUTPUT_GROUP, showOnOutputAction);
    mgr.appendToGroup(IConsoleConstants.OUTPUT_GROUP, showOnErrorAction);
  }

  private void configureMenu(IMenuManager mgr, final Shell shell) {
    // The ampersand makes C the mnemonic for this menu entry.
    mgr.add(new Action("Open JRebel &Configuration") {
      @Override
      public void run() {
        JRebelConfigCenterProxy.openConfigCenter();
      }
    });
  }

  public void activated() {
  }

  public void dispose() {
    this.debugOutputAction.dispose();
    this.showOnOutputAction.dispose();
    this.showOnErrorAction.dispose();
  }

  public void deactivated() {
  }

  /**
   * Returning null means no adapter is offered for any requested type.
   */
  public Object getAdapter(Class adapter) {
    return null;
  }
}
