package org.zeroturnaround.eclipse.launching;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchListener;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.zeroturnaround.eclipse.Hooks;
import org.zeroturnaround.eclipse.launch.IRebelLaunchConfigurationAdaptorProvider;
import org.zeroturnaround.eclipse.launch.RebelLaunchConfigurationAdaptor;
import org.zeroturnaround.eclipse.launching.launchconfig.IRebelLaunchConfig;
import org.zeroturnaround.eclipse.launching.launchconfig.IRebelLaunchConfigProviderCookies;
import org.zeroturnaround.eclipse.launching.launchconfig.VMArgsDynArgsRebelLaunchConfig;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Lets the launch-configuration providers decorate every launch when it starts. The launch manager
 * tells its listeners of a new launch before the launch delegate reads the configuration, so a
 * provider may still take the agent out of the launch's working copy (shouldDisableJRebel) or bring
 * the configuration up to date (IRebelLaunchConfig.updateIfNecessary). The agent itself reaches the
 * JVM through the variable ${jrebel_args} in the arguments, which the delegate resolves.
 */
public class RebelLaunchHook implements ILaunchListener {

  private static final Log log = Log.getInstance(RebelLaunchHook.class);

  public void launchAdded(ILaunch launch) {
    ILaunchConfiguration config = launch.getLaunchConfiguration();
    if (config == null) {
      return;
    }
    try {
      for (IRebelLaunchConfigurationAdaptorProvider provider : Hooks.getHookList(IRebelLaunchConfigurationAdaptorProvider.class, RebelLaunchConfigurationAdaptor.EXTENSION_POINT_ID)) {
        if (provider.shouldDisableJRebel(launch)) {
          return;
        }
      }
      IRebelLaunchConfig rebelConfig = null;
      List<IRebelLaunchConfigProviderCookies> providers = Hooks.getHookList(IRebelLaunchConfigProviderCookies.class, IRebelLaunchConfigProviderCookies.EXTENSION_POINT_ID);
      for (IRebelLaunchConfigProviderCookies provider : providers) {
        if (provider.shouldDisableJRebel(launch)) {
          return;
        }
        if (rebelConfig == null) {
          rebelConfig = provider.createRebelLaunchConfig(config, config.getAttributes());
        }
      }
      if (rebelConfig == null && IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION.equals(config.getType().getIdentifier())) {
        rebelConfig = new VMArgsDynArgsRebelLaunchConfig();
      }
      if (rebelConfig != null) {
        rebelConfig.updateIfNecessary(config);
      }
    } catch (CoreException | RuntimeException e) {
      log.error("Could not prepare the launch {} for the agent", config.getName(), e);
    }
  }

  public void launchRemoved(ILaunch launch) {
  }

  public void launchChanged(ILaunch launch) {
  }

}
