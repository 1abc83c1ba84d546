/*
 * Creates an adaptor for a server, or returns null when the server is not handled.
 */
package org.zeroturnaround.eclipse.wtp.launching;

import java.util.Map;

import org.eclipse.wst.server.core.IServer;

public interface IRebelServerProvider {

  public IRebelServer createRebelServer(IServer server);

  @SuppressWarnings("rawtypes")
  public IRebelServer createRebelServer(IServer server, Map cookies);

}
