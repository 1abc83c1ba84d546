/*
 * Stand-in for WTP's IServer (org.eclipse.wst.server.core): a saved server. Every server runs as a
 * Java application launch (see internal.Server).
 */
package org.eclipse.wst.server.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;

public interface IServer extends IServerAttributes {

  int STATE_STARTED = 2;
  int STATE_STOPPED = 4;

  /**
   * The server's launch configuration (attribute server-id = getId()). With create, one is made
   * when there is none; without, null is returned then.
   */
  ILaunchConfiguration getLaunchConfiguration(boolean create, IProgressMonitor monitor) throws CoreException;

  /** STATE_STARTED while a launch of the server's launch configuration runs, else STATE_STOPPED. */
  int getServerState();

  /** Launches the server's launch configuration in the given mode ("run" or "debug"). */
  void start(String launchMode, IProgressMonitor monitor) throws CoreException;

  /** Terminates the server's running launches. */
  void stop(boolean force);

  /** Removes the server and its launch configuration. */
  void delete() throws CoreException;
}
