/*
 * Builds the offline-trial panel: a registration link, an instruction label, a hidden progress
 * label and a multi-line field for the code. Every edit of the field is passed to the controller,
 * and the Activate button is enabled only while the trimmed text is non-empty. Pressing it hands
 * the trimmed code to the controller.
 */
package org.zeroturnaround.eclipse.config.ui.newactivation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.zeroturnaround.jrebel.ide.common.ui.activation.IDEContextType;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelTrialOfflineActivationPanel;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

/**
 * Trial without online registration: the user registers on the web page and pastes the activation
 * code it gives.
 */
public class PanelOfflineActivation extends PanelAbstract implements JRebelTrialOfflineActivationPanel {

  private Text textCode;

  public PanelOfflineActivation(DialogController controller) {
    super(controller);
  }

  @Override
  public Control getControl(Composite parent) {
    Composite container = new Composite(parent, SWT.NONE);
    container.setLayout(new GridLayout(1, false));
    container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    createNewLine(container, 1);
    buildLink(container, "Register for a free trial", WebLink.getOfflineRegistrationLink(IDEContextType.ECLIPSE));
    createLabel(container, "and paste the activation code you get here:", 100, -1);
    // Hidden until an activation is in progress.
    progressLabel = createProgressLabel(container, 1, parent);
    progressLabel.hide();
    textCode = createMultilineText(container, new Runnable() {
      public void run() {
        controller.onLicenseTextChanged(PanelOfflineActivation.this, textCode.getText());
        // Button 0 is the Activate button described by getButtonData().
        dialog.getDialogButtons()[0].setEnabled(!textCode.getText().trim().isEmpty());
      }
    });
    return container;
  }

  @Override
  public ButtonData[] getButtonData() {
    // Before getControl has created the field, textCode is null and Activate starts disabled.
    return new ButtonData[] { new ButtonData(LABEL_BUTTON_ACTIVATE, textCode != null && !textCode.getText().trim().isEmpty()) };
  }

  @Override
  protected void onFirstButton() {
    // Set before the controller is called, so it is already true while the activation runs.
    underActivation = true;
    controller.onButtonActivate(this, textCode.getText().trim());
  }

  @Override
  public void disableFormFields() {
    textCode.setEnabled(false);
    dialog.getDialogButtons()[0].setEnabled(false);
  }

  @Override
  public void enableFormFields() {
    textCode.setEnabled(true);
    // Re-enabling keeps the non-blank rule instead of enabling Activate unconditionally.
    dialog.getDialogButtons()[0].setEnabled(!textCode.getText().trim().isEmpty());
  }
}
