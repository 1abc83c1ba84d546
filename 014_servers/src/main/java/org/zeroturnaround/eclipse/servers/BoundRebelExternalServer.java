/*
 * Binds an external server or domain node to its adaptor. The working copy is the live node
 * itself, so edits apply to it directly and saving returns that same node.
 */
package org.zeroturnaround.eclipse.servers;

import org.eclipse.core.runtime.CoreException;
import org.zeroturnaround.eclipse.launching.BoundRebelLaunchable;
import org.zeroturnaround.eclipse.launching.IRebelLaunchable;

public class BoundRebelExternalServer extends BoundRebelLaunchable<IServerOrDomain, IServerOrDomain> {

  public BoundRebelExternalServer(IServerOrDomain launchable, IRebelLaunchable<IServerOrDomain, IServerOrDomain> adaptor) {
    super(launchable, adaptor);
  }

  @Override
  public IServerOrDomain getWorkingCopy() throws CoreException {
    return launchable;
  }

  /**
   * Ignores the argument and returns the bound node.
   */
  public IServerOrDomain saveWorkingCopy(IServerOrDomain workingCopy) throws CoreException {
    return launchable;
  }

}
