/*
 * Base adaptor for servers whose arguments live in a persistent argument store supplied by each
 * subclass. Enabled checks read that store through the JRebel and XRebel helpers and report false
 * on a CoreException. Enabling computes argument additions for the server's JVM, lets the subclass
 * hook adjust them, and applies them to the store. Disabling applies the removal set.
 */
package org.zeroturnaround.eclipse.wtp.launching;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.store.IPersistentArgStore;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.XRebel;
import org.zeroturnaround.eclipse.jrebel.args.EclipseLaunchingArgs;
import org.zeroturnaround.eclipse.launching.support.JVMHelper;
import org.zeroturnaround.jrebel.client.logger.Log;

public abstract class RebelServer implements IRebelServer {

  private static final Log log = Log.getInstance(RebelServer.class);

  @Override
  public abstract IPersistentArgStore getArgStore(IServer server, IServerWorkingCopy workingCopy) throws CoreException;

  @Override
  public boolean isJRebelEnabled(IServer server) {
    try {
      return JRebel.getDefault().isEnabledIn(getArgStore(server, null));
    } catch (CoreException e) {
      log.error(e);
      return false;
    }
  }

  @Override
  public void setJRebelEnabled(IServerWorkingCopy workingCopy, boolean enable) throws CoreException {
    log.info("RebelServer.setJRebelEnabled. workingCopy: " + workingCopy + " enable: " + enable);
    IServer server = workingCopy.getOriginal();
    IPersistentArgStore argStore = getArgStore(server, workingCopy);
    ArgChanges changes = null;
    if (enable) {
      JavaVM vm = getJVM(server);
      changes = EclipseLaunchingArgs.getJVMArgAdditions(vm, null);
      // The hook runs before apply, so a subclass can alter the change set that is written.
      modifyArgumentsOnJRebelEnabledChange(server, changes, enable, vm);
    } else {
      changes = EclipseLaunchingArgs.getJVMArgRemovals();
    }
    argStore.apply(changes);
  }

  @Override
  public boolean isXRebelEnabled(IServer server) {
    try {
      return XRebel.getDefault().isEnabledIn(getArgStore(server, null));
    } catch (CoreException e) {
      log.error(e);
      return false;
    }
  }

  @Override
  public void setXRebelEnabled(IServerWorkingCopy workingCopy, boolean enable) throws CoreException {
    log.info("RebelServer.setXRebelEnabled. workingCopy: " + workingCopy + " enable: " + enable);
    IServer server = workingCopy.getOriginal();
    IPersistentArgStore argStore = getArgStore(server, workingCopy);
    // Disabling removes only XRebel.ARG. Enabling applies the full addition set.
    argStore.apply(enable ? EclipseLaunchingArgs.getXRebelJVMArgAdditions() : new ArgChanges().remove(XRebel.ARG));
  }

  /**
   * No-op by default. It is called only on enable, with the computed changes and JVM.
   */
  protected void modifyArgumentsOnJRebelEnabledChange(IServer server, ArgChanges changes, boolean enable, JavaVM vm) {}

  @Override
  public JavaVM getJVM(IServer server) throws CoreException {
    // Passing false means no launch configuration is created. Without one, the workspace default
    // VM install is used.
    ILaunchConfiguration launchConfig = server.getLaunchConfiguration(false, null);
    IVMInstall vmInstall = launchConfig != null ? JavaRuntime.computeVMInstall(launchConfig) : JavaRuntime.getDefaultVMInstall();
    return JVMHelper.getJavaVM(vmInstall);
  }

}
