/*
 * Builds the JRebel settings page that lists plugins and lets the user switch them on or off. The
 * constructor lays out two columns. The left column is a scrollable area with sections for server
 * and miscellaneous plugins, framework plugins and custom plugin jars. The right column is a
 * detail pane. A background Job loads plugin descriptions and then fills the plugin sections on
 * the UI thread. Each plugin link updates the detail pane on hover and on click, and the Enabled
 * checkbox writes to the shared JRebelConfiguration. The custom plugins section is rebuilt from
 * the configuration's list each time an entry is added or removed.
 */
package org.zeroturnaround.eclipse.config.ui;

import com.talnolio.jrebel.conf.bus.plugin.PluginInfo;
import com.talnolio.jrebel.conf.bus.plugin.PluginInfoImpl;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.wb.swt.MyResourceManager;
import org.eclipse.wb.swt.ResourceManager;
import org.eclipse.wb.swt.SWTResourceManager;
import org.zeroturnaround.eclipse.config.components.FileSelectionComponent;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.config.ui.SWTUtil;
import org.zeroturnaround.jrebel.client.config.CustomPlugin;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Keeps the selected plugin and two lookup maps as state shared by the link listeners, the Enabled
 * checkbox and the reset button; every enablement change goes through getConfiguration().
 */
public class PluginsPage extends AbstractPage {
  private static final Log log = Log.getInstance(PluginsPage.class);

  private Label lblPluginTitle;
  private Label lblSupportedVersionsTitle;
  private Label lblSupportedVersions;
  private Label lblTestedVersionsTitle;
  private Label lblTestedVersions;
  private FormText txtPluginDescription;
  
  /**
   * Plugin whose details stay in the right pane after hovering ends; null means nothing is
   * selected, and the Enabled checkbox ignores clicks then.
   */
  private PluginInfo selectedPlugin;
  /**
   * Groups the infos that share an id, so toggling one recolours the links of every entry with
   * that id; filled only by initPlugin.
   */
  private Map<String, List<PluginInfo>> pluginsById = new HashMap<String, List<PluginInfo>>();
  /**
   * One link per shown PluginInfo, used to recolour links and to un-bold the previous selection.
   */
  private Map<PluginInfo, Hyperlink> links = new HashMap<PluginInfo, Hyperlink>();
  private Button btnEnabled;
  private Button btnResetToDefaults;

