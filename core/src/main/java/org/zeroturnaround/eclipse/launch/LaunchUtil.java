/*
 * Rewrites a Java launch configuration's explicit class path so that it holds the chosen agent jar
 * once, or not at all. The unresolved runtime class path is read, and every archive that is an
 * agent jar is dropped. When enabling, the jar of JRebel.getDefault() is then appended, and the
 * entries are stored as mementos.
 */
package org.zeroturnaround.eclipse.launch;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IRuntimeClasspathEntry;
import org.eclipse.jdt.launching.JavaRuntime;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.args.EclipseLaunchingArgs;

public class LaunchUtil {

  /**
   * Puts the chosen agent jar on the launch's class path, or takes every agent jar off it. The
   * class path then stops following the project's default.
   */
  public static void enableRebelClasspath(ILaunchConfigurationWorkingCopy workingCopy, boolean enable) throws CoreException {
    JRebel jrebel = JRebel.getDefault();
    if (enable && jrebel == null) {
      throw RebelPlugin.createCoreException("No agent jar is chosen: pick one on the Advanced tab of the Configuration Centre");
    }
    List<String> entries = new ArrayList<String>();
    for (IRuntimeClasspathEntry entry : JavaRuntime.computeUnresolvedRuntimeClasspath(workingCopy)) {
      // Only archive entries carry a jar location to test, so entries of other kinds stay in their
      // order.
      String location = entry.getType() == IRuntimeClasspathEntry.ARCHIVE ? entry.getLocation() : null;
      if (location == null || !EclipseLaunchingArgs.isAgentJar(location)) {
        entries.add(entry.getMemento());
      }
    }
    if (enable) {
      IRuntimeClasspathEntry agent = JavaRuntime.newArchiveRuntimeClasspathEntry(new Path(jrebel.getJarPath()));
      agent.setClasspathProperty(IRuntimeClasspathEntry.USER_CLASSES);
      entries.add(agent.getMemento());
    }
    // Unless the default is turned off, the launch computes its own class path and ignores the
    // stored list.
    workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_DEFAULT_CLASSPATH, false);
    workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CLASSPATH, entries);
  }

}
