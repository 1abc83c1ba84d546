/*
 * Builds the online trial-activation panel: five validated text fields and a terms checkbox, with
 * a single "Activate JRebel" dialog button. Every field and the checkbox share one runnable that
 * re-checks all inputs on each change and enables or disables that first dialog button. Pressing
 * it packs the texts and any license GUID into a TrialRegistrationFormData and hands it to the
 * controller asynchronously. The controller can then mark fields invalid by server field name, and
 * disable or re-enable the form while activation runs. getControl must run before any other method
 * here, since they all read the fields it creates.
 */
package org.zeroturnaround.eclipse.config.ui.newactivation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.zeroturnaround.eclipse.config.ui.newactivation.validator.EmailValidator;
import org.zeroturnaround.eclipse.config.ui.newactivation.validator.PhoneNumberValidator;
import org.zeroturnaround.eclipse.config.ui.newactivation.validator.StringLengthValidator;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;

public class PanelOnlineActivation extends PanelAbstract {

  /**
   * May be null; onFirstButton then sends no installation GUID.
   */
  private LicensingStatus licensingStatus;
  private FieldTextWithValidator textFirstname;
  private FieldTextWithValidator textLastName;
  private FieldTextWithValidator textEmail;
  private FieldTextWithValidator textPhone;
  private FieldTextWithValidator textCompany;
  /**
   * Same five fields in label order, so enabling and disabling can loop over them.
   */
  private FieldTextWithValidator[] textsAll;
  private String[] labels;
  private Button checkboxTOS;

  public PanelOnlineActivation(DialogController controller, LicensingStatus licensingStatus) {
    super(controller);
    this.licensingStatus = licensingStatus;
  }

  @Override
  public Control getControl(Composite parent) {

    Composite container = new Composite(parent, SWT.NONE);
    int hCols = 3;

    labels = new String[] { "First name", "Last name", "Email", "Phone", "Company" };

    GridLayout containerLayout = new GridLayout(hCols, false);
    containerLayout.marginLeft = 10;
    containerLayout.marginRight = 10;

    container.setLayout(containerLayout);
    container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    createNewLine(container, hCols);

    Label label = createLabel(container, "Get started with a free 14-day JRebel Trial.", 8 * 15, SWT.DEFAULT, SWT.BEGINNING);
    label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, hCols, 1));

    progressLabel = createProgressLabel(container, hCols, parent);
    progressLabel.hide();

    // Declared with an empty body and not attached to any field.
    ModifyListener l = new ModifyListener() {
      public void modifyText(ModifyEvent e) {
      }
    };

    // Shared change hook: any edit or checkbox toggle recomputes validity, so the button tracks
    // the current state of the whole form.
    Runnable commonModifyRunnable = new Runnable() {
      public void run() {
        dialog.getDialogButtons()[0].setEnabled(isDataValidForActivation());
      }
    };

    // First and last name start from pre-filled values; email, phone and company start empty and
    // are therefore invalid until typed.
    TrialRegistrationFormData formData = TrialRegistrationFormData.preFilled();
    textFirstname = new FieldTextWithValidator(container, SWT.NONE, labels[0], formData.getFirstName(),
        new StringLengthValidator(), commonModifyRunnable);

    textLastName = new FieldTextWithValidator(container, SWT.NONE, labels[1], formData.getLastName(),
        new StringLengthValidator(), commonModifyRunnable);

    textEmail = new FieldTextWithValidator(container, SWT.NONE, labels[2], "", new EmailValidator(), commonModifyRunnable);

    textPhone = new FieldTextWithValidator(container, SWT.NONE, labels[3], "", new PhoneNumberValidator(), commonModifyRunnable);

    textCompany = new FieldTextWithValidator(container, SWT.NONE, labels[4], "", new StringLengthValidator(), commonModifyRunnable);

    textsAll = new FieldTextWithValidator[] { textFirstname, textLastName, textEmail, textPhone, textCompany };

    // The checkbox also uses the shared runnable, because the terms must be accepted before the
    // button enables.
    checkboxTOS = createTosCheckbox(container, hCols, commonModifyRunnable);

    //Tab order
    container.setTabList(new Control[] { textFirstname.getMainComponent(), textLastName.getMainComponent(), textEmail.getMainComponent(),
        textPhone.getMainComponent(), textCompany.getMainComponent(), checkboxTOS.getParent() });
    // The checkbox's parent is listed instead of the checkbox, since SWT takes only children of
    // the container in a tab list.
    return container;
  }

  @Override
  public ButtonData[] getButtonData() {
    // The initial enabled state comes from current validity, so pre-filled names alone leave it
    // disabled until the email, phone, company and checkbox are valid.
    ButtonData[] data = new ButtonData[] { new ButtonData("Activate JRebel", isDataValidForActivation()) };
    return data;
  }

  /**
   * True only when all five validators pass and the terms checkbox is ticked; any one failure
   * disables activation.
   */
  private boolean isDataValidForActivation() {
    if (textFirstname.isDataValid() && textLastName.isDataValid() && textEmail.isDataValid() && textPhone.isDataValid()
        && textCompany.isDataValid() && checkboxTOS.getSelection()) {
      return true;
    }

    return false;
  }

  /**
   * Maps server-side field names to widgets, e.g. "organization" marks the company field. Unknown
   * names are ignored, and a null name throws.
   */
  @Override
  public void setFieldToInvalid(String fieldName) {
    if (fieldName.equals("first_name")) {
      textFirstname.setInvalid();
    } else if (fieldName.equals("last_name")) {
      textLastName.setInvalid();
    } else if (fieldName.equals("phone")) {
      textPhone.setInvalid();
    } else if (fieldName.equals("organization")) {
      textCompany.setInvalid();
    } else if (fieldName.equals("email")) {
      textEmail.setInvalid();
    }
  }

  @Override
  protected void onFirstButton() {
    String firstName = textFirstname.getText();
    String lastName = textLastName.getText();
    String email = textEmail.getText();
    String phone = textPhone.getText();
    String company = textCompany.getText();

    // Both the status and its license may be absent; either case yields a null GUID rather than an
    // exception.
    String installationGuid = licensingStatus != null && licensingStatus.license != null ? licensingStatus.license.getGuid() : null;

    TrialRegistrationFormData formData = new TrialRegistrationFormData(firstName, lastName, email, phone, company, installationGuid);

    // Set before the async call, so the flag is already up while the request is in flight.
    underActivation = true;
    controller.onButtonStartTrial_async(this, formData);
  }

  @Override
  public void disableFormFields() {
    for (FieldTextWithValidator text : textsAll) {
      text.setEnabled(false);
    }

    checkboxTOS.setEnabled(false);
    // The button is disabled with the fields, which stops a second submission during activation.
    this.dialog.getDialogButtons()[0].setEnabled(false);
  }

  @Override
  public void enableFormFields() {
    for (FieldTextWithValidator text : textsAll) {
      text.setEnabled(true);
    }

    checkboxTOS.setEnabled(true);
    // Unlike the fields, the button is not simply re-enabled: it goes back to whatever the current
    // inputs allow.
    this.dialog.getDialogButtons()[0].setEnabled(isDataValidForActivation());
  }

}
