package org.zeroturnaround.eclipse.launching.launchconfig;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.launching.JavaRuntime;
import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgMatcher;
import org.zeroturnaround.common.args.store.ITransientArgStore;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.eclipse.jrebel.XRebel;
import org.zeroturnaround.eclipse.jrebel.args.DynamicRebelArgs;
import org.zeroturnaround.eclipse.jrebel.args.EclipseLaunchingArgs;
import org.zeroturnaround.eclipse.jrebel.args.LaunchConfigArgStore;
import org.zeroturnaround.eclipse.launching.RebelLaunchHook;
import org.zeroturnaround.eclipse.launching.support.JVMHelper;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * The agent in the VM arguments of a Java launch configuration, as the variable ${jrebel_args}
 * that resolves to the agent chosen when the launch starts.
 */
public class VMArgsDynArgsRebelLaunchConfig implements IRebelLaunchConfig {

  private static final Log log = Log.getInstance(VMArgsDynArgsRebelLaunchConfig.class);

  /**
   * -javaagent with an agent jar written out, as older versions wrote it.
   */
  private static final ArgMatcher WRITTEN_OUT_AGENT = arg -> !arg.startsWith("${") && EclipseLaunchingArgs.AGENT.matches(arg);

  public ITransientArgStore<ILaunchConfigurationWorkingCopy> getArgStore(ILaunchConfiguration config, ILaunchConfigurationWorkingCopy workingCopy) throws CoreException {
    return LaunchConfigArgStore.vmArgs(config, workingCopy);
  }

  /**
   * The variable as this configuration writes it.
   */
  protected Arg getAgentArg() {
    return DynamicRebelArgs.dynamicJRebelArgs(null, null, true, false);
  }

  public boolean isJRebelEnabled(ILaunchConfiguration config) {
    return contains(config, EclipseLaunchingArgs.AGENT);
  }

  public void setJRebelEnabled(ILaunchConfigurationWorkingCopy workingCopy, boolean enable) throws CoreException {
    setJRebelEnabledForWorkingCopyOnly(workingCopy, enable);
  }

  public void setJRebelEnabledForWorkingCopyOnly(ILaunchConfigurationWorkingCopy workingCopy, boolean enable) throws CoreException {
    getArgStore(workingCopy, workingCopy).apply(enable ? new ArgChanges().add(getAgentArg()) : new ArgChanges().remove(EclipseLaunchingArgs.AGENT));
  }

  public boolean isXRebelEnabled(ILaunchConfiguration config) {
    try {
      return XRebel.getDefault().isEnabledIn(getArgStore(config, null));
    } catch (CoreException e) {
      log.error(e);
      return false;
    }
  }

  public void setXRebelEnabled(ILaunchConfigurationWorkingCopy workingCopy, boolean enable) throws CoreException {
    getArgStore(workingCopy, workingCopy).apply(enable ? EclipseLaunchingArgs.getXRebelJVMArgAdditions() : new ArgChanges().remove(XRebel.ARG));
  }

  public JavaVM getJVM(ILaunchConfiguration config) throws CoreException {
    return JVMHelper.getJavaVM(JavaRuntime.computeVMInstall(config));
  }

  /**
   * A Java application of a project enabled for the agent.
   */
  public boolean isAskToLaunchWithJRebelAllowed(ILaunchConfiguration config) {
    try {
      IProject project = RebelLaunchHook.getJavaProject(config);
      return project != null && ProjectHelper.isJRebelProject(project) && isJRebelApplicable(config);
    } catch (CoreException e) {
      return false;
    }
  }

  /**
   * Replaces an agent jar written out in the arguments by the variable, so that the launch runs
   * with the agent chosen now. Working copies are left to their owner.
   */
  public void updateIfNecessary(ILaunchConfiguration config) throws CoreException {
    if (!config.isWorkingCopy() && contains(config, WRITTEN_OUT_AGENT)) {
      ILaunchConfigurationWorkingCopy workingCopy = config.getWorkingCopy();
      setJRebelEnabledForWorkingCopyOnly(workingCopy, true);
      workingCopy.doSave();
    }
  }

  /**
   * Whether the launch runs a Java VM.
   */
  public boolean isJRebelApplicable(ILaunchConfiguration config) {
    try {
      return JavaRuntime.computeVMInstall(config) != null;
    } catch (CoreException e) {
      return false;
    }
  }

  private boolean contains(ILaunchConfiguration config, ArgMatcher matcher) {
    try {
      return getArgStore(config, null).contains(matcher);
    } catch (CoreException e) {
      log.error(e);
      return false;
    }
  }

}
