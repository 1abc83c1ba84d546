/*
 * Builds the synchronization menu contents on demand from the current set of remoting-enabled
 * projects.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.extensions.menu;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.zeroturnaround.eclipse.jrebel.remoting.builder.SynchronizationUtil;

/**
 * Creates the synchronization menu items.
 */
public class SyncMenuItems extends CompoundContributionItem {
  
  @Override
  public void fill(Menu menu, int index) {
    super.fill(menu, index);
  }

  @Override
  protected IContributionItem[] getContributionItems() {
    // When remoting projects exist, the list is: Synchronize All, a separator, one item per
    // project, a separator, then the sync-on-build toggle. For example, two projects give six
    // items. When there are none, the list holds only the SyncNoneMenuItem.
    List<IContributionItem> menuList = new ArrayList<IContributionItem>();
    if (SynchronizationUtil.hasProjectsWithRemotingEnabled()) {
      menuList.add(new SyncAllMenuItem());
      menuList.add(new Separator());
      List<IProject> projects = SynchronizationUtil.getRemotingProjectsList();
      for (IProject project: projects) {
        menuList.add(new SyncProjectMenuItem(project));
      }
      menuList.add(new Separator());
      menuList.add(new SyncOnBuildMenuItem());
    } else {
      menuList.add(new SyncNoneMenuItem());
    }
    
    // Passing a correctly sized array lets toArray fill it directly.
    return menuList.toArray(new IContributionItem[menuList.size()]);
  }
}
