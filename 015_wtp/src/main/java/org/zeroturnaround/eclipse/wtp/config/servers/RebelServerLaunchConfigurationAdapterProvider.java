/*
 * Connects launch configurations to server adaptors. A configuration is adapted only if its
 * "server-id" attribute names a server that WTP can find and for which RebelServerAdaptor.create
 * gives a real adaptor; AdaptorAdaptor then forwards JRebel queries and changes to that server
 * adaptor. For launches flagged as server stops, shouldDisableJRebel tells the caller to run them
 * without JRebel.
 */
package org.zeroturnaround.eclipse.wtp.config.servers;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerCore;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.launch.ILaunchHelper;
import org.zeroturnaround.eclipse.launch.IRebelLaunchConfigurationAdaptorProvider;
import org.zeroturnaround.eclipse.launch.RebelLaunchConfigurationAdaptor;

public class RebelServerLaunchConfigurationAdapterProvider implements IRebelLaunchConfigurationAdaptorProvider {

  private static final String ATTR_SERVER_ID = "server-id";
  private static final String ATTR_STOP_SERVER = "stop-server";

  // Delegates launch configuration adaptor calls to the server adaptor
  public class AdaptorAdaptor extends RebelLaunchConfigurationAdaptor {

    private final RebelServerAdaptor serverAdaptor;

    public AdaptorAdaptor(ILaunchConfiguration config, RebelServerAdaptor serverAdaptor) {
      super(config);
      this.serverAdaptor = serverAdaptor;
    }

    @Override
    public boolean isJRebelEnabled() {
      return serverAdaptor.isJRebelEnabled();
    }

    /**
     * Forwards to the server adaptor; for a standard adaptor this also saves the server's launch
     * configuration and updates auto-publishing.
     */
    public void setJRebelEnabled(boolean enable) {
      serverAdaptor.setJRebelEnabled(enable);
    }
    @Override
    public void setJRebelEnabled(ILaunchConfigurationWorkingCopy workingCopy, 
        boolean enable) throws CoreException {
      serverAdaptor.setJRebelEnabled(workingCopy, enable);
    }

    public ILaunchHelper getLaunchHelper() {
      return null;
    }

    /**
     * Offering the JRebel launch prompt is allowed only when ServerHelper finds JRebel modules on
     * this server.
     */
    public boolean isAskToLaunchWithJRebelAllowed() {
      return ServerHelper.hasJRebelModules(serverAdaptor.getServer());
    }
  }

  public RebelLaunchConfigurationAdaptor createAdaptor(ILaunchConfiguration config) {

    try {
    	
      // Configurations without a server-id are not server launches, so null tells the caller this
      // provider does not handle them.
      String serverId = config.getAttribute(ATTR_SERVER_ID, (String) null);
      if (serverId == null) {
        return null;
      }

      IServer server = ServerCore.findServer(serverId);
      if (server == null) {
        return null;
      }

      RebelServerAdaptor serverAdaptor = RebelServerAdaptor.create(server);
      // Both a missing adaptor and the NO_ADAPTOR placeholder count as unsupported, so neither
      // gets wrapped.
      if (serverAdaptor == null || serverAdaptor == RebelServerAdaptor.NO_ADAPTOR) {
        return null;
      }

      return new AdaptorAdaptor(config, serverAdaptor);
    } catch (CoreException e) {
      return null;
    }
  }

  
  public boolean shouldDisableJRebel(ILaunch launch) {
    ILaunchConfiguration configuration = launch.getLaunchConfiguration();
    if (configuration == null) {
      return false;
    }

    // For a stop launch, JRebel is turned off in the configuration only when it is a working copy
    // and currently enabled. True is returned even if that change failed or was skipped, so the
    // stop always runs without JRebel.
    if (isStopServerLaunch(configuration)) {
      RebelLaunchConfigurationAdaptor adaptor = RebelLaunchConfigurationAdaptor.create(configuration);
      try {
        if (adaptor != null && adaptor.isJRebelEnabled() && configuration instanceof ILaunchConfigurationWorkingCopy) {
          adaptor.setJRebelEnabled((ILaunchConfigurationWorkingCopy)configuration, false);
        }
      } catch (CoreException e) {
        RebelLog.log(e);
      }
      return true;
    }

    return false;
  }

  private boolean isStopServerLaunch(ILaunchConfiguration configuration) {
    try {
      // The flag is stored as a string, so only the exact value "true" counts; a missing attribute
      // reads as null and gives false.
      return "true".equals(configuration.getAttribute(ATTR_STOP_SERVER, (String) null));
    } catch (CoreException e) {
      // cannot check
      return false;
    }
  }
}
