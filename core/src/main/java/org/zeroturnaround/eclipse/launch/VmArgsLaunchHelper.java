/*
 * Supplies LaunchHelper with the VM arguments of a Java launch configuration, read and written
 * through the JDT attribute ATTR_VM_ARGUMENTS.
 */
package org.zeroturnaround.eclipse.launch;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;

/**
 * The VM arguments of a Java launch configuration.
 */
public class VmArgsLaunchHelper extends LaunchHelper {

  @Override
  protected String getVMArguments(ILaunchConfiguration config) throws CoreException {
    // A configuration with no VM arguments reads as an empty string rather than null.
    return config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "");
  }

  @Override
  protected void setVMArguments(ILaunchConfigurationWorkingCopy workingCopy, String args) throws CoreException {
    workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, args);
  }

}
