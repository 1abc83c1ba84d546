/*
 * Stand-in for the WebSphere traditional adapter's AbstractWASServer (com.ibm.ws.ast.st.common.core,
 * not served by any registry): the WebSphere view of a server of a com.ibm.ws.ast.st.* type, got with
 * IServer.loadAdapter(AbstractWASServer.class, monitor). The install path is the server's runtime
 * location, profile and server name are its profile-name and server-name attributes.
 */
package com.ibm.ws.ast.st.common.core.internal;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.server.core.IServer;

public class AbstractWASServer {

  private final IServer server;

  public AbstractWASServer(IServer server) {
    this.server = server;
  }

  public String getWebSphereInstallPath() {
    IPath location = server.getRuntime().getLocation();
    return location == null ? null : location.toOSString();
  }

  public String getProfileName() {
    return server.getAttribute("profile-name", (String) null);
  }

  public String getBaseServerName() {
    return server.getAttribute("server-name", (String) null);
  }

  @Override
  public String toString() {
    return "WebSphere server " + server.getName() + " {" + getWebSphereInstallPath() + ", " + getProfileName() + ", " + getBaseServerName() + "}";
  }

  /** Gives servers of WebSphere traditional types their AbstractWASServer view. */
  public static class Factory implements IAdapterFactory {

    @Override
    public <T> T getAdapter(Object adaptable, Class<T> adapterType) {
      IServer server = (IServer) adaptable;
      boolean websphere = server.getServerType() != null && server.getServerType().getId().startsWith("com.ibm.ws.ast.st.");
      return websphere && adapterType == AbstractWASServer.class ? adapterType.cast(new AbstractWASServer(server)) : null;
    }

    @Override
    public Class<?>[] getAdapterList() {
      return new Class<?>[] { AbstractWASServer.class };
    }
  }
}
