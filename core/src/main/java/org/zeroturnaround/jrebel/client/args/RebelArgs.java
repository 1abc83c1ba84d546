package org.zeroturnaround.jrebel.client.args;

import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.jrebel.client.config.LogLevel;

/**
 * JVM arguments the runtime agent reads.
 */
public class RebelArgs {

  /**
   * Turns off the class sharing of IBM VMs, whose shared classes could not be reloaded.
   */
  public static final Arg SHARECLASSES_NONE = Arg.flag("-Xshareclasses:none");

  /**
   * Lets the agent take changed files from the IDE over HTTP (remote servers).
   */
  public static final Arg REMOTING = Arg.property("rebel.remoting_plugin", "true");

  /**
   * The agent writes its debug log.
   */
  public static Arg rebelLogDebug() {
    return Arg.property("rebel.log", LogLevel.DEBUG.propertyValue);
  }

}
