package org.zeroturnaround.eclipse.jrebel.remoting.console;

import org.zeroturnaround.eclipse.jrebel.remoting.RemotingPlugin;
import org.zeroturnaround.eclipse.jrebel.remoting.preferences.PreferenceConstants;

/** Toggles bringing the console to the front when it writes an error. */
public class ShowOnErrorAction extends ConsolePreferenceAction {

  public ShowOnErrorAction() {
    super(PreferenceConstants.CONSOLE_SHOW_ON_ERROR, "Show Console When Standard Error Changes", RemotingPlugin.ICON_SHOW_ON_ERROR);
  }
}
