/*
 * Builds the starting layout of the JRebel Configuration perspective. The editor area is hidden
 * and the configuration view is added as a standalone view with no title bar. A placeholder for
 * the Servers view goes below that view only when a view with that id is registered.
 */
package org.zeroturnaround.eclipse.config.ui;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.IViewDescriptor;

/**
 * The JRebel Configuration perspective.
 */
public class JRebelConfigPerspective implements IPerspectiveFactory {

  public static final String ID = "org.zeroturnaround.eclipse.config.ui.JRebelConfigPerspective";

  /**
   * Creates the initial layout for a page.
   */
  public void createInitialLayout(IPageLayout layout) {
    layout.setFixed(false);
    layout.setEditorAreaVisible(false);
    addFastViews(layout);
    addViewShortcuts(layout);
    addPerspectiveShortcuts(layout);
    layout.addStandaloneView(JRebelConfigView.ID, false, IPageLayout.LEFT, 0.50f, IPageLayout.ID_EDITOR_AREA);
    IViewDescriptor serversView = PlatformUI.getWorkbench().getViewRegistry().find("org.eclipse.wst.server.ui.ServersView");
    // For this bottom split the configuration view keeps 75% of its height and the placeholder
    // gets the remaining 25%.
    if (serversView != null)
      layout.addPlaceholder(serversView.getId(), IPageLayout.BOTTOM, 0.75f, JRebelConfigView.ID);
  }

  private void addFastViews(IPageLayout layout) {
  }

  private void addViewShortcuts(IPageLayout layout) {
  }

  private void addPerspectiveShortcuts(IPageLayout layout) {
  }

}
