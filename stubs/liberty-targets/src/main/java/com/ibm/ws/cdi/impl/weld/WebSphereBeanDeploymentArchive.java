/*
 * Stand-in for WebSphere Liberty (no registry serves it), for the agent-side processors of 020:
 * one bean archive of an application.
 */
package com.ibm.ws.cdi.impl.weld;

import java.util.Collection;

import com.ibm.ws.cdi.interfaces.ArchiveType;

public interface WebSphereBeanDeploymentArchive {

  String getId();

  ArchiveType getType();

  boolean hasBeans();

  /**
   * The archives this one sees directly.
   */
  Collection<WebSphereBeanDeploymentArchive> getWebSphereBeanDeploymentArchives();

}
