/*
 * JRebel launch-configuration tab for Liberty that finds the WTP server named by the
 * configuration's "server-id" attribute and returns a launch helper bound to it.
 */
package org.zeroturnaround.eclipse.wtp.containers.wasliberty;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerCore;
import org.zeroturnaround.eclipse.launch.ILaunchHelper;
import org.zeroturnaround.eclipse.ui.tabs.AbstractRebelTab;

public class WASLibertyTab extends AbstractRebelTab {

  /**
   * Set by initializeFrom and read by getLaunchHelper, so getLaunchHelper needs initializeFrom to
   * have run first.
   */
  private ILaunchConfiguration configuration;

  @Override
  public void initializeFrom(ILaunchConfiguration configuration) {
    // Stored before the superclass initialisation runs, so it is already set if getLaunchHelper is
    // called during that step.
    this.configuration = configuration;
    super.initializeFrom(configuration);
  }

  @Override
  protected ILaunchHelper getLaunchHelper() {
    try {
      // A missing attribute, an unknown server id and a failed attribute read all end as
      // IllegalStateException.
      String serverId = configuration.getAttribute("server-id", (String) null);
      if (serverId == null) {
        throw new IllegalStateException("Launch configuration is missing server id");
      }

      IServer server = ServerCore.findServer(serverId);
      if (server == null) {
        throw new IllegalStateException("Server with id '" + serverId + "' not found");
      }

      return new WASLibertyLaunchHelper(server);

    } catch (CoreException e) {
      throw new IllegalStateException(e);
    }
  }

}
