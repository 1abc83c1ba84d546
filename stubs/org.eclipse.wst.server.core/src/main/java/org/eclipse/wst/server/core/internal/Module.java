/*
 * Stand-in for WTP's internal Module (org.eclipse.wst.server.core): a module project. Its J2EE views
 * (IWebModule, ...) come through the adapter manager from the bundle that declares them.
 */
package org.eclipse.wst.server.core.internal;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IModuleType;

public record Module(String typeId, IProject project) implements IModule {

  @Override
  public String getId() {
    return project.getName();
  }

  @Override
  public String getName() {
    return project.getName();
  }

  @Override
  public IModuleType getModuleType() {
    return () -> typeId;
  }

  @Override
  public IProject getProject() {
    return project;
  }

  @Override
  public <T> T getAdapter(Class<T> adapter) {
    return Platform.getAdapterManager().getAdapter(this, adapter);
  }

  @Override
  @SuppressWarnings("rawtypes")
  public Object loadAdapter(Class adapter, IProgressMonitor monitor) {
    return adapter.isInstance(this) ? this : Platform.getAdapterManager().loadAdapter(this, adapter.getName());
  }

  @Override
  public String toString() {
    return typeId + " module " + getName();
  }
}
