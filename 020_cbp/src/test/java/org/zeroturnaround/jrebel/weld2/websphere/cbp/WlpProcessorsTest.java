/*
 * Runs the three Liberty classes with their processors applied, then drives them through
 * reflection and through the agent's interfaces. Before each test, load() builds a new processing
 * loader and puts First's class file into a new temp folder. The archive built over that folder
 * lists its entries as they are when it is created. A class copied in later can therefore only be
 * found by a rescan, which the tests check. The static helpers are public so other code can build
 * the same setup.
 */
package org.zeroturnaround.jrebel.weld2.websphere.cbp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.agent.ProcessingClassLoader;
import org.zeroturnaround.javarebel.weld.JrBeanDeploymentArchive;
import org.zeroturnaround.jrebel.websphere.servlet.wlp.RebelAnnotationTargets;
import org.zeroturnaround.jrebel.weld2.websphere.JrWebSphereCDIDeployment;
import org.zeroturnaround.jrebel.weld2.websphere.JrWlpBeanDeploymentArchive;
import org.zeroturnaround.jrebel.weld2.websphere.JrWlpRescanner;
import org.zeroturnaround.jrebel.weld2.websphere.cbp.app.First;
import org.zeroturnaround.jrebel.weld2.websphere.cbp.app.Second;

import com.ibm.ws.cdi.impl.weld.WebSphereBeanDeploymentArchive;
import com.ibm.ws.cdi.interfaces.ArchiveType;
import com.ibm.ws.cdi.interfaces.Resource;
import com.ibm.ws.container.service.annotations.WebAnnotations;
import com.ibm.wsspi.adaptable.module.Container;

/**
 * The three Liberty processors applied to the Liberty stand-in, the way the agent loads them. Also
 * used by the example program (examples/agent-demo).
 */
public class WlpProcessorsTest {

  /**
   * These three class names are the ones the processing loader transforms.
   */
  static final String ARCHIVE = "com.ibm.ws.cdi.internal.archive.liberty.CDIArchiveImpl";
  static final String BDA = "com.ibm.ws.cdi.impl.weld.BeanDeploymentArchiveImpl";
  public static final String DEPLOYMENT = "com.ibm.ws.cdi.impl.weld.WebSphereCDIDeploymentImpl";

  /**
   * JUnit gives each test its own new folder.
   */
  @TempDir
  Path dir;
  /**
   * Each test gets its own loader, so processed classes and their static state are not shared
   * between tests.
   */
  ClassLoader loader;

  @BeforeEach
  void load() throws Exception {
    loader = newLoader();
    copyClass(dir, First.class);
  }

  /**
   * Loads the three target classes with their processors applied.
   */
  public static ClassLoader newLoader() {
    // The map pairs each target class name with its processor, and the same three names are passed
    // again after it.
    return new ProcessingClassLoader(WlpProcessorsTest.class.getClassLoader(), Map.of(ARCHIVE, new WlpArchiveImplCBP(), BDA,
        new WlpBeanDeploymentArchiveImplCBP(), DEPLOYMENT, new WebSphereCDIDeploymentImplCBP()), ARCHIVE, BDA, DEPLOYMENT);
  }

  public static void copyClass(Path dir, Class<?> c) throws Exception {
    // Builds the resource path from the class name, e.g. ...cbp.app.First becomes
    // .../cbp/app/First.class.
    String path = c.getName().replace('.', '/') + ".class";
    Files.createDirectories(dir.resolve(path).getParent());
    // Files.copy without REPLACE_EXISTING throws if the file is already there, so each class can
    // be copied into a folder only once.
    Files.copy(WlpProcessorsTest.class.getClassLoader().getResourceAsStream(path), dir.resolve(path));
  }

  Object archive() throws Exception {
    return archive(loader, dir);
  }

  /**
   * A web module over dir whose entries are those on disk now, with First as JAX-RS resource.
   */
  public static Object archive(ClassLoader loader, Path dir) throws Exception {
    List<String> entries;
    // The entries are relative paths taken at this moment, which is what makes later copies
    // invisible until a rescan.
    try (var files = Files.walk(dir)) {
      entries = files.filter(Files::isRegularFile).map(p -> dir.relativize(p).toString()).toList();
    }
    RebelAnnotationTargets targets = new RebelAnnotationTargets() {
      // Only a query for javax.ws.rs.Path finds anything, and it finds only First, so First is the
      // one JAX-RS class.
      public Collection<String> getAllInheritedAnnotatedClasses(String annotation, int depth) { return annotation.equals("javax.ws.rs.Path") ? Set.of(First.class.getName()) : Set.of(); }
      public Collection<String> getAllImplementorsOf(String name) { return Set.of(); }
      public Collection<String> getSubclassNames(String name) { return Set.of(); }
    };
    WebAnnotations annotations = new WebAnnotations() {
      public void openInfoStore() { }
      public Object getAnnotationTargets() { return targets; }
      public void closeInfoStore() { }
    };
    Container container = new Container() {
      // Every adapt call answers with the annotations object, and the cast throws for any type it
      // does not implement.
      public <T> T adapt(Class<T> type) { return type.cast(annotations); }
      public Collection<URL> getURLs() { return List.of(url(dir)); }
      public Collection<String> getEntryPaths() { return entries; }
    };
    // The archive class must come from the processing loader, so it is reached by name and built
    // through reflection rather than with new.
    return loader.loadClass(ARCHIVE).getConstructor(Container.class, ArchiveType.class).newInstance(container, ArchiveType.WEB_MODULE);
  }

