/*
 * Builds a two-column overview form, with a licensing section and a statistics section on the left
 * and an about section on the right, and sends a warning notification when one platform bundle is
 * installed but a second one is missing. License state is fetched by updateLicenseInformation on a
 * background Job, which passes the result to handleLicensingStatus. That method registers the page
 * with the activation status poller and then switches to the display thread to update the view's
 * form message and licensing status. As a poller listener, onLicenseStatusUpdate feeds updates
 * into the same path. onTabSelected starts a new query each time it is called, and dispose
 * unregisters from the poller before disposing the tracked sections.
 */
package org.zeroturnaround.eclipse.config.ui;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Section;
import org.zeroturnaround.common.options.eclipse.BindingContext;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.config.notifications.JRebelActivatedNotification;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.PlatformInfo;
import org.zeroturnaround.eclipse.notifications.ActivationStatusPoller;
import org.zeroturnaround.eclipse.notifications.NotificationManager;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingGetter;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.jrebel.ide.common.utils.StringUtils;

/**
 * Main overview page - basic header of JRebel config panel lives here.
 */
public class OverviewPage extends AbstractPage implements ActivationStatusPoller.Listener, LicensingGetter {

  private static final Log log = Log.getInstance(OverviewPage.class);

  protected final BindingContext context = new BindingContext();

  /**
   * Null until the constructor creates it, which is why onTabSelected checks it.
   */
  LicensingSection licensingSection;

  StatisticsSection statisticsSection;

