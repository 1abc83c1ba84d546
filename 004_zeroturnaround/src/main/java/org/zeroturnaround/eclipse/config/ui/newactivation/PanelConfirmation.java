/*
 * Shows the outcome of a license check and offers follow-up buttons chosen from the same
 * LicensingStatus. getControl classifies the status in a fixed order: valid trial, valid
 * non-trial, expired trial, expired non-trial, then error text. It then builds a large headline
 * and one or two message labels. getButtonData and the button hooks repeat a similar
 * classification, so the N-th label must stay aligned with the matching branch of the N-th hook.
 * getDialog must return the dialog before getControl or any hook runs, since both ask its license
 * tracker.
 */
package org.zeroturnaround.eclipse.config.ui.newactivation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.ide.common.ui.activation.Messages;
import org.zeroturnaround.jrebel.ide.common.utils.LicenseUtils;
import org.zeroturnaround.jrebel.ide.common.utils.SystemUtils;

public class PanelConfirmation extends PanelAbstract {
  private final LicensingStatus licensingStatus;

  /**
   * Captures the quoted email from a server error: "Email address 'x' has already been used"
   * yields x.
   */
  private static final Pattern emailAlreadyUsedPattern = Pattern.compile("Email address '(.*)' has already been used");

  public PanelConfirmation(DialogController controller, LicensingStatus licensingStatus) {
    super(controller);
    this.licensingStatus = licensingStatus;
  }

  @Override
  public Control getControl(final Composite parent) {
    Composite container = new Composite(parent, SWT.NONE);

    final int hspan = 2;
    GridLayout containerLayout = new GridLayout(hspan, false);
    containerLayout.marginLeft = 10;
    containerLayout.marginRight = 10;
    container.setLayout(containerLayout);
    container.setLayoutData(new GridData(GridData.FILL_BOTH));

    createNewLine(container, hspan);

    String message1 = null, message2 = null;

    boolean showSuccessText = false;

    if (LicenseUtils.isValidTrial(licensingStatus)) {
      showSuccessText = true;
      // A trial activated in this dialog gets the activation text; a trial that was already
      // running also asks whether to change the license.
      if (getDialog().getLicenseTracker().isTrialActivated()) {
        message1 = Messages.getTrialActivatedMessage(licensingStatus);
      } else {
        message1 = Messages.getTrialActiveMessage(licensingStatus);
        message2 = "Do you want to change your license?";
      }
    } else if (LicenseUtils.isValidNonTrial(licensingStatus)) {
      showSuccessText = true;
      message1 = Messages.getLicenseActivatedMessage(licensingStatus);
    } else if (LicenseUtils.isExpiredTrial(licensingStatus)) {
      message1 = Messages.getTrialExpiredMessage(licensingStatus);
    } else if (LicenseUtils.isExpiredNonTrial(licensingStatus)) {
      // Expired non-trial licenses reuse the trial-expired message text.
      message1 = Messages.getTrialExpiredMessage(licensingStatus);
    } else {
      // A null error is matched as an empty string, so the matcher is never built on null.
      Matcher m = emailAlreadyUsedPattern.matcher(licensingStatus.error != null ? licensingStatus.error : "");

      // The email-specific text needs both the status marker and a regex match. Otherwise the raw
      // error is shown, or a fixed fallback when the error is null.
      if (licensingStatus.error != null && licensingStatus.error.contains("\"status\":-4") && m.find()) {
        message1 = String.format("Email <b>%s</b><br> has already been used for a JRebel Trial License.", m.group(1));
      } else {
        message1 = licensingStatus.error != null? licensingStatus.error : "Error reading license";
      }
    }

    if (showSuccessText) {
      // The headline uses double font size: green for valid licenses, the default color otherwise.
      setControlHspan(createLabel(container, "JRebel activated", 200, new Color(container.getDisplay(), 143, 185, 30), SWT.BOLD), hspan);
    } else {
      setControlHspan(createLabel(container, "JRebel Trial has ended", 200, -1, SWT.BOLD), hspan);
    }

    createNewLine(container, hspan);
    // Guards against the message helpers returning null.
    if (message1 == null) {
      message1 = "ERROR: message is not available";
    }
    setControlHspan(createLabel(container, message1, 100, -1), hspan);

    if (message2 != null) {
      createNewLine(container, hspan);
      setControlHspan(createLabel(container, message2, 100, -1, SWT.BOLD), hspan);
    }

    return container;
  }

  /**
   * True only for a valid trial that the dialog's license tracker reports as activated. A valid
   * trial that is not activated falls to the last branch of the button methods.
   */
  private boolean isValidTrialAndActivated() {
    if (LicenseUtils.isValidTrial(licensingStatus) && getDialog().getLicenseTracker().isTrialActivated()) {
      // trial is active
      return true;
    }
    return false;
  }

  @Override
  public ButtonData[] getButtonData() {
    // Expired non-trial and error statuses both land in the last branch, which gives Buy and
    // Close.
    if (isValidTrialAndActivated()) {
      return new ButtonData[] {
          new ButtonData("Buy a license", true),
          new ButtonData("Open JRebel Configuration", true) };
    } else if (LicenseUtils.isValidNonTrial(licensingStatus)) {
      return new ButtonData[] {
          new ButtonData("Open JRebel Configuration", true) };
    } else if (LicenseUtils.isExpiredTrial(licensingStatus)) {
      return new ButtonData[] {
          new ButtonData("Contact us", true),
          new ButtonData("Enter a license", true)
      };
    } else {
      return new ButtonData[] {
          new ButtonData("Buy a license", true),
          new ButtonData("Close", true)
      };
    }
  }


  @Override
  protected void onFirstButton() {
    if (isValidTrialAndActivated()) {
      SystemUtils.silentBrowseLink("https://shop.example/buy/?source=eclipse-config");
      dialog.close();
    } else if (LicenseUtils.isValidNonTrial(licensingStatus)) {
      controller.onButtonOpenConfigCenter(this);
    } else if (LicenseUtils.isExpiredTrial(licensingStatus)) {
      controller.onButtonExtendTrial(this, licensingStatus);
    } else {
      SystemUtils.silentBrowseLink("https://shop.example/buy/?source=eclipse-config");
      dialog.close();
    }
  }

  /**
   * Mirrors the second labels: open the configuration and close, close, or switch the dialog to
   * tab index 1 for entering a license.
   */
  @Override
  protected void onSecondButton() {
    if (isValidTrialAndActivated()) {
      controller.onButtonOpenConfigCenter(this);
      dialog.close();
    } else if (LicenseUtils.isValidNonTrial(licensingStatus)) {
      dialog.close();
    } else if (LicenseUtils.isExpiredTrial(licensingStatus)) {
      dialog.switchToTab(1);
    } else {
      dialog.close();
    }
  }

  @Override
  protected void onThirdButton() {
    dialog.close();
  }

}
