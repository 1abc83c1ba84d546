/*
 * Builds the "Advanced" page of the JRebel configuration view as a two-column form. The left
 * column holds logging, Eclipse integration and debugger sections; the right holds the agent
 * overview, notifications and privacy sections. Most controls are bound through OptionBinding,
 * inside one BindingContext, to options from JRebelConfiguration or the view's
 * PreferenceConfiguration. Edits reach those options through the bindings, not through listeners
 * written here. The context is unbound when the page is disposed, and the debugger-logging option
 * also carries a listener that offers an IDE restart.
 */
package org.zeroturnaround.eclipse.config.ui;

import java.io.File;
import java.net.URL;
import java.util.LinkedList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.Section;
import org.zeroturnaround.jrebel.client.common.options.IOption;
import org.zeroturnaround.jrebel.client.common.options.IValueChangedListener;
import org.zeroturnaround.common.options.eclipse.BindingContext;
import org.zeroturnaround.common.options.eclipse.OptionBinding;
import org.zeroturnaround.eclipse.config.components.FileSelectionComponent;
import org.zeroturnaround.eclipse.config.components.PreferenceConfiguration;
import org.zeroturnaround.eclipse.debug.dialog.RestartDialog;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.config.LogLevel;
import org.zeroturnaround.jrebel.client.logger.Log;

@SuppressWarnings("restriction")
public class AdvancedPage extends AbstractPage {

  private static final Log log = Log.getInstance(AdvancedPage.class);

  private static final String URL_SENDING_LOG = "http://manuals.vendor.example/jrebel/misc/sendinglogs.html?source=eclipse-config"; //$NON-NLS-1$
  /**
   * Kept as a field because the "Set to Default" link handler writes into it after construction.
   */
  private FileSelectionComponent fileLogLocation;
  /**
   * Collects every binding and option listener made on this page, so one unbindAll in the dispose
   * listener releases them all.
   */
  private final BindingContext context;
  /**
   * Listeners added through addCustomListener; notifyCustomListeners sends each one a ChangeEvent
   * whose source is this page.
   */
  private LinkedList<ChangeListener> customChangeListeners = new LinkedList<>();
  /**
   * Preference-backed options: remote logging, debugger logging, popups and the pre-launch prompt.
   * These are separate from the JRebel options returned by getConfiguration().
   */
  private final PreferenceConfiguration prefsConfig;
  private Composite leftColumn;
  private Composite rightColumn;

  /**
   * Constructor.
   * 
   * @param parent parent component
   * @param configView dialogue that holds the page
   */
  public AdvancedPage(final Composite parent, IRebelConfigView configView) {
    // toolkit, configView and disposables used below are inherited from AbstractPage.
    super(parent, SWT.NONE, configView, "Advanced");

    // Must be set before any section is built, because the logging, debugger and notification
    // sections bind to its options.
    prefsConfig = configView.getPrefsConfig();
    // Created before the sections too; every createBindedCheckbox and OptionBinding call registers
    // into it.
    context = new BindingContext();

    // The bindings are released and the toolkit is disposed along with the page.
    addDisposeListener(new DisposeListener() {
      @Override
      public void widgetDisposed(DisposeEvent e) {
        context.unbindAll();
        toolkit.dispose();
      }
    });
    // Adapts the page itself to the form toolkit so it matches the styled child composites.
    toolkit.adapt(this);
    toolkit.paintBordersFor(this);
    // Two columns of equal width with a 10-pixel gap.
    GridLayout gridLayout = new GridLayout(2, true);
    gridLayout.horizontalSpacing = 10;
    setLayout(gridLayout);

    leftColumn = toolkit.createComposite(this, SWT.NONE);
    // The left column does not grab extra width; the right column does.
    leftColumn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
    toolkit.paintBordersFor(leftColumn);
    leftColumn.setLayout(new GridLayout(1, false));

    rightColumn = toolkit.createComposite(this, SWT.NONE);
    rightColumn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
    toolkit.paintBordersFor(rightColumn);
    rightColumn.setLayout(new GridLayout(1, false));

    // Call order sets the top-to-bottom order of sections within each column.
    createLoggingSection(leftColumn);
    createEclipseIntegrationSection(leftColumn);
    createDebuggerSection(leftColumn);

    // createAgentSection builds into the rightColumn field rather than its argument, so
    // rightColumn must already be assigned here.
    createAgentSection(rightColumn);
    createNotificationsSection(rightColumn);
    createPrivacySection(rightColumn);
  }

