/*
 * Stand-in for WTP's ServerUtil (org.eclipse.wst.server.core).
 */
package org.eclipse.wst.server.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.wst.common.componentcore.internal.WorkbenchComponent;
import org.eclipse.wst.server.core.internal.Module;

public final class ServerUtil {

  private ServerUtil() {
  }

  /**
   * The modules of a project: at most one, of the type its folders give (see the stand-in's
   * WorkbenchComponent: WebContent or src/main/webapp makes a Java project jst.web, ejbModule jst.ejb,
   * EarContent makes any project jst.ear).
   */
  public static IModule[] getModules(IProject project) {
    WorkbenchComponent component = WorkbenchComponent.of(project);
    return component == null ? new IModule[0] : new IModule[] { new Module(component.getComponentTypeId(), project) };
  }
}
