/*
 * Stand-in for WTP's ComponentCore (org.eclipse.wst.common.modulecore, not served by any registry):
 * the virtual (deployed) view of a project's module. The layout comes from WorkbenchComponent.
 */
package org.eclipse.wst.common.componentcore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.common.componentcore.internal.ComponentResource;
import org.eclipse.wst.common.componentcore.internal.VirtualComponent;
import org.eclipse.wst.common.componentcore.internal.VirtualFolder;
import org.eclipse.wst.common.componentcore.internal.WorkbenchComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualResource;

public class ComponentCore {

  /** The component of a module project, null for a project that is no module. */
  public static IVirtualComponent createComponent(IProject project) {
    WorkbenchComponent component = WorkbenchComponent.of(project);
    return component == null ? null : new VirtualComponent(component);
  }

  /**
   * The virtual folders the resource is mapped to, one per runtime path. For a project these are
   * all mappings of its module (e.g. "/" and "/WEB-INF/classes" of a web module).
   */
  public static IVirtualResource[] createResources(IResource resource) {
    WorkbenchComponent component = WorkbenchComponent.of(resource.getProject());
    if (component == null) {
      return new IVirtualResource[0];
    }
    Map<IPath, List<IContainer>> byRuntimePath = new LinkedHashMap<>();
    for (ComponentResource mapping : component.getResources()) {
      if (resource.getType() == IResource.PROJECT || mapping.getSourceContainer().equals(resource)) {
        byRuntimePath.computeIfAbsent(mapping.getRuntimePath(), p -> new ArrayList<>()).add(mapping.getSourceContainer());
      }
    }
    return byRuntimePath.entrySet().stream().map(e -> new VirtualFolder(e.getKey(), e.getValue()))
        .toArray(IVirtualResource[]::new);
  }
}
