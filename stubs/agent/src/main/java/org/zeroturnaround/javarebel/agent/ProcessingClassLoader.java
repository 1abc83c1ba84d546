/*
 * Stand-in for the runtime agent (not in the tree, no registry serves it): applies processors to
 * classes as they load, the way the agent's transformer does, inside one class loader. It defines
 * the classes of the given packages itself, from its parent's resources (so they load again, edited,
 * even when the parent has them already); every other class comes from the parent.
 */
package org.zeroturnaround.javarebel.agent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class ProcessingClassLoader extends ClassLoader {

  private final Map<String, ? extends ClassBytecodeProcessor> processors;
  private final String[] packages;

  /**
   * @param processors by the name of the class each one edits
   * @param packages   prefixes such as "com.sun.faces."
   */
  public ProcessingClassLoader(ClassLoader parent, Map<String, ? extends ClassBytecodeProcessor> processors, String... packages) {
    super(parent);
    this.processors = processors;
    this.packages = packages;
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    if (!owns(name)) {
      return super.loadClass(name, resolve);
    }
    synchronized (getClassLoadingLock(name)) {
      Class<?> c = findLoadedClass(name);
      if (c == null) {
        byte[] bytes;
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
          if (in == null) {
            throw new ClassNotFoundException(name);
          }
          bytes = in.readAllBytes();
        } catch (IOException e) {
          throw new ClassNotFoundException(name, e);
        }
        ClassBytecodeProcessor processor = processors.get(name);
        if (processor != null) {
          bytes = processor.process(this, name, bytes);
        }
        c = defineClass(name, bytes, 0, bytes.length);
      }
      if (resolve) {
        resolveClass(c);
      }
      return c;
    }
  }

  private boolean owns(String name) {
    for (String prefix : packages) {
      if (name.startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }

}
