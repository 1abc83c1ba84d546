package org.zeroturnaround.eclipse.config.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.zeroturnaround.eclipse.preferences.JRebelConfigCenterProxy;

/**
 * Handles the command {@link JRebelConfigCenterProxy#COMMAND_ID}: opens the Configuration Centre, on
 * the Remote servers page when the command's parameter asks for it.
 */
public class OpenConfigCenterHandler extends AbstractHandler {

  public Object execute(ExecutionEvent event) {
    String remoteServersDialog = event.getParameter(JRebelConfigCenterProxy.PARAM_REMOTE_SERVERS_DIALOG);
    if (remoteServersDialog == null) {
      JRebelConfigCenter.open();
    } else {
      JRebelConfigCenter.openRemoteServers(Boolean.valueOf(remoteServersDialog));
    }
    return null;
  }

}
