/*
 * Adapts a Liberty server to the launch-helper interface. JRebel enablement is handed to a new
 * WASLibertyRebelServer acting on the server. Debug logging is read and written as an argument in
 * the server's JVM options text file. The launch configuration arguments are not used, so all
 * state lives in the server or in that file.
 */
package org.zeroturnaround.eclipse.wtp.containers.wasliberty;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.wst.server.core.IServer;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.store.WASLibertyTextFileArgStore;
import org.zeroturnaround.eclipse.launch.ILaunchHelper;
import org.zeroturnaround.jrebel.client.args.RebelArgs;

/**
 * Launch helper for IBM WebSphere Liberty Profile.
 */
final class WASLibertyLaunchHelper implements ILaunchHelper {

  private final IServer server;

  public WASLibertyLaunchHelper(IServer server) {
    this.server = server;
  }

  public boolean isJRebelEnabled(ILaunchConfiguration config) throws CoreException {
    return new WASLibertyRebelServer().isJRebelEnabled(server);
  }

  public void setJRebelEnabled(ILaunchConfigurationWorkingCopy workingCopy, boolean enable) throws CoreException {
    // The passed working copy is not used; each call makes a new working copy of the server and
    // passes that on.
    new WASLibertyRebelServer().setJRebelEnabled(server.createWorkingCopy(), enable);
  }

  @Override
  public boolean isLoggingEnabled(ILaunchConfiguration config) throws CoreException {
    // Logging counts as enabled when the debug-log argument appears anywhere in the JVM options
    // file.
    return new WASLibertyTextFileArgStore(WASLibertyUtil.getJVMOptionsFile(server)).findFirst(RebelArgs.rebelLogDebug()).isDefined();
  }

  @Override
  public void setLoggingEnabled(ILaunchConfigurationWorkingCopy workingCopy, boolean enable) throws CoreException {
    ArgChanges changes = new ArgChanges();
    // The add or remove is recorded in a fresh change set and applied to the JVM options file. The
    // logging setting is therefore stored with the server, not in the launch configuration.
    new WASLibertyTextFileArgStore(WASLibertyUtil.getJVMOptionsFile(server)).apply(enable ? changes.add(RebelArgs.rebelLogDebug()) : changes.remove(RebelArgs.rebelLogDebug()));
  }

}
