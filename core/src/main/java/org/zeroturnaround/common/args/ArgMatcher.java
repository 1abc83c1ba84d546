package org.zeroturnaround.common.args;

/**
 * Picks JVM arguments out of an argument list, e.g. every argument that loads the agent.
 */
public interface ArgMatcher {

  /**
   * @param arg one JVM argument, unquoted
   */
  boolean matches(String arg);

}
