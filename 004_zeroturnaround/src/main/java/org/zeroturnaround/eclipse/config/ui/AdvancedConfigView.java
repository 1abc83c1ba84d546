/*
 * Builds the Advanced tab as one form with three sections: logging options, privacy switches, and
 * an editable table of custom key/value properties. Checkbox, radio and file controls are wired
 * through OptionBinding to options of the default JRebelConfiguration, and each binding is
 * recorded in one BindingContext that is unbound when this composite is disposed. The
 * custom-properties table reads the configuration's property list on every refresh. Each add,
 * remove or cell edit changes the configuration first and then notifies the ChangeListeners
 * registered on this view.
 */
package org.zeroturnaround.eclipse.config.ui;

import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.wb.swt.ResourceManager;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.config.components.BindingContext;
import org.zeroturnaround.eclipse.config.components.FileSelectionComponent;
import org.zeroturnaround.eclipse.config.components.OptionBinding;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.config.LogLevel;
import org.zeroturnaround.jrebel.client.config.Property;

/**
 * Content for JRebel Config Centre Advanced tab.
 */
public class AdvancedConfigView extends Composite {
  
  private static final String URL_SENDING_LOG = "http://vendor.example/sending-log/?source=eclipse-config";
  /**
   * Display.getCurrent() is only non-null on the UI thread, so this view has to be constructed
   * there. The toolkit is disposed together with the composite in the dispose listener.
   */
  private final FormToolkit toolkit = new FormToolkit(Display.getCurrent());
  private Form frmJrebelConfigCentre;
  private Table table;
  private FileSelectionComponent fileLogLocation;
  /**
   * Every OptionBinding call below receives this context, so a single unbindAll removes all option
   * listeners this view added.
   */
  private BindingContext bindingContext;
  private TableViewer tableViewer;
  /**
   * A plain list: registering the same listener twice gives two callbacks, and removal drops one
   * occurrence at a time.
   */
  private LinkedList<ChangeListener> customChangeListeners = new LinkedList<ChangeListener>();

  
  public AdvancedConfigView(Composite parent, int style) {
    super(parent, style);
    // Must be assigned before any OptionBinding call below and before the dispose listener can
    // run, since both use it.
    bindingContext = new BindingContext();
    
    addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        // SWT disposes children without calling dispose(), so option listeners are removed here,
        // before the child controls are disposed; option changes never reach disposed widgets.
        bindingContext.unbindAll();
        toolkit.dispose();
      }
    });

    toolkit.adapt(this);
    toolkit.paintBordersFor(this);
    setLayout(new FillLayout(SWT.HORIZONTAL));
    
    frmJrebelConfigCentre = toolkit.createForm(this);
    frmJrebelConfigCentre.setImage(ResourceManager.getPluginImage("org.zeroturnaround.eclipse.config", "icons/jrebel_16x16.png"));
    toolkit.paintBordersFor(frmJrebelConfigCentre);
    toolkit.decorateFormHeading(frmJrebelConfigCentre);
    frmJrebelConfigCentre.setText("JRebel Config Centre: Advanced");
    // Two equal-width columns: the logging and privacy sections sit side by side, and the
    // custom-properties section further down spans both.
    GridLayout gridLayout = new GridLayout(2, true);
    gridLayout.horizontalSpacing = 10;
    frmJrebelConfigCentre.getBody().setLayout(gridLayout);
    
    Section sctnLogging = toolkit.createSection(frmJrebelConfigCentre.getBody(), Section.TWISTIE | Section.TITLE_BAR);
    sctnLogging.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
    toolkit.paintBordersFor(sctnLogging);
    sctnLogging.setText("Logging");
    sctnLogging.setExpanded(true);
    
    Composite loggingComp = toolkit.createComposite(sctnLogging, SWT.NONE);
    toolkit.paintBordersFor(loggingComp);
    sctnLogging.setClient(loggingComp);
    GridLayout gl_loggingComp = new GridLayout(1, false);
    gl_loggingComp.marginWidth = 0;
    gl_loggingComp.marginHeight = 0;
    gl_loggingComp.horizontalSpacing = 0;
    loggingComp.setLayout(gl_loggingComp);
    
    Composite logDetailsComp = toolkit.createComposite(loggingComp, SWT.NONE);
    logDetailsComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    toolkit.paintBordersFor(logDetailsComp);
    // Five columns: the level label, the three radios and the performance checkbox fill the first
    // row. An empty label then takes column one of the second row, and the console checkbox spans
    // the other four.
    logDetailsComp.setLayout(new GridLayout(5, false));
    
    toolkit.createLabel(logDetailsComp, "Logging Level", SWT.NONE);
    
    Button btnOff = new Button(logDetailsComp, SWT.RADIO);
    toolkit.adapt(btnOff, true, true);
    btnOff.setText("Off");
    
    Button btnDebug = new Button(logDetailsComp, SWT.RADIO);
    toolkit.adapt(btnDebug, true, true);
    btnDebug.setText("Debug");
    
    Button btnTrace = new Button(logDetailsComp, SWT.RADIO);
    toolkit.adapt(btnTrace, true, true);
    btnTrace.setText("Trace");
    // Off, Debug and Trace are handed over in that display order, and the binding is kept in
    // bindingContext so it is removed on dispose.
    OptionBinding.bindRadioToEnum(
        bindingContext,
        LogLevel.class,
        getConfiguration().logLevel(),
        btnOff,
        btnDebug,
        btnTrace
    );
    
    Button btnPerformanceLogslow = new Button(logDetailsComp, SWT.CHECK);
    toolkit.adapt(btnPerformanceLogslow, true, true);
    btnPerformanceLogslow.setText("Performance log (slow)");
    OptionBinding.bind(bindingContext, btnPerformanceLogslow, getConfiguration().performanceLogging());
    
    // Placeholder that fills the first column, so the following checkbox starts under the radio
    // buttons instead of under the label.
    new Label(logDetailsComp, SWT.NONE);
    
    Button btnShowJrebelMessasges = new Button(logDetailsComp, SWT.CHECK);
    btnShowJrebelMessasges.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1));
    toolkit.adapt(btnShowJrebelMessasges, true, true);
    btnShowJrebelMessasges.setText("Show JRebel messages in standard output");
    OptionBinding.bind(bindingContext, btnShowJrebelMessasges, getConfiguration().consoleLogging());
    
    Composite logLocationComp = toolkit.createComposite(loggingComp, SWT.NONE);
    logLocationComp.setLayout(new GridLayout(3, false));
    logLocationComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    toolkit.paintBordersFor(logLocationComp);
    
    toolkit.createLabel(logLocationComp, "Log File");
    
    fileLogLocation = new FileSelectionComponent(logLocationComp, SWT.NONE);
    fileLogLocation.setFileNameWhenEmpty("jrebel.log");
    fileLogLocation.setFilterNames(new String[] {"JRebel log file (jrebel.log, *.*)"});
    fileLogLocation.setFilterExtensions(new String[] {"*.*"});
    fileLogLocation.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    toolkit.adapt(fileLogLocation);
    toolkit.paintBordersFor(fileLogLocation);
    OptionBinding.bind(bindingContext, fileLogLocation, getConfiguration().logFile());
    
    ImageHyperlink mghprlnkSetToDefault = toolkit.createImageHyperlink(logLocationComp, SWT.NONE);
    mghprlnkSetToDefault.addHyperlinkListener(new HyperlinkAdapter() {
      @Override
      public void linkActivated(HyperlinkEvent e) {
        // Only the field's text is set here, to the absolute path of the logFile option's default.
        // No setter is called on the option itself.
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
      public void linkActivated(HyperlinkEvent e) {
        try {
          // The page opens in the workbench's external browser. Any failure from building the URL
          // or opening it is caught and handed to RebelLog.newErrorStatus, so the click never
          // throws into the SWT event loop.
          IWorkbenchBrowserSupport browser = PlatformUI.getWorkbench().getBrowserSupport();
          IWebBrowser extBrowser = browser.getExternalBrowser();
          extBrowser.openURL(new URL(URL_SENDING_LOG));
        } catch (Exception e1) {
          RebelLog.newErrorStatus("Unable to open the browser", e1);
        }
      }
    });
    toolkit.paintBordersFor(hprlnkHelpWithSending);
    
    Section sctnPrivacySettings = toolkit.createSection(frmJrebelConfigCentre.getBody(), Section.TWISTIE | Section.TITLE_BAR);
    sctnPrivacySettings.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
    toolkit.paintBordersFor(sctnPrivacySettings);
    sctnPrivacySettings.setText("Privacy Settings");
    sctnPrivacySettings.setExpanded(true);
    
    Composite privacyComp = toolkit.createComposite(sctnPrivacySettings, SWT.NONE);
    toolkit.paintBordersFor(privacyComp);
    sctnPrivacySettings.setClient(privacyComp);
    privacyComp.setLayout(new GridLayout(1, false));
    
    Button btnStatsEnabled = new Button(privacyComp, SWT.CHECK);
    toolkit.adapt(btnStatsEnabled, true, true);
    // In SWT button text a single ampersand marks a mnemonic, so the doubled one shows a literal
    // ampersand.
    btnStatsEnabled.setText("Gather && show personal time saved statistics");
    OptionBinding.bind(bindingContext, btnStatsEnabled, getConfiguration().statisticsEnabled());
    
    Button btnReport = new Button(privacyComp, SWT.CHECK);
    toolkit.adapt(btnReport, true, true);
    btnReport.setText("Report anonymous usage statistics to Example Software");
    OptionBinding.bind(bindingContext, btnReport, getConfiguration().usageReportingEnabled());
    
    Button btnEnableUpdateChecks = new Button(privacyComp, SWT.CHECK);
    toolkit.adapt(btnEnableUpdateChecks, true, true);
    btnEnableUpdateChecks.setText("Enable update checks on startup");
    OptionBinding.bind(bindingContext, btnEnableUpdateChecks, getConfiguration().updateChecksEnabled());
    
    Section sctnAdvancedCustom = toolkit.createSection(frmJrebelConfigCentre.getBody(), Section.TWISTIE | Section.TITLE_BAR);
    // Spans both columns and grabs spare vertical space, so the properties table takes the
    // remaining height of the form.
    sctnAdvancedCustom.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1));
    toolkit.paintBordersFor(sctnAdvancedCustom);
    sctnAdvancedCustom.setText("Advanced / Custom Properties");
    sctnAdvancedCustom.setExpanded(true);
    
    Composite advancedComp = toolkit.createComposite(sctnAdvancedCustom, SWT.NONE);
    toolkit.paintBordersFor(advancedComp);
    sctnAdvancedCustom.setClient(advancedComp);
    advancedComp.setLayout(new GridLayout(2, false));
    
    tableViewer = new TableViewer(advancedComp, SWT.BORDER | SWT.FULL_SELECTION);
    tableViewer.setContentProvider(new IStructuredContentProvider() {
      public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      }
      
      public void dispose() {
      }
      
      // The input element is ignored, and the configuration's list is read again on every refresh.
      // As a result, refresh alone picks up properties added or removed through the configuration.
      public Object[] getElements(Object inputElement) {
        List<Property> properties = getConfiguration().getCustomProperties();
        return properties.toArray(new Object[properties.size()]);
      }
    });
    table = tableViewer.getTable();
    // Spans two rows so that the Add and Remove buttons stack in the second column next to the
    // table.
    table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
    toolkit.adapt(table);
    toolkit.paintBordersFor(table);
    table.setHeaderVisible(true);
    table.setLinesVisible(true);
    
    TableViewerColumn tableViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
    tableViewerColumn.setLabelProvider(new ColumnLabelProvider() {
      @Override
      public String getText(Object element) {
        return ((Property) element).getKey();
      }
    });
    
    TableColumn tblclmnProperty = tableViewerColumn.getColumn();
    tblclmnProperty.setWidth(250);
    tblclmnProperty.setText("Property");
    
    TableViewerColumn tableViewerColumnValue = new TableViewerColumn(tableViewer, SWT.NONE);
    tableViewerColumnValue.setLabelProvider(new ColumnLabelProvider() {
      @Override
      public String getText(Object element) {
        return ((Property) element).getValue();
      }
    });
    
    TableColumn tblclmnValue = tableViewerColumnValue.getColumn();
    tblclmnValue.setWidth(500);
    tblclmnValue.setText("Value");
    
    // The two editors and the two property names follow the column order, key then value. modify
    // and getValue compare against exactly these strings.
    tableViewer.setCellEditors(new CellEditor[] { new TextCellEditor(table), new TextCellEditor(table) });
    tableViewer.setColumnProperties(new String[] { "key", "value" });
    tableViewer.setCellModifier(new ICellModifier() {
      public void modify(Object element, String property, Object value) {
        // JFace passes modify the TableItem rather than the element it passes to getValue and
        // canModify, so the Property is unwrapped through getData.
        TableItem item = (TableItem) element;
        Property prop = (Property) item.getData();
        if ("value".equals(property)) {
          prop.setValue((String) value);
        }
        if ("key".equals(property)) {
          prop.setKey((String) value);
        }
        // Refreshing only the edited element updates that row's labels without reloading the whole
        // list.
        tableViewer.refresh(prop);
        
        // Listeners are told after every committed edit, even when the new text equals the old
        // one.
        notifyCustomListeners();
      }
      
      public Object getValue(Object element, String property) {
        Property prop = (Property) element;
        // Any property name other than "value" yields the key, matching the key column's editor.
        return "value".equals(property) ? prop.getValue() : prop.getKey();
      }
      
      public boolean canModify(Object element, String property) {
        // Every cell of every row can be edited, including the key column.
        return true;
      }
    });
    
    Button btnAdd = toolkit.createButton(advancedComp, "Add", SWT.NONE);
    btnAdd.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // The configuration creates and stores the new property with placeholder key and value.
        Property newProp = getConfiguration().addCustomProperty("New Property", "New Value");
        // The full refresh must come first: the viewer needs a row for newProp before editElement
        // can open an editor on it. Column 0 starts the edit on the key.
        tableViewer.refresh();
        tableViewer.editElement(newProp, 0);
        notifyCustomListeners();
      }
    });
    btnAdd.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
    
    Button btnRemove = toolkit.createButton(advancedComp, "Remove", SWT.NONE);
    btnRemove.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Only the first selected element is removed. The table is created without SWT.MULTI, so a
        // selection holds at most one row anyway.
        IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
        if (!sel.isEmpty()) {
          Object prop = sel.getFirstElement();
          getConfiguration().removeCustomProperty((Property) prop);
          tableViewer.refresh();
          notifyCustomListeners();
        }
      }
    });
    btnRemove.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
    
    // Sets the first input and triggers the initial fill. Rows still come from getElements, not
    // from this list argument.
    tableViewer.setInput(getConfiguration().getCustomProperties());

    
  }

  /**
   * No field caches the configuration, so every lookup in this class goes through
   * JRebelConfiguration.getDefault() again.
   */
  public JRebelConfiguration getConfiguration() {
    return JRebelConfiguration.getDefault();
  }
  
  /**
   * Exposes the form heading's toolbar so that the host view can add its own actions to it.
   */
  public IContributionManager getToolBarManager() {
    return frmJrebelConfigCentre.getToolBarManager();
  }
  
  /**
   * These listeners fire only for changes to the custom-properties table. The bound option
   * controls do not notify them.
   */
  public void addCustomListener(ChangeListener lis) {
    customChangeListeners.add(lis);
  }

  public void removeCustomListener(ChangeListener lis) {
    customChangeListeners.remove(lis);
  }
  
  private void notifyCustomListeners() {
    for (ChangeListener lis : customChangeListeners) {
      // Each listener gets a fresh event whose source is this view, and listeners are called in
      // registration order on the thread handling the UI event.
      lis.stateChanged(new ChangeEvent(this));
    }
  }
}
