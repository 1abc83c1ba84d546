/*
 * Shows a startup page on which three radio buttons choose how the server is run. Each choice
 * tears down the scrolled content area and rebuilds it for that scenario. Content for two of the
 * scenarios comes from server-tab providers, found by class name among
 * ConfigCenterServersTabProviders. The IDE provider falls back to NoJeeServersTabProvider, while
 * the command-line provider may stay null and is then skipped. The selected radio index is written
 * to the plugin preference store when the page is disposed, and it is read back when the radios
 * are created.
 */
package org.zeroturnaround.eclipse.config.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.config.extension.ConfigCenterServersTabProviders;
import org.zeroturnaround.eclipse.config.extension.IConfigCenterServersTabProvider;
import org.zeroturnaround.eclipse.config.handlers.JRebelConfigCenter;
import org.zeroturnaround.eclipse.config.ui.servers.NoJeeServersTabProvider;
import org.zeroturnaround.eclipse.config.ui.startupinstructions.SWTStartupCLIPanel;
import org.zeroturnaround.eclipse.config.ui.startupinstructions.SWTStartupRemotePanel;
import org.zeroturnaround.eclipse.config.ui.tools.SwtTools;
import org.zeroturnaround.eclipse.config.ui.SWTUtil;
import org.zeroturnaround.eclipse.config.util.BoldLabel;
import org.zeroturnaround.eclipse.ui.swt.ZtLabel;

public class StartupPage extends AbstractPage {
  public static final int DRAW_AREA_WIDTH = 700;

  /**
   * Wraps one radio button; its index in startupScenarios identifies the scenario.
   */
  class StartupScenario {
    Button radio; 
  }

  /**
   * Exactly three slots, filled by createRadio: 0 is run via IDE, 1 is command line, 2 is remote
   * server.
   */
  private volatile StartupScenario startupScenarios[] = new StartupScenario[3];

  /**
   * Recreated on every scenario change, together with scrolledPanel.
   */
  private volatile Composite startupScenarioDrawArea;

  private volatile ScrolledComposite scrolledPanel;

  private final Composite leftColumn;

  /**
   * Non-null once initializeContentProviders has run, because of the fallback provider.
   */
  private volatile IConfigCenterServersTabProvider runViaIdeTabProvider;

  /**
   * Stays null when no provider with the matching class name is registered.
   */
  private volatile IConfigCenterServersTabProvider runLocallyTabProvider;

