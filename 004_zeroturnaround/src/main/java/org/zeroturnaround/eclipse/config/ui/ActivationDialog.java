/*
 * Shows a title-area dialog in which the user activates a license by pasting license code,
 * choosing a license file or giving a license server address, and runs that activation in a
 * background Eclipse job. createDialogArea builds the widgets, and initWidgetState then preselects
 * a section from the stored configuration. After that, radio, text and checkbox listeners keep the
 * enabled fields, the changed flag and the Apply/OK buttons in step through updateSelectedSection
 * and updateDialogButtons. Apply and OK both go through activate, which reads the widget values on
 * the UI thread, calls the matching activateFor method inside a Job and passes the Either result
 * back to the UI thread for handleActivationResult. OK closes the dialog only after activation
 * succeeds, while Apply keeps it open.
 */
package org.zeroturnaround.eclipse.config.ui;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;
import org.zeroturnaround.common.Either;
import org.zeroturnaround.eclipse.BrowserUtil;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.config.components.FileSelectionComponent;
import org.zeroturnaround.eclipse.config.notifications.JRebelActivatedNotification;
import org.zeroturnaround.eclipse.config.ui.tools.SwtTools;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.notifications.NotificationManager;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicenseServerSeatReserver;

public class ActivationDialog extends TitleAreaDialog {

  /**
   * Shared configuration object; createDialogArea reinitialises it before initWidgetState reads
   * the license file, server URL and email from it.
   */
  private final JRebelConfiguration configuration = JRebelConfiguration.getDefault();
  /**
   * Boolean.parseBoolean gives false for an absent property or any value other than "true" (case
   * ignored). When false, textLicenseServerEmail is never created and stays null, which is why
   * every use of it is wrapped in an enableLS3 check.
   */
  private final boolean enableLS3 = Boolean.parseBoolean(configuration.getCustomProperty("rebel.ide.enablels3"));
  /**
   * A final field with a constant initializer is a compile-time constant, which lets buttonPressed
   * use it as a case label; the offset from CLIENT_ID keeps it apart from the standard JFace
   * button IDs.
   */
  private final int buttonApplyID = IDialogConstants.CLIENT_ID + 1;
  
  /**
   * Set once in initWidgetState through getLicensingEngine, and null there if the lookup threw.
   */
  private JRebelLicensing licensingEngine;
  
  private final RebelLog log = RebelLog.getInstance(ActivationDialog.class);
  
  private Text textLicenseCode;
  private FileSelectionComponent textLicenseFilePath;
  private Text textLicenseServerPath;
  private Text textLicenseServerEmail;
  private Button radioChooseLicenseFile;
  private Button radioPasteLicenseCode;
  private Button radioSpecifyLicenseServer;
  
  private Button buttonApply;
  private Button buttonOk;
  private Button buttonCancel;
  
  private Button checkboxUseIDEProxySettings;

  private final OverviewPage overviewPage;
  
  /**
   * Becomes true on any user edit in a license field or on toggling the proxy checkbox. It is
   * reset at the end of initWidgetState and after a successful Apply, and updateDialogButtons
   * enables Apply and OK only while it is true.
   */
  private boolean changed;
  /**
   * Static, so the two-second activation throttle in activate spans every instance of this dialog;
   * the starting value of 0 lets the first activation always pass.
   */
  private volatile static long lastActivationTime = 0;

  // **************************************************************************
  // * Actions
  // **************************************************************************
  
