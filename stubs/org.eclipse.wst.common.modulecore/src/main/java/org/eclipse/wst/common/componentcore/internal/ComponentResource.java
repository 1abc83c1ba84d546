/*
 * Stand-in for WTP's ComponentResource (org.eclipse.wst.common.modulecore): maps a project folder
 * (source path) to a path of the deployed module (runtime path).
 */
package org.eclipse.wst.common.componentcore.internal;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.IPath;

public class ComponentResource {

  private final IContainer source;
  private final IPath runtimePath;
  private final String tag;

  ComponentResource(IContainer source, IPath runtimePath, String tag) {
    this.source = source;
    this.runtimePath = runtimePath;
    this.tag = tag;
  }

  /** Project-relative path with a leading slash, e.g. /WebContent. */
  public IPath getSourcePath() {
    return source.getProjectRelativePath().makeAbsolute();
  }

  public IPath getRuntimePath() {
    return runtimePath;
  }

  /** "defaultRootSource" for the folder that makes the module's root, else null. */
  public String getTag() {
    return tag;
  }

  public IContainer getSourceContainer() {
    return source;
  }

  @Override
  public String toString() {
    return getSourcePath() + " -> " + runtimePath + (tag == null ? "" : " (" + tag + ")");
  }
}
