/*
 * Stand-in for WTP's IServerAttributes (org.eclipse.wst.server.core, not served by any registry): what
 * a server and a server working copy both tell. The getAttribute overloads are declared here, as in
 * WTP, because callers look them up on this interface by reflection.
 */
package org.eclipse.wst.server.core;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IServerAttributes extends IAdaptable {

  String getName();

  String getId();

  boolean isWorkingCopy();

  /** Like getAdapter, but may load the bundle that provides the adapter. */
  @SuppressWarnings("rawtypes")
  Object loadAdapter(Class adapter, IProgressMonitor monitor);

  IRuntime getRuntime();

  /** Null when the server's type is no longer declared. */
  IServerType getServerType();

  IServerWorkingCopy createWorkingCopy();

  /** The root modules added to the server. */
  IModule[] getModules();

  /** The children of the last module of the module path (the modules an EAR packs). */
  IModule[] getChildModules(IModule[] module, IProgressMonitor monitor);

  int getAttribute(String attributeName, int defaultValue);

  boolean getAttribute(String attributeName, boolean defaultValue);

  String getAttribute(String attributeName, String defaultValue);

  List<String> getAttribute(String attributeName, List<String> defaultValue);

  @SuppressWarnings("rawtypes")
  Map getAttribute(String attributeName, Map defaultValue);
}
