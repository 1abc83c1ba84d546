/*
 * Builds the panel shown after the trial has ended: a bold heading, a status message and two
 * buttons. Button clicks go back to the dialog controller given at construction. The licensing
 * status given at construction feeds both the message and the first button's call.
 */
package org.zeroturnaround.eclipse.config.ui.newactivation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.ide.common.ui.activation.Messages;

/**
 * Says the trial has ended; offers "Contact us" and "Enter a license".
 */
public class PanelTrialExpired extends PanelAbstract {

  private final LicensingStatus licensingStatus;

  public PanelTrialExpired(DialogController controller, LicensingStatus licensingStatus) {
    super(controller);
    this.licensingStatus = licensingStatus;
  }

  @Override
  public Control getControl(Composite parent) {
    Composite container = new Composite(parent, SWT.NONE);
    container.setLayout(new GridLayout(1, false));
    container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    createNewLine(container, 1);
    createLabel(container, "Trial has ended", 200, -1, SWT.BOLD);
    // Messages builds the text only when the status carries a license; otherwise a fixed sentence
    // is shown.
    createLabel(container, licensingStatus.license != null ? Messages.getTrialExpiredMessage(licensingStatus) : "Your trial has ended.", 100, -1);
    return container;
  }

  @Override
  public ButtonData[] getButtonData() {
    return new ButtonData[] { new ButtonData("Contact us", true), new ButtonData("Enter a license", true) };
  }

  @Override
  protected void onFirstButton() {
    // Hands the controller this panel and the status the panel was built with, so the controller
    // knows which state the request came from.
    controller.onButtonExtendTrial(this, licensingStatus);
  }

  @Override
  protected void onSecondButton() {
    controller.onButtonEnterALicense(this);
  }
}
