package org.zeroturnaround.eclipse.debug.dialog;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks whether to restart the IDE now, after a setting that takes effect only on restart changed.
 */
public class RestartDialog {

  /**
   * True when the user chose to restart now.
   */
  public static boolean openQuestion(Shell shell) {
    return MessageDialog.openQuestion(shell, "Restart",
        "The changed settings take effect after a restart of the IDE. Restart now?");
  }

}
