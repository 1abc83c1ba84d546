/*
 * Stand-in for the runtime agent's SDK (the agent jar is not in the tree and no registry serves it):
 * the timer a Logger hands out for performance logging. No caller uses a member of it.
 */
package org.zeroturnaround.javarebel;

public interface StopWatch {
}
