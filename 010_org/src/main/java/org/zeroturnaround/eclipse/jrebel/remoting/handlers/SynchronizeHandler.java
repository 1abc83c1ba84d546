/*
 * Command handler that looks up every project set up for remote servers and synchronizes them all
 * in one call. When there are no such projects it does nothing, and it returns null whatever the
 * outcome.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.handlers;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.jrebel.remoting.builder.SynchronizationUtil;

public class SynchronizeHandler extends AbstractHandler {

  protected final RebelLog log = RebelLog.getInstance(getClass());

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    log.trace("SynchronizeHandler.execute()");

    List<IProject> remotingProjects = SynchronizationUtil.getRemotingProjectsList();
    // The empty check keeps synchronizeProjects from being called when there is nothing to
    // synchronize.
    if (!remotingProjects.isEmpty()) {
      SynchronizationUtil.synchronizeProjects(remotingProjects);
    }
    return null;
  }


}
