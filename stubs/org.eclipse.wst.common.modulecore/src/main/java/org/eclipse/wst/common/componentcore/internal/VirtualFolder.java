/*
 * Stand-in part of WTP's component model (org.eclipse.wst.common.modulecore): a folder of the
 * deployed module and the project folders mapped to it.
 */
package org.eclipse.wst.common.componentcore.internal;

import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.common.componentcore.resources.IVirtualFolder;

public record VirtualFolder(IPath runtimePath, List<IContainer> containers) implements IVirtualFolder {

  @Override
  public boolean exists() {
    return containers.stream().anyMatch(IResource::exists);
  }

  @Override
  public IPath getRuntimePath() {
    return runtimePath;
  }

  @Override
  public IResource getUnderlyingResource() {
    return containers.isEmpty() ? null : containers.get(0);
  }

  @Override
  public IResource[] getUnderlyingResources() {
    return containers.toArray(new IResource[0]);
  }
}
