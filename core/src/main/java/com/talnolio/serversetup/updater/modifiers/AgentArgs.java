package com.talnolio.serversetup.updater.modifiers;

import com.talnolio.serversetup.updater.model.Domain;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.eclipse.jrebel.JRebel;

/**
 * The JVM arguments that start a server with the agent: -javaagent with the chosen agent jar,
 * -Xshareclasses:none on an IBM VM (its shared class cache would keep classes from being
 * reloaded), and one -D argument per property given.
 */
public final class AgentArgs {

  private static final String JAVAAGENT = "-javaagent:";

  private final String jarPath;
  /**
   * The java executable of the selected VM, or "java" (found on the PATH) when none is selected.
   */
  final String javaExe;
  private final List<String> args = new ArrayList<String>();

  /**
   * @throws IOException when setting the agent up and no agent jar is chosen
   */
  AgentArgs(JRebel jrebel, Domain domain, Properties props, boolean enable) throws IOException {
    jarPath = jrebel == null ? null : jrebel.getJarPath();
    if (enable && jarPath == null) {
      throw new IOException("No agent jar is chosen: pick one on the Advanced tab of the Configuration Centre");
    }
    if (jarPath != null) {
      args.add(JAVAAGENT + jarPath);
    }
    JavaVM vm = domain.selectedJavaHome != null && domain.selectedJavaHome.isDefined() ? domain.selectedJavaHome.get() : null;
    javaExe = vm == null ? "java" : vm.pathToJavaExe();
    if (vm != null && vm.isIBM()) {
      args.add("-Xshareclasses:none");
    }
    for (String key : new TreeSet<String>(props.stringPropertyNames())) {
      args.add("-D" + key + "=" + props.getProperty(key));
    }
  }

  public List<String> getArgs() {
    return Collections.unmodifiableList(args);
  }

  /**
   * The arguments separated by spaces, those with blanks or quotes in double quotes.
   */
  public String joined() {
    return ArgFormatter.QUOTED.join(args);
  }

  /**
   * Whether a JVM argument found in a server's file was set up by us: one of ours now, or an agent
   * argument for an agent jar of this product (also after the user switched jars).
   */
  public boolean isOurs(String arg) {
    return args.contains(unquote(arg)) || isAgent(arg);
  }

  /**
   * Whether the argument loads the agent.
   */
  public boolean isAgent(String arg) {
    arg = unquote(arg);
    if (!arg.startsWith(JAVAAGENT)) {
      return false;
    }
    String path = arg.substring(JAVAAGENT.length());
    return path.equals(jarPath) || new File(path).getName().toLowerCase().contains("jrebel");
  }

  private static String unquote(String arg) {
    return arg.length() > 1 && arg.startsWith("\"") && arg.endsWith("\"") ? arg.substring(1, arg.length() - 1) : arg;
  }

}
