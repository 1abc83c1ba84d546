/*
 * Stand-in for the runtime agent (not in the tree, no registry serves it): the Java agent's entry
 * point and its command line.
 */
package org.zeroturnaround.javarebel.agent;

import java.lang.instrument.Instrumentation;

import org.zeroturnaround.javarebel.LoggerFactory;

public class Agent {

  /**
   * Records the start (unless rebel.stats is false).
   */
  public static void premain(String args, Instrumentation inst) {
    if (!"false".equals(AgentSettings.get("rebel.stats", "true"))) {
      try {
        StartLog.record(System.currentTimeMillis(), System.getProperty("sun.java.command"));
      } catch (Exception e) {
        LoggerFactory.getLogger("Agent").warn("Could not record the start in " + StartLog.getFile(), e);
      }
    }
    LoggerFactory.getLogger("Agent").info("Agent " + getVersion() + " started");
  }

  /**
   * "-stats" prints the statistics of the recorded starts.
   */
  public static void main(String[] args) throws Exception {
    if (args.length == 1 && "-stats".equals(args[0])) {
      System.out.print(StartLog.statistics());
    } else {
      System.err.println("Agent " + getVersion() + "\nUsage: java -jar <agent jar> -stats");
      System.exit(2);
    }
  }

  public static String getVersion() {
    return Agent.class.getPackage().getImplementationVersion();
  }

}
