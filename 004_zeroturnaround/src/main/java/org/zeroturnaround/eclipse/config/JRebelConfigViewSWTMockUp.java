/*
 * Builds one Eclipse Forms editor page of fixed widgets and sample text, in two columns of
 * collapsible sections: servers and projects on the left; software updates, logging options and
 * statistics on the right. Eclipse calls createFormContent when the page's control is made, and
 * that single method builds the whole widget tree. Sections sit on the form body through FormData
 * attachments, mostly fixed pixel offsets. Inner blocks use FormLayout, GridLayout, FillLayout or
 * absolute bounds. A section must exist before any FormData attaches to it, so creation order
 * follows those references.
 */
package org.zeroturnaround.eclipse.config;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Editor page whose content is all built in createFormContent; its only state is three widget
 * references set there.
 */
public class JRebelConfigViewSWTMockUp extends FormPage {

  /**
   * Entry field beside the "Default location" radio; null until createFormContent runs, then
   * disposed with the rest of the widget tree.
   */
  private Text  txtCjrebeljrebellog;
  /**
   * Entry field beside the "Custom location" radio; same lifecycle as the field above.
   */
  private Text  text;
  /**
   * Table shown as the Servers section client; set in createFormContent and null before it.
   */
  private Table table;

  /**
   * Creates the page with no owning editor; id and title go straight to FormPage.
   */
  public JRebelConfigViewSWTMockUp(String id, String title) {
    super(id, title);
  }
  /**
   * Creates the page inside a multi-page FormEditor, which FormPage keeps as the page's editor.
   */
  public JRebelConfigViewSWTMockUp(FormEditor editor, String id, String title) {
    super(editor, id, title);
  }
  /**
   * FormPage calls this while creating the page's control. Every widget is created here, parented
   * to the form body or its descendants, so disposing the form disposes them all.
   */
  @Override
  protected void createFormContent(IManagedForm managedForm) {
    FormToolkit toolkit = managedForm.getToolkit();
    ScrolledForm form = managedForm.getForm();
    form.setText("JRebel Control Centre");
    Composite body = form.getBody();
    // Styles the header that shows the title set above.
    toolkit.decorateFormHeading(form.getForm());
    toolkit.paintBordersFor(body);
    // This is the same composite as body. With FormLayout, a FormAttachment(0, n) places an edge n
    // pixels from the body's top or left. The left column runs from x 5 to 511, the right from 516
    // to 1022, leaving a 5 px gap.
    managedForm.getForm().getBody().setLayout(new FormLayout());

    //Servers
    Section sctnServers = managedForm.getToolkit().createSection(managedForm.getForm().getBody(), Section.TWISTIE | Section.TITLE_BAR);
    // Servers is the anchor of the left column; the Projects attachments below are relative to it.
    FormData fd_sctnServers = new FormData();
    fd_sctnServers.right = new FormAttachment(0, 511);
    fd_sctnServers.top = new FormAttachment(0, 5);
    fd_sctnServers.left = new FormAttachment(0, 5);
    sctnServers.setLayoutData(fd_sctnServers);
    managedForm.getToolkit().paintBordersFor(sctnServers);
    sctnServers.setText("Servers");
    sctnServers.setExpanded(true);

    Section sctnProjects = managedForm.getToolkit().createSection(managedForm.getForm().getBody(), Section.TWISTIE | Section.TITLE_BAR);
    FormData fd_sctnProjects = new FormData();
    // Projects sits 6 px below Servers with its left edge aligned. Its right edge is filled in
    // later, and the FormData is applied only once complete.
    fd_sctnProjects.top = new FormAttachment(sctnServers, 6);
    fd_sctnProjects.left = new FormAttachment(sctnServers, 0, SWT.LEFT);

    //Server Table
    TableViewer tableViewer = new TableViewer(sctnServers, SWT.BORDER | SWT.FULL_SELECTION);
    table = tableViewer.getTable();
    table.setLinesVisible(true);
    table.setHeaderVisible(true);
    managedForm.getToolkit().paintBordersFor(table);
    // The twistie shows or hides this client when the section is expanded or collapsed.
    sctnServers.setClient(table);

    // Two 100 px columns; headers and grid lines are on, as set above.
    TableViewerColumn tableViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
    TableColumn tblclmnServer = tableViewerColumn.getColumn();
    tblclmnServer.setWidth(100);
    tblclmnServer.setText("Server");

    TableViewerColumn tableViewerColumnJrebel = new TableViewerColumn(tableViewer, SWT.NONE);
    TableColumn tblclmnJrebel = tableViewerColumnJrebel.getColumn();
    tblclmnJrebel.setWidth(100);
    tblclmnJrebel.setText("JRebel");

    //Projects
    fd_sctnProjects.right = new FormAttachment(0, 511);
    sctnProjects.setLayoutData(fd_sctnProjects);
    managedForm.getToolkit().paintBordersFor(sctnProjects);
    sctnProjects.setText("Projects");
    sctnProjects.setExpanded(true);
    
    //Project Tree
    Composite composite = managedForm.getToolkit().createComposite(sctnProjects, SWT.NONE);
    managedForm.getToolkit().paintBordersFor(composite);
    sctnProjects.setClient(composite);
    composite.setLayout(new FillLayout(SWT.HORIZONTAL));
    
    // SWT.CHECK gives every tree item its own check box.
    Tree tree = managedForm.getToolkit().createTree(composite, SWT.CHECK);
    tree.setHeaderVisible(true);
    tree.setLinesVisible(true);
    managedForm.getToolkit().paintBordersFor(tree);
    
    // Two top-level rows; each item gets one string per column, project name first.
    TreeItem trtmMyStandaloneApp = new TreeItem(tree, SWT.NONE);
    trtmMyStandaloneApp.setText(new String[] {"MyStandaloneApp", "true"});
    
    TreeItem trtmTrue = new TreeItem(tree, SWT.NONE);
    trtmTrue.setText(new String[] {"My Project", "true"});
    
    TreeItem treeItem = new TreeItem(trtmTrue, SWT.NONE);
    treeItem.setText(new String[] {"my-ear", "true"});
    treeItem.setExpanded(true);
    // Expanding "My Project" makes its child row "my-ear" visible when the page opens.
    trtmTrue.setExpanded(true);
    
    // The columns are 212 + 50 = 262 px wide; the second column cannot be resized.
    TreeColumn trclmnProject = new TreeColumn(tree, SWT.NONE);
    trclmnProject.setWidth(212);
    trclmnProject.setText("Project");
    
    TreeColumn trclmnJrebel = new TreeColumn(tree, SWT.NONE);
    trclmnJrebel.setResizable(false);
    trclmnJrebel.setWidth(50);
    trclmnJrebel.setText("JRebel");
    

    //JRebel Software & Updates
    Section sctnJrebelSoftware = managedForm.getToolkit().createSection(managedForm.getForm().getBody(), Section.TWISTIE | Section.TITLE_BAR);
    FormData fd_sctnJrebelSoftware = new FormData();
    // Right column: x 516 to 1022, top at 5 so it lines up with the top of Servers.
    fd_sctnJrebelSoftware.right = new FormAttachment(0, 1022);
    fd_sctnJrebelSoftware.top = new FormAttachment(0, 5);
    fd_sctnJrebelSoftware.left = new FormAttachment(0, 516);
    sctnJrebelSoftware.setLayoutData(fd_sctnJrebelSoftware);
    managedForm.getToolkit().paintBordersFor(sctnJrebelSoftware);
    // A doubled ampersand shows one literal "&" instead of marking a mnemonic.
    sctnJrebelSoftware.setText("JRebel Software && Updates");
    sctnJrebelSoftware.setExpanded(true);

    //Software and Updates
    Composite softwareAndUpdatesComp = managedForm.getToolkit().createComposite(sctnJrebelSoftware, SWT.NONE);
    managedForm.getToolkit().paintBordersFor(softwareAndUpdatesComp);
    sctnJrebelSoftware.setClient(softwareAndUpdatesComp);
    // Three blocks are stacked by fixed y offsets: the update box 0–88, version choice from 88,
    // older versions 176–220, each 494 px wide.
    softwareAndUpdatesComp.setLayout(new FormLayout());

    //Update Available
    Composite updateAvailableComp = managedForm.getToolkit().createComposite(softwareAndUpdatesComp, SWT.NONE);
    FormData fd_updateAvailableComp = new FormData();
    // The box is pinned to 0–88 px high, whatever its contents need.
    fd_updateAvailableComp.bottom = new FormAttachment(0, 88);
    fd_updateAvailableComp.right = new FormAttachment(0, 494);
    fd_updateAvailableComp.top = new FormAttachment(0);
    fd_updateAvailableComp.left = new FormAttachment(0);
    updateAvailableComp.setLayoutData(fd_updateAvailableComp);
    // Box, form text and hyperlink share one system colour id, so they read as one panel; the
    // button keeps its own colours.
    updateAvailableComp.setBackground(SWTResourceManager.getColor(29));
    managedForm.getToolkit().paintBordersFor(updateAvailableComp);
    FormLayout fl_updateAvailableComp = new FormLayout();
    // 10 px margin on the left, and 10 px at top and bottom.
    fl_updateAvailableComp.marginLeft = 10;
    fl_updateAvailableComp.marginHeight = 10;
    updateAvailableComp.setLayout(fl_updateAvailableComp);

    FormText formText = managedForm.getToolkit().createFormText(updateAvailableComp, false);
    formText.setBackground(SWTResourceManager.getColor(29));

    FormData fd_formText = new FormData();
    fd_formText.top = new FormAttachment(0);
    formText.setLayoutData(fd_formText);
    managedForm.getToolkit().paintBordersFor(formText);
    // parseTags=true reads the string as form markup with <p> and <li>; expandURLs=false leaves
    // bare URLs as plain text. The \r\n breaks are only whitespace inside the markup.
    formText.setText("<form>\r\n<p><b>Update (5.0.1) is available! What's new:</b></p>\r\n<li>Added remote update support (beta)</li>\r\n<li>Added JBoss 7.1 support</li>\r\n</form>", true, false);

    Button btnInstallUpdate = managedForm.getToolkit().createButton(updateAvailableComp, "Install Update", SWT.NONE);
    FormData fd_btnInstallUpdate = new FormData();
    // Button top aligned with the text; FormAttachment(100, -10) puts its right edge 10 px in from
    // the box's right edge.
    fd_btnInstallUpdate.top = new FormAttachment(formText, 0, SWT.TOP);
    fd_btnInstallUpdate.right = new FormAttachment(100, -10);
    btnInstallUpdate.setLayoutData(fd_btnInstallUpdate);

    Hyperlink hprlnkSeeFullRelease = managedForm.getToolkit().createHyperlink(updateAvailableComp, "See full release notes", SWT.NONE);
    hprlnkSeeFullRelease.setBackground(SWTResourceManager.getColor(29));
    FormData fd_hprlnkSeeFullRelease = new FormData();
    // Hyperlink 6 px below the button, right edges aligned.
    fd_hprlnkSeeFullRelease.top = new FormAttachment(btnInstallUpdate, 6);
    fd_hprlnkSeeFullRelease.right = new FormAttachment(btnInstallUpdate, 0, SWT.RIGHT);
    hprlnkSeeFullRelease.setLayoutData(fd_hprlnkSeeFullRelease);
    managedForm.getToolkit().paintBordersFor(hprlnkSeeFullRelease);

    //Select JRebel Comp
    Composite selectJRebelComp = managedForm.getToolkit().createComposite(softwareAndUpdatesComp, SWT.NONE);
    FormData fd_selectJRebelComp = new FormData();
    fd_selectJRebelComp.right = new FormAttachment(0, 494);
    // Starts at y 88, exactly where the update box ends. No bottom is set, so its height is its
    // preferred size.
    fd_selectJRebelComp.top = new FormAttachment(0, 88);
    fd_selectJRebelComp.left = new FormAttachment(0);
    selectJRebelComp.setLayoutData(fd_selectJRebelComp);
    managedForm.getToolkit().paintBordersFor(selectJRebelComp);
    // A single GridLayout column stacks the label and the radios vertically.
    selectJRebelComp.setLayout(new GridLayout(1, false));

    managedForm.getToolkit().createLabel(selectJRebelComp, "Select the JRebel version to use by default", SWT.NONE);

    // Radios with the same parent form one group: selecting one clears the others. The first
    // starts selected.
    Button btnJrebelfinal = new Button(selectJRebelComp, SWT.RADIO);
    btnJrebelfinal.setSelection(true);
    managedForm.getToolkit().adapt(btnJrebelfinal, true, true);
    btnJrebelfinal.setText("JRebel 5.0.0.final (embedded)");

    Button btnJrebelnightly = new Button(selectJRebelComp, SWT.RADIO);
    managedForm.getToolkit().adapt(btnJrebelnightly, true, true);
    btnJrebelnightly.setText("JRebel 5.1.0.NIGHTLY-20120505");

    Button btnJrebel = new Button(selectJRebelComp, SWT.RADIO);
    btnJrebel.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
      }
    });
    managedForm.getToolkit().adapt(btnJrebel, true, true);
    btnJrebel.setText("JRebel 4.6.2.final (embedded)");

    Composite olderVersionsComp = managedForm.getToolkit().createComposite(softwareAndUpdatesComp, SWT.NONE);
    FormData fd_olderVersionsComp = new FormData();
    // Left edge follows the update box; fixed top 176 and bottom 220 make it 44 px tall. This
    // assumes the version block above fits in 88 px.
    fd_olderVersionsComp.left = new FormAttachment(updateAvailableComp, 0, SWT.LEFT);
    fd_olderVersionsComp.bottom = new FormAttachment(0, 220);
    fd_olderVersionsComp.right = new FormAttachment(0, 494);
    fd_olderVersionsComp.top = new FormAttachment(0, 176);
    olderVersionsComp.setLayoutData(fd_olderVersionsComp);
    managedForm.getToolkit().paintBordersFor(olderVersionsComp);
    FormLayout fl_olderVersionsComp = new FormLayout();
    olderVersionsComp.setLayout(fl_olderVersionsComp);

    Hyperlink hprlnkOlderVersions = managedForm.getToolkit().createHyperlink(olderVersionsComp, "Older versions", SWT.NONE);
    FormData fd_hprlnkOlderVersions = new FormData();
    fd_hprlnkOlderVersions.top = new FormAttachment(0);
    fd_hprlnkOlderVersions.left = new FormAttachment(0, 10);
    hprlnkOlderVersions.setLayoutData(fd_hprlnkOlderVersions);
    managedForm.getToolkit().paintBordersFor(hprlnkOlderVersions);

    FormText formTextNightly = managedForm.getToolkit().createFormText(olderVersionsComp, false);
    FormData fd_formTextNightly = new FormData();
    fd_formTextNightly.top = new FormAttachment(hprlnkOlderVersions, 0, SWT.TOP);
    // Right edge 146 px in from the right, leaving room for the button pinned at 10 px in; top
    // aligned with the hyperlink.
    fd_formTextNightly.right = new FormAttachment(100, -146);
    formTextNightly.setLayoutData(fd_formTextNightly);
    managedForm.getToolkit().paintBordersFor(formTextNightly);
    // Same parse flags as the update text, so the <br/> becomes a line break.
    formTextNightly.setText("<form>\r\nCurrent nightly<br/>\r\n5.1.0.NIGHTLY-20120505\r\n</form>", true, false);

    Button btnInstallNightly = managedForm.getToolkit().createButton(olderVersionsComp, "Install Nightly", SWT.NONE);
    FormData fd_btnInstallNightly = new FormData();
    fd_btnInstallNightly.top = new FormAttachment(hprlnkOlderVersions, 0, SWT.TOP);
    fd_btnInstallNightly.right = new FormAttachment(100, -10);
    btnInstallNightly.setLayoutData(fd_btnInstallNightly);

    //Configure Logging
    Section sctnConfigureLogging = managedForm.getToolkit().createSection(managedForm.getForm().getBody(), Section.TWISTIE | Section.TITLE_BAR);
    FormData fd_sctnConfigureLogging = new FormData();
    // 6 px below the software section, with both edges aligned to it, so it also spans 516–1022.
    fd_sctnConfigureLogging.right = new FormAttachment(sctnJrebelSoftware, 0, SWT.RIGHT);
    fd_sctnConfigureLogging.top = new FormAttachment(sctnJrebelSoftware, 6);
    fd_sctnConfigureLogging.left = new FormAttachment(sctnJrebelSoftware, 0, SWT.LEFT);
    sctnConfigureLogging.setLayoutData(fd_sctnConfigureLogging);
    managedForm.getToolkit().paintBordersFor(sctnConfigureLogging);
    sctnConfigureLogging.setText("Configure Logging");
    sctnConfigureLogging.setExpanded(true);

    //Statistics && Sharing
    Section sctnStatisticsSharing = managedForm.getToolkit().createSection(managedForm.getForm().getBody(), Section.TWISTIE | Section.TITLE_BAR);
    // The statistics FormData is built here and attached to the logging section, but applied only
    // after the logging content is built.
    FormData fd_sctnStatisticsSharing = new FormData();
    fd_sctnStatisticsSharing.top = new FormAttachment(sctnConfigureLogging, 12);
    fd_sctnStatisticsSharing.right = new FormAttachment(sctnJrebelSoftware, 0, SWT.RIGHT);
    fd_sctnStatisticsSharing.left = new FormAttachment(sctnJrebelSoftware, 0, SWT.LEFT);

    Composite configureLoggingComp = managedForm.getToolkit().createComposite(sctnConfigureLogging, SWT.NONE);
    sctnConfigureLogging.setClient(configureLoggingComp);
    managedForm.getToolkit().paintBordersFor(configureLoggingComp);
    configureLoggingComp.setLayout(new FormLayout());

    Composite logLocationComp = managedForm.getToolkit().createComposite(configureLoggingComp, SWT.NONE);
    FormData fd_logLocationComp = new FormData();
    // The location block stretches to 10 px short of the client's right edge.
    fd_logLocationComp.right = new FormAttachment(100, -10);
    fd_logLocationComp.top = new FormAttachment(0, 3);
    fd_logLocationComp.left = new FormAttachment(0, 3);
    logLocationComp.setLayoutData(fd_logLocationComp);
    managedForm.getToolkit().paintBordersFor(logLocationComp);
    // Two columns: each row is a radio followed by its entry field.
    logLocationComp.setLayout(new GridLayout(2, false));

    // These two radios form their own group because they share logLocationComp, apart from the
    // log-level radios.
    Button btnDefaultLocation = new Button(logLocationComp, SWT.RADIO);
    btnDefaultLocation.setSelection(true);
    btnDefaultLocation.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
      }
    });
    managedForm.getToolkit().adapt(btnDefaultLocation, true, true);
    btnDefaultLocation.setText("Default location");

    txtCjrebeljrebellog = new Text(logLocationComp, SWT.BORDER);
    // FILL with grab-horizontal lets the field take all width left after the radio.
    txtCjrebeljrebellog.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    txtCjrebeljrebellog.setText("C:\\jrebel\\jrebel.log");
    managedForm.getToolkit().adapt(txtCjrebeljrebellog, true, true);

    Button btnCustomLocation = new Button(logLocationComp, SWT.RADIO);
    managedForm.getToolkit().adapt(btnCustomLocation, true, true);
    btnCustomLocation.setText("Custom location");

    text = new Text(logLocationComp, SWT.BORDER);
    text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    text.setText("C:\\jrebel\\jrebel.log");
    managedForm.getToolkit().adapt(text, true, true);


    Composite logLevelComp = managedForm.getToolkit().createComposite(configureLoggingComp, SWT.NONE);
    FormData fd_logLevelComp = new FormData();
    // Fixed at y 63, on the assumption that the location block above fits in that height.
    fd_logLevelComp.top = new FormAttachment(0, 63);
    fd_logLevelComp.left = new FormAttachment(0, 3);
    logLevelComp.setLayoutData(fd_logLevelComp);
    managedForm.getToolkit().paintBordersFor(logLevelComp);
    // Five columns: the label, three radios and the performance check fill row one. The next two
    // controls span all 5 columns, so each gets its own row.
    logLevelComp.setLayout(new GridLayout(5, false));

    Label lblLogLevel = managedForm.getToolkit().createLabel(logLevelComp, "Log Level", SWT.NONE);
    lblLogLevel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));

    // Off starts selected; Off, Debug and Trace are exclusive, while the check boxes toggle
    // independently.
    Button btnOff = new Button(logLevelComp, SWT.RADIO);
    btnOff.setSelection(true);
    btnOff.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
    managedForm.getToolkit().adapt(btnOff, true, true);
    btnOff.setText("Off");

    Button btnDebug = new Button(logLevelComp, SWT.RADIO);
    btnDebug.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
    managedForm.getToolkit().adapt(btnDebug, true, true);
    btnDebug.setText("Debug");

    Button btnTrace = new Button(logLevelComp, SWT.RADIO);
    btnTrace.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
    managedForm.getToolkit().adapt(btnTrace, true, true);
    btnTrace.setText("Trace");

    Button btnPerformanceLogslow = new Button(logLevelComp, SWT.CHECK);
    btnPerformanceLogslow.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
    managedForm.getToolkit().adapt(btnPerformanceLogslow, true, true);
    btnPerformanceLogslow.setText("Performance log (slow)");

    Button btnShowJrebelMessages = new Button(logLevelComp, SWT.CHECK);
    // A span of 5 puts this check box on its own row under the level controls.
    btnShowJrebelMessages.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 5, 1));
    managedForm.getToolkit().adapt(btnShowJrebelMessages, true, true);
    btnShowJrebelMessages.setText("Show JRebel messages in standard output");

    Hyperlink hprlnkHelpWithSending = managedForm.getToolkit().createHyperlink(logLevelComp, "Help with sending logs", SWT.NONE);
    hprlnkHelpWithSending.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 5, 1));
    managedForm.getToolkit().paintBordersFor(hprlnkHelpWithSending);
    // Applies the FormData built earlier, now that the section is placed 12 px below Configure
    // Logging.
    sctnStatisticsSharing.setLayoutData(fd_sctnStatisticsSharing);
    managedForm.getToolkit().paintBordersFor(sctnStatisticsSharing);
    sctnStatisticsSharing.setText("Statistics && Sharing");
    sctnStatisticsSharing.setExpanded(true);

    Composite statsAndShareComp = managedForm.getToolkit().createComposite(sctnStatisticsSharing, SWT.NONE);
    managedForm.getToolkit().paintBordersFor(statsAndShareComp);
    sctnStatisticsSharing.setClient(statsAndShareComp);
    // Two columns pair each caption label with its value.
    statsAndShareComp.setLayout(new GridLayout(2, false));

    managedForm.getToolkit().createLabel(statsAndShareComp, "Avg. redeploy time", SWT.NONE);

    Composite redeployTimeComp = managedForm.getToolkit().createComposite(statsAndShareComp, SWT.NONE);
    // A null layout means children keep the bounds set below; nothing moves them on resize.
    redeployTimeComp.setLayout(null);
    managedForm.getToolkit().paintBordersFor(redeployTimeComp);

    // Tick labels sit at y 0, 15 px tall, from "5s" at x 8 to "2h" at x 342. The scale starts at y
    // 11, so the labels overlap its top by 4 px. Creation order does not matter, because bounds
    // are absolute.
    Label lbl2h = managedForm.getToolkit().createLabel(redeployTimeComp, "2h", SWT.NONE);
    lbl2h.setBounds(342, 0, 17, 15);

    Label lbl1h = managedForm.getToolkit().createLabel(redeployTimeComp, "1h", SWT.NONE);
    lbl1h.setBounds(303, 0, 17, 15);

    Label lbl30min = managedForm.getToolkit().createLabel(redeployTimeComp, "30min", SWT.NONE);
    lbl30min.setBounds(243, 0, 33, 15);

    Label lbl10min = managedForm.getToolkit().createLabel(redeployTimeComp, "10min", SWT.NONE);
    lbl10min.setBounds(194, 0, 33, 15);

    Label lbl5min = managedForm.getToolkit().createLabel(redeployTimeComp, "5min", SWT.NONE);
    lbl5min.setBounds(150, 0, 27, 15);

    Label lbl1min = managedForm.getToolkit().createLabel(redeployTimeComp, "1min", SWT.NONE);
    lbl1min.setBounds(100, 0, 27, 15);

    Label lbl5s = managedForm.getToolkit().createLabel(redeployTimeComp, "5s", SWT.NONE);
    lbl5s.setBounds(8, 0, 11, 15);

    Label lbl30s = managedForm.getToolkit().createLabel(redeployTimeComp, "30s", SWT.NONE);
    lbl30s.setBounds(55, 0, 17, 15);

    // 363×42 at (0, 11), so it ends at x 363, just past the "2h" label at 342–359. The minimum is
    // 5, the maximum is left at SWT's default of 100, and the selection starts at 36; each track
    // click moves it 14.
    Scale redeployTimeScale = new Scale(redeployTimeComp, SWT.NONE);
    redeployTimeScale.setPageIncrement(14);
    redeployTimeScale.setLocation(0, 11);
    redeployTimeScale.setSize(363, 42);
    redeployTimeScale.setToolTipText("");
    redeployTimeScale.setMinimum(5);
    redeployTimeScale.setSelection(36);
    managedForm.getToolkit().adapt(redeployTimeScale, true, true);

    // Second row of the grid: a caption and its fixed value text.
    managedForm.getToolkit().createLabel(statsAndShareComp, "Time saved so far", SWT.NONE);
    managedForm.getToolkit().createLabel(statsAndShareComp, "50 hours during the last two months", SWT.NONE);


  }
}
