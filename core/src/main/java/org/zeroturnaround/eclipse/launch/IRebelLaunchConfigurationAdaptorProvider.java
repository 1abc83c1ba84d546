package org.zeroturnaround.eclipse.launch;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Older form of IRebelLaunchConfigProviderCookies, contributed to the extension point
 * RebelLaunchConfigurationAdaptor.EXTENSION_POINT_ID (attribute "class").
 */
public interface IRebelLaunchConfigurationAdaptorProvider {

  /**
   * @return null when this provider does not handle the configuration
   */
  RebelLaunchConfigurationAdaptor createAdaptor(ILaunchConfiguration config);

  /**
   * Whether the launch must run without the agent; the provider takes the agent out of the
   * launch's working copy.
   */
  boolean shouldDisableJRebel(ILaunch launch);

}
