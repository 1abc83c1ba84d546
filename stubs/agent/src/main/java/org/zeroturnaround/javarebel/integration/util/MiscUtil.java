/*
 * Stand-in for the runtime agent's SDK (the agent jar is not in the tree and no registry serves it):
 * small helpers that inserted code calls.
 */
package org.zeroturnaround.javarebel.integration.util;

public class MiscUtil {

  /**
   * What Object.toString would say, even when the class overrides it.
   */
  public static String identityToString(Object o) {
    return o == null ? "null" : o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }

}
