/*
 * Stand-in for WebSphere Liberty (no registry serves it), for the agent-side processors of 020:
 * an archive of a deployed module.
 */
package com.ibm.ws.cdi.internal.archive.liberty;

import java.util.Set;
import java.util.TreeSet;

import com.ibm.ws.cdi.interfaces.ArchiveType;
import com.ibm.ws.cdi.internal.archive.AbstractCDIArchive;
import com.ibm.wsspi.adaptable.module.Container;

public class CDIArchiveImpl extends AbstractCDIArchive {

  private final Container container;
  private final ArchiveType type;
  private Set<String> classNames;

  public CDIArchiveImpl(Container container, ArchiveType type) {
    this.container = container;
    this.type = type;
  }

  public Container getContainer() {
    return container;
  }

  public ArchiveType getType() {
    return type;
  }

  /**
   * Scanned once, then kept.
   */
  public Set<String> getClassNames() {
    if (classNames == null) {
      classNames = scanForAllClassNames(container, "");
    }
    return classNames;
  }

  /**
   * The class entries under path, as paths without ".class" ("a/b/C").
   */
  private Set<String> scanForAllClassNames(Container container, String path) {
    Set<String> names = new TreeSet<>();
    for (String entry : container.getEntryPaths()) {
      if (entry.startsWith(path) && entry.endsWith(".class")) {
        names.add(entry.substring(0, entry.length() - ".class".length()));
      }
    }
    return names;
  }

}
