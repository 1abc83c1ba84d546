/*
 * Reads the line through getVMArguments and parses it into a StringArgStore with the subclass's
 * formatter. It writes the line back through setVMArguments only when a change alters the text.
 * Enabling adds the ${jrebel_args} variable, whose plain flag depends on whether the formatter
 * quotes. Disabling removes every argument AGENT matches, literal -javaagent jars included.
 */
package org.zeroturnaround.eclipse.launch;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.store.StringArgStore;
import org.zeroturnaround.eclipse.jrebel.args.DynamicRebelArgs;
import org.zeroturnaround.eclipse.jrebel.args.EclipseLaunchingArgs;
import org.zeroturnaround.jrebel.client.args.RebelArgs;

/**
 * A launch helper for one line of JVM arguments; subclasses say where the line is kept. The agent
 * goes in as the variable ${jrebel_args}.
 */
public abstract class LaunchHelper implements ILaunchHelper {

  protected abstract String getVMArguments(ILaunchConfiguration config) throws CoreException;

  protected abstract void setVMArguments(ILaunchConfigurationWorkingCopy workingCopy, String args) throws CoreException;

  /**
   * How arguments are written in the line.
   */
  protected ArgFormatter getFormatter() {
    return ArgFormatter.QUOTED;
  }

  public boolean isJRebelEnabled(ILaunchConfiguration config) throws CoreException {
    return store(config).contains(EclipseLaunchingArgs.AGENT);
  }

  public void setJRebelEnabled(ILaunchConfigurationWorkingCopy workingCopy, boolean enable) throws CoreException {
    // Any formatter other than QUOTED, such as PLAIN for a Unix start script's variable, gives
    // dynamicJRebelArgs(null, null, false, false), which yields ${jrebel_args:plain}.
    boolean quoted = getFormatter() == ArgFormatter.QUOTED;
    change(workingCopy, enable ? new ArgChanges().add(DynamicRebelArgs.dynamicJRebelArgs(null, null, quoted, false)) : new ArgChanges().remove(EclipseLaunchingArgs.AGENT));
  }

  public boolean isLoggingEnabled(ILaunchConfiguration config) throws CoreException {
    return store(config).contains(RebelArgs.rebelLogDebug());
  }

  public void setLoggingEnabled(ILaunchConfigurationWorkingCopy workingCopy, boolean enable) throws CoreException {
    change(workingCopy, enable ? new ArgChanges().add(RebelArgs.rebelLogDebug()) : new ArgChanges().remove(RebelArgs.rebelLogDebug()));
  }

  /**
   * change passes the working copy here, so edits that are not yet saved are read too.
   */
  private StringArgStore store(ILaunchConfiguration config) throws CoreException {
    return new StringArgStore(getVMArguments(config), getFormatter(), true);
  }

  /**
   * Nothing is written when the previewed text equals the text read, so a change that leaves the
   * line as it was sets no attribute on the working copy.
   */
  private void change(ILaunchConfigurationWorkingCopy workingCopy, ArgChanges changes) throws CoreException {
    StringArgStore store = store(workingCopy);
    String args = store.preview(changes);
    if (!args.equals(store.original())) {
      setVMArguments(workingCopy, args);
    }
  }

}
