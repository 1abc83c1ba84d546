package org.zeroturnaround.eclipse.wtp.containers.websphere;

import org.eclipse.wst.server.core.IServer;
import org.zeroturnaround.eclipse.wtp.config.servers.IRebelServerAdaptorProvider;
import org.zeroturnaround.eclipse.wtp.config.servers.RebelServerAdaptor;
import org.zeroturnaround.eclipse.wtp.config.servers.StandardRebelServerAdaptor;

/**
 * JRebel support for Websphere application servers
 *
 */
public class WebsphereRebelServerAdaptorProvider implements IRebelServerAdaptorProvider {

  /* Adaptor should be created only for servers with one of these IDs */
  private static final String[] WEBSPHERE_ADAPTOR_SERVER_IDS = new String[] {
     "com.ibm.ws.ast.st.*"
  };

  public RebelServerAdaptor createAdaptor(IServer server) {
    // A null return means no JRebel adaptor for this server.
    if (RebelServerAdaptor.typeIdMatches(server, WEBSPHERE_ADAPTOR_SERVER_IDS)) {
      return new StandardRebelServerAdaptor(server, new WebsphereLaunchHelper(server));
    }
    else {
      return null;
    }
  }

}
