/*
 * Stand-in for the runtime agent's SDK (the agent jar is not in the tree and no registry serves it):
 * the processors the agent applies, by the name of the class each one rewrites.
 */
package org.zeroturnaround.javarebel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProcessorRegistry {

  private static final Map<String, List<ClassBytecodeProcessor>> processors = new ConcurrentHashMap<>();

  public static void register(String className, ClassBytecodeProcessor processor) {
    processors.computeIfAbsent(className, k -> new CopyOnWriteArrayList<>()).add(processor);
  }

  /**
   * The class's bytes after every processor registered for it; a processor that fails is logged and
   * skipped, so the class still loads.
   */
  public static byte[] apply(ClassLoader cl, String className, byte[] bytecode) {
    List<ClassBytecodeProcessor> list = processors.get(className);
    if (list != null) {
      for (ClassBytecodeProcessor processor : list) {
        try {
          bytecode = processor.process(cl, className, bytecode);
        } catch (RuntimeException | LinkageError e) {
          LoggerFactory.getLogger("Agent").error("Could not process " + className + " with " + processor.getClass().getName(), e);
        }
      }
    }
    return bytecode;
  }

}
