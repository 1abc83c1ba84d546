/*
 * Finds an adaptor for a server by asking each provider registered under EXT_ID, in hook-list
 * order, and keeps the first non-null result. It also holds the type-id pattern matching used by
 * DefaultRebelServerProvider.
 */
package org.zeroturnaround.eclipse.wtp.launching;

import java.util.List;
import java.util.Map;

import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerType;
import org.zeroturnaround.eclipse.Hooks;
import org.zeroturnaround.eclipse.wtp.config.servers.ServerHelper;

public class RebelServerProviders {

  public static final String EXT_ID = "org.zeroturnaround.eclipse.wtp.rebelServerAdaptor";

  public static IRebelServer createRebelServer(IServer server) {
    return createRebelServer(server, null);
  }

  @SuppressWarnings("rawtypes")
  public static IRebelServer createRebelServer(IServer server, Map cookies) {
    List<IRebelServerProvider> providers = Hooks.getHookList(IRebelServerProvider.class, EXT_ID);
    for (IRebelServerProvider provider : providers) {
      IRebelServer adaptor = provider.createRebelServer(server, cookies);
      if (adaptor != null) {
        return adaptor;
      }
    }
    // When no provider handles the server, it is passed to inspectserver and null is returned.
    ServerHelper.inspectserver(server);
    return null;
  }

  public static boolean typeIdMatches(IServer server, String[] typeIdPatterns) {
    for (String serverTypeId : typeIdPatterns) {
      if (typeIdMatches(server, serverTypeId)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only a trailing * acts as a wildcard. For example, "org.eclipse.jst.*" becomes prefix
   * "org.eclipse.jst." and matches "org.eclipse.jst.server.x"; an * elsewhere is compared
   * literally.
   */
  public static boolean typeIdMatches(IServer server, String serverTypeIdPattern) {
    IServerType serverType = server.getServerType();
    // A server without a type or type id never matches any pattern.
    if (serverType == null || serverType.getId() == null) {
      return false;
    }
    if (serverTypeIdPattern.endsWith("*")) {
      String partialId = serverTypeIdPattern.substring(0, serverTypeIdPattern.length() - 1);
      if (serverType.getId().startsWith(partialId)) {
        return true;
      }
    } else if (serverType.getId().equals(serverTypeIdPattern)) {
      return true;
    }
    return false;
  }
}
