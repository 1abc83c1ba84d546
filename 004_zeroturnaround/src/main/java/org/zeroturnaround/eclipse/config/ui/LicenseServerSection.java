/*
 * Builds the panel for working offline from a license server: "Work Offline" and "Work Online"
 * buttons, a lease-expiry label and a lease-duration spinner, with a warning area above them. The
 * button handlers ask the embedded licensing to take or release an offline lease, then tell the
 * overview page to refresh; any activation failure is shown in the warning area instead.
 * licensingStatusChanged clears the warning and decides which controls are visible or enabled from
 * the license source and lease state. The spinner is bound to the configuration's offline lease
 * duration through bindingContext, which dispose releases.
 */
package org.zeroturnaround.eclipse.config.ui;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.zeroturnaround.common.options.eclipse.BindingContext;
import org.zeroturnaround.common.options.eclipse.OptionBinding;
import org.zeroturnaround.eclipse.BrowserUtil;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.config.ui.SWTUtil;
import org.zeroturnaround.eclipse.ui.swt.ZtLabel;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;

public class LicenseServerSection extends Composite implements IRebelConfigView.LicensingStatusListener {

  private static final Log log = Log.getInstance(LicenseServerSection.class);

  private static final String BUNDLE_ID = "org.zeroturnaround.eclipse.config";

  /**
   * Created from the current display, so the section must be built on the UI thread; the dispose
   * listener below releases it together with this widget.
   */
  private final FormToolkit toolkit = new FormToolkit(Display.getCurrent());
  /**
   * Holds the spinner-to-option binding made in the constructor; dispose unbinds it.
   */
  private BindingContext bindingContext = new BindingContext();

  private Button btnWorkOffline;
  private Button btnWorkOnline;
  private Label offlineLease;
  private IRebelConfigView configView;

  /**
   * Holds warningMessage, which shows errors from going offline or online.
   */
  private Composite compositeNotification;
  private Composite composite_1;
  private Spinner spinner;
  private ZtLabel warningMessage;

