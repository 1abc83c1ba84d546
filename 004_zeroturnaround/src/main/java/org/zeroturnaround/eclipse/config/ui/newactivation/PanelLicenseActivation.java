/*
 * Builds the license activation page of a dialog, with a heading and status message chosen from
 * the licensing status passed in, and three radio-selected ways to activate: a pasted code, a
 * license file, or a server URL plus email and a proxy checkbox. Every radio or text change
 * re-enables the matching inputs and recomputes whether the first dialog button is enabled.
 * Initial values come from the controller through initWithData. Pressing the first button stores
 * the proxy choice in preferences, packs all fields with the selected mode, and hands them to the
 * controller asynchronously. getControl registers the panel for license change events and onClose
 * removes it, with status changes forwarded to the dialog.
 */
package org.zeroturnaround.eclipse.config.ui.newactivation;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.config.components.FileSelectionComponent;
import org.zeroturnaround.eclipse.config.ui.newactivation.validator.EmailValidator;
import org.zeroturnaround.eclipse.util.StringUtil;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelLicenseActivationPanel;
import org.zeroturnaround.jrebel.ide.common.utils.LicenseUtils;

/**
 * The controller, dialog, progressLabel and underActivation fields used below are not declared
 * here and come from PanelAbstract.
 */
public class PanelLicenseActivation
  extends PanelAbstract
  implements Watcher.Listener
{
  /**
   * Captured once at construction; it picks the heading, the expiry message and the first button
   * label, and licenseStatusChanged never replaces it.
   */
  private final LicensingStatus initialLicenseStatus;

  private Button radioChooseLicenseFile;
  private Button radioPasteLicenseCode;
  private Button radioSpecifyLicenseServer;
  private Text textLicenseCode;
  private FileSelectionComponent textLicenseFilePath;
  private Text textLicenseServerPath;
  private Text textLicenseServerEmail;
  private Button checkboxUseIDEProxySettings;
  
  /**
   * Left indents in pixels: radios sit flush at 0, and the inputs under each radio are pushed 20
   * pixels right so they read as belonging to it.
   */
  private int radioIndent = 0;
  private int textBoxIndent = 20;
  
  /**
   * One validator instance is reused for every email check made while typing in server mode.
   */
  private final EmailValidator emailValidator = new EmailValidator(true);
  
  public PanelLicenseActivation(DialogController controller, LicensingStatus initialLicenseStatus) {
    super(controller);
    this.initialLicenseStatus = initialLicenseStatus;
  }
  
  public Control getControl(Composite parent) {

    // Background container
    Composite container = new Composite(parent, SWT.NONE);
    // Two columns let the "Connect to" radio and its link share a row; every other row spans both
    // columns.
    final int hCols = 2;
    final GridLayout containerLayout = new GridLayout(hCols, false);
    containerLayout.marginLeft = 10;
    containerLayout.marginRight = 10;
    containerLayout.horizontalSpacing = 0;
    container.setLayout(containerLayout);
    container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    createNewLine(container, hCols);

    // heading
    Label label = new Label(container, SWT.NONE);
    // Integer arithmetic scales the heading font by 1.2, rounding down, so a 9-point base font
    // gives 9 * 12 / 10 = 108 / 10 = 10 points.
    FontData fontData = label.getFont().getFontData()[0];
    Font font = new Font(parent.getDisplay(), new FontData(
        fontData.getName(), fontData.getHeight() * 12 / 10, SWT.BOLD));
    label.setFont(font);
    GridData labelGridData = new GridData(SWT.FILL, SWT.FILL, true, true, hCols, 1);
    labelGridData.minimumWidth = 400;
    label.setLayoutData(labelGridData);

    // The label starts hidden; only the status branches below give it text and show it, so with no
    // expiry date or no loading state it stays invisible.
    progressLabel = createProgressLabel(container, hCols, parent);
    progressLabel.hide();
    
    // Three cases: a valid non-trial license, an expired non-trial license, or anything else,
    // including trials and no license.
    if (LicenseUtils.isValidNonTrial(initialLicenseStatus)) {
      label.setText("JRebel activated");
      // Without an expiry date only the heading changes and no message is shown.
      if(initialLicenseStatus.license.getValidUntil() != null) {
        String text = null;
        if(initialLicenseStatus.license.getLicenseSource() == 1) {
          text = "You are using myJRebel licensing.";
        } else {
          if(initialLicenseStatus.license.isOfflineLease()) {
            // The pattern reuses argument 1 three times for the full month name, the day without a
            // leading zero and the four-digit year, with English month names whatever the default
            // locale.
            text = String.format(Locale.ENGLISH, "Your offline seat expires on %1$tB %1$te, %1$tY.", initialLicenseStatus.license.getValidUntil());
          } else {
            text = String.format(Locale.ENGLISH, "Your JRebel license expires on %1$tB %1$te, %1$tY.", initialLicenseStatus.license.getValidUntil());
          }
        }
        progressLabel.setText(text).setIcon("missing").setTextColor(2).show();
      }
    } else if (LicenseUtils.isExpiredNonTrial(initialLicenseStatus)) {
      label.setText("JRebel has expired");
      if(initialLicenseStatus.license.getValidUntil() != null) {
        progressLabel.setText(String.format(Locale.ENGLISH, "Your JRebel license expired on %1$tB %1$te, %1$tY.", initialLicenseStatus.license.getValidUntil())).setIcon("missing").setTextColor(2).show();
      }
    } else {
      // The heading claims activation only when a license server or the hosted service is the
      // preferred source; otherwise it prompts for a choice.
      if(!LicenseUtils.isPreferredLicenseServer() && !LicenseUtils.isPreferredMyJRebel()) {
        label.setText("Choose the option below to activate your JRebel license.");
      } else {
        label.setText("JRebel is activated");
        if(initialLicenseStatus.isLoading()) {
          progressLabel.setText("Checking license status...").setIcon("icons/message-info18.png").setTextColor(2).show();
        }
      }
    }
    
    radioPasteLicenseCode = new Button(container, SWT.RADIO);
    radioPasteLicenseCode.setText("Activation code");
    radioPasteLicenseCode.setLayoutData(buildGridDataWithIndent(radioIndent, 0, hCols));
    textLicenseCode = new Text(container, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
    GridData liceseCodeGridData = new GridData(GridData.FILL_BOTH);
    // Sizes the code box to eight lines of the current font rather than a fixed pixel height.
    liceseCodeGridData.heightHint = textLicenseCode.getLineHeight() * 8;
    liceseCodeGridData.horizontalIndent = textBoxIndent;
    liceseCodeGridData.horizontalSpan = hCols;
    textLicenseCode.setLayoutData(liceseCodeGridData);
    
    radioChooseLicenseFile = new Button(container, SWT.RADIO);
    radioChooseLicenseFile.setText("Choose license file from the hard drive (jrebel.lic)");
    radioChooseLicenseFile.setLayoutData(buildGridDataWithIndent(radioIndent, 0, hCols));
    textLicenseFilePath = new FileSelectionComponent(container, 0, false, false);
    GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, hCols, 1);
    layoutData.horizontalIndent = textBoxIndent;
    textLicenseFilePath.setLayoutData(layoutData);
    textLicenseFilePath.setFileNameWhenEmpty("jrebel.lic");
    // Names and extensions are parallel arrays, so the single name labels the single *.lic filter.
    textLicenseFilePath.setFilterNames(new String[] {"JRebel license file (jrebel.lic, *.lic)"});
    textLicenseFilePath.setFilterExtensions(new String[] {"*.lic"});

    radioSpecifyLicenseServer = new Button(container, SWT.RADIO);
    radioSpecifyLicenseServer.setText("Connect to");
    // Spans one column so the link created next fills the second column of the same row.
    radioSpecifyLicenseServer.setLayoutData(buildGridDataWithIndent(radioIndent, 0, 1, 0));
    buildLink(container, "License Server", "http://docs.vendor.example/license-server/getting-started.html");

    textLicenseServerPath = new Text(container, SWT.SINGLE | SWT.BORDER);
    textLicenseServerPath.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    textLicenseServerPath.setLayoutData(buildGridDataWithIndent(textBoxIndent, 0, hCols));
    textLicenseServerPath.setMessage("Enter your JRebel Group URL");

    textLicenseServerEmail = new Text(container, SWT.SINGLE | SWT.BORDER);
    textLicenseServerEmail.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    textLicenseServerEmail.setLayoutData(buildGridDataWithIndent(textBoxIndent, 0, hCols));
    textLicenseServerEmail.setMessage("Enter your email address");

    checkboxUseIDEProxySettings = new Button(container, SWT.CHECK);
    checkboxUseIDEProxySettings.setText("Use IDE proxy settings");
    checkboxUseIDEProxySettings.setLayoutData(buildGridDataWithIndent(textBoxIndent, 0, hCols));

    // SWT sends selection events to both the radio losing and the radio gaining selection, so each
    // handler runs on every switch; the setEnabled call is then overridden by
    // updateSelectedSection, which recomputes all inputs.
    radioPasteLicenseCode.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        textLicenseCode.setEnabled(radioPasteLicenseCode.getSelection());
        updateSelectedSection();
        updateDialogButtons();
      }
    });
    radioChooseLicenseFile.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        textLicenseFilePath.setEnabled(radioChooseLicenseFile.getSelection());
        // Fills in a default license file only when the radio is being selected and the path is
        // still blank, so a path the user typed is kept.
        if(radioChooseLicenseFile.getSelection() && textLicenseFilePath.getText().trim().length() == 0) {
          File defaultLicense = LicenseUtils.findDefaultLicenseFile();
          if(defaultLicense != null) {
            textLicenseFilePath.setText(defaultLicense.getAbsolutePath());
          }
        }
        updateSelectedSection();
        updateDialogButtons();
      }
    });
    radioSpecifyLicenseServer.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        textLicenseServerPath.setEnabled(radioSpecifyLicenseServer.getSelection());
        textLicenseServerEmail.setEnabled(radioSpecifyLicenseServer.getSelection());
        checkboxUseIDEProxySettings.setEnabled(radioSpecifyLicenseServer.getSelection());
        updateSelectedSection();
        updateDialogButtons();
      }
    });

    createNewLine(container, hCols);

    // Runs before the modify listeners below exist, so the setText calls in initWithData do not
    // trigger updateDialogButtons; the initial button state comes from getButtonData instead.
    initWithData(controller.getInitialData());

    textLicenseCode.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        updateDialogButtons();
      }
    });
    textLicenseFilePath.getLocationText().addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        updateDialogButtons();
      }
    });
    textLicenseServerPath.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        updateDialogButtons();
      }
    });
    textLicenseServerEmail.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        updateDialogButtons();
      }
    });
    checkboxUseIDEProxySettings.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        updateDialogButtons();
      }
    });

    // If registration fails the panel still works but never receives status updates, and onClose's
    // removal failure is likewise ignored.
    try {
      Watcher.listenForLicenseChange(this);
    } catch(Exception e) {
      // will not listen
    }
    return container;
  }
  
  public void onClose() {
    try {
      Watcher.removeLicenseChangeListener(this);
    } catch(Exception e) {
      // will not listen
    }
    super.onClose();
  }
  
  private void updateDialogButtons() {
    // Index 0 is the single button described by getButtonData; this needs the dialog to exist,
    // which holds once listeners fire after the panel is shown.
    this.dialog.getDialogButtons()[0].setEnabled(isDataValidForActivation());
  }
  
  /**
   * Every text value from data must be non-null because SWT's setText rejects null; only the
   * license file is checked.
   */
  private void initWithData(JRebelLicenseActivationPanel.Data data) {
    this.textLicenseCode.setText(data.getActivationCodeText());

    if(data.getLicenseFile() != null) {
      this.textLicenseFilePath.setText(data.getLicenseFile().getAbsolutePath());
    }

    textLicenseServerEmail.setText(data.getEmail());
    textLicenseServerPath.setText(data.getLicenseServerAddress());

    // All three radios are cleared first so exactly the one named by the mode ends up selected;
    // setSelection does not fire selection events, hence the explicit updateSelectedSection at the
    // end.
    radioPasteLicenseCode.setSelection(false);
    radioChooseLicenseFile.setSelection(false);
    radioSpecifyLicenseServer.setSelection(false);

    switch (data.getMode()) {
    case ACTIVATION_CODE:
      radioPasteLicenseCode.setSelection(true);
      break;
    case LICENSE_FILE:
      radioChooseLicenseFile.setSelection(true);
      // A license file already in the data wins; only when it is absent is the default location
      // looked up.
      if(data.getLicenseFile() == null) {
        showDefaultLicenseFilePathIfPossible();
      }
      break;
    case LICENSE_SERVER:
      radioSpecifyLicenseServer.setSelection(true);
      break;
    }
    
    updateSelectedSection();
  }

  private void showDefaultLicenseFilePathIfPossible() {
    File defaultLicenseFile = LicenseUtils.findDefaultLicenseFile();
    if(defaultLicenseFile != null) {
      textLicenseFilePath.setText(defaultLicenseFile.getAbsolutePath());
    }
  }

  /**
   * Disables every input, then enables only the group whose radio is both selected and enabled;
   * while disableFormFields has disabled the radios, no group qualifies and all inputs stay off.
   */
  private void updateSelectedSection() {
    textLicenseCode.setEnabled(false);
    textLicenseFilePath.setEnabled(false);
    textLicenseServerPath.setEnabled(false);
    textLicenseServerEmail.setEnabled(false);
    checkboxUseIDEProxySettings.setEnabled(false);
    if (radioChooseLicenseFile.getSelection() && radioChooseLicenseFile.isEnabled()) {
      textLicenseFilePath.setEnabled(true);
    } else if (radioPasteLicenseCode.getSelection() && radioPasteLicenseCode.isEnabled()) {
      textLicenseCode.setEnabled(true);
    } else if (radioSpecifyLicenseServer.getSelection() && radioSpecifyLicenseServer.isEnabled()) {
      textLicenseServerPath.setEnabled(true);
      textLicenseServerEmail.setEnabled(true);
      checkboxUseIDEProxySettings.setEnabled(true);
    }
  }

  @Override
  public ButtonData[] getButtonData() {
    // Reads "Change license" when a license is already valid or a server-based source is
    // preferred, matching the activated headings in getControl.
    String firstButtonLabel = LicenseUtils.isValidNonTrial(initialLicenseStatus) || LicenseUtils.isPreferredLicenseServer() || LicenseUtils.isPreferredMyJRebel() ?
        "Change license" : "Activate JRebel";
    ButtonData[] data = new ButtonData[] {
        new ButtonData(firstButtonLabel, isDataValidForActivation())
    };
    return data;
  }

  /**
   * With no radio selected there is nothing to activate, so the button stays disabled.
   */
  private boolean isDataValidForActivation() {
    if (radioChooseLicenseFile.getSelection()) {
      return isValidInfoToActivateFromFile();
    } else if (radioPasteLicenseCode.getSelection()) {
      return isValidForPasted();
    } else if (radioSpecifyLicenseServer.getSelection()) {
      return isValidForLicenseServer();
    }
    return false;
  }

  /**
   * The path must name an existing regular file; a directory or a non-existent path returns false.
   */
  private boolean isValidInfoToActivateFromFile() {
    String filePath = textLicenseFilePath.getText().trim();
    if (StringUtil.isEmpty(filePath)) {
      return false;
    }
    File licFile = new File(filePath);
    return licFile.isFile();
  }

  private boolean isValidForPasted() {
    String text = textLicenseCode.getText().trim();
    return !StringUtil.isEmpty(text);
  }

  private boolean isValidForLicenseServer() {
    String licenseServer = textLicenseServerPath.getText().trim();
    boolean validToken = false;
    boolean validEmail = false;
    
    if (StringUtil.isEmpty(licenseServer)) {
      validToken = false;
    } 
    
    try {
      new URL(licenseServer);
      validToken = true;
    } catch (MalformedURLException e) {
      validToken = false;
    }
    
    validEmail = emailValidator.isValid(textLicenseServerEmail.getText());
    
    if(validEmail && validToken) {
      return true;
    }
    return false;
  }

  @Override
  protected void onFirstButton() {
    // All fields are read whatever the mode, and the path is trimmed before being turned into a
    // File.
    String activationCodeText = textLicenseCode.getText();
    File licenseFile = new File(textLicenseFilePath.getText().trim());
    String licenseServerAddress = textLicenseServerPath.getText();
    String email = textLicenseServerEmail.getText();
    boolean useIDEProxySettings = checkboxUseIDEProxySettings.getSelection();
    // The proxy choice is persisted before activation starts, so it is kept even if activation
    // fails.
    RebelPlugin.getDefault().getPreferenceStore().setValue("jrebelActivateUseProxy", useIDEProxySettings);
    JRebelLicenseActivationPanel.Data data = new JRebelLicenseActivationPanel.Data(getSelectedMode(), activationCodeText, licenseFile, licenseServerAddress, email, useIDEProxySettings);
    // Set before the async call so the state is already marked when the controller begins its
    // work.
    underActivation = true;
    controller.onButtonActivate_async(this, data);
  }

  /**
   * Checks radios in the same order as isDataValidForActivation and returns null when none is
   * selected.
   */
  private JRebelLicenseActivationPanel.Mode getSelectedMode() {
    if (radioChooseLicenseFile.getSelection()) {
      return JRebelLicenseActivationPanel.Mode.LICENSE_FILE;
    } else if (radioPasteLicenseCode.getSelection()) {
      return JRebelLicenseActivationPanel.Mode.ACTIVATION_CODE;
    } else if (radioSpecifyLicenseServer.getSelection()) {
      return JRebelLicenseActivationPanel.Mode.LICENSE_SERVER;
    } 
    return null;
  }

  @Override
  protected void onSecondButton() {
    // The second button cancels through the controller, which decides what happens to the dialog.
    controller.onButtonCancel(this);
  }

  @Override
  public void disableFormFields() {
    // Disabling the radios is enough for updateSelectedSection to disable every input, because it
    // requires a radio to be enabled.
    radioPasteLicenseCode.setEnabled(false);
    radioChooseLicenseFile.setEnabled(false);
    radioSpecifyLicenseServer.setEnabled(false);
    
    updateSelectedSection();
    
    getDialog().getDialogButtons()[0].setEnabled(false);
  }

  @Override
  public void enableFormFields() {
    radioPasteLicenseCode.setEnabled(true);
    radioChooseLicenseFile.setEnabled(true);
    radioSpecifyLicenseServer.setEnabled(true);
    
    updateSelectedSection();
    
    // Unlike disableFormFields, the button is re-enabled only if the current inputs would pass
    // validation.
    getDialog().getDialogButtons()[0].setEnabled(isDataValidForActivation());
  }

  public void licenseStatusChanged(LicensingStatus newStatus) {
    // Only the dialog is updated; this panel's heading and button label keep reflecting
    // initialLicenseStatus.
    dialog.setLicensingStatus(newStatus);
  }
}
