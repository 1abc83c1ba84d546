/*
 * Stand-in for WTP's internal ServerType (org.eclipse.wst.server.core): a serverType element of the
 * extension point org.eclipse.wst.server.core.serverTypes. Every server of the stand-in is a Java
 * application launch (JDT's local Java application type).
 */
package org.eclipse.wst.server.core.internal;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.wst.server.core.IServerType;
import org.eclipse.wst.server.core.IServerWorkingCopy;

public class ServerType implements IServerType {

  private final IConfigurationElement element;

  ServerType(IConfigurationElement element) {
    this.element = element;
  }

  @Override
  public String getId() {
    return element.getAttribute("id");
  }

  @Override
  public String getName() {
    return element.getAttribute("name");
  }

  public String getRuntimeTypeId() {
    return element.getAttribute("runtimeTypeId");
  }

  public ILaunchConfigurationType getLaunchConfigurationType() {
    // This always gives JDT's Java application type and never reads the serverType element's
    // launchConfigId, unlike WTP, which launches a server with the launch configuration type that
    // attribute names.
    return DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION);
  }

  /** The VM arguments a new launch configuration of a server of this type starts with. */
  public String getVMArguments(IPath runtimeLocation) {
    return resolve(element.getAttribute("vmArguments"), runtimeLocation);
  }

  @Override
  public IServerWorkingCopy createServer(String id, IPath runtimeLocation, IProgressMonitor monitor) {
    Map<String, Object> map = new HashMap<>();
    map.put("id", id != null ? id : UUID.randomUUID().toString());
    map.put("name", getName());
    map.put(Server.ATTR_TYPE, getId());
    if (runtimeLocation != null) {
      map.put(Server.ATTR_RUNTIME_LOCATION, runtimeLocation.toOSString());
    }
    for (IConfigurationElement attribute : element.getChildren("attribute")) {
      map.put(attribute.getAttribute("name"), resolve(attribute.getAttribute("value"), runtimeLocation));
    }
    return new ServerWorkingCopy(null, map);
  }

  private static String resolve(String value, IPath runtimeLocation) {
    return value == null ? "" : value.replace("${runtime}", runtimeLocation == null ? "" : runtimeLocation.toOSString());
  }

  @Override
  public String toString() {
    return getId();
  }
}