  public ActivationDialog(Shell parentShell, OverviewPage overviewPage) {
    super(parentShell);
    this.overviewPage = overviewPage;
    // Replaces the inherited shell style with just a title bar and a resizable border.
    setShellStyle(SWT.TITLE | SWT.RESIZE);
    setHelpAvailable(false);
  }
  
  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText("Activate JRebel");
  }

  @Override
  protected Control createDialogArea(Composite parent) {

    // Pixel indents: radio buttons and links sit 20 in, and each radio's input fields sit 30 in,
    // so the fields appear nested under their radio.
    final int textBoxIndent = 30;
    final int radioIndent = 20;
    final int hrefIndent = 20;

    Composite area = (Composite) super.createDialogArea(parent);

    // Reloads the configuration from the current jar so that initWidgetState prefills from
    // up-to-date values.
    configuration.reinit(JRebel.getDefault().getJarFile());
    
    Composite container = new Composite(area, SWT.NONE);
    GridLayout containerLayout = new GridLayout(1, false);
    containerLayout.marginLeft = 10;
    containerLayout.marginRight = 10;
    container.setLayout(containerLayout);
    container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    
    setTitleImage(SwtTools.increaseImage(parent.getDisplay(),
        ResourceManager.getPluginImage("org.zeroturnaround.eclipse", "icons/jrebel_78x78.png"), 5));
    setTitle("To activate JRebel, please follow the instructions");

    Label lblSubtitle1 = new Label(container, SWT.NONE);
    lblSubtitle1.setText("1. If you don't have a JRebel license yet");

    Link licenseLink = buildLink(container, "Apply for the license at JRebel website", "http://vendor.example/offline-registration/?source=eclipse-config");
    licenseLink.setLayoutData(buildGridDataWithIndent(hrefIndent, 0));
    
    Label lblSubtitle2 = new Label(container, SWT.NONE);
    lblSubtitle2.setText("2. If you have a license and want to register it");

    radioPasteLicenseCode = new Button(container, SWT.RADIO);
    radioPasteLicenseCode.setText("Paste license code from the clipboard:");
    radioPasteLicenseCode.setLayoutData(buildGridDataWithIndent(radioIndent, 0));

    textLicenseCode = new Text(container, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.WRAP);
    GridData licenseCodeGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
    // Sizes the license code box to show about eight lines of text.
    licenseCodeGridData.heightHint = textLicenseCode.getLineHeight() * 8;
    licenseCodeGridData.horizontalIndent = textBoxIndent;
    textLicenseCode.setLayoutData(licenseCodeGridData);

    radioChooseLicenseFile = new Button(container, SWT.RADIO);
    radioChooseLicenseFile.setText("Choose license file from the disk:");
    radioChooseLicenseFile.setLayoutData(buildGridDataWithIndent(radioIndent, 0));

    Label lbl = new Label(container, SWT.NONE);
    lbl.setText("File should be named 'jrebel.lic'");
    lbl.setLayoutData(buildGridDataWithIndent(textBoxIndent, 0));

    textLicenseFilePath = new FileSelectionComponent(container, SWT.NONE, false, false);
    GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
    layoutData.horizontalIndent = textBoxIndent;
    textLicenseFilePath.setLayoutData(layoutData);
    
    textLicenseFilePath.setFileNameWhenEmpty("jrebel.lic");
    textLicenseFilePath.setFilterNames(new String[] { "JRebel license file (jrebel.lic, *.lic)" });
    textLicenseFilePath.setFilterExtensions(new String[] { "*.lic" });

    radioSpecifyLicenseServer = new Button(container, SWT.RADIO);
    radioSpecifyLicenseServer.setText("Specify License Server address:");
    radioSpecifyLicenseServer.setLayoutData(buildGridDataWithIndent(radioIndent, 0));

    Link licenseServerLink = buildLink(container, "Read more about the License Server", "http://vendor.example/license-server/");
    licenseServerLink.setLayoutData(buildGridDataWithIndent(textBoxIndent, 0));
    
    textLicenseServerPath = new Text(container, SWT.BORDER | SWT.SINGLE);
    textLicenseServerPath.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    textLicenseServerPath.setLayoutData(buildGridDataWithIndent(textBoxIndent, 0));
    textLicenseServerPath.setMessage("Enter your JRebel access token");
    
    // The email field exists only when enableLS3 is set; the listeners below and
    // updateSelectedSection skip it otherwise.
    if (enableLS3) {
      textLicenseServerEmail = new Text(container, SWT.BORDER | SWT.SINGLE);
      textLicenseServerEmail.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      textLicenseServerEmail.setLayoutData(buildGridDataWithIndent(textBoxIndent, 0));
      textLicenseServerEmail.setMessage("Enter your email address");
    }
    
    checkboxUseIDEProxySettings = new Button(container, SWT.CHECK);
    checkboxUseIDEProxySettings.setText("Use IDE proxy settings");
    checkboxUseIDEProxySettings.setLayoutData(buildGridDataWithIndent(textBoxIndent, 0));
    
    // *******************************************************
    // * Listeners
    // *******************************************************
    
    radioPasteLicenseCode.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // SWT sends a selection event both to the radio being selected and to the one being
        // deselected, so these handlers run twice per switch. updateSelectedSection recomputes
        // everything from the current selections, so the order of the two calls does not matter.
        textLicenseCode.setEnabled(radioPasteLicenseCode.getSelection());
        updateSelectedSection();
        updateDialogButtons();
      }
    });
    
    radioChooseLicenseFile.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        textLicenseFilePath.setEnabled(radioChooseLicenseFile.getSelection());
        updateSelectedSection();
        updateDialogButtons();
      }
    });
    
    radioSpecifyLicenseServer.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        textLicenseServerPath.setEnabled(radioSpecifyLicenseServer.getSelection());
        if (enableLS3) {
          textLicenseServerEmail.setEnabled(radioSpecifyLicenseServer.getSelection());
        }
        checkboxUseIDEProxySettings.setEnabled(radioSpecifyLicenseServer.getSelection());
        updateSelectedSection();
        updateDialogButtons();
      }
    });

    // Runs before the modify listeners are attached and before JFace creates the button bar (the
    // dialog area is built first), so its setText calls neither mark the dialog as changed nor
    // reach the still-null buttons.
    initWidgetState();
    
    textLicenseCode.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        // Any edit counts as a change, so Apply/OK can enable once the active section is also
        // valid.
        changed = true;
        updateDialogButtons();
      }
    });
    
    textLicenseFilePath.getLocationText().addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        changed = true;
        updateDialogButtons();
      }
    });

    textLicenseServerPath.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        changed = true;
        updateDialogButtons();
      }
    });

    if (enableLS3) {
      textLicenseServerEmail.addModifyListener(new ModifyListener() {
        public void modifyText(ModifyEvent e) {
          changed = true;
          updateDialogButtons();
        }
      });
    }

    checkboxUseIDEProxySettings.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Applies the proxy choice to the licensing engine right away, before Apply or OK;
        // activate also saves it to the plugin preferences.
        licensingEngine.setUsingNetworkProxy(checkboxUseIDEProxySettings.getSelection());
        changed = true;
        updateDialogButtons();
      }
    });
    
    return area;
  }

  /**
   * Called from createDialogArea() after the controls are created.
   */
  private void initWidgetState() {
    
    log.debug("initWidgetState. file=" + configuration.licenseFile().getValue() + " url=" + configuration.licenseServerUrl().getValue());
    
    // Fetched before anything else here because the proxy setup below dereferences it.
    licensingEngine = getLicensingEngine();
 
    File licenseFile = (File) configuration.licenseFile().getValue();
    String licenseUrl = (String) configuration.licenseServerUrl().getValue();

    // A stored preference, written by activate, overrides the engine's current proxy setting only
    // when the key exists; otherwise the engine keeps its own value.
    if (RebelPlugin.getDefault().getPreferenceStore().contains("jrebelActivateUseProxy")) {
      boolean useProxy = RebelPlugin.getDefault().getPreferenceStore().getBoolean("jrebelActivateUseProxy");
      licensingEngine.setUsingNetworkProxy(useProxy); 
    }
    
    checkboxUseIDEProxySettings.setSelection(licensingEngine.isUsingNetworkProxy());

    // Precedence is server URL, then license file, then paste. For example, a configuration
    // holding both a URL and a file selects the server section.
    if (licenseUrl != null && !licenseUrl.isEmpty()) {
      // License URL is non-empty
      radioSpecifyLicenseServer.setSelection(true);
      // updateSelectedSection clears fields, so the stored values are written only after it runs.
      updateSelectedSection();
      textLicenseServerPath.setText(licenseUrl);
      if (enableLS3) {
        if (configuration.licenseServerEmail().getValue() != null) {
          textLicenseServerEmail.setText((String)configuration.licenseServerEmail().getValue());
        }
      }
    } else {
      // License URL is empty
      if (licenseFile != null && licenseFile.getAbsolutePath().trim().length() > 0) {
        // License File is not empty
        radioChooseLicenseFile.setSelection(true);
        updateSelectedSection();
        textLicenseFilePath.setText(licenseFile.getAbsolutePath());
      } else {
        // License File is empty
        // Assume: License Code is not empty
        // Therefore: select "Paste License Code" section 
        radioPasteLicenseCode.setSelection(true);
        updateSelectedSection();
      }
    }
    
    // Prefilling is not a user change, so Apply and OK start disabled.
    changed = false;
  }

  // **************************************************************************
  // * Section buttons
  // **************************************************************************
  
  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // Buttons are laid out as Cancel, Apply, OK, and Cancel is the default button, so pressing
    // Enter cancels rather than activating.
    buttonCancel = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, true);
    buttonApply = createButton(parent, buttonApplyID, "Apply", false);
    buttonOk = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
    
    // Called here because the buttons only now exist for updateDialogButtons to enable or disable.
    updateDialogButtons();
  }
  
  @Override
  protected void buttonPressed(int buttonId) {
    switch (buttonId) {
    // Apply is handled locally; OK and Cancel go to the JFace handling, which calls okPressed and
    // cancelPressed.
    case buttonApplyID:
      applyPressed();
      break;
    default:
      super.buttonPressed(buttonId);
    }
  }

  private void applyPressed() {
    log.debug("applyPressed()");

    // Passing false keeps the dialog open after a successful activation.
    activate(false);
  }
  
  @Override
  protected void cancelPressed() {
    log.debug("cancelPressed()");
    
    super.cancelPressed();
  }
  
  @Override
  protected void okPressed() {
    
    log.debug("okPressed()");
    
    // The dialog is not closed here: without a change nothing happens, and with a change the
    // closing comes later from onActivationJobSuccess once the background activation succeeds.
    if (changed) {
      activate(true);
    } 
  }
  
  // **************************************************************************
  // * Helpers
  // **************************************************************************
  
  private void showErrorDialog(String title, String message) {
    // MessageBox.open blocks until the user dismisses the popup.
    MessageBox popup = new MessageBox(this.getShell(), SWT.ICON_ERROR);
    popup.setText(title);
    popup.setMessage(message);
    popup.open();
  }

  private Link buildLink(Composite container, String text, final String url) {
    Link link = new Link(container, SWT.NONE);
    // Wrapping the whole text in an A tag makes all of it one clickable link, and every click
    // opens the captured url.
    link.setText("<A>" + text + "</A>");
    link.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event event) {
        BrowserUtil.openUrlInExternalBrowser(url);
      }
    });
    return link;
  }
  
  private GridData buildGridDataWithIndent(int horizontalIndent, int verticalIndent) {
    // Fills and grabs extra space in both directions, with only the indents differing between
    // callers.
    GridData ret = new GridData(SWT.FILL, SWT.FILL, true, true);
    ret.horizontalIndent = horizontalIndent;
    ret.verticalIndent = verticalIndent;
    return ret;
  }

  private boolean isValidInfoToActivateFromFile() {
    
    // Trimmed before checking, so a path made only of spaces counts as empty.
    String filePath = textLicenseFilePath.getText().trim();
    
    if (filePath.isEmpty()) {
      return false;
    }

    File licFile = new File(filePath);
    // isFile is false both for a path that does not exist and for a directory, so either keeps
    // Apply/OK disabled.
    return licFile.isFile();
  }
  
  private boolean isValidForPasted() {
    String text = textLicenseCode.getText().trim();
    return !text.isEmpty();
  }

  private boolean isValidForLicenseServer() {
    String licenseServer = textLicenseServerPath.getText().trim();
    if (licenseServer.isEmpty()) {
      return false;
    }
    try {
      new URL(licenseServer); // try to parse to see if the URL is formatted correctly
      return true;
    } catch (MalformedURLException e) {
      return false;
    }
  }

  private void updateDialogButtons() {
    // Both action buttons start disabled and are re-enabled only by the checks below; Cancel is
    // always available.
    buttonApply.setEnabled(false);
    buttonOk.setEnabled(false);
    buttonCancel.setEnabled(true);
    
    boolean valid = false;
    
    // If no radio is selected, valid stays false and both action buttons remain disabled.
    if (radioChooseLicenseFile.getSelection()) {
      valid = isValidInfoToActivateFromFile();      
    } else if (radioPasteLicenseCode.getSelection()) {
      valid = isValidForPasted();
    } else if (radioSpecifyLicenseServer.getSelection()) {
      valid = isValidForLicenseServer();
    }

    // Both conditions are required: a valid but unedited license file leaves Apply and OK
    // disabled, just as an edited but missing file does.
    buttonApply.setEnabled(changed && valid);
    buttonOk.setEnabled(changed && valid);
  }

  private void updateSelectedSection() {

    // Every input is disabled first, and then only the selected section's inputs are enabled
    // again.
    textLicenseCode.setEnabled(false);
    textLicenseFilePath.setEnabled(false);
    textLicenseServerPath.setEnabled(false);
    if (enableLS3) {
      textLicenseServerEmail.setEnabled(false);
    }
    checkboxUseIDEProxySettings.setEnabled(false);

    // Text in the sections that are not selected is cleared, so activate only ever sees input from
    // the chosen section.
    if (radioChooseLicenseFile.getSelection()) {
      textLicenseCode.setText("");
      textLicenseServerPath.setText("");
      if (enableLS3) {
        textLicenseServerEmail.setText("");
      }
      textLicenseFilePath.setText("");
      textLicenseFilePath.setEnabled(true);
    } else if (radioPasteLicenseCode.getSelection()) {
      textLicenseCode.setEnabled(true);
      textLicenseServerPath.setText("");
      if (enableLS3) {
        textLicenseServerEmail.setText("");
      }
      textLicenseFilePath.setText("");
    } else if (radioSpecifyLicenseServer.getSelection()) {
      textLicenseServerPath.setEnabled(true);
      if (enableLS3) {
        textLicenseServerEmail.setEnabled(true);
      }
      checkboxUseIDEProxySettings.setEnabled(true);
      textLicenseCode.setText("");
      textLicenseFilePath.setText("");
    }
  }
  
  private void activate(final boolean closeDialogOnSuccess) {
    
    // protect activation from running several times in quick succession
    if (System.currentTimeMillis() - lastActivationTime < 2000) {
      return;
    }
    // Recorded before the job is scheduled, so the window is measured from when the previous
    // attempt started, not when it finished.
    lastActivationTime = System.currentTimeMillis();
    
    // Save proxy settings
    RebelPlugin.getDefault().getPreferenceStore().setValue("jrebelActivateUseProxy", checkboxUseIDEProxySettings.getSelection());
    
    // Widget values are read here on the UI thread, because the job runs on a worker thread and
    // SWT widgets may only be accessed from the UI thread.
    final boolean useFile = radioChooseLicenseFile.getSelection();
    final boolean useCode = radioPasteLicenseCode.getSelection();
    final boolean useServer = radioSpecifyLicenseServer.getSelection();
    // Picks the file path if the file radio is set, the pasted code if the paste radio is set, and
    // otherwise the server address.
    final String licenseSource = !useFile ? (useCode ? textLicenseCode.getText().trim() : textLicenseServerPath.getText().trim()) : textLicenseFilePath.getText().trim();
    // Null unless the email field exists and the server section is selected.
    final String licenseServerEmail = (enableLS3 && useServer) ? textLicenseServerEmail.getText().trim() : null;

    Job job = new Job("Activating JRebel") {
      
      @Override
      protected IStatus run(IProgressMonitor monitor) {
        RebelLog.getInstance(ActivationPage.class).debug("Activation check in background");
        monitor.beginTask("Running activation check", IProgressMonitor.UNKNOWN);
        Either<String, Licensing.SDKLicenseInfo> activationInfo = null;
        try {
          if (useFile) {
            activationInfo = activateForFile(licensingEngine, licenseSource);
          } else if (useCode) {
            activationInfo = activateForPasted(licensingEngine, licenseSource);
          } else if (useServer) {
            activationInfo = activateForLicenseServer(licensingEngine, licenseSource, licenseServerEmail);
          }

          final Either<String, Licensing.SDKLicenseInfo> activationInfoTmp = activationInfo;
          // The result is handed back to the UI thread, because handleActivationResult opens
          // dialogs and updates widgets.
          getShell().getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
              boolean result = handleActivationResult(activationInfoTmp);
              if (result) {
                // The overview page is optional; when present it refreshes its license details
                // before the dialog possibly closes.
                if (ActivationDialog.this.overviewPage != null) {
                  ActivationDialog.this.overviewPage.updateLicenseInformation();
                }
                
                onActivationJobSuccess(closeDialogOnSuccess);
              }
            }
          });
          
        } catch (final Exception e) {
          RebelLog.log(e);
          getShell().getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
              onActivationJobError(e);
            }});
        } finally {
          monitor.done();
        }
        return Status.OK_STATUS;
      }
    };
    
    // Marks this as a user-initiated job, so Eclipse shows its progress to the user.
    job.setUser(true);
    job.schedule();
  }

  private void onActivationJobError(final Exception e) {
    showErrorDialog("Error", e.getMessage());
  }
  
  private void onActivationJobSuccess(final boolean closeDialogOnSuccess) {
    if (closeDialogOnSuccess) {
      // Calls the inherited okPressed directly, skipping this class's override (which would start
      // another activation), so the dialog closes with the OK return code.
      super.okPressed();
    } else {
      // After a successful Apply the dialog counts as unchanged, so Apply and OK stay disabled
      // until the next edit.
      changed = false;
      updateDialogButtons();
    }
  }

  private JRebelLicensing getLicensingEngine() {
    JRebelLicensing engine = null;
    try {
      engine = JRebel.getLicensing();
    } catch (Exception ex) {
      // Shows the error and then returns null to the caller.
      showErrorDialog("Error", ex.getMessage());
    }
    return engine;
  }

  private boolean handleActivationResult(Either<String, Licensing.SDKLicenseInfo> result) {
    // The seat reserver is restarted with a freshly fetched licensing object before the result is
    // inspected, so this happens on failure as well as success.
    LicenseServerSeatReserver.stop();
    LicenseServerSeatReserver.start(JRebel.getLicensing());

    // A Left value holds the error message text, and a Right value holds the license info.
    if (result.isLeft()) {
      log.debug("Activation result message: " + result.getLeft());
      NotificationManager.closeIfOpen(JRebelActivatedNotification.class);
      showErrorDialog("Activation failed", result.getLeft());
      return false;
    } else {
      // Only on success are listeners notified that the activation state changed.
      RebelPlugin.getJRebelService().fireActivationChangedEvent(this, true, true);
    }

    return true;
  }
  
  // **************************************************************************
  // * Activation methods
  // **************************************************************************
  
  private Either<String, Licensing.SDKLicenseInfo> activateForFile(JRebelLicensing engine, String fileName) {
    File theLicenseFile = new File(fileName);
    return engine.activateLicenseFile(theLicenseFile);
  }
  
  private Either<String, Licensing.SDKLicenseInfo> activateForPasted(JRebelLicensing engine, String textForLicense) {
    return engine.activateLicenseToken(textForLicense);
  }
  
  private Either<String, Licensing.SDKLicenseInfo> activateForLicenseServer(JRebelLicensing engine, String licenseUrl, String email) {
    // With enableLS3 set, the email is passed along too; it is the trimmed field text and can be
    // an empty string if the user left it blank.
    if (enableLS3) {
      return engine.activateLicenseToken(licenseUrl, email);
    } else {
      return engine.activateLicenseToken(licenseUrl);
    }
  }
  
}
