package org.zeroturnaround.eclipse.jrebel.args;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.ArgMatcher;
import org.zeroturnaround.common.args.store.IArgStore;
import org.zeroturnaround.common.args.store.ITransientArgStore;
import org.zeroturnaround.common.args.store.StringArgStore;
import org.zeroturnaround.eclipse.RebelPlugin;

/**
 * The JVM arguments of a launch configuration: its VM arguments, or one of its environment
 * variables (for servers whose start script reads e.g. JAVA_OPTIONS). They are read from the
 * working copy when there is one, else from the configuration; changes go into the working copy.
 */
public class LaunchConfigArgStore extends StringArgStore implements ITransientArgStore<ILaunchConfigurationWorkingCopy> {

  private final ILaunchConfigurationWorkingCopy workingCopy;
  private final String envVar;

  private LaunchConfigArgStore(String args, ArgFormatter formatter, ILaunchConfigurationWorkingCopy workingCopy, String envVar) {
    super(args, formatter, true);
    this.workingCopy = workingCopy;
    this.envVar = envVar;
  }

  /**
   * @param workingCopy null for reading only
   */
  public static LaunchConfigArgStore vmArgs(ILaunchConfiguration config, ILaunchConfigurationWorkingCopy workingCopy) throws CoreException {
    ILaunchConfiguration source = workingCopy != null ? workingCopy : config;
    return new LaunchConfigArgStore(source.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, ""), ArgFormatter.QUOTED, workingCopy, null);
  }

  /**
   * @param windows whether the start script runs on Windows, which passes quotes on to Java; Unix
   *          shells split the variable at blanks and keep quotes, so there nothing is quoted
   */
  public static LaunchConfigArgStore envVar(ILaunchConfiguration config, ILaunchConfigurationWorkingCopy workingCopy, String name, boolean windows) throws CoreException {
    ILaunchConfiguration source = workingCopy != null ? workingCopy : config;
    return new LaunchConfigArgStore(getEnvironmentVariable(source, name), windows ? ArgFormatter.QUOTED : ArgFormatter.PLAIN, workingCopy, name);
  }

  /**
   * A store whose arguments are kept elsewhere (by a server) and read through store; it cannot
   * change them.
   */
  public static ITransientArgStore<ILaunchConfigurationWorkingCopy> fake(final IArgStore store, final ILaunchConfigurationWorkingCopy workingCopy) {
    return new ITransientArgStore<ILaunchConfigurationWorkingCopy>() {
      public Maybe<String> findFirst(ArgMatcher matcher) {
        return store.findFirst(matcher);
      }

      public ILaunchConfigurationWorkingCopy apply(ArgChanges changes) throws CoreException {
        throw RebelPlugin.createCoreException("The JVM arguments of " + (workingCopy == null ? "this launch" : workingCopy.getName())
            + " are kept in its server's configuration: change them in the server editor");
      }
    };
  }

  public ILaunchConfigurationWorkingCopy apply(ArgChanges changes) throws CoreException {
    if (workingCopy == null) {
      throw RebelPlugin.createCoreException("No working copy to change");
    }
    String args = preview(changes);
    if (args.equals(original())) {
      return workingCopy;
    }
    if (envVar == null) {
      workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, args);
    } else {
      setEnvironmentVariable(workingCopy, envVar, args);
    }
    return workingCopy;
  }

  /**
   * The variable's value in the launch's environment, "" when not set.
   */
  public static String getEnvironmentVariable(ILaunchConfiguration config, String name) throws CoreException {
    return getEnvironment(config).getOrDefault(name, "");
  }

  /**
   * Sets the variable, or removes it for "".
   */
  public static void setEnvironmentVariable(ILaunchConfigurationWorkingCopy workingCopy, String name, String value) throws CoreException {
    Map<String, String> env = getEnvironment(workingCopy);
    if (value.isEmpty()) {
      env.remove(name);
    } else {
      env.put(name, value);
    }
    workingCopy.setAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, env.isEmpty() ? null : env);
  }

  private static Map<String, String> getEnvironment(ILaunchConfiguration config) throws CoreException {
    Map<String, String> env = config.getAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, (Map<String, String>) null);
    return env == null ? new HashMap<String, String>() : new HashMap<String, String>(env);
  }

}
