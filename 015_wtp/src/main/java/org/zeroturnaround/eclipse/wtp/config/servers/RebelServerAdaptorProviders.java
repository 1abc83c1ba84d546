/*
 * Collects the adaptor providers registered under EXT_ID through Hooks and asks each in turn for
 * an adaptor. The first non-null result wins, so list order decides between providers that claim
 * the same server, and null means no provider handled it.
 */
package org.zeroturnaround.eclipse.wtp.config.servers;

import java.util.List;

import org.eclipse.wst.server.core.IServer;
import org.zeroturnaround.eclipse.Hooks;

public class RebelServerAdaptorProviders {

  public static final String EXT_ID = "org.zeroturnaround.eclipse.wtp.rebelServerAdaptor";

  public static IRebelServerAdaptorProvider[] getProviders() {
    List<IRebelServerAdaptorProvider> hookList = Hooks.getHookList(
        IRebelServerAdaptorProvider.class, EXT_ID);
    return hookList.toArray(new IRebelServerAdaptorProvider[hookList.size()]);
  }
  
  public static RebelServerAdaptor createAdaptor(IServer server) {
    IRebelServerAdaptorProvider[] providers = getProviders();
    for (IRebelServerAdaptorProvider provider : providers) {
      RebelServerAdaptor adaptor = provider.createAdaptor(server);
      if (adaptor != null) {
        return adaptor;
      }
    }
    return null;
  }
  
}
