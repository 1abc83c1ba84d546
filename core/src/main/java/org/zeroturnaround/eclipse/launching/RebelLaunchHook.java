package org.zeroturnaround.eclipse.launching;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationListener;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchListener;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.zeroturnaround.eclipse.Hooks;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.launch.IRebelLaunchConfigurationAdaptorProvider;
import org.zeroturnaround.eclipse.launch.RebelLaunchConfigurationAdaptor;
import org.zeroturnaround.eclipse.launching.launchconfig.IRebelLaunchConfig;
import org.zeroturnaround.eclipse.launching.launchconfig.IRebelLaunchConfigProviderCookies;
import org.zeroturnaround.eclipse.launching.launchconfig.VMArgsDynArgsRebelLaunchConfig;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Lets the launch-configuration providers decorate every launch when it starts. The launch manager
 * tells its listeners of a new launch before the launch delegate reads the configuration, so a
 * provider may still take the agent out of the launch's working copy (shouldDisableJRebel) or bring
 * the configuration up to date (IRebelLaunchConfig.updateIfNecessary). The agent itself reaches the
 * JVM through the variable ${jrebel_args} in the arguments, which the delegate resolves. When the
 * preference "jrebelPreLaunchCheck" is on, a launch without the agent that may have it asks the user
 * first. A new Java application configuration of a project enabled for the agent gets the agent.
 */
public class RebelLaunchHook implements ILaunchListener, ILaunchConfigurationListener {

  static final String PREF_PRE_LAUNCH_CHECK = "jrebelPreLaunchCheck";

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
        askToLaunchWithAgent(config, rebelConfig);
      }
    } catch (CoreException | RuntimeException e) {
      log.error("Could not prepare the launch {} for the agent", config.getName(), e);
    }
  }

  private void askToLaunchWithAgent(ILaunchConfiguration config, IRebelLaunchConfig rebelConfig) throws CoreException {
    if (!RebelPlugin.getDefault().getPreferenceStore().getBoolean(PREF_PRE_LAUNCH_CHECK) || rebelConfig.isJRebelEnabled(config)
        || !rebelConfig.isAskToLaunchWithJRebelAllowed(config)) {
      return;
    }
    boolean[] yes = new boolean[1];
    Display.getDefault().syncExec(() -> yes[0] = MessageDialog.openQuestion(Display.getDefault().getActiveShell(), "Launch with the agent",
        config.getName() + " is enabled for the class-reloading agent but does not start with it. Launch it with the agent?"));
    if (yes[0]) {
      ILaunchConfigurationWorkingCopy workingCopy = config.getWorkingCopy();
      rebelConfig.setJRebelEnabled(workingCopy, true);
      workingCopy.doSave();
    }
  }

  /**
   * The project a Java application configuration runs, or null.
   */
  public static IProject getJavaProject(ILaunchConfiguration config) throws CoreException {
    if (!IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION.equals(config.getType().getIdentifier())) {
      return null;
    }
    String name = config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "");
    return name.isEmpty() ? null : ResourcesPlugin.getWorkspace().getRoot().getProject(name);
  }

  public void launchConfigurationAdded(ILaunchConfiguration config) {
    try {
      IProject project = getJavaProject(config);
      if (config.isWorkingCopy() || DebugPlugin.getDefault().getLaunchManager().getMovedFrom(config) != null || project == null
          || !ProjectHelper.isJRebelProject(project)) {
        return;
      }
      VMArgsDynArgsRebelLaunchConfig rebelConfig = new VMArgsDynArgsRebelLaunchConfig();
      if (!rebelConfig.isJRebelEnabled(config)) {
        ILaunchConfigurationWorkingCopy workingCopy = config.getWorkingCopy();
        rebelConfig.setJRebelEnabled(workingCopy, true);
        workingCopy.doSave();
      }
    } catch (CoreException e) {
      log.error("Could not enable the agent for the new launch configuration {}", config.getName(), e);
    }
  }

  public void launchConfigurationChanged(ILaunchConfiguration config) {
  }

  public void launchConfigurationRemoved(ILaunchConfiguration config) {
  }

  public void launchRemoved(ILaunch launch) {
  }

  public void launchChanged(ILaunch launch) {
  }

}
