/*
 * Stand-in for WTP's IVirtualResource (org.eclipse.wst.common.modulecore): a path of the deployed
 * module and the workspace resources mapped to it.
 */
package org.eclipse.wst.common.componentcore.resources;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

public interface IVirtualResource {

  boolean exists();

  IPath getRuntimePath();

  /** The first mapped resource. */
  IResource getUnderlyingResource();

  IResource[] getUnderlyingResources();
}
