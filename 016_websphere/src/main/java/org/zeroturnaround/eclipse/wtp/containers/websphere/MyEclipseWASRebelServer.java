/*
 * Builds the server.xml path for a WebSphere server whose cell and node names are fixed when the
 * object is created. Each call reads the profile and server names from the server's attributes,
 * locates the profile through WebsphereUtil, then joins profile, cell, node and server into the
 * config directory layout.
 */
package org.zeroturnaround.eclipse.wtp.containers.websphere;

import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.server.core.IServer;
import org.zeroturnaround.eclipse.wtp.config.servers.ServerHelper;
import org.zeroturnaround.jrebel.client.logger.Log;

// MyEclipse WAS servers locate their server.xml through the cell and node
// names taken from the launch arguments
public class MyEclipseWASRebelServer extends WASRebelServer {

  private static final Log log = Log.getInstance(MyEclipseWASRebelServer.class);
  
  private final String cellName;
  private final String nodeName;

  @SuppressWarnings("unused")
  private MyEclipseWASRebelServer() {
    this(null, null);
  }

  public MyEclipseWASRebelServer(String cellName, String nodeName) {
    log.info("MyEclipseWASRebelServer.MyEclipseWASRebelServer. cellName: " + cellName + " nodeName: " + nodeName);
    this.cellName = cellName;
    this.nodeName = nodeName;
  }
  
  @Override
  protected String getServerXmlPath(IServer server) {
    log.info("MyEclipseWASRebelServer.getServerXmlPath. server: " + server);
    String serverLocation = getServerInstallationPath(server);
    
    // A missing attribute becomes "unknown", so the profile lookup searches for a profile of that
    // name and may end with a null profile path.
    String profileName = ServerHelper.getAttribute(server, "profile-name", "unknown");
    String profilePath = WebsphereUtil.getProfilePath(serverLocation, profileName);
    
    log.info("Found profile from: " + profilePath);
    
    String serverName = ServerHelper.getAttribute(server, "server-name", "unknown");
    log.info("Using server with name: " + serverName);
    
    // Unlike the base class, this does not scan the cells and nodes directories or check that the
    // file exists; it only assembles the path.
    String serverXmlPath = WebsphereUtil.getServerXmlPath(profilePath, cellName, nodeName, serverName); 
    
    log.info("Using server.xml: " + serverXmlPath);
    return serverXmlPath;
  }
  
  private static String getServerInstallationPath(IServer server) {
    IPath loc = server.getRuntime().getLocation();
    // The runtime's location is preferred; the server's own "server-location" attribute is used
    // only when the runtime has none.
    if (loc == null) {
      // no runtime location, fall back to the server's own location attribute
      String serverLocAttr = ServerHelper.getAttribute(server, "server-location", (String) null);
      // Having neither location is treated as fatal, because no profile can be found without an
      // install path.
      if (serverLocAttr == null)
        throw new RuntimeException("Cannot determine server location.");
      else
        return serverLocAttr;
    }
    else {
      return loc.toOSString();
    }
  }
}
