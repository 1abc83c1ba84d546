/*
 * Locates a Liberty server's directory and its jvm.options file from the runtime install location
 * and the server name. The name comes from the serverName attribute, or from SERVER_NAME when
 * serverName is absent.
 */
package org.zeroturnaround.eclipse.wtp.containers.wasliberty;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerAttributes;
import org.zeroturnaround.eclipse.wtp.config.servers.ServerHelper;
import org.zeroturnaround.jrebel.client.logger.Log;

public class WASLibertyUtil {
  private static final Log log = Log.getInstance(WASLibertyUtil.class);

  private static final String JVM_OPTIONS_FILE = "jvm.options";

  private static final String ATTR_SERVER_NAME = "serverName";
  private static final String ATTR_SERVER_NAME_MYECLIPSE = "SERVER_NAME";

  /**
   * For example, install /opt/wlp with name defaultServer gives
   * /opt/wlp/usr/servers/defaultServer.
   */
  public static IPath getServerPath(IServer server) {
    String serverName = getServerName(server);

    // Requires the server to have a runtime that has a location.
    IPath installLoc = server.getRuntime().getLocation();

    IPath path = installLoc.append("usr")
                           .append("servers")
                           .append(serverName);


    log.trace("getServerPath. path: " + path);

    return path;
  }

  public static File getJVMOptionsFile(IServer server) {
    IPath serverPath = getServerPath(server);

    return serverPath.append(JVM_OPTIONS_FILE)
                     .toFile();
  }

  private static String getServerName(IServer server) {
    // The null default marks the attribute as absent and triggers the fallback below; the result
    // is still null if neither attribute is set.
    String ret = ServerHelper.getAttribute((IServerAttributes) server, ATTR_SERVER_NAME, (String)null);
    if (ret == null) {
      // fallback for MyEclipse
      ret = ServerHelper.getAttribute((IServerAttributes) server, ATTR_SERVER_NAME_MYECLIPSE, (String)null);
    }

    return ret;
  }
}
