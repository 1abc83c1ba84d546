package org.zeroturnaround.jrebel.weld2.websphere;

/**
 * What WebSphereCDIDeploymentImplCBP adds to Liberty's CDI deployment.
 */
public interface JrWebSphereCDIDeployment {

  /**
   * Whether an application archive (runtime extensions aside), or one it sees, really has beans.
   */
  boolean isReallyCDIEnabled();

}
