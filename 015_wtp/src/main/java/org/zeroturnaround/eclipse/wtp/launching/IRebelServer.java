/*
 * Adaptor contract for a server: the launchable operations, plus access to the argument store that
 * holds the server's launch arguments.
 */
package org.zeroturnaround.eclipse.wtp.launching;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.zeroturnaround.common.args.store.IArgStore;
import org.zeroturnaround.eclipse.launching.IRebelLaunchable;

public interface IRebelServer extends IRebelLaunchable<IServer, IServerWorkingCopy> {

  IArgStore getArgStore(IServer server, IServerWorkingCopy workingCopy) throws CoreException;

}
