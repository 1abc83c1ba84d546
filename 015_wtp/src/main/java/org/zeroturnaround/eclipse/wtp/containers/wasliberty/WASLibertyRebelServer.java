/*
 * Adapts RebelServer to WebSphere Liberty. JVM arguments are kept in the server's jvm.options text
 * file, which WASLibertyUtil locates. Enabling JRebel on an IBM VM also adds the SHARECLASSES_NONE
 * argument. Every other case, whether disabling or running a non-IBM VM, removes that argument, so
 * it does not linger after JRebel is switched off or the VM changes.
 */
package org.zeroturnaround.eclipse.wtp.containers.wasliberty;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.store.IPersistentArgStore;
import org.zeroturnaround.common.args.store.WASLibertyTextFileArgStore;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.eclipse.wtp.launching.RebelServer;
import org.zeroturnaround.jrebel.client.args.RebelArgs;
import org.zeroturnaround.jrebel.client.logger.Log;

public class WASLibertyRebelServer extends RebelServer {
  private static final Log log = Log.getInstance(WASLibertyRebelServer.class);

  @Override
  public IPersistentArgStore getArgStore(IServer server, IServerWorkingCopy workingCopy) throws CoreException {
    log.info("WASLibertyRebelServer.getArgStore. "
          + "server: " + server + " workingCopy: " + workingCopy);

    // The path resolves to <runtime location>/usr/servers/<server name>/jvm.options.
    WASLibertyTextFileArgStore store = new WASLibertyTextFileArgStore(WASLibertyUtil.getJVMOptionsFile(server));
    return store;
  }

  /**
   * Adds to the change set the caller is building for the enable switch instead of returning a new
   * one.
   */
  @Override
  protected void modifyArgumentsOnJRebelEnabledChange(IServer server, ArgChanges changes, boolean enable,
          JavaVM vm) {
    log.info("WASLibertyRebelServer.modifyArgumentsOnJRebelEnabledChange. "
          + "server: " + server + " changes: " + changes + " enable: " + enable + " vm: " + vm);

    // WebSphere Liberty specific hack
    if (enable && vm.isIBM()) {
      changes.add(RebelArgs.SHARECLASSES_NONE);
    } else {
      changes.remove(RebelArgs.SHARECLASSES_NONE);
    }
  }
}
