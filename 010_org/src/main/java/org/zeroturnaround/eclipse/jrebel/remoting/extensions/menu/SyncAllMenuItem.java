/*
 * Menu entry with a sync icon; choosing it synchronizes all remoting projects through
 * SynchronizationUtil.synchronizeAll.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.extensions.menu;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingPlugin;
import org.zeroturnaround.eclipse.jrebel.remoting.builder.SynchronizationUtil;

@SuppressWarnings("restriction")
public class SyncAllMenuItem extends ContributionItem {
	
	/**
	 * Created once when the class loads and shared by every instance, so filling the menu again
	 * does not create new images.
	 */
	private static Image image = RemotingPlugin.getImageDescriptor("/icons/Sync.png").createImage();
	
  public void fill(Menu menu, int index) {
    // The item is inserted at the position the menu manager passes in.
    MenuItem menuItem = new MenuItem(menu, SWT.NONE, index);
    menuItem.setText(" Synchronize All");
    menuItem.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        SynchronizationUtil.synchronizeAll();
      }
    });
    menuItem.setImage(image);
  }
}
