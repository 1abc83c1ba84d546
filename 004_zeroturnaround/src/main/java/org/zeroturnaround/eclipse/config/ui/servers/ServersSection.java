/*
 * Builds a form-styled panel with a description above a bottom-tabbed folder whose tabs are
 * created by ConfigCenterServersTabProviders. On construction it selects the first tab that
 * reports servers, or the first tab if none does. The toolkit is released by a dispose listener,
 * and the dispose override releases each tab before the composite itself.
 */
package org.zeroturnaround.eclipse.config.ui.servers;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.zeroturnaround.eclipse.config.extension.ConfigCenterServersTabProviders;
import org.zeroturnaround.eclipse.config.extension.IConfigCenterServersTab;

public class ServersSection extends Composite {

  /**
   * Bound to the calling thread's display; its resources are released by the dispose listener
   * added in the constructor.
   */
  private final FormToolkit toolkit = new FormToolkit(Display.getCurrent());
  private IConfigCenterServersTab[] tabs;

  /**
   * Creates a new instance of ServersSection and draws it.
   *
   * @param parent
   *          the parent
   * @param style
   *          the style
   */
  public ServersSection(final Composite parent, int style) {
    super(parent, style);

    addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        toolkit.dispose();
      }
    });

    toolkit.adapt(this);
    toolkit.paintBordersFor(this);
    setLayout(new GridLayout(1, false));

    FormText lblDescription = toolkit.createFormText(this, false);
    lblDescription.setText("<form><p>Manage JRebel on Java EE servers.</p></form>", true, false);
    lblDescription.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

    CTabFolder tabFolder = new CTabFolder(this, SWT.BOTTOM | SWT.FLAT);
    toolkit.adapt(tabFolder);
    toolkit.paintBordersFor(tabFolder);
    tabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));
    tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));

    // The providers create the tabs inside tabFolder; the array is kept so that dispose can
    // release each tab later.
    this.tabs = ConfigCenterServersTabProviders.getServersTabs(tabFolder);

    // Open the first tab that has any servers
    boolean firstTabWithServersOpened = false;
    for (IConfigCenterServersTab tab : tabs) {
      if (tab.hasAnyServers()) {
        firstTabWithServersOpened = true;
        tabFolder.setSelection(tab.getTabItem());
        break;
      }
    }

    //Select first anyway if none had servers.
    if (tabs.length > 0 && !firstTabWithServersOpened) {
      // Reached only when at least one tab exists and none has servers; with an empty array,
      // nothing is selected.
      tabFolder.setSelection(0);
    }

  }

  @Override
  public void dispose() {
    // Tabs are disposed before super.dispose(), so each is released while the folder and its items
    // still exist.
    for (IConfigCenterServersTab tab : tabs) {
      tab.dispose();
    }
    super.dispose();
  }

}
