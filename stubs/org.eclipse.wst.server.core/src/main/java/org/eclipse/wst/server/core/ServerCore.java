/*
 * Stand-in for WTP's ServerCore (org.eclipse.wst.server.core): the servers of the workspace and the
 * declared server types.
 */
package org.eclipse.wst.server.core;

import org.eclipse.wst.server.core.internal.ResourceManager;

public final class ServerCore {

  private ServerCore() {
  }

  /** The saved servers (never working copies). */
  public static IServer[] getServers() {
    return ResourceManager.getServers();
  }

  /**
   * A null id finds nothing and gives null here, as findServerType's does, unlike WTP, which
   * throws IllegalArgumentException for a null id in both.
   */
  public static IServer findServer(String id) {
    for (IServer server : getServers()) {
      if (server.getId().equals(id)) {
        return server;
      }
    }
    return null;
  }

  public static IServerType[] getServerTypes() {
    return ResourceManager.getServerTypes();
  }

  public static IServerType findServerType(String id) {
    for (IServerType type : getServerTypes()) {
      if (type.getId().equals(id)) {
        return type;
      }
    }
    return null;
  }

  public static void addServerLifecycleListener(IServerLifecycleListener listener) {
    ResourceManager.LISTENERS.add(listener);
  }

  public static void removeServerLifecycleListener(IServerLifecycleListener listener) {
    ResourceManager.LISTENERS.remove(listener);
  }
}
