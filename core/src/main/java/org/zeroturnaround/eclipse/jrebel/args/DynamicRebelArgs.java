package org.zeroturnaround.eclipse.jrebel.args;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IDynamicVariableResolver;
import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.ArgMatcher;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.XRebel;

/**
 * The agent arguments of a launch as the string substitution variable ${jrebel_args}, which Eclipse
 * resolves when the launch starts: the launch then runs with the agent chosen at that moment. The
 * variable's argument is a comma-separated list of "plain" (no quotes, for variables that Unix
 * start scripts split at blanks) and "second" (the second agent as well).
 */
public class DynamicRebelArgs implements IDynamicVariableResolver {

  public static final String VARIABLE = "jrebel_args";

  private static final String PLAIN = "plain";
  private static final String SECOND_AGENT = "second";

  /**
   * Every argument for the agents: what loads them and the agent's system properties.
   */
  public static final ArgMatcher ANY_REBEL_ARGS = arg -> EclipseLaunchingArgs.AGENT.matches(arg) || arg.startsWith("-Drebel.") || XRebel.ARG.matches(arg);

  /**
   * The variable as an argument; it replaces any other argument that loads the agent.
   * 
   * @param vm unused: the variable resolves alike for every VM
   * @param jreContainerPath unused, as vm
   * @param quoted whether the resolved arguments may be quoted
   * @param secondAgent whether the second agent comes too
   */
  public static Arg dynamicJRebelArgs(JavaVM vm, String jreContainerPath, boolean quoted, boolean secondAgent) {
    List<String> flags = new ArrayList<String>();
    if (!quoted) {
      flags.add(PLAIN);
    }
    if (secondAgent) {
      flags.add(SECOND_AGENT);
    }
    return new Arg("${" + VARIABLE + (flags.isEmpty() ? "" : ":" + String.join(",", flags)) + "}", EclipseLaunchingArgs.AGENT);
  }

  public String resolveValue(IDynamicVariable variable, String argument) throws CoreException {
    List<String> flags = argument == null ? List.<String> of() : Arrays.asList(argument.split(","));
    List<String> args = EclipseLaunchingArgs.getJVMArgValues(JRebel.getDefault(), null);
    if (flags.contains(SECOND_AGENT)) {
      args.add(XRebel.ARG.getValue());
    }
    return (flags.contains(PLAIN) ? ArgFormatter.PLAIN : ArgFormatter.QUOTED).join(args);
  }

}
