package org.zeroturnaround.eclipse.launch;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.eclipse.jrebel.args.LaunchConfigArgStore;

/**
 * An environment variable of the launch that the server's start script passes to Java, e.g.
 * JAVA_OPTIONS.
 */
public class EnvVarLaunchHelper extends LaunchHelper {

  private final String envVarName;
  private final boolean windows;

  /**
   * @param windows whether the start script runs on Windows (cmd passes quotes on to Java, Unix
   *          shells do not)
   */
  public EnvVarLaunchHelper(String envVarName, boolean windows) {
    this.envVarName = envVarName;
    this.windows = windows;
  }

  @Override
  protected ArgFormatter getFormatter() {
    return windows ? ArgFormatter.QUOTED : ArgFormatter.PLAIN;
  }

  @Override
  protected String getVMArguments(ILaunchConfiguration config) throws CoreException {
    return LaunchConfigArgStore.getEnvironmentVariable(config, envVarName);
  }

  @Override
  protected void setVMArguments(ILaunchConfigurationWorkingCopy workingCopy, String args) throws CoreException {
    LaunchConfigArgStore.setEnvironmentVariable(workingCopy, envVarName, args);
  }

}
