package org.zeroturnaround.eclipse.config.extension;

import java.io.File;
import java.util.Set;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;

/**
 * Contributes a kind of servers to the Configuration Centre, through the extension point
 * {@link ConfigCenterServersTabProviders#EXT_ID}.
 */
public interface IConfigCenterServersTabProvider {

  /**
   * Adds a tab for these servers to the folder.
   */
  IConfigCenterServersTab createTab(CTabFolder tabFolder);

  /**
   * Lower values come first.
   */
  int priority();

  /**
   * Folders of the servers this provider already knows, so a search for servers can skip them.
   */
  Set<File> getKnownContainerRoots();

  boolean isEnabled();

  /**
   * Builds the list of servers into the parent without a tab around it; providers that have no such
   * list add nothing.
   */
  default void createControl(Composite parent) {
  }

}
