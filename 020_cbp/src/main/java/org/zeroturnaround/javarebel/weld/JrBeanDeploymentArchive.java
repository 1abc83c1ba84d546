package org.zeroturnaround.javarebel.weld;

/**
 * A Weld bean archive that the agent can rescan (WlpBeanDeploymentArchiveImplCBP makes Liberty's
 * archive one): when isRescanNeeded(), jrRescan(), then getChanges(), then rescanFinished().
 */
public interface JrBeanDeploymentArchive {

  boolean jrIsRescannable();

  BdaClasspathManager getBdaClasspathManager();

  boolean isRescanNeeded();

  void jrRescan();

  /**
   * The classes and beans.xml changes since the previous call (or the first scan).
   */
  BeanDeploymentArchiveChanges getChanges();

  void rescanFinished();

  BeansXmlMonitor jrGetBeansXmlMonitor();

}
