package org.zeroturnaround.eclipse.jrebel.remoting.console;

import org.zeroturnaround.eclipse.jrebel.remoting.RemotingPlugin;
import org.zeroturnaround.eclipse.jrebel.remoting.preferences.PreferenceConstants;

/** Toggles bringing the console to the front when it writes normal output. */
public class ShowOnOutputAction extends ConsolePreferenceAction {

  public ShowOnOutputAction() {
    super(PreferenceConstants.CONSOLE_SHOW_ON_OUTPUT, "Show Console When Standard Out Changes", RemotingPlugin.ICON_SHOW_ON_OUTPUT);
  }
}
