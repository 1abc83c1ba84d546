/*
 * Uses Javassist to rewrite a lifecycle class so that execute asks FacesConfigReloader.reload,
 * given the instance and execute's first argument, for a Runnable. That Runnable runs once, right
 * after the first doPhase call returns. Phase listeners added while initializing or reloading are
 * also recorded, so the added clearState can remove them from listeners.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.config.FacesConfigReloader;
import com.sun.faces.lifecycle.JrLifecycle;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class LifecycleImplCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.util.concurrent");
    cp.importPackage("com.sun.faces.config");
    cp.importPackage("org.zeroturnaround.javarebel");

    // The cast of $0 to JrLifecycle in the inserted reload call relies on this interface being
    // added.
    ctClass.addInterface(cp.get(JrLifecycle.class.getName()));

    CtMethod execute = ctClass.getDeclaredMethod("execute");
    // Shared by the inserted prologue and the doPhase replacements, and scoped to a single execute
    // call.
    execute.addLocalVariable("__runnable", cp.get(Runnable.class.getName()));
    execute.insertBefore("__runnable = FacesConfigReloader.reload((" + JrLifecycle.class.getName() + ")$0, $1);");
    execute.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("doPhase".equals(m.getMethodName())) {
          // The field is nulled before run, so later doPhase calls skip it, and a throwing
          // Runnable is not retried.
          m.replace(
            "$_ = $proceed($$);" +
              "if (__runnable != null) { " +
              "  Runnable r = __runnable;" +
              "  __runnable = null;" +
              "  r.run();" +
              "}"
          );
        }
      }
    });

    // clearState locks this set, so removeAll and clear happen as one step against concurrent
    // adds.
    ctClass.addField(CtField.make(
      "private final Set __initializeListeners = Collections.synchronizedSet(new HashSet());",
      ctClass
    ));
    ctClass.addMethod(CtNewMethod.make(""
      + "public void clearState() {"
      + "  synchronized (__initializeListeners) {"
      + "    listeners.removeAll(__initializeListeners);"
      + "    __initializeListeners.clear();"
      + "  }"
      + "}", ctClass));


    // Listeners whose class name starts with the excluded prefix are never recorded, so clearState
    // leaves them registered.
    ctClass.getDeclaredMethod("addPhaseListener")
      .insertBefore(
        "if (" + FacesConfigReloader.class.getName() + ".isInitializingOrReloading()" +
          " && !((Object) $1).getClass().getName().startsWith(\"org.apache.myfaces.extensions.cdi.jsf\")) {" +
          "  __initializeListeners.add($1);" +
          "}"
      );

  }
}