  public StartupPage(Composite parent, IRebelConfigView configView) {
    super(parent, SWT.NONE, configView, "Startup");

    addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        // Saves the selection while the radio buttons still exist, before the toolkit is released.
        rememberSelectedRadioButton();
        toolkit.dispose();
      }
    });

    toolkit.adapt(this);
    toolkit.paintBordersFor(this);

    final GridLayout gridLayout = new GridLayout(2, false);
    gridLayout.marginTop = 30;
    gridLayout.marginLeft = 10;
    setLayout(gridLayout);

    leftColumn = toolkit.createComposite(this, SWT.NONE);
    GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
    gridData.minimumWidth = DRAW_AREA_WIDTH;
    gridData.widthHint = DRAW_AREA_WIDTH;
    leftColumn.setLayoutData(gridData);

    toolkit.paintBordersFor(leftColumn);

    final GridLayout leftColumnLayout = new GridLayout(1, false);
    leftColumnLayout.verticalSpacing = 3;
    leftColumnLayout.horizontalSpacing = 0;
    leftColumnLayout.marginWidth = 0;
    leftColumn.setLayout(leftColumnLayout);

    // The bold label, radios and separator are added first, so the scroll panel created later by
    // updateStartupScenario lands below them.
    new BoldLabel(leftColumn, "How do you run your server or application?");
    createRadioButtons(leftColumn);
    createHorizontalSplitter(leftColumn);

    // Must run before updateStartupScenario, because the IDE page calls
    // runViaIdeTabProvider.createControl.
    initializeContentProviders();

    // Builds the initial content for whichever radio the remembered preference selected.
    updateStartupScenario();
  }

  private void initializeContentProviders() {
    // find different provider implementations and place them in variables, if they exist
    for (IConfigCenterServersTabProvider provider : ConfigCenterServersTabProviders.getProviders()) {
      String name = provider.getClass().getName();
      if (name.equals("org.zeroturnaround.eclipse.wtp.ui.config.WTPServersTabProvider")) {
        runViaIdeTabProvider = provider;
      }  
      if (name.equals("org.zeroturnaround.eclipse.servers.ui.configcenter.ExternalServersTabProvider")) {
        runLocallyTabProvider = provider;
      }
    }
    
    // Only the IDE provider gets a substitute; the command-line provider may remain null.
    if (runViaIdeTabProvider == null) {
      runViaIdeTabProvider = new NoJeeServersTabProvider();
    }
  }

  private void createRadioButtons(Composite parent) {
    // Any value other than 0, 1 or 2 leaves every radio unselected, and updateStartupScenario then
    // shows an empty area.
    final int rememberedSelection = getRememberedRadioButton();

    final Composite radiosComposite = toolkit.createComposite(parent, SWT.NONE);
    // Three columns put the three radios on one row.
    final GridLayout layout = new GridLayout(3, false);
    layout.horizontalSpacing = 20;
    layout.marginHeight = 10;
    radiosComposite.setLayout(layout);

    createRadio(radiosComposite, 0, "Run via IDE", rememberedSelection,  "Review and configure application servers launched via your IDE. JRebel startup parameter will be added to any server you enable from here.");
    createRadio(radiosComposite, 1, "Run locally from command line", rememberedSelection, "Generate and review startup scripts for servers launched from outside the IDE on local machine. JRebel startup parameter has to be present in the server startup script."); 
    createRadio(radiosComposite, 2, "Run on a remote server or VM", rememberedSelection,  "Generate and review startup scripts for servers launched on a remote machine. JRebel startup parameter has to be present in the remote server startup script.");    
  }

  private void createRadio(Composite parent, final int index, String text, int rememberedSelection, String toolTipText) {
    final Button radio = new Button(parent, SWT.RADIO);
    // For example, a remembered value of 1 selects only "Run locally from command line".
    radio.setSelection(index == rememberedSelection);
    radio.setText(text);
    radio.addSelectionListener(new SelectionListener() {
      public void widgetSelected(SelectionEvent e) {
        // only treat selections as event when transitioning from unSelected to selected
        if (radio.getSelection()) {
          updateStartupScenario();    
        }
      }

      // Default selection rebuilds the content without checking whether this radio is selected.
      public void widgetDefaultSelected(SelectionEvent e) {
        updateStartupScenario();
      }
    });
    radio.setToolTipText(toolTipText);
    
    startupScenarios[index] = new StartupScenario();
    // Stores the radio at its scenario index, which updateStartupScenario and
    // rememberSelectedRadioButton read.
    startupScenarios[index].radio = radio;
  }

  private void createHorizontalSplitter(Composite leftColumn) {
    final Label separator = new Label(leftColumn, SWT.SEPARATOR | SWT.HORIZONTAL);
    GridData separatorLayoutData = new GridData(GridData.FILL_HORIZONTAL);
    separator.setLayoutData(separatorLayoutData);
  }

  private void createRunViaIDEPage(Composite parent) {
    new BoldLabel(parent, "JRebel is automatically enabled for new servers and standalone applications.");

    // Four equal columns, of which area3 spans three, so the provider's control takes three
    // quarters of the width.
    Composite area4 = toolkit.createComposite(parent);
    area4.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
    GridLayout layout4 = new GridLayout(4, true);
    layout4.horizontalSpacing = 0;
    layout4.marginWidth = 0;
    layout4.marginHeight = 0;
    area4.setLayout(layout4);

    Composite area3 = toolkit.createComposite(area4);
    area3.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));
    GridLayout layout3 = new GridLayout(1, true);
    layout3.horizontalSpacing = 0;
    layout3.marginWidth = 0;
    layout3.marginHeight = 0;
    area3.setLayout(layout3);
    
    // The provider builds its own widgets inside area3.
    runViaIdeTabProvider.createControl(area3);

    new BoldLabel(parent, "To disable JRebel for standalone applications, open project run configuration.");
    SwtTools.addSpacing(parent);
    buildReviewYourProjectSettingsLink(parent);
    // Sizes the draw area to its preferred size, including the provider's content.
    parent.setSize(parent.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
  }

  private void createRunUsingCLIPage(Composite parent) {
    new SWTStartupCLIPanel(parent, SWT.NONE);
    // the servers started outside the IDE whose start scripts get the agent
    if (runLocallyTabProvider != null) {
      runLocallyTabProvider.createControl(parent);
    }
  }

  private void createRunOnARemoteServerPage(Composite parent) {
    new SWTStartupRemotePanel(parent, SWT.NONE);
  }

  /**
   * Radios are checked in index order. If none is selected, the area stays empty but is still laid
   * out.
   */
  private void updateStartupScenario() {
    reCreateStartupScenarioDrawArea();
    
    if (startupScenarios[0].radio.getSelection()) {
      createRunViaIDEPage(startupScenarioDrawArea);
    }
    else if (startupScenarios[1].radio.getSelection()) {
      createRunUsingCLIPage(startupScenarioDrawArea);
    }
    else if (startupScenarios[2].radio.getSelection()) {
      createRunOnARemoteServerPage(startupScenarioDrawArea);
    }
    // The second argument lays out all descendants, so the rebuilt scenario content is sized.
    layout(false, true);

    SWTUtil.reValidateScrolledComposite(startupScenarioDrawArea);
  }

  private void reCreateStartupScenarioDrawArea() {
    // Unlike the remote servers page, the whole ScrolledComposite is disposed. The new one is
    // appended as the last child of leftColumn, below the separator.
    if (scrolledPanel != null) scrolledPanel.dispose();
    scrolledPanel = null;
    startupScenarioDrawArea = null;
  
    scrolledPanel = new ScrolledComposite(leftColumn, SWT.V_SCROLL);
    scrolledPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    scrolledPanel.setExpandHorizontal(true);
    scrolledPanel.setExpandVertical(true);
    scrolledPanel.setBackgroundMode(SWT.INHERIT_FORCE);
    
    startupScenarioDrawArea = toolkit.createComposite(scrolledPanel);
    startupScenarioDrawArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

    toolkit.paintBordersFor(startupScenarioDrawArea);

    final GridLayout startupScenarioLayout = new GridLayout(1, false);
    startupScenarioLayout.verticalSpacing = 0;
    startupScenarioLayout.marginTop = 15;
    startupScenarioLayout.marginHeight = 0;
    startupScenarioLayout.marginWidth = 0;
    startupScenarioDrawArea.setLayout(startupScenarioLayout);

    // The draw area becomes the new panel's content before leftColumn is resized to its preferred
    // size.
    scrolledPanel.setContent(startupScenarioDrawArea);
    leftColumn.setSize(leftColumn.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
    leftColumn.setRedraw(true);    
  }

  private void rememberSelectedRadioButton() {
    // Stores the first selected index; if no radio is selected, nothing is written and the
    // previous value stays.
    for (int i = 0; i < startupScenarios.length; i++) {
      if (startupScenarios[i].radio.getSelection()) {
        RebelPlugin.getDefault().getPreferenceStore().setValue(
                "jrebelRunViaIdeRadio", i);
        break;
      }
    }
  }

  private int getRememberedRadioButton() {
    // Reads the same key that rememberSelectedRadioButton writes.
    return RebelPlugin.getDefault().getPreferenceStore().getInt("jrebelRunViaIdeRadio");
  }

  /**
   * Builds the same kind of link as RemoteServersPage, with different text and no icon.
   */
  public static void buildReviewYourProjectSettingsLink(Composite container) {
    Listener listener = new Listener() {
      public void handleEvent(Event event) {
        JRebelConfigCenter.openProjects();
      }
    };
    
    new ZtLabel(container)
      .text("Next \u2192 ")
      .link("review your project settings.", listener);
  }
}
