/*
 * Adds a "Remote Servers" tab to a servers tab folder. createTab builds the informational panel as
 * the tab's control and returns a handle for it. The provider is always enabled, ranks at priority
 * 300 and reports no container roots.
 */
package org.zeroturnaround.eclipse.config.ui.servers;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.zeroturnaround.eclipse.config.extension.IConfigCenterServersTab;
import org.zeroturnaround.eclipse.config.extension.IConfigCenterServersTabProvider;

public class RemotingServersTabProvider implements IConfigCenterServersTabProvider {

  @Override
  public IConfigCenterServersTab createTab(CTabFolder tabFolder) {
    final CTabItem tbtmRemoteServers = new CTabItem(tabFolder, SWT.NONE);
    tbtmRemoteServers.setText("Remote Servers");

    // The panel's parent is the folder, not the item, because a CTabItem's control must be a child
    // of its folder.
    final RemotingServersTab remotingTab = new RemotingServersTab(tabFolder, SWT.NONE);
    tbtmRemoteServers.setControl(remotingTab);
    return new IConfigCenterServersTab() {
      @Override
      public boolean hasAnyServers() {
        // Always false, since this tab only shows text and tracks no servers.
        return false;
      }
      @Override
      public CTabItem getTabItem() {
        return tbtmRemoteServers;
      }
      @Override
      public void dispose() {
        // Only the panel is disposed here, which also frees its toolkit; the tab item is not
        // disposed by this handle.
        remotingTab.dispose();
      }
    };
  }

  @Override
  public int priority() {
    return 300;
  }

  @Override
  public Set<File> getKnownContainerRoots() {
    return Collections.emptySet();
  }
  
  @Override
  public boolean isEnabled() {
    return true;
  }  
}
