/*
 * Builds the license page of the JRebel configuration view and turns the user's input into JRebel
 * activation attempts. The page offers three ways to activate: a license file path, a pasted
 * license code and a License Server access token URL. Each entry is sent through
 * doActivationInBackground, which runs the licensing call in an Eclipse Job and passes the
 * resulting Either back to the UI thread. There, handleActivationResult shows a left (message)
 * value as an error on the shared form, or clears the form message and fires an activation-changed
 * event for a right value. The file and server fields are bound to configuration options through
 * one BindingContext, which dispose() releases.
 */
package org.zeroturnaround.eclipse.config.ui;

import java.io.File;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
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
import org.zeroturnaround.eclipse.config.notifications.JRebelActivatedNotification;
import org.zeroturnaround.eclipse.config.util.ClipboardUtil;
import org.zeroturnaround.eclipse.config.util.DelayedModifyListener;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.config.ConfigurationSaveQueue;
import org.zeroturnaround.eclipse.jrebel.saas.URLUtil;
import org.zeroturnaround.eclipse.notifications.NotificationManager;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.ide.common.ui.activation.IDEContextType;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class ActivationPage extends Composite {

	/**
	 * Built from Display.getCurrent() when the field is initialised, so the page must be
	 * constructed on the SWT UI thread; the dispose listener added in the constructor disposes it.
	 */
	private final FormToolkit toolkit = new FormToolkit(Display.getCurrent());

	/**
	 * The form belongs to the enclosing config view; activation errors are shown on it and cleared
	 * from it, not on this composite.
	 */
	private Form form;

	/**
	 * Holds the option bindings for the license file and license server fields; dispose() releases
	 * them with unbindAll.
	 */
	private BindingContext bindingContext;
	private Composite licenseOptionsComp;

	/**
	 * The only target of updateFreeLicenseLink, which rewrites its href each time it runs.
	 */
	private ImageHyperlink linkFree;

	/**
	 * Supplies both the shared form and the JRebelConfiguration whose options the fields are bound
	 * to.
	 */
	private final IRebelConfigView configView;

	
	/**
	 * Create the composite
	 * @param parent
	 * @param style
	 */
	public ActivationPage(Composite parent, int style, final IRebelConfigView configView) {
		super(parent, style);
		this.configView = configView;
		bindingContext = new BindingContext();
		// Ties the toolkit's lifetime to this composite, so its resources are released when the
		// page is disposed.
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				toolkit.dispose();
			}
		});
		toolkit.adapt(this);
		toolkit.paintBordersFor(this);
		
		form = configView.getForm();
		
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.verticalSpacing = 0;
		setLayout(gridLayout);
		
		Label lblGetLicense = toolkit.createLabel(this, "Get License", SWT.NONE);
		lblGetLicense.setFont(SWTResourceManager.getFont("Segoe UI", 24, SWT.NORMAL));
		lblGetLicense.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblGetLicense.setAlignment(SWT.CENTER);
		
		Composite needLicenseComp = toolkit.createComposite(this, SWT.NONE);
		// Five columns: two outer spacers that grab extra width, the Evaluate link, a middle
		// spacer and the Purchase link; the grabbing spacers split the spare space, which keeps
		// the two links centred.
		GridLayout needLicenseLayout = new GridLayout(5, false);
		needLicenseLayout.marginWidth = 0;
		needLicenseLayout.horizontalSpacing = 30;
		needLicenseComp.setLayout(needLicenseLayout);
		needLicenseComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		toolkit.paintBordersFor(needLicenseComp);
		
		Composite leftSpacer = toolkit.createComposite(needLicenseComp, SWT.NONE);
		leftSpacer.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		toolkit.paintBordersFor(leftSpacer);
		
		ImageHyperlink linkEvaluate = toolkit.createImageHyperlink(needLicenseComp, SWT.NONE);
		linkEvaluate.setImage(ResourceManager.getPluginImage("org.zeroturnaround.eclipse.config", "icons/Eval-Icon.png"));
		linkEvaluate.setText("Evaluate");
		linkEvaluate.setFont(SWTResourceManager.getFont("Segoe UI", 13, SWT.NORMAL));
		linkEvaluate.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		linkEvaluate.setHref(WebLink.getOfflineRegistrationLink(IDEContextType.ECLIPSE));
		linkEvaluate.addHyperlinkListener(OpenLinkInExternalBrowserAdapter.getInstance());
		toolkit.paintBordersFor(linkEvaluate);
		
		Composite middleSpacer = toolkit.createComposite(needLicenseComp, SWT.NONE);
		middleSpacer.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		toolkit.paintBordersFor(middleSpacer);
		
		ImageHyperlink linkPurchase = toolkit.createImageHyperlink(needLicenseComp, SWT.NONE);
		linkPurchase.setImage(ResourceManager.getPluginImage("org.zeroturnaround.eclipse.config", "icons/Purchase-Icon.png"));
		linkPurchase.setText("Purchase");
		linkPurchase.setFont(SWTResourceManager.getFont("Segoe UI", 13, SWT.NORMAL));
		linkPurchase.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		linkPurchase.setHref("http://sales.vendor.example/?source=eclipse-config");
		linkPurchase.addHyperlinkListener(OpenLinkInExternalBrowserAdapter.getInstance());
		toolkit.paintBordersFor(linkPurchase);
		
		Composite rightSpacer = toolkit.createComposite(needLicenseComp, SWT.NONE);
		rightSpacer.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		toolkit.paintBordersFor(rightSpacer);
		
		Label lblActivateLicense = toolkit.createLabel(this, "Activate License", SWT.NONE);
		lblActivateLicense.setFont(SWTResourceManager.getFont("Segoe UI", 24, SWT.NORMAL));
		lblActivateLicense.setAlignment(SWT.CENTER);
		lblActivateLicense.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		licenseOptionsComp = toolkit.createComposite(this, SWT.NONE);
		licenseOptionsComp.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		// Three columns, where the first and third hold margin composites that each span five
		// rows; every other child therefore lands in the middle column, one per row.
		GridLayout licenseOptionsLayout = new GridLayout(3, false);
		licenseOptionsLayout.horizontalSpacing = 0;
		licenseOptionsLayout.verticalSpacing = 0;
		licenseOptionsLayout.marginWidth = 0;
		licenseOptionsLayout.marginHeight = 0;
		licenseOptionsComp.setLayout(licenseOptionsLayout);
		licenseOptionsComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		toolkit.paintBordersFor(licenseOptionsComp);
		
		Composite leftMargin = toolkit.createComposite(licenseOptionsComp, SWT.NONE);
		// A vertical span of 5 matches the five rows the option widgets use: the license file
		// section, the code label, the code section, the server label and the server section.
		leftMargin.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 5));
		toolkit.paintBordersFor(leftMargin);
		
		// The call order sets the layout. The file section must fill row 1 column 2 before
		// createMyJRebelComposite adds the right margin in row 1 column 3. The remaining four
		// widgets then fill rows 2 to 5 of the middle column.
		createLicenseFileComposite();
		createMyJRebelComposite();
		createLicenseServerComposite();
		
	}

	private void createLicenseFileComposite() {
		Composite licenseFileComp = toolkit.createComposite(licenseOptionsComp, SWT.NONE);
		licenseFileComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		toolkit.paintBordersFor(licenseFileComp);
		licenseFileComp.setLayout(new GridLayout(1, false));
		
		FormText formText = toolkit.createFormText(licenseFileComp, false);
		formText.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		toolkit.paintBordersFor(formText);
		// Tags are parsed, so the two anchors arrive at the hyperlink listener below with the
		// hrefs "userhome" and "refresh". The image keys "explore" and "refresh" are registered
		// with setImage on the next lines.
		formText.setText("<form><p>Save your license file in your user home directory " +
				"(<a href=\"userhome\"><img href=\"explore\" />Explore</a>, <a href=\"refresh\"><img href=\"refresh\" />Refresh</a>) " +
				"or select another location</p></form>", true, false);
		formText.setImage("explore", ResourceManager.getPluginImage("org.zeroturnaround.eclipse.config", "icons/explore_folder.gif"));
		formText.setImage("refresh", ResourceManager.getPluginImage("org.zeroturnaround.eclipse.config", "icons/refresh.gif"));
		// "userhome" opens the JRebel user home directory with the system program launcher.
		// "refresh" re-reads the licensing status; any other href is ignored.
		formText.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				if ("userhome".equals(e.getHref())) {
					Program.launch(JRebel.getUserHomeDir().getAbsolutePath());
				}
				if ("refresh".equals(e.getHref())) {
					refreshLicensing();
				}
			}
		});
		
		final FileSelectionComponent fileSelectionComponent = new FileSelectionComponent(licenseFileComp, SWT.NONE);
		fileSelectionComponent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// An empty field shows the name jrebel.lic, and the file dialog filters on the *.lic
		// extension.
		fileSelectionComponent.setFileNameWhenEmpty("jrebel.lic");
		fileSelectionComponent.setFilterNames(new String[] { "JRebel license file (jrebel.lic, *.lic)" });
		fileSelectionComponent.setFilterExtensions(new String[] { "*.lic" });
		toolkit.adapt(fileSelectionComponent);
		toolkit.paintBordersFor(fileSelectionComponent);
		// Binding keeps the licenseFile option and the text field in step, so a chosen path is
		// saved to the configuration by the binding and not by this page.
		OptionBinding.bind(bindingContext, fileSelectionComponent, getConfiguration().licenseFile());
		
		Text locationText = fileSelectionComponent.getLocationText();
		locationText.addModifyListener(new DelayedModifyListener(locationText) {
			@Override
			public void valueChanged(String value) {
				// Null or empty text gives no file. A path such as a home-relative lic file leads
				// to a file activation, while an emptied field falls through to the branch that
				// re-reads the status.
				final File licFile = value != null && value.length() > 0 ? new File(value) : null;
				if (licFile != null) {
					doActivationInBackground(new Callable<Either<String, Licensing.SDKLicenseInfo>>() {
						@Override
						public Either<String, Licensing.SDKLicenseInfo> call() throws Exception {
							return getLicensing().activateLicenseFile(licFile);
						}
					});
				} else {
					// wait for pending configuration saves before re-reading the licensing status
					ConfigurationSaveQueue.waitForSave();

					doActivationInBackground(new Callable<Either<String, Licensing.SDKLicenseInfo>>() {
						@Override
						public Either<String, Licensing.SDKLicenseInfo> call() throws Exception {
							return getLicensing().getLicensingStatus().toEither();
						}
					});
				}
			}
		});
	}

	/**
	 * Creates the license code input section
	 */
	private void createMyJRebelComposite() {
		// Created here, not with the left margin, so that it becomes the third cell of row 1,
		// right after the license file section.
		Composite rightMargin = toolkit.createComposite(licenseOptionsComp, SWT.NONE);
		rightMargin.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 5));
		toolkit.paintBordersFor(rightMargin);
		
		Label lblOr = toolkit.createLabel(licenseOptionsComp, "or paste your license code here", SWT.NONE);
		lblOr.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.NORMAL));
		lblOr.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		
		Composite myJRebelComp = toolkit.createComposite(licenseOptionsComp, SWT.NONE);
		myJRebelComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		toolkit.paintBordersFor(myJRebelComp);
		myJRebelComp.setLayout(new GridLayout(1, false));
		
		// The code field is multi-line and wrapping, with size hints of 200 by 80, so a long
		// pasted code stays visible.
		final Text txtLicenseCode = toolkit.createText(myJRebelComp, "", SWT.CENTER | SWT.WRAP | SWT.MULTI);
		GridData gdLicenseCode = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
		gdLicenseCode.widthHint = 200;
		gdLicenseCode.heightHint = 80;
		txtLicenseCode.setLayoutData(gdLicenseCode);
		
		// Held in a final local so the paste button can reach it and update its stored previous
		// value.
		final DelayedModifyListener licenseCodeModifyListener = new DelayedModifyListener(txtLicenseCode) {
			@Override
			public void valueChanged(String value) {
				validateLicenseCode(value);
			}
		};
		txtLicenseCode.addModifyListener(licenseCodeModifyListener);
		
		Button btnPasteFromClipboard = toolkit.createButton(myJRebelComp, "Paste from Clipboard", SWT.NONE);
		btnPasteFromClipboard.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Nothing happens when the clipboard has no text contents (null).
				String textContents = ClipboardUtil.getTextContents(e.display);
				if (textContents != null) {
					// The listener's stored previous value is set to the pasted text before
					// setText changes the field. Validation then runs directly on the next lines
					// instead of being left to the listener.
					licenseCodeModifyListener.setPrevValue(textContents);
					txtLicenseCode.setText(textContents);
					validateLicenseCode(textContents);
				}
			}
		});
		btnPasteFromClipboard.setImage(ResourceManager.getPluginImage("org.eclipse.ui", "/icons/full/etool16/paste_edit.gif"));
		btnPasteFromClipboard.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
	}
	
	private void createLicenseServerComposite() {
		Label lblLicenseServer = toolkit.createLabel(licenseOptionsComp, "or enter License Server 2.x Access Token URL", SWT.NONE);
		lblLicenseServer.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.NORMAL));
		lblLicenseServer.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		
		Composite licenseServerComp = toolkit.createComposite(licenseOptionsComp, SWT.NONE);
		licenseServerComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		toolkit.paintBordersFor(licenseServerComp);
		licenseServerComp.setLayout(new GridLayout(1, false));
		
		Text textLicenseServerUrl = toolkit.createText(licenseServerComp, "", SWT.NONE);
		textLicenseServerUrl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// Bound to the licenseServerUrl option, so the typed URL is kept in the configuration as
		// well as being validated by the listener below.
		OptionBinding.bind(bindingContext, textLicenseServerUrl, getConfiguration().licenseServerUrl());
		
		textLicenseServerUrl.addModifyListener(new DelayedModifyListener(textLicenseServerUrl) {
			@Override
			public void valueChanged(String value) {
				validateLicenseServer(value);
			}
		});
	}
	
	private JRebelConfiguration getConfiguration() {
		return configView.getConfiguration();
	}
	
	@Override
	public void dispose() {
		// Bindings are released while the bound widgets still exist; super.dispose then disposes
		// the children and fires the dispose listener that releases the toolkit.
		bindingContext.unbindAll();
		super.dispose();
	}
	
	/**
	 * Every activation path comes through here. The licensing call runs in a Job outside the UI
	 * thread, and only the handling of its result goes back to the display. Several jobs can be
	 * scheduled one after another, and each result is handled in the order it is posted.
	 */
	private void doActivationInBackground(final Callable<Either<String, Licensing.SDKLicenseInfo>> action) {
		Job job = new Job("Activating JRebel") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				RebelLog.getInstance(ActivationPage.class).debug("Activation check in background");
				monitor.beginTask("Running activation check", IProgressMonitor.UNKNOWN);
				try {
					// A left value carries a message to show, and a right value carries the
					// license info.
					final Either<String, Licensing.SDKLicenseInfo> activationResult = action.call();
					// SWT widgets may only be touched on the UI thread, so updating the form is
					// posted with asyncExec and not done inside the job.
					getDisplay().asyncExec(new Runnable() {

						@Override
						public void run() {
							handleActivationResult(activationResult);
						}
					});
				} catch (Exception e) {
					// When the call throws, the exception is logged and no result is posted, so
					// the form keeps its previous message.
					RebelLog.log(e);
				} finally {
					monitor.done();
				}
				// The job reports OK even after an exception; failures reach the user only as
				// logged errors.
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}
	
	/**
	 * Must run on the UI thread, because it changes the form message.
	 */
	private void handleActivationResult(Either<String, Licensing.SDKLicenseInfo> result) {
		if (result.isLeft()) {
			RebelLog.getInstance(ActivationPage.class).debug("Activation result message: " + result.getLeft());
			
			NotificationManager.closeIfOpen(JRebelActivatedNotification.class); // close 'activated' notification in case it was displayed
			
			form.setMessage(result.getLeft(), IMessageProvider.ERROR);
		} else {
			// A success clears any earlier error message left by a failed attempt.
			form.setMessage(null);
			
			// fire 'activated' event so that, if necessary, 'activated' notification is displayed
			RebelPlugin.getJRebelService().fireActivationChangedEvent(this, true, true);
		}
	}
	
	private void validateLicenseServer(final String licenseUrl) {
		// Whitespace-only input such as "   " trims to length 0 and schedules no job, so the form
		// message stays as it was.
		if (licenseUrl != null && licenseUrl.trim().length() > 0) {
			doActivationInBackground(new Callable<Either<String, Licensing.SDKLicenseInfo>>() {
				@Override
				public Either<String, Licensing.SDKLicenseInfo> call() throws Exception {
					return getLicensing().activateLicenseToken(licenseUrl, null);
				}
			});
		}
	}
	
	private void validateLicenseCode(final String licenseCode) {
		// Same blank-input rule as the server URL. The code is sent to the same
		// activateLicenseToken call with a null second argument, so codes and server URLs are
		// activated in the same way.
		if (licenseCode != null && licenseCode.trim().length() > 0) {
			doActivationInBackground(new Callable<Either<String, Licensing.SDKLicenseInfo>>() {
				@Override
				public Either<String, Licensing.SDKLicenseInfo> call() throws Exception {
					return getLicensing().activateLicenseToken(licenseCode, null);
				}
			});
		}
	}
	
	/**
	 * Re-reads the status without waiting on ConfigurationSaveQueue, unlike the branch for an
	 * emptied license file field.
	 */
	private void refreshLicensing() {
		doActivationInBackground(new Callable<Either<String, Licensing.SDKLicenseInfo>>() {
			@Override
			public Either<String, Licensing.SDKLicenseInfo> call() throws Exception {
				return getLicensing().getLicensingStatus().toEither();
			}
		});
	}

	/**
	 * Builds the free-license link from the custom properties rebel.myjrebel.host and
	 * rebel.myjrebel.port. If a URLUtil cannot be built from the host, the same port is applied to
	 * the built-in portal address, and if that also fails the plain portal address is used.
	 */
	public void updateFreeLicenseLink() {
		String host = getConfiguration().getCustomProperty("rebel.myjrebel.host");
		
		// The port stays 0 whenever the property is missing or not a number, because
		// Integer.parseInt throws NumberFormatException for null as well as for text such as
		// "abc".
		int port = 0;

		try {
			port = Integer.parseInt(getConfiguration().getCustomProperty("rebel.myjrebel.port"));
		} catch(NumberFormatException e) {}

		// Any exception from building or applying the host URL moves on to the built-in portal
		// address.
		try {
			URLUtil util = new URLUtil(host);
			util.setPort(port);
			linkFree.setHref(util.toString());
		} catch(Exception e) {
			try {
				URLUtil util = new URLUtil("https://portal.vendor.example/?source=eclipse-config");
				util.setPort(port);
				
				linkFree.setHref(util.toString());
			} catch(Exception e1) {
				// The last fallback uses the address string as it stands, with no port applied.
				linkFree.setHref("https://portal.vendor.example/?source=eclipse-config");
			}
		}
	}
	
	/**
	 * Looks up the licensing service through JRebel each time it is called; the background jobs
	 * call it inside their Callables, so the lookup runs on the job thread.
	 */
	public JRebelLicensing getLicensing() {
		return JRebel.getLicensing();
	}

}
