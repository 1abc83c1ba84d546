/*
 * Reports how many WTP servers exist and whether any of them has JRebel enabled, reading
 * ServerCore's server list fresh on every call.
 */
package org.zeroturnaround.eclipse.wtp.config.servers;

import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerCore;
import org.zeroturnaround.eclipse.servers.IServerConfigProvider;
import org.zeroturnaround.eclipse.wtp.launching.IRebelServer;
import org.zeroturnaround.eclipse.wtp.launching.RebelServerProviders;
import org.zeroturnaround.jrebel.client.logger.Log;

public class ServerConfigProvider implements IServerConfigProvider {

  private static final Log log = Log.getInstance(ServerConfigProvider.class);

  @Override
  public int getServersCount() {
    return ServerCore.getServers().length;
  }

  @Override
  public boolean anyServersConfigured() {

    IServer[] servers = ServerCore.getServers();

    for (IServer server : servers) {
      // Each server gets its own try, so one that fails to adapt is logged and the loop goes on to
      // the next server.
      try {
        IRebelServer adaptor = RebelServerProviders.createRebelServer(server);
        
        // A null adaptor means no provider handles this server, so it is skipped.
        if (adaptor != null) {
          if (adaptor.isJRebelEnabled(server)) {
            return true;
          }
        }
      } catch (Exception t) {
        log.error("Failed to detect JRebel server for: {}", server, t);
      }
    }
    
    return false;
  }
}