  /**
   * Create the panel.
   */
  public OverviewPage(Composite parent, final IRebelConfigView configView) {
    super(parent, SWT.NONE, configView, "Overview");
    // Disposes the form toolkit together with this page's widget so that its resources are freed
    // with the page.
    this.addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        toolkit.dispose();
      }
    });
    toolkit.adapt(this);
    toolkit.paintBordersFor(this);
    // The true flag makes the two columns equal in width, so the left and right halves split the
    // page evenly.
    GridLayout gridLayout = new GridLayout(2, true);
    gridLayout.horizontalSpacing = 10;
    setLayout(gridLayout);

    Composite leftColumn = createColumn();
    Composite rightColumn = createColumn();

    // Sections stack top to bottom in creation order, so licensing sits above statistics in the
    // left column.
    createLicensingSection(leftColumn);
    createStatisticsSection(leftColumn);
    createAboutSection(rightColumn);

    showMyEclipseLegacyWarning();
  }

  private void showMyEclipseLegacyWarning() {
    // The warning appears only when the first bundle is present and the second is absent. If
    // neither or both are installed, nothing is shown.
    if (PlatformInfo.hasBundle("com.genuitec.eclipse.easie.geronimo1") && !PlatformInfo.hasBundle("org.zeroturnaround.myeclipse")) {
      log.info("showing MyEclipse legacy connectors reinstall notification");
      HtmlMessageProducer message = new HtmlMessageProducer(
          "<html><head><title>JRebel</title></head><body>" +
              "Missing JRebel for MyEclipse plugin! Install the legacy server connectors plugin using " +
              "the <a href=\"http://update.vendor.example/update-site/\">update site</a>. " +
              "Click here for <a href=\"http://manuals.vendor.example/jrebel/ide/myeclipse.html\">more information</a>." +
              "</body></html>");
      // Sent with the ONCE repeat setting, the IDE area and the WARNING level.
      UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.IDE, Level.WARNING).setMessage(message).send();
    }
  }

  private Composite createColumn() {
    Composite column = toolkit.createComposite(this, SWT.NONE);
    // Each column grabs spare space both horizontally and vertically and takes one of the two grid
    // cells.
    column.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    toolkit.paintBordersFor(column);
    GridLayout columnLayout = new GridLayout(1, false);
    columnLayout.verticalSpacing = 10;
    column.setLayout(columnLayout);
    return column;
  }

  private void createLicensingSection(Composite column) {
    // Fills horizontally but does not grab vertical space, so the section stays at its natural
    // height.
    Section sctnLicensing = createSection(column, "Licensing", new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    this.licensingSection = new LicensingSection(sctnLicensing, SWT.NONE, configView);
    sctnLicensing.setClient(this.licensingSection);
    // Tracked in disposables so that dispose() tears it down explicitly. The about section is not
    // tracked and is disposed along with its parent.
    disposables.add(licensingSection);
  }

  private void createAboutSection(Composite column) {
    Section sctnHelpTroubleshooting = createSection(column, "About", new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
    AboutSection helpSection = new AboutSection(sctnHelpTroubleshooting, SWT.NONE, configView);
    toolkit.adapt(helpSection);
    toolkit.paintBordersFor(helpSection);
    sctnHelpTroubleshooting.setClient(helpSection);
  }

  private void createStatisticsSection(Composite column) {
    Section sctnStatistics = createSection(column, "Track time saved using JRebel", new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    statisticsSection = new StatisticsSection(sctnStatistics, SWT.NONE, configView);
    toolkit.adapt(statisticsSection);
    toolkit.paintBordersFor(statisticsSection);
    sctnStatistics.setClient(statisticsSection);
    disposables.add(statisticsSection);
  }

  private Section createSection(Composite column, String title, Object layoutData) {
    // TWISTIE makes the section collapsible. It starts expanded below.
    Section section = toolkit.createSection(column, ExpandableComposite.TWISTIE | ExpandableComposite.TITLE_BAR);
    section.setLayoutData(layoutData);
    toolkit.paintBordersFor(section);
    section.setText(title);
    section.setExpanded(true);
    return section;
  }

  /**
   * The page unregisters from the poller first, so no further status callbacks reach a page that
   * is being torn down. Bindings and tracked sections go next, and the superclass dispose runs
   * last.
   */
  public void dispose() {
    ActivationStatusPoller.getInstance(this).removeListener(this);
    this.context.unbindAll();
    for (Composite disposable : disposables) {
      disposable.dispose();
    }
    super.dispose();
  }

  public void updateLicenseInformation() {
    // The license query runs in a Job off the UI thread, so a slow lookup does not freeze the
    // view.
    final Job licenseQuery = new Job("Querying JRebel license information") {
      protected IStatus run(IProgressMonitor monitor) {
        LicensingStatus licensingStatus = null;
        try {
          log.debug("Updating license information on view");
          JRebelLicensing licensingEngine = JRebel.getEmbeddedLicensing();
          // The proxy preference is read on every query, so a changed setting takes effect on the
          // next tab selection.
          licensingEngine.setUsingNetworkProxy(RebelPlugin.getDefault().getPreferenceStore().getBoolean("jrebelActivateUseProxy"));
          licensingStatus = licensingEngine.getLicensingStatus();
        } catch (Throwable e) {
          log.error(e);
          licensingStatus = new LicensingStatus(null, "License information query failed. Check the Error Log for details.");
        }
        // If the page was disposed while the query ran, the result is dropped and the page never
        // registers with the poller.
        if (!isDisposed()) {
          handleLicensingStatus(licensingStatus);
        }
        // The Job always reports OK. Failures reach the user only through the log and the status
        // error text.
        return Status.OK_STATUS;
      }
    };
    licenseQuery.schedule();
  }

  private void handleLicensingStatus(final LicensingStatus licensingStatus) {
    log.info("licensingStatus: {} {}", licensingStatus.hasError(), licensingStatus.error);
    // Called both from the query Job and from poller updates, so this runs off the display thread.
    ActivationStatusPoller.getInstance(this).addListener( this, licensingStatus);
    // asyncExec is needed because widgets may only be touched on the display thread and this
    // method is reached from background threads.
    configView.getViewSite().getShell().getDisplay().asyncExec(new Runnable() {
      public void run() {
        // The page may be disposed before this runs; the status is dropped then, as in the query.
        if (isDisposed()) {
          return;
        }
        if (licensingStatus.hasError()) {
          // The error text can be a JSON payload. If it is detected as JSON, only its "content"
          // field is shown, as a warning.
          configView.setFormMessage(StringUtils.extractJSONFieldIfDetected("content", licensingStatus.error), IMessageProvider.WARNING);
        } else {
          // A successful status clears any warning left over from an earlier query.
          configView.setFormMessage(null);
        }
        configView.setLicensingStatus(licensingStatus);
      }
    });
  }

  @Override
  public void onLicenseStatusUpdate(LicensingStatus status) {
    handleLicensingStatus(status);
  }

  @Override
  public JRebelLicensing getLicensing2() {
    return JRebel.getEmbeddedLicensing();
  }

  /**
   * When the tab is selected, the page closes any open activation notification, lets the licensing
   * section prepare, and then starts a new query.
   */
  public void onTabSelected() {
    // automatically close a window displaying that a license has been activated
    NotificationManager.closeIfOpen(JRebelActivatedNotification.class);
    if (licensingSection != null) {
      licensingSection.beforeLicenseCheck();
    }
    updateLicenseInformation();
  }
}
