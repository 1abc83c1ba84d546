/*
 * Stand-in for WebSphere Liberty (no registry serves it), for the agent-side processors of 020:
 * one bean archive: its classes, its beans.xml and the injection targets of its Java EE components.
 */
package com.ibm.ws.cdi.impl.weld;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jboss.weld.bootstrap.spi.BeansXml;

import com.ibm.ws.cdi.interfaces.ArchiveType;
import com.ibm.ws.cdi.interfaces.Resource;
import com.ibm.ws.cdi.internal.archive.liberty.CDIArchiveImpl;

public class BeanDeploymentArchiveImpl implements WebSphereBeanDeploymentArchive {

  private final String id;
  private final CDIArchiveImpl archive;
  private final ClassLoader classLoader;
  private final List<WebSphereBeanDeploymentArchive> children = new ArrayList<>();
  private final Set<String> allClassNames = new TreeSet<>();
  private final Map<String, Class<?>> beanClasses = new HashMap<>();
  private final Map<Class<?>, Object> injectionTargets = new HashMap<>();
  private BeansXml beansXml;
  private boolean scanned;

  public BeanDeploymentArchiveImpl(String id, CDIArchiveImpl archive, ClassLoader classLoader) {
    this.id = id;
    this.archive = archive;
    this.classLoader = classLoader;
    allClassNames.addAll(archive.getClassNames());
  }

  public String getId() {
    return id;
  }

  public ArchiveType getType() {
    return archive.getType();
  }

  public void addBeanDeploymentArchive(WebSphereBeanDeploymentArchive child) {
    children.add(child);
  }

  public Collection<WebSphereBeanDeploymentArchive> getWebSphereBeanDeploymentArchives() {
    return children;
  }

  /**
   * The archives this one sees, directly or through others.
   */
  public Collection<WebSphereBeanDeploymentArchive> getDescendantBdas() {
    Set<WebSphereBeanDeploymentArchive> all = new LinkedHashSet<>();
    for (WebSphereBeanDeploymentArchive child : children) {
      if (all.add(child) && child instanceof BeanDeploymentArchiveImpl) {
        all.addAll(((BeanDeploymentArchiveImpl) child).getDescendantBdas());
      }
    }
    return all;
  }

  /**
   * Loads the archive's classes once.
   */
  public void scan() {
    if (scanned) {
      return;
    }
    scanned = true;
    beanClasses.clear();
    for (String name : allClassNames) {
      try {
        beanClasses.put(name, Class.forName(name, false, classLoader));
      } catch (ClassNotFoundException | LinkageError e) {
        // not a class this archive can load: no bean
      }
    }
  }

  public Map<String, Class<?>> getBeanClasses() {
    scan();
    return beanClasses;
  }

  /**
   * The stand-in parses no descriptor: an archive with a beans.xml gets the empty one (every class
   * is a bean), an archive without gets none.
   */
  public BeansXml getBeansXml() {
    if (beansXml == null) {
      Resource resource = archive.getBeansXml();
      beansXml = resource == null ? null : BeansXml.EMPTY_BEANS_XML;
    }
    return beansXml;
  }

  /**
   * In the stand-in an archive has beans when it has a beans.xml.
   */
  public boolean hasBeans() {
    return getBeansXml() != null;
  }

  public void createInjectionTargetsForJEEComponentClasses() {
    for (Class<?> componentClass : getBeanClasses().values()) {
      createInjectionTargetsForJEEComponentClass(componentClass);
    }
  }

  private void createInjectionTargetsForJEEComponentClass(Class<?> componentClass) {
    createJEEComponentInjectionTarget(componentClass);
  }

  /**
   * A new injection target for the class; the stand-in's target is a plain object.
   */
  public Object createJEEComponentInjectionTarget(Class<?> componentClass) {
    Object target = new Object();
    injectionTargets.put(componentClass, target);
    return target;
  }

  public Object getJEEComponentInjectionTarget(Class<?> componentClass) {
    return injectionTargets.get(componentClass);
  }

}
