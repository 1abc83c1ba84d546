/*
 * Builds an Eclipse Forms panel that lists JRebel plug-ins in two column-ordered grids, keeps an
 * editable list of custom plug-in jars, and shows a detail pane on the right. Plug-in infos are
 * loaded once and split into a server/miscellaneous group (a fixed id list) and a framework group.
 * Each info becomes a hyperlink, recorded in pluginsById and links. Hovering a link shows that
 * plug-in's details for as long as the pointer stays on it, and clicking selects it in bold. The
 * Enabled checkbox then writes an override for the selected id into the configuration's enablement
 * map and recolors every link that shares that id. Adding or removing a custom plug-in edits the
 * configuration's list, schedules a save and rebuilds that section's controls.
 */
package org.zeroturnaround.eclipse.config.ui;

import com.talnolio.jrebel.conf.bus.plugin.PluginInfo;
import com.talnolio.jrebel.conf.bus.plugin.PluginInfoImpl;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.IContributionManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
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
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.wb.swt.MyResourceManager;
import org.eclipse.wb.swt.ResourceManager;
import org.eclipse.wb.swt.SWTResourceManager;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.config.components.FileSelectionComponent;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.jrebel.client.config.CustomPlugin;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class JRebelPluginsView extends Composite {
  /**
   * Owns the colors and fonts of every widget it creates and is disposed by the listener
   * registered in the constructor. Display.getCurrent() returns null off the UI thread, so the
   * view must be constructed on the UI thread.
   */
  private final FormToolkit toolkit = new FormToolkit(Display.getCurrent());
  private Form frmJrebelPlugins;
    
  /**
   * Ids shown in the server section, in this order. Any named, non-core plug-in whose id is not
   * listed here goes to the framework section instead.
   */
  private static final List<String> serverAndMiscPlugins = new ArrayList<String>();
  static {
    serverAndMiscPlugins.add("jboss_plugin");
    serverAndMiscPlugins.add("glassfish_plugin");
    serverAndMiscPlugins.add("weblogic_plugin");
    serverAndMiscPlugins.add("websphere_plugin");
    serverAndMiscPlugins.add("aspectj_plugin");
    serverAndMiscPlugins.add("groovy_plugin");
    serverAndMiscPlugins.add("jruby_plugin");
    serverAndMiscPlugins.add("jasper_plugin");
    serverAndMiscPlugins.add("weblogic_deploy_plugin");
  }
  
  private Label lblPluginTitle;
  private Label lblSupportedVersionsTitle;
  private Label lblSupportedVersions;
  private Label lblTestedVersionsTitle;
  private Label lblTestedVersions;
  private FormText txtPluginDescription;

  /**
   * The plug-in picked by a click, or null when none is picked. A hover shows another plug-in only
   * temporarily, and linkExited restores this one.
   */
  private PluginInfo selectedPlugin;
  /**
   * Several infos may share one id, so each id maps to all its copies. initPlugin fills this map,
   * and updatePluginEnablement reads it to recolor every copy.
   */
  private Map<String, List<PluginInfo>> pluginsById = new HashMap<String, List<PluginInfo>>();
  /**
   * Lets a click remove the bold from the previously selected link and lets an enablement change
   * recolor links.
   */
  private Map<PluginInfo, Hyperlink> links = new HashMap<PluginInfo, Hyperlink>();
  private Button btnEnabled;
  
  public JRebelPluginsView(Composite parent, int style) {
    super(parent, style);
    addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        toolkit.dispose();
      }
    });
    toolkit.adapt(this);
    toolkit.paintBordersFor(this);
    setLayout(new FillLayout(SWT.HORIZONTAL));
    
    frmJrebelPlugins = toolkit.createForm(this);
    frmJrebelPlugins.setImage(ResourceManager.getPluginImage("org.zeroturnaround.eclipse.config", "icons/jrebel_16x16.png"));
    toolkit.paintBordersFor(frmJrebelPlugins);
    toolkit.decorateFormHeading(frmJrebelPlugins);
    frmJrebelPlugins.setText("JRebel Config Centre: Plug-ins");
    
    GridLayout gridLayout = new GridLayout(2, true);
    gridLayout.horizontalSpacing = 10;
    frmJrebelPlugins.getBody().setLayout(gridLayout);
    
    Composite leftCol = toolkit.createComposite(frmJrebelPlugins.getBody(), SWT.NONE);
    leftCol.setLayout(new GridLayout(1, false));
    leftCol.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    toolkit.paintBordersFor(leftCol);
    
    Section sectionServerAndMisc = toolkit.createSection(leftCol, Section.TWISTIE|Section.TITLE_BAR);
    sectionServerAndMisc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    toolkit.paintBordersFor(sectionServerAndMisc);
    sectionServerAndMisc.setText("Server and Miscellaneous Plug-ins");
    sectionServerAndMisc.setExpanded(true);
    
    Composite compServerAndMisc = toolkit.createComposite(sectionServerAndMisc, SWT.NONE);
    toolkit.paintBordersFor(compServerAndMisc);
    sectionServerAndMisc.setClient(compServerAndMisc);
    compServerAndMisc.setLayout(new GridLayout(3, true));

    // Loaded once and passed to both sections, so the HTML flag set in loadPluginInfos holds for
    // both groups.
    Collection<PluginInfo> pluginInfos = loadPluginInfos();
    initServerPlugins(compServerAndMisc, pluginInfos);
    
    Section sectionFramework = toolkit.createSection(leftCol, Section.TWISTIE|Section.TITLE_BAR);
    sectionFramework.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
    toolkit.paintBordersFor(sectionFramework);
    sectionFramework.setText("Framework Plug-ins");
    sectionFramework.setExpanded(true);
    
    Composite compFramework = toolkit.createComposite(sectionFramework, SWT.NONE);
    toolkit.paintBordersFor(compFramework);
    sectionFramework.setClient(compFramework);
    compFramework.setLayout(new GridLayout(3, true));
    
    initFrameworkPlugins(compFramework, pluginInfos);
    
    final Section sctnCustomPlugins = toolkit.createSection(leftCol, Section.TWISTIE|Section.TITLE_BAR);
    sctnCustomPlugins.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1));
    toolkit.paintBordersFor(sctnCustomPlugins);
    sctnCustomPlugins.setText("Custom Plug-ins");
    sctnCustomPlugins.setExpanded(true);

    fillCustomPluginsSection(sctnCustomPlugins);
    
    Composite rightCol = toolkit.createComposite(frmJrebelPlugins.getBody(), SWT.NONE);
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
    // The checkbox acts only on the clicked selection. While a link is hovered, linkEntered
    // disables the checkbox, so it cannot change a plug-in other than the one it shows.
    btnEnabled.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        if (selectedPlugin != null) {
          updatePluginEnablement(selectedPlugin, btnEnabled.getSelection());
        }
      }
      
      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
        widgetSelected(e);
      }
    });
    toolkit.adapt(btnEnabled, true, true);
    
    StyledText styledText = new StyledText(pluginDescComp, SWT.WRAP | SWT.READ_ONLY);
    styledText.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
    styledText.setText("Note: only disable plug-ins if experiencing problems.\r\nEnabled plug-ins are only used when the framework is present.");
    styledText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
    toolkit.adapt(styledText);
    toolkit.paintBordersFor(styledText);
    
    Label label = toolkit.createSeparator(pluginDescComp, SWT.HORIZONTAL);
    label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
    
    txtPluginDescription = toolkit.createFormText(pluginDescComp, false);
    txtPluginDescription.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
    // Registers the "italic" font key that the <span font="italic"> markup produced by
    // preProcessDescription refers to. Without it that markup would have no font to resolve.
    txtPluginDescription.setFont("italic", MyResourceManager.getItalicFont(txtPluginDescription.getFont()));
    txtPluginDescription.addHyperlinkListener(new HyperlinkAdapter() {
      public void linkActivated(HyperlinkEvent e) {
        Object href = e.getHref();
        if (href instanceof String) {
          try {
            // The href comes from an <a> tag in a plug-in description and opens in the workbench's
            // internal browser. A bad URL or a browser failure goes to RebelLog.newErrorStatus
            // instead of propagating out of the listener.
            PlatformUI.getWorkbench().getBrowserSupport().createBrowser(null).openURL(new URL((String) href));
          } catch (Exception e1) {
            RebelLog.newErrorStatus("Unable to open the browser", e1);
          }
        }
      }
    });
    toolkit.paintBordersFor(txtPluginDescription);
    
    // Starts with the placeholder text and with the checkbox disabled until a plug-in is selected.
    resetPluginDescription();
  }
  
  private JRebelConfiguration getConfiguration() {
    return JRebelConfiguration.getDefault();
  }
  
  /**
   * Builds a fresh client composite for the section on each call. Each custom plug-in gets one row
   * of three columns: checkbox, jar path and Remove link. The rows are followed by the Add button
   * and a filler label.
   */
  private void fillCustomPluginsSection(final Section sctnCustomPlugins) {
    final Composite composite = toolkit.createComposite(sctnCustomPlugins, SWT.NONE);
    toolkit.paintBordersFor(composite);
    sctnCustomPlugins.setClient(composite);
    composite.setLayout(new GridLayout(3, false));
    
    int i = 0;
    for (final CustomPlugin customPlugin : getConfiguration().getCustomPlugins()) {
      final Button btnMyPlugin = new Button(composite, SWT.CHECK);
      // The CustomPlugin is kept as widget data so the shared listener code reads the right model
      // object back from e.widget.
      btnMyPlugin.setData(customPlugin);
      toolkit.adapt(btnMyPlugin, true, true);
      btnMyPlugin.setText(customPlugin.getLabel());
      btnMyPlugin.setSelection(customPlugin.enabled);
      btnMyPlugin.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          // updates the config model
          ((CustomPlugin)e.widget.getData()).enabled = ((Button)e.widget).getSelection();
          // Persists the toggled flag. The configuration decides when the save actually happens.
          getConfiguration().scheduleSave();
        }
      });
      
      FileSelectionComponent fileSelectionComponent = new FileSelectionComponent(composite, SWT.NONE);
      fileSelectionComponent.setFilterNames(new String[] {"JRebel Plug-in (*.jar)"});
      fileSelectionComponent.setFilterExtensions(new String[] {"*.jar"});
      fileSelectionComponent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
      fileSelectionComponent.setText(customPlugin.file.getAbsolutePath());
      toolkit.adapt(fileSelectionComponent);
      toolkit.paintBordersFor(fileSelectionComponent);
      
      final ImageHyperlink mghprlnkRemove = toolkit.createImageHyperlink(composite, SWT.NONE);
      mghprlnkRemove.setImage(ResourceManager.getPluginImage("org.zeroturnaround.eclipse.config", "icons/plugin_remove.gif"));
      toolkit.paintBordersFor(mghprlnkRemove);
      mghprlnkRemove.setText("Remove");
      // The Remove link stores its plug-in's list index, counted in iteration order. Removing an
      // entry shifts every later index down: with three plug-ins, removing index 1 makes the old
      // index 2 become 1. That is why the whole section is rebuilt rather than only the removed
      // row.
      mghprlnkRemove.setData(new Integer(i++));
      mghprlnkRemove.addHyperlinkListener(new IHyperlinkListener() {
        public void linkEntered(HyperlinkEvent e) {}
        public void linkExited(HyperlinkEvent e) {}
        public void linkActivated(HyperlinkEvent e) {
          final JRebelConfiguration config = getConfiguration();
          config.getCustomPlugins().remove(((Integer)e.widget.getData()).intValue());
          config.scheduleSave();

          // Disposes the old rows, rebuilds them from the updated list, then packs and re-lays out
          // the section so it resizes to the new row count.
          composite.dispose();
          fillCustomPluginsSection(sctnCustomPlugins);
          sctnCustomPlugins.getClient().pack(true);
          sctnCustomPlugins.layout(true, true);
        }
      });
    }
    
    Button btnAddCustomPlugin = toolkit.createButton(composite, "Add Plug-in...", SWT.NONE);
    btnAddCustomPlugin.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
        fileDialog.setFilterNames(new String[] { "JRebel Plug-in (*.jar)" });
        fileDialog.setFilterExtensions(new String[] { "*.jar" });
        String file = fileDialog.open();
        if (file != null) {
          // Nothing is added when initializeFromFile fails. The rebuild below still runs and
          // simply redraws the unchanged list.
          addCustomPlugin(file);
          // rebuild controls
          getDisplay().asyncExec(new Runnable() {
            @Override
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
    // Spans two of the three columns, and the empty Label below fills the third so the grid row is
    // complete.
    btnAddCustomPlugin.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
    
    new Label(composite, SWT.NONE);
  }

  protected void addCustomPlugin(String file) {
    // A newly added plug-in starts enabled.
    CustomPlugin plugin = new CustomPlugin(new File(file), true);
    // Only a jar that initializeFromFile accepts is added to the configuration and saved.
    if (plugin.initializeFromFile()) {
      JRebelConfiguration config = getConfiguration();
      config.getCustomPlugins().add(plugin);
      config.scheduleSave();
    }
  }

  /**
   * Restores the no-selection state: version rows and titles hidden, placeholder text shown, and
   * the checkbox disabled and unchecked so it cannot change anything.
   */
  private void resetPluginDescription() {
    lblSupportedVersionsTitle.setVisible(false);
    lblSupportedVersions.setText("");
    lblTestedVersionsTitle.setVisible(false);
    lblTestedVersions.setText("");
    lblPluginTitle.setText("\u2190 select a plug-in");
    txtPluginDescription.setText("<form><p>Select a plug-in from the left to see its description.</p>" +
        "<p>Hover over a plug-in to see its description temporarily.</p>" +
        "</form>", true, false);
    btnEnabled.setEnabled(false);
    btnEnabled.setSelection(false);
  }
  
  /**
   * Takes the infos from JRebel.getDefault() and marks each one as having an HTML description. It
   * relies on each returned object being a PluginInfoImpl, since the cast is unchecked.
   */
  private Collection<PluginInfo> loadPluginInfos() {
    final Collection<PluginInfo> pluginInfos = JRebel.getDefault().getPluginInfos();
    for (PluginInfo pluginInfo : pluginInfos) {
      PluginInfoImpl mutable = (PluginInfoImpl)pluginInfo;
      mutable.setHtmlDescription(true); // all internal plugin descriptions are HTML formatted
    }
    return pluginInfos;
  }
  
  /**
   * Keeps infos that have a name, are not core plug-ins and whose id is not in
   * serverAndMiscPlugins. They stay in the order the loader returned them.
   */
  private void initFrameworkPlugins(final Composite composite, final Collection<PluginInfo> pluginInfos) {
    final List<PluginInfo> these = new ArrayList<PluginInfo>();
    for (PluginInfo info : pluginInfos) {
      if (info.getName() != null && !info.isCorePlugin()) {
        boolean isServer = false;
        for (String serverPluginId : serverAndMiscPlugins) {
          if (serverPluginId.equals(info.getId())) {
            isServer = true;
            break;
          }
        }
        if (!isServer) {
          these.add(info);
        }
      }
    }
    initPlugins(composite, these);
  }
  
  /**
   * The outer loop runs over the id list, so the display order follows serverAndMiscPlugins.
   * Several infos with the same id all appear, next to each other.
   */
  private void initServerPlugins(final Composite composite, final Collection<PluginInfo> pluginInfos) {
    final List<PluginInfo> these = new ArrayList<PluginInfo>();
    for (String id : serverAndMiscPlugins) {
      for (PluginInfo info : pluginInfos) {
        if (info.getName() != null && !info.isCorePlugin() && id.equals(info.getId())) {
          these.add(info);
        }
      }
    }
    initPlugins(composite, these);
  }
  
  /**
   * Lays out items column by column inside a row-major three-column GridLayout, so that reading
   * down a column follows list order. Example with 7 items: totalRows=3, fullRows=2,
   * lastRowLength=1. Row 0 takes positions 0, 3 and 5, row 1 takes 1, 4 and 6, and row 2 takes
   * only position 2. The resulting columns are 0-1-2, 3-4 and 5-6.
   */
  private void initPlugins(final Composite compFramework, final List<PluginInfo> these) {
    // align items as in a table by columns
    final int totalRows = (int)Math.ceil(these.size() / 3d);
    final int fullRows = these.size()/3;
    final int lastRowLength = these.size() - fullRows * 3;
    
    for (int row = 0; row < totalRows; row++) {
      // Inserts a full-width separator before rows 5, 10 and so on, so each block of five rows is
      // visually grouped.
      if (row > 0 && row % 5 == 0 && row < totalRows) {
        Label separator = toolkit.createSeparator(compFramework, SWT.HORIZONTAL);
        separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));
      }
      int pos = row;
      for (int col = 0; col < 3 && 
          (!(totalRows > fullRows && row == fullRows) || col < lastRowLength); col++) {
        // The distance to the item in the next column is the height of the current column. Columns
        // before lastRowLength hold one extra item, so the step from them is fullRows+1, and from
        // the others it is fullRows.
        final int step = fullRows + (totalRows - fullRows) * (col < lastRowLength ? 1 : 0);
        initPlugin(compFramework, these.get(pos));
        pos += step;
      }
    }
  }
  
  /**
   * Turns a description into FormText markup wrapped in <form>. A null description yields a
   * placeholder. With escapeTags every angle bracket is escaped first, so the italic replacements
   * that follow find nothing. Otherwise <i> and <em> become spans that use the registered "italic"
   * font.
   */
  private String preProcessDescription(String desc, final boolean escapeTags) {
    if (desc == null) {
      return "<form>&lt;no description&gt;</form>";
    }
    if (escapeTags) {
      desc = desc.replace("<", "&lt;");
      desc = desc.replace(">", "&gt;");
    }
    desc = desc.replace("<i>", "<span font=\"italic\">");
    desc = desc.replace("</i>", "</span>");
    desc = desc.replace("<em>", "<span font=\"italic\">");
    desc = desc.replace("</em>", "</span>");
    desc = new StringBuilder().append("<form>").append(desc).append("</form>").toString();
    return desc;
  }
  
  private boolean isPluginEnabled(PluginInfo info) {
    final Map<String, Boolean> enablement = getConfiguration().getPluginEnablement();
    // A stored override wins. When the id has no entry, the plug-in's own default applies.
    return enablement.containsKey(info.getId()) ? enablement.get(info.getId()) : info.isEnabledByDefault();
  }
  
  /**
   * Keeps only deviations from the default in the map: choosing the default value removes the key,
   * and any other choice stores it. The map is keyed by selectedPlugin's id, which equals info
   * here because the only caller passes selectedPlugin.
   */
  private void updatePluginEnablement(final PluginInfo info, final boolean enabled) {
    final Map<String, Boolean> enablement = getConfiguration().getPluginEnablement();
    if (info.isEnabledByDefault() == enabled) {
      enablement.remove(selectedPlugin.getId());
    } else {
      enablement.put(selectedPlugin.getId(), enabled);
    }
    getConfiguration().scheduleSave();
    
    // update link colors for linked plugins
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
   * A null info means no selection and falls back to the placeholder state.
   */
  private void updatePluginDescription(final PluginInfo info) {
    if (info == null) {
      resetPluginDescription();
      return;
    }
    lblPluginTitle.setText(info.getName());
    String desc = preProcessDescription(info.getDescription(), 
        !info.isHtmlDescription()); // escape tags if text description
    // first set text and allow HTML tags
    try {
      // Parses tags and expands URLs. If the markup cannot be parsed, the raw description is shown
      // as plain text instead. If that also fails, the previous text stays on screen.
      txtPluginDescription.setText(desc, true, true);
    } catch (Exception e) {
      try {
        // set as plain text
        txtPluginDescription.setText(info.getDescription(), false, true);
      } catch (Exception e1) {
        // OK forget it
      }
    }
    // update plugin version info
    String supportedVersions = info.getSupportedVersions();
    // A version row and its title are shown only when the info supplies that version string.
    lblSupportedVersionsTitle.setVisible(supportedVersions != null);
    lblSupportedVersions.setText(supportedVersions != null ? supportedVersions : "");
    String testedVersions = info.getTestedVersions();
    lblTestedVersionsTitle.setVisible(testedVersions != null);
    lblTestedVersions.setText(testedVersions != null ? testedVersions : "");
    // update enabled checkbox
    btnEnabled.setSelection(isPluginEnabled(info));
    btnEnabled.setEnabled(true);
  }
  
  /**
   * Registers info under its id and creates its hyperlink. The listener attached here drives both
   * the hover preview and click selection.
   */
  private void initPlugin(Composite parent, final PluginInfo info) {
    // support several copies of the same plugin
    if (pluginsById.containsKey(info.getId())) {
      pluginsById.get(info.getId()).add(info);
    } else {
      ArrayList<PluginInfo> plugins = new ArrayList<PluginInfo>(1);
      plugins.add(info);
      pluginsById.put(info.getId(), plugins);
    }
    String name = info.getName();
    // Drops a trailing " plugin" regardless of case, which is 7 characters: "Spring Plugin" is
    // shown as "Spring".
    if (name.toLowerCase().endsWith(" plugin")) {
      name = name.substring(0, name.length() - 7);
    }
    final Hyperlink link = toolkit.createHyperlink(parent, name, SWT.NONE);
    links.put(info, link);
    // Starts gray when not enabled, with a stored override taking precedence over the default.
    if (!isPluginEnabled(info)) {
      link.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
    }
    link.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    link.setUnderlined(false);
    link.addHyperlinkListener(new IHyperlinkListener() {
      // Remembers the font this link had before it was last made bold.
      private Font oldFont;

      public void linkExited(HyperlinkEvent e) {
        // Restores the clicked selection's details, or the placeholder when nothing is selected.
        // Through updatePluginDescription this also re-enables the checkbox for a selection.
        updatePluginDescription(selectedPlugin);
      }
      
      public void linkEntered(HyperlinkEvent e) {
        updatePluginDescription(info);
        // The checkbox now shows the hovered plug-in's state, but toggling it would act on
        // selectedPlugin, so it stays disabled until the pointer leaves.
        btnEnabled.setEnabled(false);
      }
      
      public void linkActivated(HyperlinkEvent e) {
        if (selectedPlugin != null) {
          Hyperlink oldLink = links.get(selectedPlugin);
          // Removes the bold from the previously selected link before the new choice is applied.
          oldLink.setFont(oldFont);
        }
        // check for CTRL selection
        if ((e.getStateMask() & SWT.CTRL) != 0 && selectedPlugin == info) {
          // unselecting plugin with CTRL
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
   * Exposes the form heading's toolbar so callers can contribute actions to it.
   */
  public IContributionManager getToolBarManager() {
    return frmJrebelPlugins.getToolBarManager();
  }

}
