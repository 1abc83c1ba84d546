package org.zeroturnaround.eclipse.config.extension;

import org.eclipse.swt.custom.CTabItem;

/**
 * One tab of servers that a provider added to the Configuration Centre.
 */
public interface IConfigCenterServersTab {

  boolean hasAnyServers();

  CTabItem getTabItem();

  void dispose();

}
