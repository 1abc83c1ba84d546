package org.zeroturnaround.eclipse.actions.extension;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;

/**
 * A folder of web resources for the web part of rebel.xml, served under a context path ("/" unless
 * set), less the excluded patterns.
 */
public class RebelWebEntry {

  private final IPath location;
  private String contextPath = "/";
  private final List<String> excludes = new ArrayList<String>();

  /** @param location the folder's file-system location */
  public RebelWebEntry(IPath location) {
    this.location = location;
  }

  public RebelWebEntry contextPath(String contextPath) {
    this.contextPath = contextPath;
    return this;
  }

  public RebelWebEntry excludes(String pattern) {
    excludes.add(pattern);
    return this;
  }

  public IPath getLocation() {
    return location;
  }

  public String getContextPath() {
    return contextPath;
  }

  public List<String> getExcludes() {
    return excludes;
  }
}
