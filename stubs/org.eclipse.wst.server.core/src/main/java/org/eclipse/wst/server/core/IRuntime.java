/*
 * Stand-in for WTP's IRuntime (org.eclipse.wst.server.core): the installation a server runs from.
 */
package org.eclipse.wst.server.core;

import org.eclipse.core.runtime.IPath;

public interface IRuntime {

  /** The installation folder, null when not set. */
  IPath getLocation();

  IRuntimeType getRuntimeType();
}
