/*
 * Reacts to servers being added in WTP by trying to turn JRebel on for them; change and removal
 * events are only logged. Work for an added server is handed to a shared background thread, which
 * waits briefly, gets a launchable adapter for the server and binds it through ServerLaunchables
 * to enable JRebel.
 */
package org.zeroturnaround.eclipse.wtp.config.servers;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerLifecycleListener;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.zeroturnaround.eclipse.launching.IRebelLaunchable;
import org.zeroturnaround.eclipse.wtp.launching.IRebelServer;
import org.zeroturnaround.eclipse.wtp.launching.ServerLaunchables;
import org.zeroturnaround.eclipse.wtp.ui.config.WTPServerLaunchablesProvider;
import org.zeroturnaround.jrebel.client.logger.Log;

public class ServerLifecycleListener implements IServerLifecycleListener {

  private static final Log log = Log.getInstance(ServerLifecycleListener.class);
  /**
   * A single static thread serves all listener instances, so added-server jobs run one at a time,
   * in the order they were queued, off the thread that fired the event.
   */
  private static final Executor executor = Executors.newSingleThreadExecutor();

  @SuppressWarnings("synthetic-access")
  @Override
  public void serverAdded(final IServer server) {
    executor.execute(new Runnable() {

      @Override
      public void run() {
        log.info("ServerLifecycleListener.serverAdded. " + server);

        try {
          // short pause before adapting the newly added server
          Thread.sleep(100);
          
          // A null adapter means the provider has none for this server, and JRebel is left
          // untouched.
          IRebelLaunchable<IServer, IServerWorkingCopy> adapter = getAdapter(server);
          log.info("adapter " + adapter);
          
          if (adapter != null) {
            trySetJRebelEnabled(server, adapter);
          }
        } catch (Exception e) {
          log.error(e);
        }

      }
      
      private void trySetJRebelEnabled(final IServer server, final IRebelLaunchable<IServer, IServerWorkingCopy> adapter) {
        try {
          // The cast assumes the adapter is also an IRebelServer. A ClassCastException is not
          // caught here but by the catch in run.
          ServerLaunchables.bind(server, (IRebelServer) adapter).setJRebelEnabled(true);
        } catch (CoreException e) {
          // Only CoreException is handled here, and it is logged at info level rather than error.
          log.info("got exception while enabling JRebel " + e.toString());
        }
      }
    });
  }

  private IRebelLaunchable<IServer, IServerWorkingCopy> getAdapter(IServer server) {
    // A new provider is created for each lookup, so no provider state is kept between calls.
    return new WTPServerLaunchablesProvider().getAdapter(server);
  }

  @Override
  public void serverChanged(IServer server) {
    log.info("ServerLifecycleListener.serverChanged. " + server);
  }

  @Override
  public void serverRemoved(IServer server) {
    log.info("ServerLifecycleListener.serverRemoved. " + server);
  }

}
