/*
 * Adds JRebel remoting controls to a console page: on init it puts a debug-output toggle at the
 * front of the toolbar's output group and adds a menu entry that opens the preferences dialog. The
 * action is created for each page in init and released in dispose, while activation, deactivation
 * and adapter lookup do nothing.
 */
package org.zeroturnaround.eclipse.remoting.console;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsolePageParticipant;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.part.IPageBookViewPage;
import org.zeroturnaround.eclipse.jrebel.remoting.console.RemotingDebugOutputAction;

public class JRebelConsolePageParticipant implements IConsolePageParticipant {
  
  private RemotingDebugOutputAction debugOutputAction;

  public void init(IPageBookViewPage page, IConsole console) {
    // A fresh action on each init, so every console page's toolbar holds its own instance.
    debugOutputAction = new RemotingDebugOutputAction();
    
    IActionBars actionBars = page.getSite().getActionBars();
    
    configureToolBar(actionBars.getToolBarManager());
    configureMenu(actionBars.getMenuManager(), page.getSite().getShell());
  }

  private void configureToolBar(IToolBarManager mgr) {
    mgr.prependToGroup(IConsoleConstants.OUTPUT_GROUP, debugOutputAction);
  }

  private void configureMenu(IMenuManager mgr, final Shell shell) {
    mgr.add(new Action("Open &Preferences") {
      public void run() {
        // The dialog is filtered to the three listed page ids and opens with the remoting page
        // selected, and the trailing null passes no data to that page.
        PreferenceDialog prefDialog = PreferencesUtil.createPreferenceDialogOn(
            shell, 
            "org.zeroturnaround.eclipse.remoting.preferences.RemotingPreferencePage", 
            new String[] {
              "org.zeroturnaround.eclipse.preferences.RebelPreferences",
              "org.zeroturnaround.eclipse.debug.preferences.RebelDebugPreferencePage",
              "org.zeroturnaround.eclipse.remoting.preferences.RemotingPreferencePage",                 
            }, null);
        // Expanding the whole tree before opening shows every filtered page without the user
        // having to open nodes.
        prefDialog.getTreeViewer().expandAll();
        prefDialog.open();
      }
    });
  }

  public void activated() {
  }

  public void deactivated() {
  }
  public Object getAdapter(Class adapter) {
    return null;
  }
  public void dispose() {
    debugOutputAction = null;
  }
}
