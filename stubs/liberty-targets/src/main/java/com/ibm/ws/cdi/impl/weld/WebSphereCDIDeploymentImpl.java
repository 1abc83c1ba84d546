/*
 * Stand-in for WebSphere Liberty (no registry serves it), for the agent-side processors of 020:
 * an application's bean archives and whether CDI starts for it.
 */
package com.ibm.ws.cdi.impl.weld;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class WebSphereCDIDeploymentImpl {

  private final List<WebSphereBeanDeploymentArchive> applicationBDAs = new ArrayList<>();

  public void addBeanDeploymentArchive(WebSphereBeanDeploymentArchive bda) {
    applicationBDAs.add(bda);
  }

  public Collection<WebSphereBeanDeploymentArchive> getApplicationBDAs() {
    return applicationBDAs;
  }

  /**
   * Whether CDI starts for the application: some archive, or one it sees, has beans.
   */
  public boolean isCDIEnabled() {
    return isCDIEnabled(getApplicationBDAs());
  }

  private boolean isCDIEnabled(Collection<WebSphereBeanDeploymentArchive> bdas) {
    for (WebSphereBeanDeploymentArchive bda : bdas) {
      if (isCDIEnabled(bda)) {
        return true;
      }
    }
    return false;
  }

  private boolean isCDIEnabled(WebSphereBeanDeploymentArchive bda) {
    return bda.hasBeans() || hasBeans(bda.getWebSphereBeanDeploymentArchives());
  }

  private boolean hasBeans(Collection<WebSphereBeanDeploymentArchive> bdas) {
    for (WebSphereBeanDeploymentArchive bda : bdas) {
      if (bda.hasBeans()) {
        return true;
      }
    }
    return false;
  }

}
