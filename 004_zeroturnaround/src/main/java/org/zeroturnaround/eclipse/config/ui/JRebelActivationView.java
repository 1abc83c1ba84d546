/*
 * Builds an activation panel that offers three ways to supply a license: a license file, a pasted
 * license code, or a license server URL. It also shows links for getting a license. Each input is
 * validated as soon as it changes. Success clears the form's header message and fires an
 * activation-changed event through the plugin's service; failure shows the error in the header.
 * Widgets bound to configuration options are registered in one BindingContext, and a listener is
 * registered on the shared license-file option; dispose releases both.
 */
package org.zeroturnaround.eclipse.config.ui;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.wb.swt.ResourceManager;
import org.eclipse.wb.swt.SWTResourceManager;
import org.zeroturnaround.common.Either;
import org.zeroturnaround.common.options.eclipse.BindingContext;
import org.zeroturnaround.common.options.eclipse.OptionBinding;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.config.components.FileSelectionComponent;
import org.zeroturnaround.eclipse.config.components.OpenLinkInExternalBrowserAdapter;
import org.zeroturnaround.eclipse.config.util.ClipboardUtil;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.JRebelLicensing;
import org.zeroturnaround.eclipse.jrebel.LicenseInfoHelper;
import org.zeroturnaround.eclipse.jrebel.saas.MyJRebelClient;
import org.zeroturnaround.eclipse.jrebel.saas.URLUtil;
import org.zeroturnaround.eclipse.notifications.NotificationManager;
import org.zeroturnaround.jrebel.client.common.options.IOption;
import org.zeroturnaround.jrebel.client.common.options.IValueChangedListener;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class JRebelActivationView extends Composite {

  /**
   * Display.getCurrent only returns a display on the UI thread, so this view must be constructed
   * there. The toolkit is disposed from the dispose listener added in the constructor.
   */
  private final FormToolkit toolkit = new FormToolkit(Display.getCurrent());
  private Form frmActivateJrebel;
  private BindingContext bindingContext;
  private Text txtLicenseCode;
  private Composite licenseOptionsComp;
  private LicensePathChangeListener licensePathChangeListener;
  private ImageHyperlink linkFree;
  /**
   * Obtained once, at construction, from the default configuration; every validation in this view
   * goes through this instance.
   */
  private final JRebelLicensing licensing = JRebel.getDefault().getLicensing(JRebelConfiguration.getDefault());
  private Text textLicenseServerUrl;
  /**
   * Last text seen by the license-code modify listener. It starts null, so the first modification
   * always triggers validation.
   */
  protected Object prevLicenseCode;
  /**
   * Same role as prevLicenseCode, for the license server URL field.
   */
  protected Object prevLicenseUrl;

  public JRebelActivationView(Composite parent, int style) {
    super(parent, style);
    bindingContext = new BindingContext();
    
    // The toolkit allocates resources of its own, and they must be freed when this composite goes
    // away. Disposing it here ties their lifetime to the view.
    addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        toolkit.dispose();
      }
    });
    toolkit.adapt(this);
    toolkit.paintBordersFor(this);
    setLayout(new FillLayout(SWT.HORIZONTAL));
    
    frmActivateJrebel = toolkit.createForm(this);
    frmActivateJrebel.setImage(ResourceManager.getPluginImage("org.zeroturnaround.eclipse.config", "icons/jrebel_16x16.png"));
    toolkit.paintBordersFor(frmActivateJrebel);
    frmActivateJrebel.setText("JRebel Config Centre: Activation");
    toolkit.decorateFormHeading(frmActivateJrebel);
    // One column, so the headings, link block and license options below are stacked vertically in
    // creation order.
    frmActivateJrebel.getBody().setLayout(new GridLayout(1, false));
    
    Label lblGetLicense = toolkit.createLabel(frmActivateJrebel.getBody(), "Get License", SWT.NONE);
    lblGetLicense.setFont(SWTResourceManager.getFont("Segoe UI", 24, SWT.NORMAL));
    lblGetLicense.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    lblGetLicense.setAlignment(SWT.CENTER);
    
    Label filler0 = new Label(frmActivateJrebel.getBody(), SWT.NONE);
    
    Composite needLicenseComp = toolkit.createComposite(frmActivateJrebel.getBody(), SWT.NONE);
    // Five columns: row 0 holds spacer, Evaluate, Purchase, Free, spacer; row 1 holds the
    // captions. The fillers keep each caption under its link, for example lbltryFor lands in
    // column 1 under Evaluate.
    GridLayout gl_needLicenseComp = new GridLayout(5, false);
    gl_needLicenseComp.marginHeight = 15;
    gl_needLicenseComp.horizontalSpacing = 30;
    needLicenseComp.setLayout(gl_needLicenseComp);
    needLicenseComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    toolkit.paintBordersFor(needLicenseComp);
    
    Composite spacerComp = toolkit.createComposite(needLicenseComp, SWT.NONE);
    // Grabs excess width, as spacerComp2 does, so the three links stay centred between the two
    // spacers.
    spacerComp.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
    toolkit.paintBordersFor(spacerComp);

    ImageHyperlink linkEvaluate = toolkit.createImageHyperlink(needLicenseComp, SWT.NONE);
    linkEvaluate.setImage(ResourceManager.getPluginImage("org.zeroturnaround.eclipse.config", "icons/Eval-Icon.png"));
    linkEvaluate.setText("Evaluate");
    linkEvaluate.setFont(SWTResourceManager.getFont("Segoe UI", 13, 0));
    linkEvaluate.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
    linkEvaluate.setHref("http://vendor.example/software/offline-registration/?source=eclipse-config");
    linkEvaluate.addHyperlinkListener(OpenLinkInExternalBrowserAdapter.getInstance());
    toolkit.paintBordersFor(linkEvaluate);
    
    
    ImageHyperlink linkPurchase = toolkit.createImageHyperlink(needLicenseComp, SWT.NONE);
    linkPurchase.setImage(ResourceManager.getPluginImage("org.zeroturnaround.eclipse.config", "icons/Purchase-Icon.png"));
    linkPurchase.setText("Purchase");
    linkPurchase.setFont(SWTResourceManager.getFont("Segoe UI", 13, 0));
    linkPurchase.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
    linkPurchase.setHref("http://sales.vendor.example/?source=eclipse-config");
    linkPurchase.addHyperlinkListener(OpenLinkInExternalBrowserAdapter.getInstance());
    toolkit.paintBordersFor(linkPurchase);
    
    linkFree = toolkit.createImageHyperlink(needLicenseComp, SWT.NONE);
    linkFree.setImage(ResourceManager.getPluginImage("org.zeroturnaround.eclipse.config", "icons/Free-icon.png"));
    linkFree.setText("Free");
    linkFree.setFont(SWTResourceManager.getFont("Segoe UI", 13, 0));
    linkFree.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
    // linkFree must already exist here, because updateFreeLicenseLink writes its href.
    updateFreeLicenseLink();
    linkFree.addHyperlinkListener(OpenLinkInExternalBrowserAdapter.getInstance());
    toolkit.paintBordersFor(linkFree);
    
    Composite spacerComp2 = toolkit.createComposite(needLicenseComp, SWT.NONE);
    spacerComp2.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
    toolkit.paintBordersFor(spacerComp2);
    
    
    Label filler1 = new Label(needLicenseComp, SWT.NONE);
    
    Label lbltryFor = toolkit.createLabel(needLicenseComp, "(Try JRebel for free)", SWT.NONE);
    lbltryFor.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
    
    Label filler2 = new Label(needLicenseComp, SWT.NONE);
    
    Label lblscalaOssSocial = toolkit.createLabel(needLicenseComp, "(Scala, OSS, Social)", SWT.NONE);
    lblscalaOssSocial.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
    
    Label filler3 = new Label(needLicenseComp, SWT.NONE);
    Label filler4 = new Label(frmActivateJrebel.getBody(), SWT.NONE);
    
    Label lblAlreadyHaveA = toolkit.createLabel(frmActivateJrebel.getBody(), "Activate License", SWT.NONE);
    lblAlreadyHaveA.setFont(SWTResourceManager.getFont("Segoe UI", 24, SWT.NORMAL));
    lblAlreadyHaveA.setAlignment(SWT.CENTER);
    lblAlreadyHaveA.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    
    Label filler5 = new Label(frmActivateJrebel.getBody(), SWT.NONE);

    licenseOptionsComp = toolkit.createComposite(frmActivateJrebel.getBody(), SWT.NONE);
    licenseOptionsComp.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    // Three columns: the outer margins each span three rows, so the next three cells created fall
    // into the middle column. The creation order of the three create methods below is therefore
    // part of the layout.
    GridLayout gl_licenseOptionsComp = new GridLayout(3, false);
    licenseOptionsComp.setLayout(gl_licenseOptionsComp);
    licenseOptionsComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    toolkit.paintBordersFor(licenseOptionsComp);

    Composite leftMargin = toolkit.createComposite(licenseOptionsComp, SWT.NONE);
    // Vertical span 3 occupies column 0 for rows 0 to 2.
    leftMargin.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 3));
    toolkit.paintBordersFor(leftMargin);
    
    createLicenseFileComposite();
    
    createMyJRebelComposite();
    
    createLicenseServerComposite();
  }

  private void createLicenseServerComposite() {
    // By now rows 0 to 2 are filled, so this label starts row 3 in column 0. It pushes the heading
    // into the middle column.
    Label spacer_for_middle = new Label(licenseOptionsComp, SWT.NONE);
    
    Label lblOrServerUrl = toolkit.createLabel(licenseOptionsComp, "or enter your License Server URL", SWT.NONE);
    lblOrServerUrl.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.NORMAL));
    lblOrServerUrl.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
    
    // Fill column 2 of row 3 and column 0 of row 4, so the server field lands in the middle column
    // of row 4.
    new Label(licenseOptionsComp, SWT.NONE);
    new Label(licenseOptionsComp, SWT.NONE);
    
    Composite licenseServerComp = toolkit.createComposite(licenseOptionsComp, SWT.NONE);
    licenseServerComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    toolkit.paintBordersFor(licenseServerComp);
    licenseServerComp.setLayout(new GridLayout(1, false));
    
    textLicenseServerUrl = toolkit.createText(licenseServerComp, "", SWT.NONE);
    textLicenseServerUrl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    
    new Label(licenseOptionsComp, SWT.NONE);
    
    // Ties the field to the configured license server URL option. The binding is released through
    // bindingContext.unbindAll in dispose.
    OptionBinding.bind(bindingContext, textLicenseServerUrl, getConfiguration().licenseServerUrl());    
    
    // Column 0 of row 5, so the note sits under the URL field. The label after the note closes the
    // row in column 2.
    Label spacer_for_middle_2 = new Label(licenseOptionsComp, SWT.NONE);
    
    Label noteLabel = new Label(licenseOptionsComp, SWT.NONE);
    noteLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
    noteLabel.setText("Note: only applicable to JRebel License Server 2.x or newer");
    noteLabel.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD | SWT.ITALIC));

    toolkit.adapt(noteLabel, true, true);
    
    new Label(licenseOptionsComp, SWT.NONE);
    
    // Validation only runs when the text actually differs from the last value seen, so repeated
    // events with identical text do not revalidate.
    textLicenseServerUrl.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        String curLicenseUrl = textLicenseServerUrl.getText();
        if (prevLicenseUrl == null || !prevLicenseUrl.equals(curLicenseUrl)) {
          prevLicenseUrl = curLicenseUrl;
          validateLicenseServer();
        }
      prevLicenseUrl = curLicenseUrl;
      }
    });
    
  }

  /**
   * Runs first among the three builders, so licenseFileComp takes the middle cell of row 0.
   * rightMargin is created afterwards and lands in column 2.
   */
  private void createLicenseFileComposite() {
    Composite licenseFileComp = toolkit.createComposite(licenseOptionsComp, SWT.NONE);
    licenseFileComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    toolkit.paintBordersFor(licenseFileComp);
    licenseFileComp.setLayout(new GridLayout(1, false));
    
    FormText formText = toolkit.createFormText(licenseFileComp, false);
    formText.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
    toolkit.paintBordersFor(formText);
    formText.setText("<form><p>Save your license file in your user home directory (<a href=\"userhome\"><img href=\"explore\" />Explore</a>, <a href=\"refresh\"><img href=\"refresh\" />Refresh</a>) or select another location</p></form>", true, false);
    formText.setImage("explore", ResourceManager.getPluginImage("org.zeroturnaround.eclipse.config", "icons/explore_folder.gif"));
    formText.setImage("refresh", ResourceManager.getPluginImage("org.zeroturnaround.eclipse.config", "icons/refresh.gif"));
    // The hrefs are the symbolic names from the markup above, not web addresses. "userhome" opens
    // the user home directory with the system's default handler. "refresh" re-checks the current
    // license.
    formText.addHyperlinkListener(new HyperlinkAdapter() {
      public void linkActivated(HyperlinkEvent e) {
        if ("userhome".equals(e.getHref())) {
          Program.launch(JRebel.getUserHomeDir().getAbsolutePath());
        }
        if ("refresh".equals(e.getHref())) {
          // A null result, or one holding a right value, counts as success. Only a left value
          // carries an error message to show.
          Either<String,Integer> error = LicenseInfoHelper.checkLicense();
          if(error != null && error.isLeft()) {
            frmActivateJrebel.setMessage(error.getLeft(), IMessageProvider.ERROR);
          }
          else {
            frmActivateJrebel.setMessage(null);
            RebelPlugin.getJRebelService().fireActivationChangedEvent(JRebelActivationView.this, true, true);
          }
        }
      }
    });
    // When the field is empty, the component is given "jrebel.lic" as the default file name. The
    // file dialog is filtered to *.lic files.
    FileSelectionComponent fileSelectionComponent = new FileSelectionComponent(licenseFileComp, SWT.NONE);
    fileSelectionComponent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    fileSelectionComponent.setFileNameWhenEmpty("jrebel.lic");
    fileSelectionComponent.setFilterNames(new String[] {"JRebel license file (jrebel.lic, *.lic)"});
    fileSelectionComponent.setFilterExtensions(new String[] {"*.lic"});
    toolkit.adapt(fileSelectionComponent);
    toolkit.paintBordersFor(fileSelectionComponent);
    
    // The binding keeps the field and the licenseFile option in step. The listener reacts to
    // option changes by validating the new path.
    OptionBinding.bind(bindingContext, fileSelectionComponent, getConfiguration().licenseFile());
    licensePathChangeListener = new LicensePathChangeListener();
    getConfiguration().licenseFile().addValueChangedListener(licensePathChangeListener);
  }

  private void createMyJRebelComposite() {
    Composite rightMargin = toolkit.createComposite(licenseOptionsComp, SWT.NONE);
    // Created before the label, so it takes column 2 of row 0 and spans the three rows, mirroring
    // leftMargin.
    rightMargin.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 3));
    toolkit.paintBordersFor(rightMargin);
    
    // Rows 1 and 2 only have the middle column free, so this label and myJRebelComp stack under
    // the license file block.
    Label lblOr = toolkit.createLabel(licenseOptionsComp, "or paste your license code here", SWT.NONE);
    lblOr.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.NORMAL));
    lblOr.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
    
    Composite myJRebelComp = toolkit.createComposite(licenseOptionsComp, SWT.NONE);
    myJRebelComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    toolkit.paintBordersFor(myJRebelComp);
    myJRebelComp.setLayout(new GridLayout(1, false));
    
    txtLicenseCode = toolkit.createText(myJRebelComp, "", SWT.CENTER | SWT.WRAP | SWT.MULTI);
    GridData gd_txtAuthToken = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
    // Fixed height of 80 pixels, so a wrapped multi-line code stays visible without resizing the
    // form.
    gd_txtAuthToken.heightHint = 80;
    txtLicenseCode.setLayoutData(gd_txtAuthToken);
    
    // Typing and the paste button both end up here. Validation, which may save a file or contact
    // the authentication service, runs only when the text has changed.
    txtLicenseCode.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        String curLicenseCode = txtLicenseCode.getText();
        if (prevLicenseCode == null || !prevLicenseCode.equals(curLicenseCode)) {
          prevLicenseCode = curLicenseCode;
          validateLicenseCode();
        }
        prevLicenseCode = curLicenseCode;
      } 
    });
    
    Button btnPasteFromClipboard = toolkit.createButton(myJRebelComp, "Paste from Clipboard", SWT.NONE);
    btnPasteFromClipboard.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // A null clipboard result leaves the field untouched. Setting the text fires the modify
        // listener above, so pasting triggers validation.
        String textContents = ClipboardUtil.getTextContents(e.display);
        if (textContents != null) {
          txtLicenseCode.setText(textContents);
        }
      }
    });
    btnPasteFromClipboard.setImage(ResourceManager.getPluginImage("org.eclipse.ui", "/icons/full/etool16/paste_edit.gif"));
    btnPasteFromClipboard.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
  }
  
  private JRebelConfiguration getConfiguration() {
    return JRebelConfiguration.getDefault();
  }
  
  /**
   * Exposes the form header's toolbar so a host can contribute actions to it.
   */
  public IContributionManager getToolBarManager() {
    return frmActivateJrebel.getToolBarManager();
  }
  @Override
  public void dispose() {
    // The option belongs to the shared default configuration and outlives this view. Removing the
    // listener stops callbacks into disposed widgets, since SWT throws when a disposed widget is
    // used.
    if (licensePathChangeListener != null) {
      getConfiguration().licenseFile().removeValueChangedListener(licensePathChangeListener);
    }
    bindingContext.unbindAll();
    super.dispose();
  }
  
  /**
   * Validates whatever the license file option changes to. A concrete file is checked directly; a
   * cleared value (null) falls back to the general license check. The outcome is reported the same
   * way as the other inputs.
   */
  private final class LicensePathChangeListener implements IValueChangedListener<File> {
    
    public void valueChanged(IOption<File> option) {
      File licFile = option.getValue();
      String error = null;
      if (licFile != null) {
        error = licensing.validateLicenseFile(option.getValue());
      } else {
        Either<String,Integer> result = LicenseInfoHelper.checkLicense();
        // Only a left value is an error; a null result or a right value leaves error null, which
        // counts as success.
        error = result != null && result.isLeft() ? result.getLeft() : null;
      }
      
      if(error == null) {
        frmActivateJrebel.setMessage(null);
        RebelPlugin.getJRebelService().fireActivationChangedEvent(JRebelActivationView.this, true, true);
      }
      else {
        frmActivateJrebel.setMessage(error, IMessageProvider.ERROR);
      }
    }
  }
  
  /**
   * Blank or whitespace-only input is ignored entirely. The header keeps whatever message it had
   * before, and no event is fired.
   */
  private void validateLicenseServer() {
    String licenseUrl = textLicenseServerUrl.getText();
    String error = null;
    if (licenseUrl != null && licenseUrl.trim().length() > 0) {
      error = licensing.validateLicenseServer2(licenseUrl);
      if (error == null) {
        frmActivateJrebel.setMessage(null);
        RebelPlugin.getJRebelService().fireActivationChangedEvent(JRebelActivationView.this, true, true);
      } else {
        frmActivateJrebel.setMessage(error, IMessageProvider.ERROR);
      }
    }
  }

  /**
   * Tries the code first as license file content, then as an authentication token. For example, a
   * valid license code that saves correctly leaves licenseFileError null. The token step is
   * skipped, and the activation event fires. A code the licensing check rejects is sent to
   * MyJRebelClient instead.
   */
  private void validateLicenseCode() {
    String licenseCode = txtLicenseCode.getText();
    String myJRebelError = null;
    String licenseFileError = null;
    if(licenseCode != null && licenseCode.trim().length() > 0) {
      licenseFileError = licensing.validateLicenseToken(licenseCode);
      if(licenseFileError == null) {
        try {
          // A null destination is treated like an I/O failure. Both produce the same error, so the
          // token path is attempted next.
          String dest = LicenseInfoHelper.saveLicenseToUserHome(getShell(), licenseCode);
          if(dest == null) {
            licenseFileError = "Unable to save license file!";
          }
        }
        catch (IOException e) {
          RebelLog.log(e);
          licenseFileError = "Unable to save license file!";
        }
      }
      
      // Not usable as a license file; try it as a myJRebel authentication token
      if(licenseFileError != null) {
        MyJRebelClient myJRebelClient = new MyJRebelClient();
        IStatus status = myJRebelClient.processAuthenticationToken(licenseCode);
        // After a successful authentication the license state is re-checked. If no subscription
        // token is present, a warning and a notification are shown and the method returns early.
        // The activation event is not fired in that case.
        if(status.isOK()) {
          LicenseInfoHelper.checkLicense();
          if(!myJRebelClient.hasSubscriptionToken()) {
            frmActivateJrebel.setMessage("myJRebel authentication succeeded, but you don't have an active plan", IMessageProvider.WARNING);
            NotificationManager.notify(new MyJRebelNoPlanNotification());
            return;
          }
        } else {
          myJRebelError = status.getMessage();
        }
        // Logged for both outcomes of the token attempt, except the early no-plan return.
        RebelLog.log(status);
      }
      
      // Succeeds when either route produced no error: a saved license file, or an accepted token
      // with a plan. When both failed, the license-file error is shown and the token error is not.
      if (licenseFileError == null || myJRebelError == null) {
        // No error to display
        frmActivateJrebel.setMessage(null);
        RebelPlugin.getJRebelService().fireActivationChangedEvent(JRebelActivationView.this, true, true);
      } else if (licenseFileError != null) {
        // Only display licenseFileError
        frmActivateJrebel.setMessage(licenseFileError, IMessageProvider.ERROR);
      }
    }
  }

  /**
   * Builds the Free link's href from the custom properties for the host and port. It is public, so
   * the link can be refreshed after those properties change.
   */
  public void updateFreeLicenseLink() {
    String host = JRebelConfiguration.getDefault().getCustomProperty("rebel.myjrebel.host");
    // A missing or non-numeric port property leaves the port at 0. Integer.parseInt throws
    // NumberFormatException for both null and non-numeric text.
    int port = 0;
    try {
      port = Integer.parseInt(JRebelConfiguration.getDefault().getCustomProperty("rebel.myjrebel.port"));
    } catch (NumberFormatException e) {}

    try {
      URLUtil util = new URLUtil(host);
      util.setPort(port);
      linkFree.setHref(util.toString());
    } catch (Exception e0) {
      // corrupted url
      try {
        URLUtil util = new URLUtil("https://my.jrebel.com/?source=eclipse-config");
        util.setPort(port);
        linkFree.setHref(util.toString());
      } catch(Exception e2) {
        // broken urlutil?
        linkFree.setHref("https://my.jrebel.com/?source=eclipse-config");
      }
    }
  }
}
