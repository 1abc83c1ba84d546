package org.zeroturnaround.eclipse.wtp.config.servers;

import org.eclipse.wst.server.core.IServer;

/**
 * Extension hook consulted only after none of the built-in server type patterns match.
 */
public interface IRebelServerAdaptorProvider {

  /**
   * Create a server adaptor for given server, or null if this provider does not handle this server.
   */
  RebelServerAdaptor createAdaptor(IServer server);

}
