/*
 * Stand-in for WTP's IModule (org.eclipse.wst.server.core): a deployable project (see
 * ServerUtil.getModules for which projects are modules).
 */
package org.eclipse.wst.server.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IModule extends IAdaptable {

  String getId();

  String getName();

  IModuleType getModuleType();

  IProject getProject();

  /** Like getAdapter, but may load the bundle that provides the adapter (e.g. IWebModule). */
  @SuppressWarnings("rawtypes")
  Object loadAdapter(Class adapter, IProgressMonitor monitor);
}