  public static Object bda(ClassLoader loader, Object archive) throws Exception {
    // The constructor's archive parameter is looked up as the class that loader defined, because a
    // class of the same name from another loader would not match.
    return loader.loadClass(BDA).getConstructor(String.class, loader.loadClass(ARCHIVE), ClassLoader.class).newInstance("web", archive,
        WlpProcessorsTest.class.getClassLoader());
  }

  /**
   * Picks the first public method with the right name and number of parameters. Overloads with the
   * same count are not told apart, and the arguments must fit that method's parameter types.
   */
  public static Object call(Object target, String name, Object... args) throws Exception {
    for (Method m : target.getClass().getMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        return m.invoke(target, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  static URL url(Path path) {
    try {
      // A folder path gives a URL that ends in a slash.
      return path.toUri().toURL();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @Test
  void archiveRescansTheDiskAndFindsJaxrsClassesAndBeansXml() throws Exception {
    // The archive is created before Second and beans.xml exist. The assertions below can therefore
    // only pass if jrRescan and getBeansXml read the disk again.
    Object archive = archive();
    copyClass(dir, Second.class);
    Files.writeString(Files.createDirectories(dir.resolve("WEB-INF")).resolve("beans.xml"), "<beans/>");
    JrWlpRescanner rescanner = (JrWlpRescanner) archive;
    assertEquals(Set.of(First.class.getName(), Second.class.getName()), rescanner.jrRescan());
    assertEquals(Set.of(First.class.getName()), rescanner.getJaxrsClasses());
    assertEquals(url(dir.resolve("WEB-INF/beans.xml")), ((Resource) call(archive, "getBeansXml")).getURL());
  }

  @Test
  void bdaRescanFindsNewClassesAndRenewsInjectionTargets() throws Exception {
    // beans.xml is written before the archive exists, so the bean archive has beans and is set up
    // for rescans.
    Files.writeString(Files.createDirectories(dir.resolve("WEB-INF")).resolve("beans.xml"), "<beans/>");
    Object archive = archive();
    Object bda = bda(loader, archive);
    ((JrWlpBeanDeploymentArchive) bda).setRescanner((JrWlpRescanner) archive);
    call(bda, "createInjectionTargetsForJEEComponentClasses");
    Object target = call(bda, "getJEEComponentInjectionTarget", First.class);
    JrBeanDeploymentArchive rescannable = (JrBeanDeploymentArchive) bda;
    assertTrue(rescannable.isRescanNeeded());

    copyClass(dir, Second.class);
    // Second is added after the injection targets were created, so the rescan must report it as
    // added and replace First's target.
    rescannable.jrRescan();
    assertEquals(Set.of(Second.class), rescannable.getChanges().addedClasses);
    assertNotSame(target, call(bda, "getJEEComponentInjectionTarget", First.class));
    // rescanFinished() is the call that clears the need for a rescan. Without it, isRescanNeeded()
    // would stay true.
    rescannable.rescanFinished();
    assertFalse(rescannable.isRescanNeeded());
  }

  @Test
  void jaxrsClassesGetNoInjectionTargetWithoutBeans() throws Exception {
    // There is no beans.xml here, so First, although it is a JAX-RS resource, gets no injection
    // target.
    Object bda = bda(loader, archive());
    call(bda, "createInjectionTargetsForJEEComponentClasses");
    assertNull(call(bda, "getJEEComponentInjectionTarget", First.class));
  }

  @Test
  void rescannableArchivesCountAsCdiEnabled() throws Exception {
    Object bda = bda(loader, archive());
    Object deployment = loader.loadClass(DEPLOYMENT).getConstructor().newInstance();
    call(deployment, "addBeanDeploymentArchive", (WebSphereBeanDeploymentArchive) bda);
    // Without beans.xml the deployment is not CDI-enabled until the bean archive is made
    // reloadable. isReallyCDIEnabled then still reports false, because there are no real beans.
    assertFalse((Boolean) call(deployment, "isCDIEnabled"));
    ((JrWlpBeanDeploymentArchive) bda).enableReloading();
    assertTrue((Boolean) call(deployment, "isCDIEnabled"));
    assertFalse(((JrWebSphereCDIDeployment) deployment).isReallyCDIEnabled());
  }

}