  public PluginsPage(final Composite parent, final IRebelConfigView configView) {
    super(parent, SWT.NONE, configView, "Plugins");
    this.addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        toolkit.dispose();
      }
    });
    toolkit.adapt(this);
    toolkit.paintBordersFor(this);
    GridLayout gridLayout = new GridLayout(2, true);
    gridLayout.horizontalSpacing = 10;
    setLayout(gridLayout);
    ScrolledComposite scrollComposite = new ScrolledComposite(this, SWT.V_SCROLL);
    scrollComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    final Composite leftCol = toolkit.createComposite(scrollComposite, SWT.NONE);
    leftCol.setLayout(new GridLayout(1, false));
    toolkit.paintBordersFor(leftCol);
    scrollComposite.setContent(leftCol);
    scrollComposite.setExpandVertical(true);
    scrollComposite.setExpandHorizontal(true);
    // Recomputes the minimum size at the current client width, so the content wraps to the
    // viewport width and only the height scrolls.
    scrollComposite.addControlListener(new ControlAdapter() {
      public void controlResized(ControlEvent e) {
        Rectangle r = scrollComposite.getClientArea();
        scrollComposite.setMinSize(leftCol.computeSize(r.width, SWT.DEFAULT));
      }
    });
    Section sectionServerAndMisc = toolkit.createSection(leftCol, Section.TWISTIE | Section.TITLE_BAR);
    sectionServerAndMisc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    toolkit.paintBordersFor(sectionServerAndMisc);
    sectionServerAndMisc.setText("Server and Miscellaneous Plugins");
    sectionServerAndMisc.setExpanded(true);
    Composite compServerAndMisc = toolkit.createComposite(sectionServerAndMisc, SWT.NONE);
    toolkit.paintBordersFor(compServerAndMisc);
    sectionServerAndMisc.setClient(compServerAndMisc);
    compServerAndMisc.setLayout(new GridLayout(3, true));
    Section sectionFramework = toolkit.createSection(leftCol, Section.TWISTIE | Section.TITLE_BAR);
    sectionFramework.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
    toolkit.paintBordersFor(sectionFramework);
    sectionFramework.setText("Framework Plugins");
    sectionFramework.setExpanded(true);
    Composite compFramework = toolkit.createComposite(sectionFramework, SWT.NONE);
    toolkit.paintBordersFor(compFramework);
    sectionFramework.setClient(compFramework);
    compFramework.setLayout(new GridLayout(3, true));
    // Returns at once; the links are added later by the Job, so the two plugin sections start
    // empty.
    loadPluginInfos(leftCol, compServerAndMisc, compFramework);
    btnResetToDefaults = toolkit.createButton(leftCol, "&Reset to Defaults", SWT.NONE);
    btnResetToDefaults.setToolTipText("Resets all built-in JRebel plugins to defaults");
    // Stays disabled until the Job's UI callback has created the links that a reset must recolour.
    btnResetToDefaults.setEnabled(false);
    btnResetToDefaults.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        resetBuiltinPluginsToDefaults();
      }
    });
    Section sctnCustomPlugins = toolkit.createSection(leftCol, Section.TWISTIE | Section.TITLE_BAR);
    sctnCustomPlugins.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1));
    toolkit.paintBordersFor(sctnCustomPlugins);
    sctnCustomPlugins.setText("Custom Plugins");
    sctnCustomPlugins.setExpanded(true);
    fillCustomPluginsSection(sctnCustomPlugins);
    Composite rightCol = toolkit.createComposite(this, SWT.NONE);
    rightCol.setLayout(new FillLayout(SWT.HORIZONTAL));
    rightCol.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    toolkit.paintBordersFor(rightCol);
    Composite pluginDescComp = toolkit.createComposite(rightCol, SWT.NONE);
    toolkit.paintBordersFor(pluginDescComp);
    pluginDescComp.setLayout(new GridLayout(2, false));
    lblPluginTitle = toolkit.createLabel(pluginDescComp, "", SWT.NONE);
    lblPluginTitle.setFont(SWTResourceManager.getFont("Segoe UI", 24, SWT.NORMAL));
    lblPluginTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    lblSupportedVersionsTitle = toolkit.createLabel(pluginDescComp, "Supports versions:", SWT.NONE);
    lblSupportedVersions = toolkit.createLabel(pluginDescComp, "", SWT.NONE);
    lblSupportedVersions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    lblTestedVersionsTitle = toolkit.createLabel(pluginDescComp, "Tested with versions:", SWT.NONE);
    lblTestedVersions = toolkit.createLabel(pluginDescComp, "", SWT.NONE);
    lblTestedVersions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    btnEnabled = new Button(pluginDescComp, SWT.CHECK);
    btnEnabled.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
    btnEnabled.setText("Enabled");
    btnEnabled.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        if (selectedPlugin != null) {
          updatePluginEnablement(selectedPlugin, btnEnabled.getSelection());
        }
      }

      // Keyboard default selection toggles enablement the same way as a click.
      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
        widgetSelected(e);
      }
    });
    toolkit.adapt(btnEnabled, true, true);
    StyledText styledText = new StyledText(pluginDescComp, SWT.READ_ONLY | SWT.WRAP);
    styledText.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
    styledText.setText("Note: only disable plugins if experiencing problems.\r\n" +
        "Enabled plugins are only used when the framework is present.");
    styledText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
    toolkit.adapt(styledText);
    toolkit.paintBordersFor(styledText);
    Label label = toolkit.createSeparator(pluginDescComp, SWT.HORIZONTAL);
    label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
    txtPluginDescription = toolkit.createFormText(pluginDescComp, false);
    txtPluginDescription.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
    // Registers the "italic" font key that preProcessDescription's span tags refer to.
    txtPluginDescription.setFont("italic", MyResourceManager.getItalicFont(txtPluginDescription.getFont()));
    txtPluginDescription.addHyperlinkListener(new HyperlinkAdapter() {
      public void linkActivated(HyperlinkEvent e) {
        Object href = e.getHref();
        // Only links whose href is a String are opened, in a workbench browser; a malformed URL or
        // a browser failure is logged and otherwise ignored.
        if (href instanceof String) {
          try {
            PlatformUI.getWorkbench().getBrowserSupport().createBrowser(null).openURL(new URL((String) href));
          } catch (Exception e1) {
            log.error("Unable to open the browser", e1);
          }
        }
      }
    });
    toolkit.paintBordersFor(txtPluginDescription);
    // Puts the detail pane in its "nothing selected" state, with the checkbox disabled.
    resetPluginDescription();
  }

  /**
   * After the configuration resets enablement, each link is recoloured from the configuration:
   * navy if enabled, dark grey if not. The detail pane is then refreshed so the checkbox matches
   * the selected plugin.
   */
  private void resetBuiltinPluginsToDefaults() {
    this.getConfiguration().resetPluginEnablementToDefault();

    for (Entry<PluginInfo, Hyperlink> entries : links.entrySet()) {
      PluginInfo info = entries.getKey();
      Hyperlink link = entries.getValue();
      if (isPluginEnabled(info)) {
        link.setForeground(SWTResourceManager.getColor(0, 0, 128));
      } else {
        link.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
      }
    }
    
    this.updatePluginDescription(selectedPlugin);
  }

  /**
   * Loads plugin infos on a worker thread, then hands them to the UI thread through asyncExec,
   * because widgets may only be built there.
   */
  private void loadPluginInfos(final Composite leftCol, final Composite compServerAndMisc,
      final Composite compFramework) {
    final Display display = getDisplay();
    new Job("Loading JRebel Plugin Descriptions") {
      @Override
      protected IStatus run(IProgressMonitor monitor) {
        final Collection<PluginInfo> pluginInfos = loadPluginInfos();

        display.asyncExec(new Runnable() {
          public void run() {
            // The page can be closed before loading finishes; building widgets on a disposed page
            // would fail.
            if (PluginsPage.this.isDisposed()) {
              return;
            }
            ArrayList<PluginInfo> nonCorePlugins = new ArrayList<PluginInfo>();
            for (PluginInfo pluginInfo : pluginInfos) {
              // Nameless plugins are dropped because getPluginDisplayString calls methods on the
              // name. Core plugins are not listed at all.
              if (pluginInfo.getName() != null && !pluginInfo.isCorePlugin()) {
                nonCorePlugins.add(pluginInfo);
              }
            }

            // Sorting once, before the lists are split, leaves every section in case-insensitive
            // display-name order.
            Collections.sort(nonCorePlugins, new Comparator<PluginInfo>() {
              @Override
              public int compare(PluginInfo o1, PluginInfo o2) {
                return getPluginDisplayString(o1).compareToIgnoreCase(getPluginDisplayString(o2));
              }
            });
              
            initServerPlugins(compServerAndMisc, nonCorePlugins);
            initFrameworkPlugins(compFramework, nonCorePlugins);
            SWTUtil.revalidateLayout(compServerAndMisc);
            SWTUtil.revalidateLayout(compFramework);
            btnResetToDefaults.setEnabled(true);
          }
        });
        return Status.OK_STATUS;
      }
    }.schedule();
  }

  private JRebelConfiguration getConfiguration() {
    return configView.getConfiguration();
  }

  /**
   * Builds a fresh client composite from getConfiguration().getCustomPlugins(). Each entry gets a
   * row with a checkbox, a path field and a Remove link. Add and Remove dispose this composite and
   * call this method again, so the rows always mirror the list.
   */
  private void fillCustomPluginsSection(final Section sctnCustomPlugins) {
    final Composite composite = toolkit.createComposite(sctnCustomPlugins, SWT.NONE);
    toolkit.paintBordersFor(composite);
    sctnCustomPlugins.setClient(composite);
    composite.setLayout(new GridLayout(3, false));
    // Row index stored on each Remove link. It matches the list position because the whole section
    // is rebuilt after any change.
    int i = 0;
    for (final CustomPlugin customPlugin : getConfiguration().getCustomPlugins()) {
      final Button btnMyPlugin = new Button(composite, SWT.CHECK);
      btnMyPlugin.setData(customPlugin);
      toolkit.adapt(btnMyPlugin, true, true);
      btnMyPlugin.setText(customPlugin.getLabel());
      btnMyPlugin.setSelection(customPlugin.enabled);
      btnMyPlugin.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          ((CustomPlugin) e.widget.getData()).enabled = ((Button) e.widget).getSelection();
          getConfiguration().scheduleSave();
        }
      });
      final FileSelectionComponent fileSelectionComponent = new FileSelectionComponent(composite, SWT.NONE);
      fileSelectionComponent.setFilterNames(new String[] { "JRebel Plugin (*.jar)" });
      fileSelectionComponent.setFilterExtensions(new String[] { "*.jar" });
      fileSelectionComponent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
      fileSelectionComponent.setText(customPlugin.file.getAbsolutePath());
      toolkit.adapt(fileSelectionComponent);
      toolkit.paintBordersFor(fileSelectionComponent);
      ImageHyperlink mghprlnkRemove = toolkit.createImageHyperlink(composite, SWT.NONE);
      mghprlnkRemove.setImage(ResourceManager.getPluginImage("org.zeroturnaround.eclipse.config",
          "icons/plugin_remove.gif"));
      toolkit.paintBordersFor(mghprlnkRemove);
      mghprlnkRemove.setText("Remove");
      mghprlnkRemove.setData(new Integer(i++));
      mghprlnkRemove.addHyperlinkListener(new IHyperlinkListener() {
        public void linkExited(HyperlinkEvent e) {

        }

        public void linkEntered(HyperlinkEvent e) {

        }

        public void linkActivated(HyperlinkEvent e) {
          JRebelConfiguration configuration = getConfiguration();
          // Removes by the index stored at build time. For example, clicking Remove on the second
          // row removes element 1 before the rows are rebuilt.
          configuration.getCustomPlugins().remove(((Integer) e.widget.getData()).intValue());
          configuration.scheduleSave();
          // Disposing the old composite before refilling keeps Section.setClient pointing at the
          // new rows. pack and layout then resize the section to the new row count.
          composite.dispose();
          fillCustomPluginsSection(sctnCustomPlugins);
          sctnCustomPlugins.getClient().pack(true);
          sctnCustomPlugins.layout(true, true);
        }
      });
    }
    Button btnAddCustomPlugin = toolkit.createButton(composite, "Add Plugin...", SWT.NONE);
    btnAddCustomPlugin.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
        fileDialog.setFilterNames(new String[] { "JRebel Plugin (*.jar)" });
        fileDialog.setFilterExtensions(new String[] { "*.jar" });
        String file = fileDialog.open();
        if (file != null) {
          addCustomPlugin(file);
          // The rebuild is deferred until this handler returns, because the button firing the
          // event lives inside the composite that gets disposed.
          getDisplay().asyncExec(new Runnable() {
            public void run() {
              composite.dispose();
              fillCustomPluginsSection(sctnCustomPlugins);
              sctnCustomPlugins.getClient().pack(true);
              sctnCustomPlugins.layout(true, true);
            }
          });
        }
      }
    });
    btnAddCustomPlugin.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
    // Empty filler so the 2-column button plus this label complete the 3-column grid row.
    new Label(composite, SWT.NONE);
  }

  /**
   * The plugin is added and saved only when initializeFromFile returns true. Otherwise the list is
   * left unchanged, and the rebuild that follows shows the same rows.
   */
  protected void addCustomPlugin(String file) {
    CustomPlugin plugin = new CustomPlugin(new File(file), true);
    if (plugin.initializeFromFile()) {
      JRebelConfiguration configuration = getConfiguration();
      configuration.getCustomPlugins().add(plugin);
      configuration.scheduleSave();
    }
  }

  /**
   * Hides the version titles, clears the values, shows help text and disables the checkbox.
   * updatePluginDescription(null) ends here too.
   */
  private void resetPluginDescription() {
    this.lblSupportedVersionsTitle.setVisible(false);
    this.lblSupportedVersions.setText("");
    this.lblTestedVersionsTitle.setVisible(false);
    this.lblTestedVersions.setText("");
    this.lblPluginTitle.setText("<- select a plugin");
    this.txtPluginDescription.setText("<form><p>Select a plugin from the left to see its description.</p>" +
        "<p>Hover over a plugin to see its description temporarily.</p></form>", true, false);
    this.btnEnabled.setEnabled(false);
    this.btnEnabled.setSelection(false);
  }

  /**
   * Sets the HTML-description flag on every info, through a cast to PluginInfoImpl.
   * updatePluginDescription passes the negation of isHtmlDescription as preProcessDescription's
   * escape switch.
   */
  private Collection<PluginInfo> loadPluginInfos() {
    Collection<PluginInfo> pluginInfos = JRebel.getDefault().getPluginInfos();
    for (PluginInfo pluginInfo : pluginInfos) {
      PluginInfoImpl mutable = (PluginInfoImpl) pluginInfo;
      mutable.setHtmlDescription(true);
    }
    return pluginInfos;
  }

  private void initFrameworkPlugins(Composite composite, Collection<PluginInfo> pluginInfos) {
    List<PluginInfo> these = new ArrayList<PluginInfo>();
    for (PluginInfo info : pluginInfos) {
      if (info.isFrameworkPlugin()) {
        these.add(info);
      }
    }
    initPlugins(composite, these);
  }

  /**
   * Server plugins come first, then miscellaneous ones, each group in sorted order. An info that
   * answers true to both checks lands only in the server group.
   */
  private void initServerPlugins(Composite composite, Collection<PluginInfo> pluginInfos) {
    List<PluginInfo> these = new ArrayList<PluginInfo>();
    List<PluginInfo> misc = new ArrayList<PluginInfo>();
    for (PluginInfo info : pluginInfos) {
      if (info.isServerPlugin()) {
        these.add(info);
      } else if (info.isMiscellaneousPlugin()) {
        misc.add(info);
      }
    }
    these.addAll(misc);
    initPlugins(composite, these);
  }

  /**
   * Lays the list out down three columns of a 3-column grid that fills row by row. totalRows is
   * the column height and fullRows is the number of rows with all three cells. lastRowLength
   * columns get one extra item. A separator row is added before every fifth row. An empty list
   * adds nothing.
   */
  private void initPlugins(Composite compFramework, List<PluginInfo> these) {
    int totalRows = (int)Math.ceil(these.size() / 3.0);
    int fullRows = these.size() / 3;
    int lastRowLength = these.size() - fullRows * 3;

    for (int row = 0; row < totalRows; row++) {
      if (row > 0 && row % 5 == 0 && row < totalRows) {
        Label separator = toolkit.createSeparator(compFramework, SWT.HORIZONTAL);
        separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));
      }

      // plugins are laid out column by column, so each column advances by its own height
      int pos = row;
      for (int col = 0; col < 3; col++) {
        // Cells after the last filled one in the short bottom row are skipped. With 7 items, row 2
        // holds only item 2.
        if (totalRows > fullRows && row == fullRows && col >= lastRowLength) {
          break;
        }

        // The step to the next column's item is that column's height. With 7 items, fullRows=2,
        // totalRows=3 and lastRowLength=1, so column 0 steps 3 and column 1 steps 2. Row 0 shows
        // items 0, 3 and 5, and row 1 shows items 1, 4 and 6. With 6 items every step is 2.
        int step = fullRows + (totalRows - fullRows) * (col < lastRowLength ? 1 : 0);
        initPlugin(compFramework, these.get(pos));
        pos += step;
      }
    }
  }

  /**
   * Wraps a description in a form element for FormText. A null description becomes an escaped "<no
   * description>" placeholder. When escapeTags is true, every angle bracket is escaped first, so
   * the italic replacements that follow no longer match anything.
   */
  private String preProcessDescription(String desc, boolean escapeTags) {
    if (desc == null) {
      return "<form>&lt;no description&gt;</form>";
    }

    if (escapeTags) {
      desc = desc.replace("<", "&lt;");
      desc = desc.replace(">", "&gt;");
    }
    // Only unescaped HTML reaches this point. For example, "a <i>b</i>" becomes "<form>a <span
    // font="italic">b</span></form>".
    desc = desc.replace("<i>", "<span font=\"italic\">");
    desc = desc.replace("</i>", "</span>");
    desc = desc.replace("<em>", "<span font=\"italic\">");
    desc = desc.replace("</em>", "</span>");
    desc = new StringBuilder("<form>")
      .append(desc)
      .append("</form>")
      .toString();
    return desc;
  }

  private boolean isPluginEnabled(PluginInfo info) {
    return getConfiguration().isPluginEnabled(info);
  }

  /**
   * Writes the new state and recolours every link sharing the info's id. The colour is read back
   * from the configuration rather than taken from the enabled argument. Callers pass an info that
   * initPlugin has already registered, so the id lookup finds a list.
   */
  private void updatePluginEnablement(PluginInfo info, boolean enabled) {
    getConfiguration().setPluginEnabled(info, enabled);
    for (PluginInfo sameIdPlugin : pluginsById.get(info.getId())) {
      Hyperlink link = links.get(sameIdPlugin);
      if (isPluginEnabled(info)) {
        link.setForeground(SWTResourceManager.getColor(0, 0, 128));
      } else {
        link.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));  
      }
    }
  }
  
  /**
   * Passing null resets the pane. Otherwise the title, description, version rows and checkbox are
   * filled from the info.
   */
  private void updatePluginDescription(PluginInfo info) {
    if (info == null) {
      this.resetPluginDescription();
      return;
    }

    this.lblPluginTitle.setText(info.getName());

    String desc = preProcessDescription(info.getDescription(), !info.isHtmlDescription());
    // If the tagged text fails to parse, the raw description is tried without tag parsing. If that
    // also fails, the pane keeps its previous text.
    try {
      this.txtPluginDescription.setText(desc, true, true);
    } catch (Exception e) {
      try {
        this.txtPluginDescription.setText(info.getDescription(), false, true);
      } catch (Exception e1) {
      }
    }

    String supportedVersions = info.getSupportedVersions();
    // Each version title is shown only when its value exists, so plugins without version data show
    // no empty headings.
    this.lblSupportedVersionsTitle.setVisible(supportedVersions != null);
    this.lblSupportedVersions.setText(supportedVersions != null ? supportedVersions : "");

    String testedVersions = info.getTestedVersions();
    this.lblTestedVersionsTitle.setVisible(testedVersions != null);
    this.lblTestedVersions.setText(testedVersions != null ? testedVersions : "");

    this.btnEnabled.setSelection(isPluginEnabled(info));
    this.btnEnabled.setEnabled(true);
  }

  /**
   * Records the info under its id, then creates its link. The link is dark grey if disabled and
   * keeps the toolkit's link colour otherwise.
   */
  private void initPlugin(Composite parent, final PluginInfo info) {
    if (pluginsById.containsKey(info.getId())) {
      pluginsById.get(info.getId()).add(info);
    } else {
      ArrayList<PluginInfo> plugins = new ArrayList<PluginInfo>(1);
      plugins.add(info);
      pluginsById.put(info.getId(), plugins);
    }

    Hyperlink link = toolkit.createHyperlink(parent, getPluginDisplayString(info), SWT.NONE);
    links.put(info, link);
    if (!isPluginEnabled(info)) {
      link.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
    }
    link.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    link.setUnderlined(false);
    link.addHyperlinkListener(new IHyperlinkListener() {
      // Kept per link listener: the font this listener's link had before it was last made bold.
      private Font oldFont;

      public void linkExited(HyperlinkEvent e) {
        updatePluginDescription(selectedPlugin);
      }

      // Hovering previews this plugin but disables the checkbox, so only the selected plugin can
      // be toggled. linkExited restores the selected plugin's details.
      public void linkEntered(HyperlinkEvent e) {
        updatePluginDescription(info);
        btnEnabled.setEnabled(false);
      }

      // Sets the previously selected link's font to this listener's oldFont. Then either clears
      // the selection, on a Ctrl-click of the plugin already selected, or bolds this link and
      // makes it the selection.
      public void linkActivated(HyperlinkEvent e) {
        if (selectedPlugin != null) {
          Hyperlink oldLink = links.get(selectedPlugin);
          oldLink.setFont(oldFont);
        }

        if ((e.getStateMask() & SWT.CTRL) != 0 && selectedPlugin == info) {
          selectedPlugin = null;
          updatePluginDescription(null);
        } else {
          oldFont = link.getFont();
          link.setFont(SWTResourceManager.getBoldFont(oldFont));
          selectedPlugin = info;
          updatePluginDescription(info);
        }
      }
    });
  }

  /**
   * Drops a trailing " plugin" of any case; 7 is the suffix length. For example, "Spring Plugin"
   * becomes "Spring", and a name that is just "Plugin" is unchanged because it lacks the leading
   * space.
   */
  private String getPluginDisplayString(PluginInfo plugin) {
    String name = plugin.getName();
    return name.toLowerCase().endsWith(" plugin") ? name.substring(0, name.length() - 7) : name;
  }
}
