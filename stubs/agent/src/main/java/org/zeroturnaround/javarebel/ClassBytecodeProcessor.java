/*
 * Stand-in for the runtime agent's SDK (the agent jar is not in the tree and no registry serves it):
 * rewrites a class's bytes as the class loads.
 */
package org.zeroturnaround.javarebel;

public interface ClassBytecodeProcessor {

  /**
   * @return the bytes to define instead of bytecode
   */
  byte[] process(ClassLoader cl, String classname, byte[] bytecode);

}