  public LicenseServerSection(Composite parent, int style, IRebelConfigView configView) {
    super(parent, style);

    this.configView = configView;

    addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        toolkit.dispose();
      }
    });
    toolkit.adapt(this);
    toolkit.paintBordersFor(this);

    // Three columns, with the notification row and the controls row each spanning all three, so
    // they stack as two full-width rows.
    GridLayout gridLayout = new GridLayout(3, false);
    gridLayout.marginWidth = 0;
    gridLayout.marginHeight = 0;
    this.setLayout(gridLayout);

    this.compositeNotification = toolkit.createComposite(this, SWT.NONE);
    compositeNotification.setLayout(new FillLayout(SWT.HORIZONTAL));
    compositeNotification.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1));
    toolkit.paintBordersFor(compositeNotification);

    // Filled by showNotification and emptied by beforeLicenseCheck.
    warningMessage = new ZtLabel(compositeNotification);

    Composite composite = toolkit.createComposite(this, SWT.NONE);
    // Four columns in order: offline button, online button, lease label, duration group; only the
    // lease label grabs extra width.
    GridLayout gl_composite = new GridLayout(4, false);
    gl_composite.marginHeight = 0;
    gl_composite.marginWidth = 0;
    composite.setLayout(gl_composite);
    composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
    toolkit.paintBordersFor(composite);

    btnWorkOffline = toolkit.createButton(composite, "Work Offline", SWT.NONE);
    btnWorkOffline.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        try {
          // The duration is read at click time, so the lease uses the spinner's current bound
          // value, or the option's default if none is set.
          JRebel.getEmbeddedLicensing().goOffline(getConfiguration().offlineLeaseDuration().getValueOrDefault());
          configView.getOverviewPage().updateLicenseInformation();
        } catch (Licensing.ActivationException e1) {
          // On failure the overview page is not refreshed; only the extracted message is shown
          // with a danger icon.
          showNotification(compositeNotification, true, JRebel.getEmbeddedLicensing().extractMessage(e1));
          log.error(e1);
        }
      }
    });
    btnWorkOnline = toolkit.createButton(composite, "Work Online", SWT.NONE);

    offlineLease = toolkit.createLabel(composite, "<no lease taken>", SWT.NONE);
    offlineLease.setEnabled(false);
    offlineLease.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

    composite_1 = toolkit.createComposite(composite, SWT.NONE);
    GridLayout gl_composite_1 = new GridLayout(3, false);
    gl_composite_1.horizontalSpacing = 2;
    gl_composite_1.marginWidth = 0;
    gl_composite_1.marginHeight = 0;
    composite_1.setLayout(gl_composite_1);
    composite_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    toolkit.paintBordersFor(composite_1);

    toolkit.createLabel(composite_1, "Lease duration", SWT.NONE);
    // Range is 1 to 15 days, stepping 5 on page up or down.
    spinner = new Spinner(composite_1, SWT.BORDER);
    spinner.setPageIncrement(5);
    spinner.setMaximum(15);
    spinner.setMinimum(1);
    spinner.setSelection(1);
    toolkit.adapt(spinner);
    toolkit.paintBordersFor(spinner);

    // From here the spinner edits offlineLeaseDuration directly.
    OptionBinding.bind(bindingContext, spinner, getConfiguration().offlineLeaseDuration());
    toolkit.createLabel(composite_1, "days", SWT.NONE);

    btnWorkOnline.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        try {
          JRebel.getEmbeddedLicensing().goOnline();
          configView.getOverviewPage().updateLicenseInformation();
        } catch (Licensing.ActivationException e1) {
          showNotification(compositeNotification, true, JRebel.getEmbeddedLicensing().extractMessage(e1));
          log.error(e1);
        }
      }
    });
  }

  /**
   * beforeLicenseCheck clears any earlier message first, so at most one message shows; with enable
   * false the call only clears it. Text before "Refer to" stays on the first line and the
   * reference moves to a new line; clicking a link in it opens event.text in the external browser.
   */
  private synchronized void showNotification(Composite composite, boolean enable,
                                             String message) {
    beforeLicenseCheck();
    if (enable) {

      message = message.replace("Refer to", "<br /> Refer to");

      warningMessage //
          .image("icons/danger16x16.png", BUNDLE_ID) //
          .fromText(message, new Listener() {
          public void handleEvent(Event event) {
            BrowserUtil.openUrlInExternalBrowser(event.text);
          }
        }).newline();
    }
    SWTUtil.revalidateLayout(this);
  }

  @Override
  public void licensingStatusChanged(LicensingStatus status) {

    // True only for license source 3, the source LicensingSection labels "License Server"; the
    // spinner can only be changed in that case.
    boolean usingLicenseServer = status.hasLicense() && (3 == status.license.getLicenseSource());
    beforeLicenseCheck();

    this.spinner.setEnabled(usingLicenseServer);
    // Everything is made visible first so each status starts from the same state; the branches
    // below then hide or disable.
    this.offlineLease.setVisible(true);
    this.btnWorkOffline.setVisible(true);
    this.btnWorkOnline.setVisible(true);
    this.composite_1.setVisible(true);

    // using a myJRebel license
    if (status.hasLicense() && (1 == status.license.getLicenseSource())) {
      // Source 1 hides the whole offline row, leaving only the warning area.
      this.offlineLease.setVisible(false);
      this.btnWorkOffline.setVisible(false);
      this.btnWorkOnline.setVisible(false);
      this.composite_1.setVisible(false);
    } else if (usingLicenseServer) {
      Licensing.SDKLicenseInfo license = status.license;
      Calendar leaseValidUntil = license.getValidUntil();
      Calendar now = Calendar.getInstance();

      // we are in offline mode, enable stuff.
      if (license.isOfflineLease() && (leaseValidUntil != null) && now.before(leaseValidUntil)) {
        this.btnWorkOffline.setText("Renew Lease");
        this.btnWorkOffline.setEnabled(true);
        this.btnWorkOnline.setEnabled(true);

        DateFormat format = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);
        String date = format.format(leaseValidUntil.getTime());
        this.offlineLease.setText("Lease expires " + date);
        this.offlineLease.setEnabled(true);
      } else {
        this.btnWorkOffline.setText("Work Offline");
        this.btnWorkOffline.setEnabled(true);
        this.btnWorkOnline.setEnabled(false);

        this.offlineLease.setText("<no lease taken>");
        this.offlineLease.setEnabled(false);
      }
    } else {
      // No license, or a source other than 1 or 3: the row stays visible but every control is
      // disabled.
      this.offlineLease.setText("<no lease taken>");
      this.offlineLease.setEnabled(false);
      this.btnWorkOffline.setText("Work Offline");
      this.btnWorkOffline.setEnabled(false);
      this.btnWorkOnline.setEnabled(false);
    }

    // Text and visibility changes alter preferred sizes, so the layout is recomputed.
    SWTUtil.revalidateLayout(this);
  }

  @Override
  public void dispose() {
    // The binding is released before super.dispose tears down the spinner it refers to.
    bindingContext.unbindAll();
    super.dispose();
  }

  public JRebelConfiguration getConfiguration() {
    return configView.getConfiguration();
  }

  /**
   * Package-private so LicensingSection can clear the warning before a new license check.
   */
  void beforeLicenseCheck() {
    warningMessage.clear();
    SWTUtil.revalidateLayout(this);
  }
}
