/*
 * Chooses the server object for a WST server by matching its type id against wildcard patterns.
 * IBM adapter types get WASRebelServer, the second group gets MyEclipseWASRebelServer, and any
 * other type gets null. For the second group, the cell and node names come from the default
 * program arguments. These are read from the cookies map if one is passed, otherwise from the
 * attributes of the server's existing launch configuration.
 */
package org.zeroturnaround.eclipse.wtp.containers.websphere;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.wst.server.core.IServer;
import org.zeroturnaround.eclipse.wtp.config.servers.ServerHelper;
import org.zeroturnaround.eclipse.wtp.launching.IRebelServer;
import org.zeroturnaround.eclipse.wtp.launching.IRebelServerProvider;
import org.zeroturnaround.eclipse.wtp.launching.RebelServerProviders;
import org.zeroturnaround.jrebel.client.logger.Log;

public class WASRebelServerProvider implements IRebelServerProvider {

  private static final Log log = Log.getInstance(WASRebelServerProvider.class);
  
  private static final String[] WEBSPHERE_ADAPTOR_SERVER_IDS = {
    "com.ibm.ws.ast.st.*"
  };
  
  private static final String[] MYECLIPSE_WEBSPHERE_ADAPTOR_SERVER_IDS = {
    "com.genuitec.blue.websphere.server.*",
    "com.genuitec.blue.websphere.portal.server.*"
  };
  
  public IRebelServer createRebelServer(IServer server) {
    // Passing null cookies makes the second server group always read the launch configuration.
    return createRebelServer(server, null);
  }
  
  public IRebelServer createRebelServer(IServer server, Map cookies) {
    log.trace("WASRebelServerProvider.createRebelServer. server: " + server);
    
    if (RebelServerProviders.typeIdMatches(server, WEBSPHERE_ADAPTOR_SERVER_IDS))
      return new WASRebelServer();
    else if (RebelServerProviders.typeIdMatches(server, MYECLIPSE_WEBSPHERE_ADAPTOR_SERVER_IDS)) {
      if (cookies == null) {
        // no cookies given, read them from the launch configuration
        log.info("cookies is null. lookup from launch conf");
        try {
          // The false argument means no configuration is created. If none exists, cookies stays
          // null and the method returns null.
          ILaunchConfiguration lc = server.getLaunchConfiguration(false, null);
          if (lc != null)
            cookies = lc.getAttributes();
        } 
        catch (CoreException e) {
          // A failure is only logged; cookies then stays null and no server object is returned.
          log.warn(e);
        }
      }
      
      if (cookies != null) {
        // A missing arguments entry is passed as null, which leads to the placeholder cell and
        // node names.
        Pair<String, String> cellAndNode = getCellNameAndNodeName(server, 
          (String) cookies.get("IGenuitecServerLaunchConfigProvider.ATTR_DEFAULT_PROG_ARGS"));
        return new MyEclipseWASRebelServer(cellAndNode.getLeft(), cellAndNode.getRight());
      }
      else {
        log.info("didn't get cookies for MyEclipse WAS");
        return null;
      }
    }
    else {
      return null;
    }
  }
  
  // cell and node name are the two program arguments preceding the server name
  private Pair<String, String> getCellNameAndNodeName(IServer server, String programArgument) {
    // Arguments are split on single spaces. With "... myCell myNode server1" and server-name
    // "server1", the result is ("myCell", "myNode"). The match ignores case, and the first match
    // at index 2 or later wins. A repeated space yields an empty token, which would then be taken
    // as the cell or node.
    String[] split = programArgument != null ? programArgument.split(" ") : new String[0];
    // If the attribute is missing, serverName is null, equalsIgnoreCase never matches, and the
    // fallback below is used.
    String serverName = ServerHelper.getAttribute(server, "server-name", (String) null); 
    for (int i = 0; i < split.length; i++) {
      if (split[i].equalsIgnoreCase(serverName)) {
        if (i >= 2)
          return Pair.of(split[i - 2], split[i - 1]);
      }
    }
    log.info("lookup failed. program args " + programArgument + " serverName " + serverName);
    log.error("Could not determine cell and node name.", new RuntimeException("unknown WAS cell"));
    // The placeholders still produce a path under cells/unknownCell/nodes/unknownNode, so callers
    // get a path instead of null.
    return Pair.of("unknownCell", "unknownNode");
  }
}
