package org.zeroturnaround.eclipse.jrebel.args;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgMatcher;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.XRebel;
import org.zeroturnaround.jrebel.client.args.RebelArgs;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

/**
 * The JVM arguments that start an application with the agent, written out for places that keep
 * arguments as they are (server configuration files); launch configurations get the variable of
 * DynamicRebelArgs instead.
 */
public class EclipseLaunchingArgs {

  private static final String JAVAAGENT = "-javaagent:";

  /**
   * An argument that loads the agent: the launch variable, or -javaagent with an agent jar (the
   * chosen one, or one named like the agent jars, also after the user switched jars).
   */
  public static final ArgMatcher AGENT = arg -> arg.startsWith("${" + DynamicRebelArgs.VARIABLE) || isAgentJarArg(arg);

  /**
   * The arguments for the chosen agent.
   * 
   * @param monitor unused: the agent needs nothing generated before it starts
   * @throws CoreException when no agent jar is chosen or the agent cannot run on vm
   */
  public static ArgChanges getJVMArgAdditions(JavaVM vm, ProgressMonitor monitor) throws CoreException {
    ArgChanges changes = new ArgChanges();
    for (Arg arg : getJVMArgs(JRebel.getDefault(), vm)) {
      changes.add(arg);
    }
    return changes;
  }

  /**
   * Removes what getJVMArgAdditions and the server adaptors' IBM VM setting add.
   */
  public static ArgChanges getJVMArgRemovals() {
    return new ArgChanges().remove(AGENT).remove(RebelArgs.SHARECLASSES_NONE);
  }

  public static ArgChanges getXRebelJVMArgAdditions() {
    return new ArgChanges().add(XRebel.ARG);
  }

  /**
   * -javaagent with the agent's jar.
   * 
   * @param vm the VM the arguments are for, or null when not known
   */
  public static List<Arg> getJVMArgs(JRebel jrebel, JavaVM vm) throws CoreException {
    if (jrebel == null || jrebel.getJarFile() == null || !jrebel.getJarFile().isFile()) {
      throw RebelPlugin.createCoreException("No agent jar is chosen: pick one on the Advanced tab of the Configuration Centre");
    }
    if (vm != null && !jrebel.supports(vm)) {
      throw RebelPlugin.createCoreException("The agent " + jrebel.getJarPath() + " does not run on Java " + vm.getMajorVersion() + " (" + vm + ")");
    }
    List<Arg> args = new ArrayList<Arg>();
    args.add(new Arg(JAVAAGENT + jrebel.getJarPath(), AGENT));
    return args;
  }

  /**
   * The values of getJVMArgs.
   */
  public static List<String> getJVMArgValues(JRebel jrebel, JavaVM vm) throws CoreException {
    List<String> values = new ArrayList<String>();
    for (Arg arg : getJVMArgs(jrebel, vm)) {
      values.add(arg.getValue());
    }
    return values;
  }

  private static boolean isAgentJarArg(String arg) {
    if (!arg.startsWith(JAVAAGENT)) {
      return false;
    }
    String path = arg.substring(JAVAAGENT.length());
    // agent options follow the jar after '='
    int options = path.indexOf('=');
    return isAgentJar(options < 0 ? path : path.substring(0, options));
  }

  /**
   * Whether the jar is the chosen agent's, or named like the agent jars.
   */
  public static boolean isAgentJar(String path) {
    if (new File(path).getName().toLowerCase().contains("jrebel")) {
      return true;
    }
    JRebel chosen = JRebel.getDefault();
    return chosen != null && path.equals(chosen.getJarPath());
  }

}
