/*
 * Stand-in for the runtime agent's SDK (the agent jar is not in the tree and no registry serves it):
 * lookups that answer "absent" instead of throwing, for processors that probe a target's version.
 */
package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;

public class JavassistUtil {

  /**
   * The method declared with exactly these parameter types, or null.
   */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String name, Class[] params) {
    try {
      CtClass[] types = new CtClass[params.length];
      for (int i = 0; i < params.length; i++) {
        types[i] = ctClass.getClassPool().get(params[i].getTypeName());
      }
      return ctClass.getDeclaredMethod(name, types);
    } catch (NotFoundException e) {
      return null;
    }
  }

  public static boolean hasDeclaredMethod(CtClass ctClass, String name) {
    for (CtMethod method : ctClass.getDeclaredMethods()) {
      if (method.getName().equals(name)) {
        return true;
      }
    }
    return false;
  }

  public static boolean hasDeclaredField(CtClass ctClass, String name) {
    try {
      ctClass.getDeclaredField(name);
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

}
