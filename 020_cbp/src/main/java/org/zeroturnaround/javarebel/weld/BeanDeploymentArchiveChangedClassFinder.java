package org.zeroturnaround.javarebel.weld;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Compares a bean archive's classes with those of its previous scan.
 */
public class BeanDeploymentArchiveChangedClassFinder {

  /**
   * @param loadedByName the previous scan's classes by name; updated to the current ones
   */
  public static BeanDeploymentArchiveChanges getChanges(JrBeanDeploymentArchive bda, Collection<Class<?>> current, Map<String, Class<?>> loadedByName,
      JrBeansXml beansXml, JrBeansXml previousBeansXml) {
    Set<Class<?>> added = new LinkedHashSet<Class<?>>();
    for (Class<?> c : current) {
      if (loadedByName.get(c.getName()) != c) {
        added.add(c);
      }
    }
    Set<Class<?>> removed = new LinkedHashSet<Class<?>>(loadedByName.values());
    removed.removeAll(current);
    loadedByName.clear();
    for (Class<?> c : current) {
      loadedByName.put(c.getName(), c);
    }
    return new BeanDeploymentArchiveChanges(bda, added, removed, beansXml != previousBeansXml);
  }

}
