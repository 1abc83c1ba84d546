/*
 * Stand-in for the runtime agent's SDK (the agent jar is not in the tree and no registry serves it):
 * where agent-side code gets its loggers.
 */
package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.agent.AgentLogger;

public class LoggerFactory {

  public static Logger getLogger(String name) {
    return new AgentLogger(name);
  }

}
