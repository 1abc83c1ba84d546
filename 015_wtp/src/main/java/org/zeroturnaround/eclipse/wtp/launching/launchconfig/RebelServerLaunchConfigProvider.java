/*
 * Picks the IRebelLaunchConfig implementation that wraps a server launch configuration. It
 * resolves the server from the configuration, asks RebelServerProviders for an adaptor, and
 * chooses by adaptor kind and VM arguments. A LaunchConfigBasedRebelServer adaptor on a
 * configuration with VM arguments gets its underlying launch config wrapped in
 * ServerRebelLaunchConfigDecorator; any other non-null adaptor gets ServerBasedRebelLaunchConfig;
 * otherwise null. shouldDisableJRebel reuses this factory for stop-server launches.
 */
package org.zeroturnaround.eclipse.wtp.launching.launchconfig;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.wst.server.core.IServer;
import org.zeroturnaround.eclipse.launching.launchconfig.IRebelLaunchConfig;
import org.zeroturnaround.eclipse.launching.launchconfig.IRebelLaunchConfigProviderCookies;
import org.zeroturnaround.eclipse.wtp.launching.IRebelServer;
import org.zeroturnaround.eclipse.wtp.launching.LaunchConfigBasedRebelServer;
import org.zeroturnaround.eclipse.wtp.launching.RebelServerProviders;
import org.zeroturnaround.eclipse.wtp.launching.ServerLaunchables;
import org.zeroturnaround.jrebel.client.logger.Log;

/*
 * FUNCTIONS: Creation of IRebelLaunchConfig Appropriately decorated
 */
public class RebelServerLaunchConfigProvider implements IRebelLaunchConfigProviderCookies {
  private static final Log log = Log.getInstance(RebelServerLaunchConfigProvider.class);

  public IRebelLaunchConfig createRebelLaunchConfig(ILaunchConfiguration config) {
    log.trace("RebelServerLaunchConfigProvider.createRebelLaunchConfig. config: " + config);
    // Delegates with null cookies, so the provider lookup runs without any extra context.
    return createRebelLaunchConfig(config, null);
  }

  /**
   * Example: a config whose server-id resolves, a LaunchConfigBasedRebelServer adaptor and VM
   * arguments "-Xmx512m" give the decorator; the same adaptor with blank VM arguments falls
   * through to ServerBasedRebelLaunchConfig. No server, or a null adaptor, gives null.
   */
  public IRebelLaunchConfig createRebelLaunchConfig(ILaunchConfiguration config, Map cookies) {
    log.trace("RebelServerLaunchConfigProvider.createRebelLaunchConfig. config: " + config + " cookies: " + cookies);
    IServer server = ServerLaunchables.getServer(config);
    if (server != null) {
      IRebelServer adaptor = RebelServerProviders.createRebelServer(server, cookies);
      if (adaptor instanceof LaunchConfigBasedRebelServer && isVmServerLaunch(config)) {
        LaunchConfigBasedRebelServer lcServer = (LaunchConfigBasedRebelServer)adaptor;

        return new ServerRebelLaunchConfigDecorator(lcServer.underlying);
      } else if (adaptor != null) {
        return new ServerBasedRebelLaunchConfig((IRebelServer)adaptor);
      }
    }

    return null;
  }

  /**
   * True only when the VM arguments contain a non-whitespace character; a missing attribute
   * defaults to "" and counts as blank, and a read failure is logged and treated as false.
   */
  private boolean isVmServerLaunch(ILaunchConfiguration config) {
    log.trace("isVmServerLaunch");
    try {
      String vmArgs = config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "");

      return StringUtils.isNotBlank(vmArgs);
    } catch (CoreException e) {
      log.error(e);
    }

    return false;
  }

  /**
   * Returns true for every stop-server launch, even when no adaptor could be built or the update
   * failed. It clears the enabled flag only on a working copy that currently has it set; a
   * persisted configuration is left untouched. A launch without a configuration, or one that is
   * not a stop launch, returns false.
   */
  public boolean shouldDisableJRebel(ILaunch launch) {
    log.trace("shouldDisableJRebel");
    ILaunchConfiguration config = launch.getLaunchConfiguration();
    if (config == null) return false;
    if (ServerLaunchables.isStopServerLaunch(config)) {
      IRebelLaunchConfig adaptor = createRebelLaunchConfig(config);
      try {
        if (adaptor != null) {
          if (adaptor.isJRebelEnabled(config) && config.isWorkingCopy()) {
            adaptor.setJRebelEnabledForWorkingCopyOnly((ILaunchConfigurationWorkingCopy)config, false);
          }
        }
      } catch (CoreException e) {
        log.error(e);
      }
      
      return true;
    }
    return false;
  }
}
