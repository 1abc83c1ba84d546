/*
 * Turns JRebel on or off for a Geronimo server by editing the VM argument string that its Geronimo
 * delegate holds. Each getArgStore call wraps a fresh delegate and copies its current VM args into
 * a quoted-argument store. setJRebelEnabled builds an add or a remove change and applies it, and
 * the store writes back through the delegate only when the resulting text differs.
 */
package org.zeroturnaround.eclipse.wtp.containers.geronimo;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerAttributes;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.store.IPersistentArgStore;
import org.zeroturnaround.common.args.store.StringArgStore;
import org.zeroturnaround.eclipse.jrebel.args.DynamicRebelArgs;
import org.zeroturnaround.eclipse.wtp.containers.geronimo.GeronimoDelegates.GeronimoDelegateWrapper;
import org.zeroturnaround.eclipse.wtp.launching.RebelServer;
import org.zeroturnaround.jrebel.client.logger.Log;

public class GeronimoRebelServer extends RebelServer {

  private static final Log log = Log.getInstance(GeronimoRebelServer.class);

  @Override
  public boolean isJRebelEnabled(IServer server) {
    try {
      // A CoreException while reading the args is logged and treated as JRebel being off.
      return getArgStore(server, null).contains(DynamicRebelArgs.ANY_REBEL_ARGS);
    }
    catch (CoreException e) {
      log.error(e);
      return false;
    }
  }

  @Override
  public void setJRebelEnabled(IServerWorkingCopy workingCopy, boolean enable) throws CoreException {
    IServer server = workingCopy.getOriginal();
    IPersistentArgStore argStore = getArgStore(server, workingCopy);

    ArgChanges changes = new ArgChanges();
    if (enable) {

      // The JRE container path from the server's launch configuration, or null when unset, is
      // passed along with the JVM to build the dynamic JRebel args.
      String jrePath = server.getLaunchConfiguration(true, null).getAttribute(
          IJavaLaunchConfigurationConstants.ATTR_JRE_CONTAINER_PATH, (String) null);

      changes.add(DynamicRebelArgs.dynamicJRebelArgs(getJVM(server), jrePath, true, false));
    }
    else {
      // Disabling removes whatever JRebel args ANY_REBEL_ARGS matches.
      changes.remove(DynamicRebelArgs.ANY_REBEL_ARGS);
    }
    argStore.apply(changes);
  }

  public String getVMArguments(IServer server) throws CoreException {
    return GeronimoDelegates.get(server).getVMArguments();
  }

  @Override
  public IPersistentArgStore getArgStore(IServer server, IServerWorkingCopy workingCopy) throws CoreException {
    // A given working copy takes priority, so changes land on the copy being edited; otherwise the
    // original server is read.
    IServerAttributes serverForDelegate = workingCopy != null ? workingCopy : server;
    GeronimoDelegateWrapper delegate = GeronimoDelegates.get(serverForDelegate);
    return new GeronimoArgStore(delegate);
  }

  private static class GeronimoArgStore extends StringArgStore implements IPersistentArgStore {
    private final GeronimoDelegateWrapper delegate;

    private GeronimoArgStore(GeronimoDelegateWrapper delegate) throws CoreException {
      super(delegate.getVMArguments(), ArgFormatter.QUOTED, true);
      this.delegate = delegate;
    }

    @Override
    public void apply(ArgChanges changes) {
      String newArgs = preview(changes);
      // No write happens when the changes leave the text as it was; a failed write is only logged,
      // because apply declares no checked exception.
      if (!newArgs.equals(original())) {
        try {
          delegate.setVMArguments(newArgs);
        }
        catch (CoreException e) {
          log.error(e);
        }
      }
    }
  }
}
