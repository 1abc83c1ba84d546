/*
 * Builds a configuration page that lists remote servers below a header with an "Add server"
 * button, and rebuilds that list whenever the shared RemoteServerConfigurations singleton reports
 * a change. The constructor registers the page as a change listener, and the dispose listener
 * removes it again. updateTable creates the scroll panel only once. It then discards and recreates
 * the inner draw area. If servers exist, it fills the area with the server grid, a sync-on-build
 * checkbox and a projects link. If none exist, it shows the "no servers" label and only the
 * checkbox. The checkbox reads and writes a global preference through PreferenceReader.
 */
package org.zeroturnaround.eclipse.config.ui;

import com.talnolio.jrebel.remoting.RemoteServerConfigurations;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.zeroturnaround.eclipse.config.handlers.JRebelConfigCenter;
import org.zeroturnaround.eclipse.config.ui.widgets.RemoteServerGrid;
import org.zeroturnaround.eclipse.jrebel.remoting.preferences.PreferenceReader;
import org.zeroturnaround.eclipse.config.ui.SWTUtil;
import org.zeroturnaround.eclipse.ui.remoteservers.RemoteServerDialog;
import org.zeroturnaround.eclipse.config.util.BoldLabel;
import org.zeroturnaround.eclipse.ui.swt.ZtLabel;
import org.zeroturnaround.jrebel.client.logger.Log;

public class RemoteServersPage extends AbstractPage implements RemoteServerConfigurations.ChangeListener {
  /**
   * Used as both the minimum width and the width hint of the left column, so the grid layout keeps
   * that column 700 pixels wide.
   */
  public static final int DRAW_AREA_WIDTH = 700;

  /**
   * A one-column grid, so its children stack in creation order: the header, then the no-servers
   * label, then the scroll panel holder that the first updateTable call adds.
   */
  private final Composite leftColumn;
  /**
   * Replaced on every updateTable call, and the previous instance is disposed first.
   */
  private Composite tableDrawArea;

  /**
   * Created lazily by the first updateTable call and kept for the page's lifetime; only its
   * content is swapped.
   */
  private ScrolledComposite scrolledPanel;

  /**
   * Kept in the layout at all times and hidden by excluding it from the grid rather than by
   * disposing it.
   */
  private Label noServers;

  private static final Log log = Log.getInstance(RemoteServersPage.class);

