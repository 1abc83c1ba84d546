/*
 * Server adaptor that delegates each operation to a launch configuration helper, working on the
 * server's launch configuration. The configuration is taken from ServerLaunchables' cache when
 * present; otherwise the server is asked for one and may create it. Setters edit a working copy of
 * that launch configuration and save it with doSave. The getters turn a CoreException into false
 * after logging.
 */
package org.zeroturnaround.eclipse.wtp.launching;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.zeroturnaround.common.args.store.ITransientArgStore;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.eclipse.launching.launchconfig.IRebelLaunchConfig;
import org.zeroturnaround.jrebel.client.logger.Log;

public class LaunchConfigBasedRebelServer implements IRebelServer {

  private static final Log log = Log.getInstance(LaunchConfigBasedRebelServer.class);

  /**
   * The config helper that does the real work. WebLogicRebelLaunchConfig and
   * VMArgsDynArgsRebelLaunchConfig are the two passed in by DefaultRebelServerProvider.
   */
  public final IRebelLaunchConfig underlying;

  public LaunchConfigBasedRebelServer(IRebelLaunchConfig underlying) {
    this.underlying = underlying;
  }

  @Override
  public ITransientArgStore<ILaunchConfigurationWorkingCopy> getArgStore(IServer server, IServerWorkingCopy workingCopy) throws CoreException {
    log.info("LaunchConfigBasedRebelServer.getArgStore. server: " + server + " workingCopy: " + workingCopy);
    return underlying.getArgStore(getLaunchConfig(server), null);
  }

  @Override
  public boolean isJRebelEnabled(IServer server) {
    try {
      return underlying.isJRebelEnabled(getLaunchConfig(server));
    } catch (CoreException e) {
      log.error(e);
      return false;
    }
  }

  @Override
  public void setJRebelEnabled(IServerWorkingCopy workingCopy, boolean enable) throws CoreException {
    ILaunchConfigurationWorkingCopy wc = getLaunchConfigWorkingCopy(workingCopy);
    underlying.setJRebelEnabled(wc, enable);
    wc.doSave();
  }

  @Override
  public boolean isXRebelEnabled(IServer server) {
    try {
      return underlying.isXRebelEnabled(getLaunchConfig(server));
    } catch (CoreException e) {
      log.error(e);
      return false;
    }
  }

  @Override
  public void setXRebelEnabled(IServerWorkingCopy workingCopy, boolean enable) throws CoreException {
    ILaunchConfigurationWorkingCopy wc = getLaunchConfigWorkingCopy(workingCopy);
    underlying.setXRebelEnabled(wc, enable);
    wc.doSave();
  }

  @Override
  public JavaVM getJVM(IServer server) throws CoreException {
    return underlying.getJVM(getLaunchConfig(server));
  }

  /**
   * The cache is consulted first. On a miss, getLaunchConfiguration(true, null) lets the server
   * create a configuration.
   */
  public ILaunchConfiguration getLaunchConfig(IServer server) throws CoreException {
    ILaunchConfiguration config = ServerLaunchables.getCachedLaunchConfig(server);
    if (config != null) {
      return config;
    }
    // No cached launch configuration; let the server create one if needed.
    return server.getLaunchConfiguration(true, null);
  }

  public ILaunchConfigurationWorkingCopy getLaunchConfigWorkingCopy(IServerWorkingCopy workingCopy) throws CoreException {
    // A working copy that is itself an IServer is used directly. Otherwise its original server
    // supplies the launch configuration.
    IServer server = (workingCopy instanceof IServer) ? (IServer) workingCopy : workingCopy.getOriginal();
    return getLaunchConfig(server).getWorkingCopy();
  }
}
