package org.zeroturnaround.eclipse.launch;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.zeroturnaround.eclipse.Hooks;

/**
 * Whether one launch configuration starts with the agent, as the provider that handles it tells.
 */
public abstract class RebelLaunchConfigurationAdaptor {

  public static final String EXTENSION_POINT_ID = "org.zeroturnaround.eclipse.launchConfigurationAdaptorProvider";

  /**
   * Set while a GlassFish server creates its launch configuration; create then gives no adaptor, so
   * that the server is not asked for an adaptor while it makes one.
   */
  public static boolean glassFishIsBeingInitialized = false;

  protected final ILaunchConfiguration configuration;

  public RebelLaunchConfigurationAdaptor(ILaunchConfiguration configuration) {
    this.configuration = configuration;
  }

  public abstract boolean isJRebelEnabled();

  public abstract void setJRebelEnabled(ILaunchConfigurationWorkingCopy workingCopy, boolean enable) throws CoreException;

  /**
   * The first adaptor a contributed provider gives, or null.
   */
  public static RebelLaunchConfigurationAdaptor create(ILaunchConfiguration config) {
    if (glassFishIsBeingInitialized) {
      return null;
    }
    for (IRebelLaunchConfigurationAdaptorProvider provider : Hooks.getHookList(IRebelLaunchConfigurationAdaptorProvider.class, EXTENSION_POINT_ID)) {
      RebelLaunchConfigurationAdaptor adaptor = provider.createAdaptor(config);
      if (adaptor != null) {
        return adaptor;
      }
    }
    return null;
  }

}
