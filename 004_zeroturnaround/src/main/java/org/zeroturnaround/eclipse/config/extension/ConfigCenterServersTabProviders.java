/*
 * Collects the providers registered under the extension id, keeps those whose isEnabled() is true,
 * and sorts them by priority. Every call looks the providers up again, so tabs and container roots
 * follow the current enabled state.
 */
package org.zeroturnaround.eclipse.config.extension;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.custom.CTabFolder;
import org.zeroturnaround.eclipse.Hooks;

/**
 * The enabled servers-tab providers contributed to {@link #EXT_ID}, in order of priority.
 */
public class ConfigCenterServersTabProviders {
  public static final String EXT_ID = "org.zeroturnaround.eclipse.config.serversTabProvider";

  public static List<IConfigCenterServersTabProvider> getProviders() {
    List<IConfigCenterServersTabProvider> providers = new ArrayList<IConfigCenterServersTabProvider>();
    for (IConfigCenterServersTabProvider provider : Hooks.getHookList(IConfigCenterServersTabProvider.class, EXT_ID)) {
      if (provider.isEnabled()) {
        providers.add(provider);
      }
    }
    // The list sort is stable, so providers of equal priority keep the order the hook list gave.
    providers.sort(Comparator.comparingInt(IConfigCenterServersTabProvider::priority));
    return providers;
  }

  /**
   * One tab per provider, added to the folder in the providers' order.
   */
  public static IConfigCenterServersTab[] getServersTabs(CTabFolder tabFolder) {
    List<IConfigCenterServersTabProvider> providers = getProviders();
    // The providers are looked up once, so each tab sits at the same index as its provider.
    IConfigCenterServersTab[] tabs = new IConfigCenterServersTab[providers.size()];
    for (int i = 0; i < tabs.length; i++) {
      tabs[i] = providers.get(i).createTab(tabFolder);
    }
    return tabs;
  }

  public static Set<File> getAllKnownContainerRoots() {
    // A set, so a folder known to several providers appears once.
    Set<File> roots = new HashSet<File>();
    for (IConfigCenterServersTabProvider provider : getProviders()) {
      roots.addAll(provider.getKnownContainerRoots());
    }
    return roots;
  }
}
