/*
 * Lets the server configuration layer turn JRebel on or off for a Liberty server by reusing the
 * launch helper. It also keeps automatic publishing in step with that setting.
 */
package org.zeroturnaround.eclipse.wtp.containers.wasliberty;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.wst.server.core.IServer;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.wtp.config.servers.RebelServerAdaptor;

public class WASLibertyRebelServerAdaptor extends RebelServerAdaptor {

  public WASLibertyRebelServerAdaptor(IServer server) {
    super(server);
  }
  
  @Override
  public boolean isJRebelEnabled() {
    return new WASLibertyRebelServer().isJRebelEnabled(server);
  }

  @Override
  public void setJRebelEnabled(boolean enabled) {
    // Automatic publishing follows the JRebel setting. A failure is only logged; a failed
    // enablement change skips the publishing update.
    try {
      // Passing null is harmless because the helper's setJRebelEnabled does not read its
      // working-copy argument.
      new WASLibertyLaunchHelper(server).setJRebelEnabled(null, enabled);
      updateAutomaticPublishingSetting(enabled);
    } catch (CoreException e) {
      RebelLog.log(e);
    }

  }

  /**
   * This overload does nothing, so enablement changes take effect only through the boolean-only
   * overload.
   */
  @Override
  public void setJRebelEnabled(ILaunchConfigurationWorkingCopy workingCopy, boolean enable) throws CoreException {
    // nothing
  }
}
