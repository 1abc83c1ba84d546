/*
 * Extends the server's bean deployment archive class so it can be rescanned for changed bean
 * classes and beans.xml. The original scan method is copied into _scan, which refills the class
 * names from the JrWlpRescanner given through setRescanner. The original scan is also made to
 * record the first scan's bean classes and beans.xml as a baseline. jrRescan resets the scan flags
 * and calls _scan, and getChanges compares the current state with the baseline and then moves the
 * baseline forward. Injection targets present at rescan time are rebuilt on their next lookup, and
 * JAX-RS classes get no injection targets when the archive and its descendants have no beans.
 */
package org.zeroturnaround.jrebel.weld2.websphere.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.weld.BeansXmlMonitor;
import org.zeroturnaround.javarebel.weld.JrBeanDeploymentArchive;
import org.zeroturnaround.javarebel.weld.WlpUtil;
import org.zeroturnaround.jrebel.weld2.websphere.JrWlpBeanDeploymentArchive;

public class WlpBeanDeploymentArchiveImplCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("com.ibm.ws.cdi.impl.utils");
    cp.importPackage("com.ibm.ws.cdi.impl.weld");
    cp.importPackage("com.ibm.ws.cdi.internal.interfaces");
    cp.importPackage("org.glassfish.api.deployment.archive");
    cp.importPackage("org.jboss.weld");
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("org.jboss.weld.bootstrap.spi");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.monitor");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.jrebel.weld2.glassfish");
    cp.importPackage("org.zeroturnaround.jrebel.weld2.helper");
    cp.importPackage("org.zeroturnaround.javarebel.weld");
    cp.importPackage("org.zeroturnaround.jrebel.weld2.websphere");

    ctClass.addField(CtField.make(
      "private static final Logger jrLogger = LoggerFactory.getLogger(\"Weld2\");", ctClass));

    // Holds the injection target map keys captured by jrRescan. It is a synchronized set because
    // lookups may remove entries from other threads, and each entry is removed once, when its
    // target is rebuilt.
    ctClass.addField(CtField.make(
      "private final Set refreshableTargets = Collections.synchronizedSet(new HashSet());", ctClass));

    // Obtained once per archive from WlpUtil. _scan hands it to enterScan, and the added
    // getBdaClasspathManager, rescanFinished and isRescanNeeded methods expose it or delegate to
    // it.
    ctClass.addField(CtField.make(
      "private final BdaClasspathManager _bdaclasspathMonitor= " + WlpUtil.class.getName() + ".getBdaClasspathManager();",
      ctClass));
    // getBeansXml registers each beans.xml URL it loads with this monitor, and getChanges asks it
    // whether beans.xml changed.
    ctClass.addField(CtField.make(
      "private final " + BeansXmlMonitor.class.getName() + " _beansXmlMonitor = new BeansXmlMonitor();", ctClass));
    // Stays true until the original scan returns normally for the first time, so the baseline is
    // recorded only once.
    ctClass.addField(CtField.make(
      "private boolean _isInitialScan = true;", ctClass));
    // Class objects by name from the first scan; getChanges passes them to the change finder as
    // the previously loaded classes.
    ctClass.addField(CtField.make(
      "private Map _loadedClassesByName = new HashMap();", ctClass));
    // The beans.xml that getChanges compares against; it is set by the first scan and replaced on
    // each getChanges call.
    ctClass.addField(CtField.make(
      "private BeansXml _previousBeansXml;", ctClass));

    ctClass.addInterface(cp.get(JrWlpBeanDeploymentArchive.class.getName()));
    ctClass.addField(CtField.make("private JrWlpRescanner _rescanner;", ctClass));
    // Stays false until enableReloading is called. The edited isCDIEnabled call sites treat
    // archives where this is true as CDI-enabled.
    ctClass.addField(CtField.make("private boolean jrIsRescannable = false;", ctClass));

    skipJaxrsInjectionPointsIfNoCDI(cp, ctClass);

    ctClass.addMethod(CtNewMethod.make(
      "public void setRescanner(JrWlpRescanner rescanner) {" +
      "  this._rescanner = rescanner;" +
      "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
      "public void enableReloading() {" +
      "  this.jrIsRescannable = true;" +
      "}", ctClass));

    CtMethod scaN;
    // getDeclaredMethod throws NotFoundException when no scan method exists, so the class is
    // retried with scanForBeans.
    try {
      scaN = ctClass.getDeclaredMethod("scan");
    } catch (NotFoundException e) {
      scaN = ctClass.getDeclaredMethod("scanForBeans");
    }

    // The copy is taken before insertAfter below, so _scan does not contain the baseline-recording
    // code.
    CtMethod _scaN = CtNewMethod.copy(scaN, "_scan", ctClass, null);

    // The branch is chosen at processing time. Where scan exists, beanClasses is a map and is
    // copied whole; otherwise it is a collection of Class objects keyed here by name, so a class
    // com.a.Foo becomes key "com.a.Foo".
    scaN.insertAfter(
      "if (_isInitialScan) {" +
        (JavassistUtil.hasDeclaredMethod(ctClass, "scan") ?
          "  _loadedClassesByName.putAll(this.beanClasses);" :
          "  for (Iterator it = beanClasses.iterator(); it.hasNext();) {" +
          "    Class k = (Class) it.next();" +
          "    _loadedClassesByName.put(k.getName(), k);" +
          "  }") +
        "  _previousBeansXml = beansXml;" +
        "  _isInitialScan = false;" +
      "}");

    ctClass.addMethod(_scaN);
    // Inside the copy, reads of scanned see false and calls to hasBeenScanned see true whatever
    // their real values, so guards built on them take the same branch on every rescan.
    _scaN.instrument(new ExprEditor() {
      @Override
      public void edit(FieldAccess f) throws CannotCompileException {
        if (f.isReader() && "scanned".equals(f.getFieldName())) {
          f.replace("$_ = false;");
        }
      }

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("hasBeenScanned".equals(m.getMethodName())) {
          m.replace("$_ = true;");
        } else if ("scanForBeans".equals(m.getMethodName())) {
          // the copy does not call scanForBeans
          m.replace("$_ = null;");
        }
      }
    });
    // Without a rescanner, _scan returns before changing anything. Otherwise allClassNames is
    // emptied and refilled from the archive's jrRescan between enterScan and exitScan, and
    // exitScan runs even if jrRescan throws.
    _scaN.insertBefore(
      "if (_rescanner == null) " +
      " return;" +
      "this.allClassNames.clear();" +
      "  " + WlpUtil.class.getName() + ".enterScan(_bdaclasspathMonitor);" +
      "try {" +
      "  this.allClassNames.addAll(this._rescanner.jrRescan());" +
      "}" +
      "finally {" +
      "  " + WlpUtil.class.getName() + ".exitScan();" +
      "}");

    // Wraps both lookups so that each non-null result has its URL registered with the beans.xml
    // monitor. A scanForBeansXml result without a URL is located again through
    // LibertyScanningUtils, using the container, type and id of the call's first argument.
    ctClass.getDeclaredMethod("getBeansXml").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("scanForBeansXml".equals(m.getMethodName())) {
          m.replace(
            "{" +
            "  $_ = $proceed($$);" +
            "  if ($_ != null) {" +
            "    java.net.URL url = $_.getUrl();" +
            "    if (url == null) " +
            "      url = LibertyScanningUtils.scanForBeansXml($1.getContainer(), $1.getType(), $1.getId());" +
            "    this._beansXmlMonitor.createMonitoredResources(url);" +
            "  }" +
            "}");
        } else if ("getBeansXml".equals(m.getMethodName())) {
          m.replace(
            "{" +
            "  $_ = $proceed($$);" +
            "  if ($_ != null) {" +
            "    java.net.URL url = $_.getURL();" +
            "    this._beansXmlMonitor.createMonitoredResources(url);" +
            "  }" +
            "}");
        }
      }
    });

    implementJrBeanDeploymentArchive(cp, ctClass);
  }

  private void skipJaxrsInjectionPointsIfNoCDI(final ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // The injected code reads the archive field, so classes that match isWlpBeta201510 are left
    // unchanged.
    if (isWlpBeta201510(ctClass))
      return;
    CtMethod scan;
    scan = ctClass.getDeclaredMethod("createInjectionTargetsForJEEComponentClasses");
    // addLocalVariable makes these two names visible across the whole method, both to the prologue
    // inserted below and to the replaced calls.
    scan.addLocalVariable("jaxrsClasses", cp.get("java.util.Set"));
    scan.addLocalVariable("isReallyCdi", cp.get("boolean"));
    // isReallyCdi is true when this archive or any descendant has beans. jaxrsClasses is empty
    // unless the archive implements JrWlpRescanner.
    scan.insertBefore("isReallyCdi = hasBeans();"
      + "for (Iterator it = getDescendantBdas().iterator(); it.hasNext(); ) {"
      + "  isReallyCdi |= ((WebSphereBeanDeploymentArchive) it.next()).hasBeans();"
      + "}"
      + "jaxrsClasses = archive instanceof JrWlpRescanner " +
        " ? ((JrWlpRescanner) archive).getJaxrsClasses() " +
        " : Collections.EMPTY_SET;");
    scan.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("createInjectionTargetsForJEEComponentClass".equals(m.getMethodName())) {
          // The call is skipped only when no archive in the tree has beans and the class name is
          // in jaxrsClasses. For example, with no beans anywhere, a listed class com.a.Res gets no
          // injection target, while the same class in an archive with beans still gets one.
          m.replace("if (isReallyCdi || !jaxrsClasses.contains($1.getName())) {"
            + "  $_ = $proceed($$);"
            + "}");
        }
      }
    });
  }


  private boolean isWlpBeta201510(CtClass ctClass) {
    // Matches a class shape that has a rootContainer field but no archive field.
    return JavassistUtil.hasDeclaredField(ctClass, "rootContainer") && !JavassistUtil.hasDeclaredField(ctClass, "archive");
  }


  private void implementJrBeanDeploymentArchive(final ClassPool cp, CtClass ctClass) throws NotFoundException,
    CannotCompileException {
    ctClass.addInterface(cp.get(JrBeanDeploymentArchive.class.getName()));

    ctClass.addMethod(CtNewMethod.make(
      "public BdaClasspathManager getBdaClasspathManager() {" +
      "  return _bdaclasspathMonitor;" +
      "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
      "public void rescanFinished() {" +
      "  _bdaclasspathMonitor.reset();" +
      "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
      "public boolean jrIsRescannable() {" +
      "  return jrIsRescannable;" +
      "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
      "public boolean isRescanNeeded() {" +
      "  return _bdaclasspathMonitor.isRescanNeeded();" +
      "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
      "public " + BeansXmlMonitor.class.getName() + " jrGetBeansXmlMonitor() {" +
      "  return this._beansXmlMonitor;" +
      "}", ctClass));

    // The injection target map is named differently across class shapes; whichever field exists is
    // used.
    String injectionTargets = JavassistUtil.hasDeclaredField(ctClass, "injectionTargets")?
      "injectionTargets" : "jeeInjectionTargets";
    // Each reset line is emitted only where its field exists, so the source compiles on every
    // shape. The target keys are recorded before _scan runs, so getJEEComponentInjectionTarget
    // rebuilds those targets on their next lookup.
    ctClass.addMethod(CtNewMethod.make(
      "public void jrRescan() {" +
      "  refreshableTargets.addAll(" + injectionTargets + ".keySet());" +
      "  " + (JavassistUtil.hasDeclaredField(ctClass, "beanClassNames") ? "this.beanClassNames = null;"      : "") +
      "  " + (JavassistUtil.hasDeclaredField(ctClass, "scanned")        ? "this.scanned = false;"             : "") +
      "  " + (JavassistUtil.hasDeclaredField(ctClass, "ejbEndpointsScanned")        ? "this.ejbEndpointsScanned = false;" : "") +
      "  " + (JavassistUtil.hasDeclaredField(ctClass, "endpointsScanned")        ? "this.endpointsScanned = false;" : "") +
      "  _scan();" +
      "}", ctClass));

    // Null and the library's empty beans.xml both map to JrBeansXml.EMPTY_BEANS_XML, and a
    // JrBeansXml passes through. Any other type is logged as an error and gives null.
    ctClass.addMethod(CtNewMethod.make(
      "private JrBeansXml toJrBeansXml(BeansXml beansXml) {" +
      "  if (beansXml == BeansXml.EMPTY_BEANS_XML || beansXml == null)" +
      "    return JrBeansXml.EMPTY_BEANS_XML;" +
      "  if (beansXml instanceof JrBeansXml)" +
      "    return (JrBeansXml) beansXml;" +
      "  jrLogger.error(\"beansXml does not implement JrBeansXml, actual type: {}\", MiscUtil.identityToString(beansXml));" +
      "  return null;" +
      "}", ctClass));

    // Uses the previous beans.xml unless the monitor reports a change, in which case it clears the
    // beansXml field and calls getBeansXml. In the scan variant, beanClasses is a map, so its
    // values are passed. The result becomes the new baseline, so each call reports changes
    // relative to the call before it.
    ctClass.addMethod(CtNewMethod.make(
      "public BeanDeploymentArchiveChanges getChanges() {" +
      "   BeansXml beansXml = _previousBeansXml;" +
      "  if (_beansXmlMonitor.isBeansXmlChangedForRescan()) {" +
      "    this.beansXml = null;" +
      "    beansXml = getBeansXml();" +
      "  }" + (JavassistUtil.hasDeclaredMethod(ctClass, "scan") ?
              "  BeanDeploymentArchiveChanges changes = BeanDeploymentArchiveChangedClassFinder.getChanges(this, beanClasses.values(), _loadedClassesByName, toJrBeansXml(beansXml), toJrBeansXml(_previousBeansXml));" :
              "  BeanDeploymentArchiveChanges changes = BeanDeploymentArchiveChangedClassFinder.getChanges(this, beanClasses, _loadedClassesByName, toJrBeansXml(beansXml), toJrBeansXml(_previousBeansXml));") +
      "  _previousBeansXml = beansXml;" +
      "  return changes;" +
      "}", ctClass));

    // remove returns true only once per collected key, so a target is recreated on its first
    // lookup after a rescan, and later lookups use the existing one.
    ctClass.getDeclaredMethod("getJEEComponentInjectionTarget").insertBefore(
      "if (refreshableTargets.remove($1)) {" +
      "  createJEEComponentInjectionTarget($1);" +
      "}");
  }
}
