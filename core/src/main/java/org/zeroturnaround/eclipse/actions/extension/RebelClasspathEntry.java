package org.zeroturnaround.eclipse.actions.extension;

import org.eclipse.core.runtime.IPath;

/**
 * A folder of class files for the classpath part of rebel.xml.
 */
public class RebelClasspathEntry {

  private final IPath location;

  /** @param location the folder's file-system location */
  public RebelClasspathEntry(IPath location) {
    this.location = location;
  }

  public IPath getLocation() {
    return location;
  }
}
