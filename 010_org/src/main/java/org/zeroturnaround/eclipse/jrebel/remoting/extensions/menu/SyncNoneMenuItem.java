package org.zeroturnaround.eclipse.jrebel.remoting.extensions.menu;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/** The disabled item shown when no project has remote server support. */
public class SyncNoneMenuItem extends ContributionItem {

  public void fill(Menu menu, int index) {
    MenuItem menuItem = new MenuItem(menu, SWT.NONE, index);
    menuItem.setText("No projects found with remote server support configured.");
    menuItem.setEnabled(false);
  }
}
