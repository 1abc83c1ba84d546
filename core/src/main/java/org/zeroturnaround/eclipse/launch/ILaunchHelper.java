package org.zeroturnaround.eclipse.launch;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

/**
 * Reads and changes the agent and its debug log in a launch configuration (or what stands behind
 * it, e.g. a server's own files).
 */
public interface ILaunchHelper {

  boolean isJRebelEnabled(ILaunchConfiguration config) throws CoreException;

  void setJRebelEnabled(ILaunchConfigurationWorkingCopy workingCopy, boolean enable) throws CoreException;

  boolean isLoggingEnabled(ILaunchConfiguration config) throws CoreException;

  void setLoggingEnabled(ILaunchConfigurationWorkingCopy workingCopy, boolean enable) throws CoreException;

}
