/*
 * Panel shown when a trial request was refused because the given email was already used. It shows
 * a headline, the email in a two-line message, and two buttons. The first button passes the stored
 * LicensingStatus to the controller's extend-trial handler; the second switches the dialog to tab
 * index 1.
 */
package org.zeroturnaround.eclipse.config.ui.newactivation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

public class PanelEmailAlreadyUsed extends PanelAbstract {

  private final LicensingStatus licensingStatus;

  private final String email;
  private FieldProgressMessage progress;

  public PanelEmailAlreadyUsed(DialogController controller, LicensingStatus licensingStatus, String email) {
    super(controller);
    this.licensingStatus = licensingStatus;
    this.email = email;
  }

  @Override
  public Control getControl(Composite parent) {
    Composite container = new Composite(parent, SWT.NONE);

    GridLayout containerLayout = new GridLayout(2, false);
    containerLayout.marginLeft = 10;
    containerLayout.marginRight = 10;
    container.setLayout(containerLayout);
    container.setLayoutData(new GridData(GridData.FILL_BOTH));

    createNewLine(container, 2);

    setControlHspan(createLabel(container, "JRebel Trial has ended", 200, -1, SWT.BOLD), 2);

    // The newline splits the label onto two lines. The email is inserted as given, and a null
    // email prints as "null".
    String message = String.format("Email %s\nhas already been used for a JRebel Trial License.", email);
    createNewLine(container, 2);
    Label lymail = createLabel(container, message, 100, -1);
    // Replaces the label's layout data so it spans both columns.
    lymail.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
    return container;
  }

  @Override
  public ButtonData[] getButtonData() {
    // Order matters: the first entry pairs with onFirstButton and the second with onSecondButton.
    ButtonData[] data = new ButtonData[] {
        new ButtonData("Contact us", true),
        new ButtonData("Enter a license", true)
    };

    return data;
  }

  @Override
  protected void onFirstButton() {
    controller.onButtonExtendTrial(this, licensingStatus);
  }

  @Override
  protected void onSecondButton() {
    dialog.switchToTab(1);
  }

}
