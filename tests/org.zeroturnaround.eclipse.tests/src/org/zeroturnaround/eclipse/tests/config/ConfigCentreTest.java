package org.zeroturnaround.eclipse.tests.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.eclipse.config.ui.JRebelConfigPerspective;
import org.zeroturnaround.eclipse.config.ui.JRebelConfigView;
import org.zeroturnaround.eclipse.preferences.JRebelConfigCenterProxy;

/**
 * Opens the Configuration Centre through its command, as Quick Access does, walks its tabs, goes
 * back to the overview and closes the perspective with the view's own tool bar.
 */
public class ConfigCentreTest {

  @Test
  public void centreOpensWithItsSixTabs() throws Exception {
    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    window.getService(IHandlerService.class).executeCommand(JRebelConfigCenterProxy.COMMAND_ID, null);
    IWorkbenchPage page = window.getActivePage();
    assertEquals(JRebelConfigPerspective.ID, page.getPerspective().getId());
    JRebelConfigView view = (JRebelConfigView) page.findView(JRebelConfigView.ID);
    CTabFolder tabs = (CTabFolder) view.getForm().getBody().getChildren()[0];

    List<String> titles = new ArrayList<String>();
    for (CTabItem item : tabs.getItems()) {
      titles.add(item.getText());
      tabs.setSelection(item);
      tabs.notifyListeners(SWT.Selection, null);
      processEvents();
      assertTrue(item.getControl().isVisible(), item.getText());
    }
    assertEquals(List.of("Overview", "Startup", "Projects", "Remote servers", "Plugins", "Advanced"), titles);

    toolBarAction(view, "Back to Overview").run();
    assertEquals(0, tabs.getSelectionIndex());

    toolBarAction(view, "Close Perspective").run();
    processEvents();
    assertNotEquals(JRebelConfigPerspective.ID, page.getPerspective() == null ? null : page.getPerspective().getId());
  }

  private static IAction toolBarAction(JRebelConfigView view, String text) {
    for (IContributionItem item : view.getForm().getToolBarManager().getItems()) {
      if (item instanceof ActionContributionItem && text.equals(((ActionContributionItem) item).getAction().getText())) {
        return ((ActionContributionItem) item).getAction();
      }
    }
    throw new AssertionError("No tool bar action " + text);
  }

  private static void processEvents() {
    Display display = Display.getCurrent();
    while (display.readAndDispatch()) {
    }
  }

}
