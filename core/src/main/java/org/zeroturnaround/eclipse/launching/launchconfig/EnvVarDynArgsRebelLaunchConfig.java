package org.zeroturnaround.eclipse.launching.launchconfig;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.store.ITransientArgStore;
import org.zeroturnaround.eclipse.jrebel.args.DynamicRebelArgs;
import org.zeroturnaround.eclipse.jrebel.args.LaunchConfigArgStore;

/**
 * The agent in an environment variable of the launch (e.g. JAVA_OPTIONS), for servers whose start
 * script passes that variable to Java. The launch resolves the variable ${jrebel_args} in it.
 */
public class EnvVarDynArgsRebelLaunchConfig extends VMArgsDynArgsRebelLaunchConfig {

  private final String envVarName;
  private final boolean windows;

  /**
   * @param windows whether the start script runs on Windows (cmd passes quotes on to Java, Unix
   *          shells do not)
   */
  public EnvVarDynArgsRebelLaunchConfig(String envVarName, boolean windows) {
    this.envVarName = envVarName;
    this.windows = windows;
  }

  @Override
  public ITransientArgStore<ILaunchConfigurationWorkingCopy> getArgStore(ILaunchConfiguration config, ILaunchConfigurationWorkingCopy workingCopy) throws CoreException {
    return LaunchConfigArgStore.envVar(config, workingCopy, envVarName, windows);
  }

  @Override
  protected Arg getAgentArg() {
    return DynamicRebelArgs.dynamicJRebelArgs(null, null, windows, false);
  }

}
