/*
 * Menu entry tied to one project: choosing it synchronizes that project through
 * SynchronizationUtil.synchronizeProject. The project name is shown in quotes next to a sync icon.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.extensions.menu;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingPlugin;
import org.zeroturnaround.eclipse.jrebel.remoting.builder.SynchronizationUtil;
import org.zeroturnaround.eclipse.util.StringUtil;

@SuppressWarnings("restriction")
public class SyncProjectMenuItem extends ContributionItem {

  private final IProject project;
  /**
   * One image is created per class load and shared by every project entry.
   */
  private static Image image = RemotingPlugin.getImageDescriptor("/icons/Sync.png").createImage();
  

  public SyncProjectMenuItem(IProject project) {
    this.project = project;
  }

  public void fill(Menu menu, int index) {
    MenuItem menuItem = new MenuItem(menu, SWT.NONE, index);
    // The project name is passed to StringUtil.ellipsify with 30 as its limit, then wrapped in
    // double quotes after the label text.
    menuItem.setText(" Synchronize \"" + StringUtil.ellipsify(project.getName(), 30) + "\"");
    menuItem.setImage(image);
    menuItem.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // The listener captures the final project field, so each entry syncs the project it was
        // built for.
        SynchronizationUtil.synchronizeProject(project);
      }
    });
  }
}
