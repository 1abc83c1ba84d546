/*
 * Asks the user how to supply a missing JRebel remote server, offering Cancel, "Configure project
 * settings" or the default "Add server". The caller tells the choice from the return code. Add
 * server uses CANCEL_ID - 1, which is JFace's OK_ID, so the base dialog's OK handling closes it
 * with that code. The project-settings button has a custom id that the base class does not handle,
 * so buttonPressed sets that return code and closes the dialog itself.
 */
package org.zeroturnaround.eclipse.config.ui.projects;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.zeroturnaround.eclipse.ui.swt.ZtLabel;

/**
 * Choice dialog.
 */
public class ConfigureRemoteServerPrompt extends Dialog {
  /**
   * Custom id, compared against the dialog's return code after it closes.
   */
  public static final int RESULT_CONFIGURE_PROJECT = 1025;
  public static final int RESULT_ADD_SERVER = IDialogConstants.CANCEL_ID - 1;

  public ConfigureRemoteServerPrompt(Composite parent) {
    super(parent.getShell());
  }

  @Override
  protected Control createDialogArea(Composite outerParent) {
    Composite parent = (Composite) super.createDialogArea(outerParent);
    new ZtLabel(parent).text("Press").bold("Add server").text("to define a new server for the whole workspace (recommended).");
    new ZtLabel(parent).text("Press").bold("Configure project settings").text("to specify remote server preferences for this project specifically.");
    return parent;
  }

  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText("JRebel remote server missing");
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    createButton(parent, RESULT_CONFIGURE_PROJECT, "Configure project settings", false);
    // Passing true makes Add server the default button, so pressing Enter picks the recommended
    // option.
    createButton(parent, RESULT_ADD_SERVER, "Add server", true);
  }

  @Override
  protected void buttonPressed(int buttonId) {
    if (buttonId == RESULT_CONFIGURE_PROJECT) {
      setReturnCode(RESULT_CONFIGURE_PROJECT);
      close();
    } else {
      // Cancel and Add server fall through here and close with CANCEL_ID or OK_ID respectively.
      super.buttonPressed(buttonId);
    }
  }
}
