package org.zeroturnaround.eclipse.servers;

import org.zeroturnaround.eclipse.Hooks;

/**
 * All contributed {@link IServerConfigProvider}s together.
 */
public class ServerConfigProviders {

  public static final String EXT_ID = "org.zeroturnaround.eclipse.serverConfigProvider";

  /**
   * Whether any contributed kind of server has one that runs with the agent.
   */
  public static boolean anyServersConfigured() {
    for (IServerConfigProvider provider : Hooks.getHookList(IServerConfigProvider.class, EXT_ID)) {
      if (provider.anyServersConfigured()) {
        return true;
      }
    }
    return false;
  }

}
