/*
 * Stand-in part of WTP's Java EE server core (org.eclipse.jst.server.core): the IWebModule /
 * IEJBModule view of a module, given to IModule.loadAdapter by the adapter factory below.
 */
package org.eclipse.jst.server.core.internal;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jst.server.core.IEJBModule;
import org.eclipse.jst.server.core.IJ2EEModule;
import org.eclipse.jst.server.core.IWebModule;
import org.eclipse.wst.common.componentcore.internal.WorkbenchComponent;
import org.eclipse.wst.server.core.IModule;

/**
 * Module views here take their root folders from the folder-based layout of WorkbenchComponent,
 * not from WTP's component file.
 */
public class J2EEModule implements IJ2EEModule {

  private final IProject project;

  J2EEModule(IProject project) {
    this.project = project;
  }

  @Override
  public IContainer[] getJavaOutputFolders() {
    Set<IContainer> folders = new LinkedHashSet<>();
    try {
      IJavaProject javaProject = JavaCore.create(project);
      IWorkspaceRoot root = project.getWorkspace().getRoot();
      folders.add(container(root, javaProject.getOutputLocation()));
      for (IClasspathEntry entry : javaProject.getRawClasspath()) {
        if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE && entry.getOutputLocation() != null) {
          folders.add(container(root, entry.getOutputLocation()));
        }
      }
    } catch (CoreException e) {
      // no readable build path: no output folders
    }
    return folders.toArray(new IContainer[0]);
  }

  private static IContainer container(IWorkspaceRoot root, IPath path) {
    return path.segmentCount() == 1 ? root.getProject(path.segment(0)) : root.getFolder(path);
  }

  @Override
  public IContainer[] getResourceFolders() {
    WorkbenchComponent component = WorkbenchComponent.of(project);
    return component == null ? new IContainer[0] : component.getContainers(Path.ROOT).toArray(new IContainer[0]);
  }

  static class Web extends J2EEModule implements IWebModule {
    Web(IProject project) {
      super(project);
    }
  }

  static class EJB extends J2EEModule implements IEJBModule {
    EJB(IProject project) {
      super(project);
    }
  }

  /** Gives a jst.web module its IWebModule view and a jst.ejb module its IEJBModule view. */
  public static class Factory implements IAdapterFactory {

    @Override
    public <T> T getAdapter(Object adaptable, Class<T> adapterType) {
      IModule module = (IModule) adaptable;
      String type = module.getModuleType().getId();
      // Only jst.web and jst.ejb get a view here; WTP also adapts EAR modules
      // (IEnterpriseApplication) and utility modules (IUtilityModule).
      J2EEModule view = WorkbenchComponent.WEB.equals(type) ? new Web(module.getProject())
          : WorkbenchComponent.EJB.equals(type) ? new EJB(module.getProject()) : null;
      return adapterType.isInstance(view) ? adapterType.cast(view) : null;
    }

    @Override
    public Class<?>[] getAdapterList() {
      return new Class<?>[] { IJ2EEModule.class, IWebModule.class, IEJBModule.class };
    }
  }
}
