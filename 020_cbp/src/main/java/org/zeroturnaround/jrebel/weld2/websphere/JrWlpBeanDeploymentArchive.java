package org.zeroturnaround.jrebel.weld2.websphere;

/**
 * What WlpBeanDeploymentArchiveImplCBP adds to Liberty's bean archive to let it be rescanned.
 */
public interface JrWlpBeanDeploymentArchive {

  /**
   * The archive that lists the classes again on a rescan.
   */
  void setRescanner(JrWlpRescanner rescanner);

  /**
   * From now on the archive counts as rescannable.
   */
  void enableReloading();

}