  private void createLoggingSection(Composite column) {
    // TWISTIE makes the section collapsible; it starts expanded.
    Section sctnLogging = toolkit.createSection(column, Section.TWISTIE | Section.TITLE_BAR);
    sctnLogging.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
    toolkit.paintBordersFor(sctnLogging);
    sctnLogging.setText("Logging");
    sctnLogging.setExpanded(true);

    Composite loggingComp = toolkit.createComposite(sctnLogging, SWT.NONE);
    toolkit.paintBordersFor(loggingComp);
    // setClient makes this composite the part that collapses with the twistie.
    sctnLogging.setClient(loggingComp);

    GridLayout gl_loggingComp = new GridLayout(1, false);
    gl_loggingComp.marginWidth = 0;
    gl_loggingComp.marginHeight = 0;
    gl_loggingComp.horizontalSpacing = 0;
    loggingComp.setLayout(gl_loggingComp);

    Composite logDetailsComp = toolkit.createComposite(loggingComp, SWT.NONE);
    logDetailsComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    toolkit.paintBordersFor(logDetailsComp);
    // Five columns give this layout. Row 1 holds the "Logging Level" label, the three radios and
    // the performance checkbox. Rows 2 and 3 each hold an empty filler label and then a checkbox
    // spanning the other 4 cells.
    logDetailsComp.setLayout(new GridLayout(5, false));

    toolkit.createLabel(logDetailsComp, "Logging Level", SWT.NONE);

    Button btnOff = createRadioButton(logDetailsComp, "Off");

    Button btnInfo = createRadioButton(logDetailsComp, "Info");

    Button btnTrace = createRadioButton(logDetailsComp, "Trace");

    // Binds the three radios to the logLevel option of enum type LogLevel within context; the
    // buttons are passed in display order Off, Info, Trace.
    OptionBinding.bindRadioToEnum(context, LogLevel.class, getConfiguration().logLevel(), btnOff, btnInfo, btnTrace);

    createBindedCheckbox(logDetailsComp, getConfiguration().performanceLogging(), "Performance log (slow)");

    // An empty filler cell under "Logging Level", so the next checkbox starts in column two.
    new Label(logDetailsComp, SWT.NONE);
    createBindedCheckbox(
        logDetailsComp,
        getConfiguration().consoleLogging(),
        "Show JRebel messages in standard output"
    )
        .setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1));

    // The same filler trick for the remote-logging checkbox row.
    new Label(logDetailsComp, SWT.NONE);
    createBindedCheckbox(
        logDetailsComp,
        prefsConfig.remotingDebugLog,
        "Enable debug logging for remote server communication"
    )
        .setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1));

    Composite logLocationComp = toolkit.createComposite(loggingComp, SWT.NONE);
    // Three columns: the "Log File" label, the file chooser and the "Set to Default" link.
    logLocationComp.setLayout(new GridLayout(3, false));
    logLocationComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    toolkit.paintBordersFor(logLocationComp);

    toolkit.createLabel(logLocationComp, "Log File");

    fileLogLocation = new FileSelectionComponent(logLocationComp, SWT.NONE);
    ((GridData) fileLogLocation.getLocationText().getLayoutData()).widthHint = -1;
    fileLogLocation.setFileNameWhenEmpty("jrebel.log"); //$NON-NLS-1$
    fileLogLocation.setFilterNames(new String[] { "JRebel log file (jrebel.log, *.*)" }); //$NON-NLS-1$
    fileLogLocation.setFilterExtensions(new String[] { "*.*" }); //$NON-NLS-1$
    fileLogLocation.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    toolkit.adapt(fileLogLocation);
    toolkit.paintBordersFor(fileLogLocation);
    // Binds the chooser to the logFile option in the same context as the checkboxes.
    OptionBinding.bind(context, fileLogLocation, getConfiguration().logFile());

    ImageHyperlink mghprlnkSetToDefault = toolkit.createImageHyperlink(logLocationComp, 0);
    mghprlnkSetToDefault.addHyperlinkListener(new HyperlinkAdapter() {
      @Override
      public void linkActivated(HyperlinkEvent e) {
        // Only the chooser text changes here; the option is reached through the binding above.
        // getDefaultValue must return a File, or getAbsolutePath throws.
        fileLogLocation.setText(getConfiguration().logFile().getDefaultValue().getAbsolutePath());
      }
    });
    toolkit.paintBordersFor(mghprlnkSetToDefault);
    mghprlnkSetToDefault.setText("Set to Default");

    Composite composite = toolkit.createComposite(loggingComp, SWT.NONE);
    composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    toolkit.paintBordersFor(composite);
    composite.setLayout(new GridLayout(1, false));

    Hyperlink hprlnkHelpWithSending = toolkit.createHyperlink(composite, "Help with sending logs", SWT.NONE);
    hprlnkHelpWithSending.addHyperlinkListener(new HyperlinkAdapter() {
      @Override
      public void linkActivated(HyperlinkEvent e) {
        try {
          // Any failure here, such as a bad URL or no external browser, is only logged and not
          // shown to the user.
          PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(
              new URL(URL_SENDING_LOG)
          );
        } catch (Exception e1) {
          log.error("Unable to open the browser", e1);
        }
      }
    });
    toolkit.paintBordersFor(hprlnkHelpWithSending);
  }

  /**
   * Despite the parameter name, this works for any parent; it is used for the three log-level
   * radios.
   */
  private Button createRadioButton(Composite logDetailsComp, String label) {
    Button btn = new Button(logDetailsComp, SWT.RADIO);
    // The two true flags make the toolkit track focus and keyboard on the button, as it does for
    // other form controls.
    toolkit.adapt(btn, true, true);
    btn.setText(label);
    return btn;
  }

  private void createEclipseIntegrationSection(Composite column) {
    Section sctnAdvancedEclipseIntegration = toolkit.createSection(
        column, Section.TWISTIE | Section.TITLE_BAR
    );
    sctnAdvancedEclipseIntegration.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
    toolkit.paintBordersFor(sctnAdvancedEclipseIntegration);
    sctnAdvancedEclipseIntegration.setText("Advanced Eclipse Integration Settings");
    sctnAdvancedEclipseIntegration.setExpanded(true);

    Composite eclipseIntegrationComp = toolkit.createComposite(sctnAdvancedEclipseIntegration, SWT.NONE);
    toolkit.paintBordersFor(eclipseIntegrationComp);
    sctnAdvancedEclipseIntegration.setClient(eclipseIntegrationComp);
    // Two columns put the checkbox (grabbing width) and the right-aligned "Configure Proxy" link
    // on one row.
    eclipseIntegrationComp.setLayout(new GridLayout(2, false));

    createBindedCheckbox(
        eclipseIntegrationComp,
        getConfiguration().passProxySettings(),
        "Pass Eclipse proxy settings when launching with JRebel",
        "Enable this if your connection to the license server has to go through a proxy."
    )
        .setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));

    Hyperlink linkConfigureProxy = toolkit.createHyperlink(eclipseIntegrationComp, "Configure Proxy", SWT.NONE);
    linkConfigureProxy.setToolTipText("Open Network Connections Preferences");
    linkConfigureProxy.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    toolkit.paintBordersFor(linkConfigureProxy);
    linkConfigureProxy.addHyperlinkListener(new HyperlinkAdapter() {
      @Override
      public void linkActivated(HyperlinkEvent e) {
        // Opens the preference dialog preselected on Eclipse's network connections page, with this
        // page's shell as parent.
        PreferenceDialog prefDialog = PreferencesUtil.createPreferenceDialogOn(
            getShell(), "org.eclipse.ui.net.NetPreferences", new String[] {}, null
        );
        prefDialog.open();
      }
    });
  }

  private void createDebuggerSection(Composite column) {
    Section sctnDebuggerIntegration = toolkit.createSection(
        column, Section.TWISTIE | Section.TITLE_BAR
    );
    GridData gd_sctnDebuggerIntegration = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
    // The section's height is fixed by heightHint rather than computed from its content.
    gd_sctnDebuggerIntegration.heightHint = 143;
    sctnDebuggerIntegration.setLayoutData(gd_sctnDebuggerIntegration);
    toolkit.paintBordersFor(sctnDebuggerIntegration);
    sctnDebuggerIntegration.setText("Debugger Integration");
    sctnDebuggerIntegration.setExpanded(true);

    Composite debuggerComp = toolkit.createComposite(sctnDebuggerIntegration, SWT.NONE);
    toolkit.paintBordersFor(debuggerComp);
    sctnDebuggerIntegration.setClient(debuggerComp);
    debuggerComp.setLayout(new GridLayout(1, true));

    // The tooltip shows the full log path, built as the JRebel configuration directory plus the
    // platform separator plus "jrebel-eclipse-debugger.log".
    createBindedCheckbox(
        debuggerComp, prefsConfig.debugNewDebuggerLogging,
        "Enable VM debugger logging", String.format(
            "The log is stored in %s file. The new setting will not take effect until IDE restart.",
        	JRebelConfiguration.getConfigurationDirectory().getAbsolutePath() + File.separator + "jrebel-eclipse-debugger.log"
        )
    );

    Label lblNoteChangingDebugger = toolkit.createLabel(
        debuggerComp, "Note: changing debugger settings requires Eclipse restart", SWT.NONE
    );
    lblNoteChangingDebugger.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

    // Runs on every change of the debugger-logging option, on or off. The workbench restarts only
    // when RestartDialog.openQuestion returns true.
    IValueChangedListener<Boolean> restartListener = new IValueChangedListener<Boolean>() {
      @Override
      public void valueChanged(IOption<Boolean> option) {
        if (RestartDialog.openQuestion(getShell())) {
          PlatformUI.getWorkbench().restart();
        }
      }
    };
    // Registered in context, so the listener is dropped together with the bindings when the page
    // is disposed.
    OptionBinding.bindListener(context, prefsConfig.debugNewDebuggerLogging, restartListener);
  }

  private void createPrivacySection(Composite column) {
    Section sctnPrivacySettings = toolkit.createSection(
        column, Section.TWISTIE | Section.TITLE_BAR
    );
    sctnPrivacySettings.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
    toolkit.paintBordersFor(sctnPrivacySettings);
    sctnPrivacySettings.setText("Privacy Settings");
    sctnPrivacySettings.setExpanded(true);

    Composite privacyComp = toolkit.createComposite(sctnPrivacySettings, SWT.NONE);
    toolkit.paintBordersFor(privacyComp);
    sctnPrivacySettings.setClient(privacyComp);
    privacyComp.setLayout(new GridLayout(1, false));

    createBindedCheckbox(
        privacyComp, getConfiguration().statisticsEnabled(), "Gather && show personal time saved statistics"
    );
    createBindedCheckbox(
        privacyComp, getConfiguration().usageReportingEnabled(), "Report usage statistics to Example Vendor"
    );
  }

  private void createAgentSection(Composite column) {
    // Parented to the rightColumn field; the column argument is not used.
    Section sctnAgent = toolkit.createSection(
        rightColumn, Section.TWISTIE | Section.TITLE_BAR | Section.EXPANDED | Section.COMPACT
    );
    sctnAgent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    toolkit.paintBordersFor(sctnAgent);
    sctnAgent.setText("JRebel agent");
    sctnAgent.setExpanded(true);
    // The agent section reuses the view and its form. It is added to disposables so dispose()
    // tears it down explicitly before the page.
    OverviewSection overviewSection = new OverviewSection(sctnAgent, SWT.WRAP, configView, configView.getForm());
    sctnAgent.setClient(overviewSection);
    disposables.add(overviewSection);
  }

  private void createNotificationsSection(Composite column) {
    Section sctnNotifications = toolkit
        .createSection(column, Section.TWISTIE | Section.TITLE_BAR);
    sctnNotifications.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
    toolkit.paintBordersFor(sctnNotifications);

    sctnNotifications.setText("Eclipse Notifications");
    sctnNotifications.setExpanded(true);

    Composite notificationsComp = toolkit.createComposite(sctnNotifications, SWT.NONE);
    toolkit.paintBordersFor(notificationsComp);
    sctnNotifications.setClient(notificationsComp);
    notificationsComp.setLayout(new GridLayout(1, false));

    // Both checkboxes bind to PreferenceConfiguration options rather than JRebel configuration
    // options.
    createBindedCheckbox(notificationsComp, prefsConfig.showNotifications, "Allow popup notifications");
    createBindedCheckbox(
        notificationsComp, prefsConfig.preLaunchCheck,
        "Prompt to launch with JRebel agent for JRebel-enabled applications"
    );
  }

  private Button createBindedCheckbox(Composite parent, IOption<Boolean> bindedOption, String text) {
    // Passes a null tooltip, which leaves the checkbox without one.
    return createBindedCheckbox(parent, bindedOption, text, null);
  }

  /**
   * The text, tooltip and binding are applied in that order. The caller gets the button back only
   * to set layout data.
   */
  private Button createBindedCheckbox(Composite parent, IOption<Boolean> bindedOption, String text, String tooltipText) {
    Button btn = new Button(parent, SWT.CHECK);
    toolkit.adapt(btn, true, true);

    btn.setText(text);
    btn.setToolTipText(tooltipText);
    // The binding is registered in the page's context, so the page's dispose listener releases
    // it.
    OptionBinding.bind(context, btn, bindedOption);
    return btn;
  }

  public JRebelConfiguration getConfiguration() {
    // Delegates on every call, so the page always uses the view's current configuration object.
    return configView.getConfiguration();
  }

  /**
   * The owned composites go first, then the page itself, whose dispose listener drops the bindings.
   */
  @Override
  public void dispose() {
    for (Composite disposable : disposables)
      disposable.dispose();
    super.dispose();
  }

  public void addCustomListener(ChangeListener lis) {
    // LinkedList.add allows duplicates, so a listener added twice is notified twice. remove drops
    // only the first occurrence.
    customChangeListeners.add(lis);
  }

  public void removeCustomListener(ChangeListener lis) {
    customChangeListeners.remove(lis);
  }

  private void notifyCustomListeners() {
    // Notifies in registration order. Adding or removing a listener during this loop throws
    // ConcurrentModificationException.
    for (ChangeListener lis : customChangeListeners) {
      lis.stateChanged(new ChangeEvent(this));
    }
  }
}
