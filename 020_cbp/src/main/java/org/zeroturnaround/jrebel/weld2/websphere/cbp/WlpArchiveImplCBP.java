/*
 * Turns the server's archive class into a JrWlpRescanner, so its bean deployment archive can ask
 * it for a fresh list of class names and for JAX-RS component classes. jrRescan clears the
 * classNames field and calls getClassNames. The instrumented scanForAllClassNames stores dotted
 * class names and also adds the classes found on the container's URLs. An added getBeansXml
 * prefers a beans.xml found on the container URLs and otherwise defers to the superclass.
 */
package org.zeroturnaround.jrebel.weld2.websphere.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.weld.WlpUtil;
import org.zeroturnaround.jrebel.weld2.websphere.JrWlpRescanner;

public class WlpArchiveImplCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.net");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");
    cp.importPackage("com.ibm.ws.container.service.annotations");
    cp.importPackage("com.ibm.wsspi.adaptable.module");
    cp.importPackage("com.ibm.wsspi.anno.targets");
    cp.importPackage("org.jboss.weld");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.servlet.wlp");
    cp.importPackage(WlpUtil.class.getName());

    // The bean deployment archive processor tests for this interface on its archive field and
    // casts to it to call getJaxrsClasses and jrRescan.
    ctClass.addInterface(cp.get(JrWlpRescanner.class.getName()));

    // Collects classes annotated, including through inheritance, with Provider, Path or
    // ApplicationPath, plus implementors and subclasses of Application. It then adds the
    // implementors of every name collected so far, iterating over a copy because the set grows
    // inside the loop. The info store is closed in finally once it has been opened. A module that
    // cannot be adapted to WebAnnotations quietly yields the empty set, and any other exception is
    // logged as a warning and also yields the empty set.
    ctClass.addMethod(CtMethod.make(
      "public Set getJaxrsClasses() {" +
      "  try {" +
      "    WebAnnotations webAnnotations = (WebAnnotations) getContainer().adapt(WebAnnotations.class);" +
      "    webAnnotations.openInfoStore();" +
      "    try {" +
      "    RebelAnnotationTargets targets = (RebelAnnotationTargets) webAnnotations.getAnnotationTargets();" +
      "    Set allComponentsClassNames = new HashSet();" +
      "    allComponentsClassNames.addAll(targets.getAllInheritedAnnotatedClasses(\"javax.ws.rs.ext.Provider\", 1));" +
      "    allComponentsClassNames.addAll(targets.getAllInheritedAnnotatedClasses(\"javax.ws.rs.Path\", 1));" +
      "    allComponentsClassNames.addAll(targets.getAllInheritedAnnotatedClasses(\"javax.ws.rs.ApplicationPath\", 1));" +
      "    allComponentsClassNames.addAll(targets.getAllImplementorsOf(\"javax.ws.rs.core.Application\"));" +
      "    allComponentsClassNames.addAll(targets.getSubclassNames(\"javax.ws.rs.core.Application\"));" +
      "    for (Iterator iterator = new HashSet(allComponentsClassNames).iterator(); iterator.hasNext(); ) {" +
      "      allComponentsClassNames.addAll(targets.getAllImplementorsOf((String) iterator.next()));" +
      "    }" +
      "    return allComponentsClassNames;" +
      "    } finally {" +
      "      webAnnotations.closeInfoStore();" +
      "    }" +
      "  } catch (UnableToAdaptException ignoredIfNotWebModule) {" +
      "  } catch (Exception e) {" +
      "    LoggerFactory.getLogger(\"Weld2\").warnEcho(\"Failed to lookup JAX-RS classes\", e);" +
      "  }" +
      "  return Collections.EMPTY_SET;" +
      "}", ctClass));

    // Clears the classNames field and returns what getClassNames yields. The bean deployment
    // archive's _scan copy calls this to refill its allClassNames.
    ctClass.addMethod(CtNewMethod.make(
      "public Set jrRescan() {" +
      "  this.classNames = null;" +
      "  return getClassNames();" +
      "}", ctClass));

    // Added with an empty body, so calls to it do nothing.
    ctClass.addMethod(CtNewMethod.make(
      "public void checkChangeablePaths() {" +
      "}", ctClass));

    // Replaces both backslashes and slashes with dots, so "com/acme/Foo" becomes "com.acme.Foo";
    // null passes through as null. The four backslashes in the Java literal become an escaped
    // backslash char literal in the Javassist source.
    ctClass.addMethod(CtMethod.make(
      "private static String toClassName(Object arg) {" +
      "  if (arg == null)" +
      "    return null;" +
      "  return ((String) arg).replace('\\\\', '.').replace('/', '.');" +
      "}", ctClass
    ));

    // Throws NotFoundException, and so stops processing, if the class has no
    // scanForAllClassNames(Container, String).
    CtMethod method = ctClass.getDeclaredMethod(
      "scanForAllClassNames", cp.get(new String[] {"com.ibm.wsspi.adaptable.module.Container", String.class.getName()}));

    method.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // store dotted class names instead of path-style names
        if ("add".equals(m.getMethodName())) {
          // $proceed keeps the original receiver; only the argument is passed through toClassName
          // first.
          m.replace("$_ = $proceed(toClassName($1));");
        }
      }
    });

    // also add the classes found on the container's URLs
    method.insertAfter(
      "if ($1 != null) " +
      " $_.addAll(WlpUtil.scanClasses($1.getURLs()));");

    // Searches the container URLs for beans.xml, telling WlpUtil whether this is a web module. A
    // found URL is wrapped in a dynamic Resource proxy whose calls go to WlpUtil's URL invocation
    // handler; otherwise the superclass result is returned.
    ctClass.addMethod(CtNewMethod.make(
      "public com.ibm.ws.cdi.interfaces.Resource getBeansXml() {" +
      "  URL u = WlpUtil.findBeansXml(" +
      "    getContainer().getURLs(), " +
      "    getType() == com.ibm.ws.cdi.interfaces.ArchiveType.WEB_MODULE);" +
      "  if (u != null) {" +
      "    return (com.ibm.ws.cdi.interfaces.Resource) java.lang.reflect.Proxy.newProxyInstance(" +
      "      com.ibm.ws.cdi.interfaces.Resource.class.getClassLoader(), " +
      "      new Class[] {com.ibm.ws.cdi.interfaces.Resource.class}, " +
      "      WlpUtil.getURLInvocationHandler(u));" +
      "  }" +
      "  return super.getBeansXml();" +
      "}", ctClass));
  }
}
