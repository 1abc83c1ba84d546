/*
 * Check-box menu entry that shows and toggles the global synchronize-on-build preference held by
 * PreferenceReader.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.extensions.menu;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.zeroturnaround.eclipse.jrebel.remoting.preferences.PreferenceReader;

public class SyncOnBuildMenuItem extends ContributionItem {
  
  public void fill(Menu menu, int index) {
    MenuItem menuItem = new MenuItem(menu, SWT.CHECK, index);
    menuItem.setText("Synchronize on build");
    // The tick state is read when the menu is filled, so it shows the preference as it was at that
    // moment.
    menuItem.setSelection(PreferenceReader.isSyncOnBuildGlobal());
    menuItem.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent event) {
        // The stored preference is flipped instead of copying the widget's selection, so the new
        // value depends only on what was stored.
        PreferenceReader.setSyncOnBuildGlobal(!PreferenceReader.isSyncOnBuildGlobal());
      }
    });
  }
}
