/*
 * Stand-in for WTP's IServerType (org.eclipse.wst.server.core): a kind of server, declared through
 * the extension point org.eclipse.wst.server.core.serverTypes.
 */
package org.eclipse.wst.server.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IServerType {

  String getId();

  String getName();

  /**
   * A new server of this type, unsaved; save adds it. The stand-in has no runtime registry: the
   * runtime is given by its location. A null id gets a new unique one.
   */
  IServerWorkingCopy createServer(String id, IPath runtimeLocation, IProgressMonitor monitor) throws CoreException;
}
