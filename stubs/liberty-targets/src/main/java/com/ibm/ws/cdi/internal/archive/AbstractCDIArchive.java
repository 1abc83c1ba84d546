/*
 * Stand-in for WebSphere Liberty (no registry serves it), for the agent-side processors of 020:
 * what every archive kind shares.
 */
package com.ibm.ws.cdi.internal.archive;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import com.ibm.ws.cdi.interfaces.ArchiveType;
import com.ibm.ws.cdi.interfaces.Resource;
import com.ibm.wsspi.adaptable.module.Container;

public abstract class AbstractCDIArchive {

  public abstract Container getContainer();

  public abstract ArchiveType getType();

  /**
   * The names of the archive's classes, in the form the scan stored them.
   */
  public abstract Set<String> getClassNames();

  /**
   * The archive's beans.xml among the entries the server saw, or null.
   */
  public Resource getBeansXml() {
    String path = getType() == ArchiveType.WEB_MODULE ? "WEB-INF/beans.xml" : "META-INF/beans.xml";
    if (!getContainer().getEntryPaths().contains(path) || getContainer().getURLs().isEmpty()) {
      return null;
    }
    try {
      URL url = new URL(getContainer().getURLs().iterator().next(), path);
      return () -> url;
    } catch (MalformedURLException e) {
      return null;
    }
  }

}
