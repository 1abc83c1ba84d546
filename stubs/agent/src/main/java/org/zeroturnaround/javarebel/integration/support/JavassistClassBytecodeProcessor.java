/*
 * Stand-in for the runtime agent's SDK (the agent jar is not in the tree and no registry serves it):
 * a processor that edits the loading class with (relocated) Javassist.
 */
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.LoaderClassPath;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  /**
   * Edits ctClass in place. cp sees the classes of cl (the loader defining the class) first, then
   * the system class path.
   */
  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {
    ClassPool cp = new ClassPool(true);
    if (cl != null) {
      cp.insertClassPath(new LoaderClassPath(cl));
    }
    try {
      CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
      process(cp, cl, ctClass);
      return ctClass.toBytecode();
    } catch (Exception e) {
      throw new IllegalStateException(getClass().getName() + " failed on " + classname, e);
    }
  }

}
