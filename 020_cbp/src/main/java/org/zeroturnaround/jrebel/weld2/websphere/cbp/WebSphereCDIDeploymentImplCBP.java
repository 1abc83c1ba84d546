/*
 * Rewrites the server's CDI deployment class with Javassist so that archives set up for reloading
 * are treated as CDI-enabled. process imports the packages that the injected source strings refer
 * to, then adds the isReallyCDIEnabled methods. It then edits the bodies of hasBeans(Collection)
 * and isCDIEnabled(Collection) where the class declares them. The imports must come first, because
 * the source strings use short class names that Javassist resolves against them.
 */
package org.zeroturnaround.jrebel.weld2.websphere.cbp;

import java.util.Collection;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.weld.JrBeanDeploymentArchive;
import org.zeroturnaround.jrebel.weld2.websphere.JrWebSphereCDIDeployment;

public class WebSphereCDIDeploymentImplCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("com.ibm.ws.cdi.impl.weld");
    cp.importPackage("com.ibm.ws.cdi.internal.interfaces");
    cp.importPackage("com.ibm.ws.cdi.interfaces");
    cp.importPackage("org.jboss.weld.bootstrap");
    // This call passes a class name rather than a package, so the cast to JrBeanDeploymentArchive
    // in the injected isCDIEnabled code can use the short name.
    cp.importPackage(JrBeanDeploymentArchive.class.getName());

    // This also adds the JrWebSphereCDIDeployment interface, which is how outside code reaches the
    // public isReallyCDIEnabled.
    implementIsReallyCDIEnabled(cp, ctClass);

    CtMethod method = JavassistUtil.getDeclaredMethod(ctClass, "hasBeans", new Class[] { Collection.class });
    // The null check skips the edit when the class does not declare this method with a Collection
    // parameter.
    if (method != null) {
      method.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("hasBeans".equals(m.getMethodName())) {
            // Every call named hasBeans inside the method, whatever its receiver, is replaced by
            // the constant true.
            m.replace("$_ = true;");
          }
        }
      });
    }

    method = JavassistUtil.getDeclaredMethod(ctClass, "isCDIEnabled", new Class[] { Collection.class });
    if (method != null) {
      method.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("isCDIEnabled".equals(m.getMethodName())) {
            // $1 is the first argument of the original call. An archive that reports itself
            // rescannable counts as CDI-enabled, and any other archive gets the result of the
            // original call through $proceed($$).
            m.replace("if (((JrBeanDeploymentArchive)$1).jrIsRescannable()) {" +
                      "  $_ = true;" +
                      "} else {" +
                      "  $_ = $proceed($$);" +
                      "}");
          }
        }
      });
    }
  }

  /* Adds isReallyCDIEnabled, which walks the application archives (skipping runtime extension archives)
     and reports whether any of them has beans or is an extension.
  */
  private void implementIsReallyCDIEnabled(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // Member and type names differ between server versions, so each source fragment is picked by
    // probing which members exist.
    // Older servers have the interface in another package.
    CtClass bda = cp.getOrNull("com.ibm.ws.cdi.impl.weld.WebSphereBeanDeploymentArchive");
    // If neither interface name exists, cp.get throws NotFoundException and processing stops.
    if (bda == null)
      bda = cp.get("com.ibm.ws.cdi.internal.interfaces.WebSphereBeanDeploymentArchive");
    // Each source fragment is chosen once, at processing time, so the generated method compiles
    // against whichever members this server class has.
    String getBDAs = JavassistUtil.hasDeclaredMethod(bda, "getWebSphereBeanDeploymentArchives") ?
      "bda.getWebSphereBeanDeploymentArchives()" : "bda.getLibertyBeanDeploymentArchives()";
    String isRuntimeExtension = cp.getOrNull("com.ibm.ws.cdi.interfaces.ArchiveType") != null ?
      "(bda.getType() == ArchiveType.RUNTIME_EXTENSION)" :
      "(bda.getType() == WebSphereBeanDeploymentArchive.Type.RUNTIME_EXTENSION)";
    String isExtension = JavassistUtil.hasDeclaredMethod(bda, "isExtension") ? "bda.isExtension()" : "false";

    ctClass.addInterface(cp.get(JrWebSphereCDIDeployment.class.getName()));

    // The visited set holds archive ids, and Set.add returns false for an id already seen, so the
    // recursion stops on cycles. For example, if A lists B and B lists A, then A and B are each
    // added once, and the second visit to A is skipped. Runtime extension archives are skipped
    // together with the archives beneath them.
    ctClass.addMethod(CtMethod.make(
      "private static boolean isReallyCDIEnabled(Set visited, Collection bdas) {" +
      "  for (Iterator it = bdas.iterator(); it.hasNext(); ) {" +
      "    WebSphereBeanDeploymentArchive bda = (WebSphereBeanDeploymentArchive) it.next();" +
      "    if (visited.add(bda.getId()) && !" + isRuntimeExtension + ") {" +
      "      if (bda.hasBeans() || " + isExtension + " || isReallyCDIEnabled(visited, " + getBDAs + "))" +
      "        return true;" +
      "    }" +
      "  }" +
      "  return false;" +
      "}", ctClass));

    // Each call starts with a fresh set, so archives visited in one call do not affect the next;
    // getApplicationBDAs is an existing method of the processed class.
    ctClass.addMethod(CtMethod.make(
      "public boolean isReallyCDIEnabled() {" +
      "  return isReallyCDIEnabled(new HashSet(), getApplicationBDAs());" +
      "}", ctClass));
  }
}
