package org.zeroturnaround.eclipse.launching.launchconfig;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.zeroturnaround.common.args.store.ITransientArgStore;
import org.zeroturnaround.eclipse.launching.IRebelLaunchable;

/**
 * Whether and how a launch configuration starts its JVM with the agent.
 */
public interface IRebelLaunchConfig extends IRebelLaunchable<ILaunchConfiguration, ILaunchConfigurationWorkingCopy> {

  /**
   * The JVM arguments of the configuration.
   * 
   * @param workingCopy where changes go; null for reading only
   */
  ITransientArgStore<ILaunchConfigurationWorkingCopy> getArgStore(ILaunchConfiguration config, ILaunchConfigurationWorkingCopy workingCopy) throws CoreException;

  /**
   * Changes only this working copy, nothing it was made from (a server); used for the launches
   * that stop a server.
   */
  void setJRebelEnabledForWorkingCopyOnly(ILaunchConfigurationWorkingCopy workingCopy, boolean enable) throws CoreException;

  /**
   * Whether the user may be asked to add the agent to this launch.
   */
  boolean isAskToLaunchWithJRebelAllowed(ILaunchConfiguration config);

  /**
   * Brings what the configuration says about the agent up to date before it launches.
   */
  void updateIfNecessary(ILaunchConfiguration config) throws CoreException;

  /**
   * Whether the agent can be added to this launch at all.
   */
  boolean isJRebelApplicable(ILaunchConfiguration config);

}
