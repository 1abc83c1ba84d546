/*
 * Stand-in part of WTP's component model (org.eclipse.wst.common.modulecore): the deployed view of a
 * module project. References between modules are the project references among module projects.
 */
package org.eclipse.wst.common.componentcore.internal;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualFolder;
import org.eclipse.wst.common.componentcore.resources.IVirtualReference;

/**
 * Builds references from project references among module projects, naming archives by project and
 * type, where WTP reads both from the component file.
 */
public class VirtualComponent implements IVirtualComponent {

  private final WorkbenchComponent component;

  public VirtualComponent(WorkbenchComponent component) {
    this.component = component;
  }

  @Override
  public String getName() {
    return component.getName();
  }

  @Override
  public String getDeployedName() {
    // WTP reads the deploy name from the component file; here it is the project name.
    return component.getName();
  }

  @Override
  public IProject getProject() {
    return component.getProject();
  }

  @Override
  public IVirtualFolder getRootFolder() {
    return new VirtualFolder(Path.ROOT, component.getContainers(Path.ROOT));
  }

  @Override
  public IVirtualReference[] getReferences() {
    List<IVirtualReference> result = new ArrayList<>();
    try {
      for (IProject project : getProject().getReferencedProjects()) {
        WorkbenchComponent referenced = WorkbenchComponent.of(project);
        if (referenced != null) {
          String type = referenced.getComponentTypeId();
          String extension = WorkbenchComponent.WEB.equals(type) ? ".war" : WorkbenchComponent.EAR.equals(type) ? ".ear" : ".jar";
          result.add(new Reference(new VirtualComponent(referenced), project.getName() + extension));
        }
      }
    } catch (CoreException e) {
      // project closed meanwhile: no references
    }
    return result.toArray(new IVirtualReference[0]);
  }

  @Override
  public IVirtualComponent[] getReferencingComponents() {
    List<IVirtualComponent> result = new ArrayList<>();
    for (IProject project : getProject().getReferencingProjects()) {
      WorkbenchComponent referencing = WorkbenchComponent.of(project);
      if (referencing != null) {
        result.add(new VirtualComponent(referencing));
      }
    }
    return result.toArray(new IVirtualComponent[0]);
  }

  @Override
  public String toString() {
    return component.toString();
  }

  private record Reference(IVirtualComponent component, String archiveName) implements IVirtualReference {

    @Override
    public IVirtualComponent getReferencedComponent() {
      return component;
    }

    @Override
    public String getArchiveName() {
      return archiveName;
    }
  }
}