  public RemoteServersPage(Composite parent, IRebelConfigView configView) {
    super(parent, SWT.NONE, configView, "Remote servers");

    addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        log.trace("widgetDisposed()");
        // Unregistering here stops the singleton from calling updateTable on widgets that are
        // already disposed.
        RemoteServerConfigurations.getInstance().removeListener(RemoteServersPage.this);
        toolkit.dispose();
      }
    });

    toolkit.adapt(this);
    toolkit.paintBordersFor(this);

    final GridLayout gridLayout = new GridLayout(2, false);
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
    
    // Registered before the first build; the dispose listener above is its counterpart.
    RemoteServerConfigurations.getInstance().addListener(this);
    
    // The header and the label must be created before updateTable so that they sit above the
    // scroll panel holder in leftColumn.
    createHeader(leftColumn);
    createNoServerLabel(leftColumn);
    
    updateTable();
    // Applied after all children exist; INHERIT_FORCE makes every descendant take the column's
    // background.
    leftColumn.setBackgroundMode(SWT.INHERIT_FORCE);
  }

  private void initScrolledPanel() {
    // Later calls reuse the existing holder and panel, so repeated updates never stack extra
    // scroll panels.
    if (scrolledPanel != null) return;
    
    Composite scrolledPanelHolder = new Composite(leftColumn, SWT.NONE);
    scrolledPanelHolder.setLayout(new GridLayout());
    GridData layoutDataSPH = new GridData(SWT.FILL, SWT.FILL, true, false);
    // Fixed height of 600 pixels; taller content scrolls vertically inside the ScrolledComposite.
    layoutDataSPH.heightHint = 600;
    scrolledPanelHolder.setLayoutData(layoutDataSPH);
    
    scrolledPanel = new ScrolledComposite(scrolledPanelHolder, SWT.V_SCROLL);
    scrolledPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    
    scrolledPanel.setExpandHorizontal(true);
    scrolledPanel.setExpandVertical(true);
    scrolledPanel.setBackgroundMode(SWT.INHERIT_FORCE);
  }

  private void updateTable() {
    initScrolledPanel();
    reCreateTableDrawArea();
    
    // Zero servers selects the empty branch. In that branch the no-servers label is shown and the
    // area holds only a spacer and the checkbox.
    final int serverCount = RemoteServerConfigurations.getInstance().getInstanceServers().size();
    if (serverCount > 0) {
      showNoServersLabel(false);
      createTable(tableDrawArea);
      createFooter(tableDrawArea);
      // Spacer row between the checkbox and the "Next" link; the area's grid puts 10 pixels of
      // vertical spacing around it.
      new Label(tableDrawArea, SWT.NONE); // spacer
      
      buildReviewYourProjectSettingsLink(tableDrawArea);
    }
    else {
      showNoServersLabel(true);
      
      new Label(tableDrawArea, SWT.NONE); // spacer
      createFooter(tableDrawArea);
    }

    // The second argument lays out all descendants, so the freshly created table and footer get
    // sizes.
    layout(false, true);
    
    // Runs after the layout pass, so the scroll panel is adjusted to the newly laid-out content.
    SWTUtil.reValidateScrolledComposite(tableDrawArea);
  }

  private void createHeader(Composite parent) {
    final Composite container = toolkit.createComposite(parent, SWT.NONE);
    final GridLayout layout = new GridLayout(2, false);
    layout.horizontalSpacing = 10;
    layout.marginWidth = 0;
    container.setLayout(layout);

    new BoldLabel(container, "Select servers for JRebel synchronization");
    final Button button = new Button(container, SWT.NONE);
    button.setText("Add server");
    button.addListener(SWT.Selection,new Listener() {
      public void handleEvent(Event e) {
        // The listener is added only for SWT.Selection, so the switch matches every event it
        // receives.
        switch (e.type) {
          case SWT.Selection:
            log.trace("add server pressed");
            openRemoteServerDialog();
            break;
        }
      }
    });
  }

  protected void openRemoteServerDialog() {
    // Nothing is refreshed here; the table is rebuilt only when onRemoteServersChanged fires.
    new RemoteServerDialog(getShell()).open();
  }

  private void createTable(Composite parent) {
    // No reference is kept; the grid is disposed together with tableDrawArea on the next rebuild.
    new RemoteServerGrid(parent, RemoteServerConfigurations.getInstance());
  }
  
  private void createNoServerLabel(Composite parent) {
    noServers = new Label(parent, SWT.NONE);
    noServers.setLayoutData(new GridData());
    noServers.setText("No servers configured. Press Add server to get started.");
  }
  
  private void showNoServersLabel(boolean visible) {
    // Setting exclude together with visibility makes a hidden label take no space in leftColumn's
    // grid. The caller's layout(false, true) applies the change.
    if (noServers != null && !noServers.isDisposed()) {
      ((GridData) noServers.getLayoutData()).exclude = !visible;
      noServers.setVisible(visible);
    }
  }
  
  private void createFooter(Composite parent) {
  
    // Recreated on every rebuild, so its initial state always reflects the current global
    // preference.
    final Button button = new Button(parent, SWT.CHECK);
    button.setText("Synchronize on build");
    button.setSelection(PreferenceReader.isSyncOnBuildGlobal());
    button.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        log.trace("SoB checkbox new value: " + button.getSelection());
        PreferenceReader.setSyncOnBuildGlobal(button.getSelection());
      }
    });
  }
  
  private void reCreateTableDrawArea() {
    // Disposing the old area also disposes the grid, checkbox and link it contains.
    if (tableDrawArea != null)
      tableDrawArea.dispose();
      
    tableDrawArea = null;        
    
    tableDrawArea = toolkit.createComposite(scrolledPanel);
    tableDrawArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

    toolkit.paintBordersFor(tableDrawArea);

    final GridLayout startupScenarioLayout = new GridLayout(1, false);
    startupScenarioLayout.verticalSpacing = 10;
    startupScenarioLayout.marginTop = 0;
    startupScenarioLayout.marginHeight = 0;
    startupScenarioLayout.marginWidth = 0;
    tableDrawArea.setLayout(startupScenarioLayout);
    tableDrawArea.setBackgroundMode(SWT.INHERIT_FORCE);

    // Points the scroll panel at the new area; the disposed one is no longer its content.
    scrolledPanel.setContent(tableDrawArea);
  }

  /**
   * Called by RemoteServerConfigurations on each change; the whole draw area is rebuilt rather
   * than updated in place.
   */
  public void onRemoteServersChanged() {
    updateTable();
  }

  /**
   * Static, so other pages can add the same link; clicking it only calls
   * JRebelConfigCenter.openProjects.
   */
  public static void buildReviewYourProjectSettingsLink(Composite container) {
    Listener listener = new Listener() {
      public void handleEvent(Event event) {
        JRebelConfigCenter.openProjects();
      }
    };
    
    new ZtLabel(container)
      .text("Next \u2192 ")
      .link("enable remote server support for your projects", listener)
      .image("/icons/zt-cloud-icon.png", "org.zeroturnaround.eclipse");
  }

}
