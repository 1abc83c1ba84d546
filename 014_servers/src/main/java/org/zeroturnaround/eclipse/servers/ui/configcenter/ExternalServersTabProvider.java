/*
 * Supplies the external servers tab to the Configuration Centre in two forms. One is a CTabItem
 * with a handle that reports whether any servers are loaded. The other is a bare control placed in
 * a given parent. Each form builds its own server provider. It also reports the root folders of
 * the saved servers, is always enabled and has priority 200.
 */
package org.zeroturnaround.eclipse.servers.ui.configcenter;

import com.talnolio.serversetup.ide.store.ServerWithDomains;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.zeroturnaround.eclipse.config.extension.IConfigCenterServersTab;
import org.zeroturnaround.eclipse.config.extension.IConfigCenterServersTabProvider;

/**
 * The external servers list for the Configuration Centre (the Startup tab's command-line choice and
 * the servers tabs).
 */
public class ExternalServersTabProvider implements IConfigCenterServersTabProvider {

  @Override
  public IConfigCenterServersTab createTab(CTabFolder tabFolder) {
    final CTabItem item = new CTabItem(tabFolder, SWT.NONE);
    item.setText("External Servers");
    final ExternalServerLaunchablesProvider provider = new ExternalServerLaunchablesProvider();
    // The tab becomes the item's control; the handle's dispose disposes the tab, not the item.
    final ExternalServersTab tab = new ExternalServersTab(tabFolder, SWT.NONE, provider);
    item.setControl(tab);
    return new IConfigCenterServersTab() {
      public boolean hasAnyServers() {
        // Reads the same provider the tab edits, so servers added through the tab change the
        // answer.
        return !provider.loadedServers.isEmpty();
      }

      public CTabItem getTabItem() {
        return item;
      }

      public void dispose() {
        tab.dispose();
      }
    };
  }

  @Override
  public void createControl(Composite parent) {
    new ExternalServersTab(parent, SWT.NONE, new ExternalServerLaunchablesProvider());
  }

  @Override
  public int priority() {
    return 200;
  }

  @Override
  public Set<File> getKnownContainerRoots() {
    Set<File> roots = new HashSet<File>();
    // A new provider is made only to call store.load(), so the roots come from the store rather
    // than from any open tab's list; servers sharing a root collapse into one entry of the set.
    for (ServerWithDomains server : new ExternalServerLaunchablesProvider().store.load()) {
      roots.add(server.info.getRoot());
    }
    return roots;
  }

  @Override
  public boolean isEnabled() {
    return true;
  }

}
