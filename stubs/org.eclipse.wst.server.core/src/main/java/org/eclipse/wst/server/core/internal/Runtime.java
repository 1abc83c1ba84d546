/*
 * Stand-in for WTP's internal Runtime (org.eclipse.wst.server.core): the installation a server runs
 * from, given by the server's runtime-location attribute and its type's runtime type id.
 */
package org.eclipse.wst.server.core.internal;

import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IRuntimeType;

public record Runtime(IPath location, String runtimeTypeId) implements IRuntime {

  @Override
  public IPath getLocation() {
    return location;
  }

  @Override
  public IRuntimeType getRuntimeType() {
    return () -> runtimeTypeId;
  }
}
