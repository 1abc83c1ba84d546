/*
 * Carries one bean archive's comparison result as public final fields: the added classes, the
 * removed classes and whether the beans.xml differed. The sets are kept as passed and are not
 * copied.
 */
package org.zeroturnaround.javarebel.weld;

import java.util.Set;

/**
 * What changed in a bean archive between two scans.
 */
public class BeanDeploymentArchiveChanges {

  public final JrBeanDeploymentArchive archive;
  public final Set<Class<?>> addedClasses;
  public final Set<Class<?>> removedClasses;
  public final boolean beansXmlChanged;

  public BeanDeploymentArchiveChanges(JrBeanDeploymentArchive archive, Set<Class<?>> addedClasses, Set<Class<?>> removedClasses, boolean beansXmlChanged) {
    this.archive = archive;
    this.addedClasses = addedClasses;
    this.removedClasses = removedClasses;
    this.beansXmlChanged = beansXmlChanged;
  }

}
