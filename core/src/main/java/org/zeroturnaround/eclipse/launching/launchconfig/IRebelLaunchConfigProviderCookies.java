package org.zeroturnaround.eclipse.launching.launchconfig;

import java.util.Map;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Tells the core how launch configurations of some kind carry the agent. Contributed to the
 * extension point EXTENSION_POINT_ID (attribute "class"); every launch asks the providers when it
 * starts (see RebelLaunchHook).
 */
public interface IRebelLaunchConfigProviderCookies {

  String EXTENSION_POINT_ID = "org.zeroturnaround.eclipse.rebelLaunchConfigProvider";

  /**
   * @return null when this provider does not handle the configuration
   */
  IRebelLaunchConfig createRebelLaunchConfig(ILaunchConfiguration config);

  /**
   * @param cookies the attributes of the configuration being launched, which may differ from the
   *          saved ones; null when not launching
   * @return null when this provider does not handle the configuration
   */
  @SuppressWarnings("rawtypes")
  IRebelLaunchConfig createRebelLaunchConfig(ILaunchConfiguration config, Map cookies);

  /**
   * Whether the launch must run without the agent (e.g. it stops a server); the provider takes the
   * agent out of the launch's working copy.
   */
  boolean shouldDisableJRebel(ILaunch launch);

}
