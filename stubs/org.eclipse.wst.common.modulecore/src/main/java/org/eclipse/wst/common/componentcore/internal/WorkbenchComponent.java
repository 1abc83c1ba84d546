/*
 * Stand-in for WTP's WorkbenchComponent (org.eclipse.wst.common.modulecore): a project's module, its
 * type and its resource mappings. The stand-in keeps no component file: it reads the layout from the
 * project's folders.
 *  - A Java project with a WebContent (or src/main/webapp) folder is a jst.web module: that folder
 *    maps to "/" (tag defaultRootSource), each Java source folder to /WEB-INF/classes.
 *  - A Java project with an ejbModule folder is a jst.ejb module: that folder maps to "/".
 *  - A project with an EarContent folder is a jst.ear module: that folder maps to "/".
 */
package org.eclipse.wst.common.componentcore.internal;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;

public class WorkbenchComponent {

  public static final String WEB = "jst.web";
  public static final String EJB = "jst.ejb";
  public static final String EAR = "jst.ear";
  private static final String ROOT_TAG = "defaultRootSource";

  private final IProject project;
  private final String typeId;
  private final List<ComponentResource> resources = new ArrayList<>();

  private WorkbenchComponent(IProject project, String typeId, IContainer root) {
    this.project = project;
    this.typeId = typeId;
    resources.add(new ComponentResource(root, Path.ROOT, ROOT_TAG));
  }

  /** The module of the project, null when the project is closed or no module. */
  public static WorkbenchComponent of(IProject project) {
    if (project == null || !project.isAccessible()) {
      return null;
    }
    boolean java = hasNature(project, JavaCore.NATURE_ID);
    IFolder folder = existing(project, "WebContent", "src/main/webapp");
    if (java && folder != null) {
      WorkbenchComponent web = new WorkbenchComponent(project, WEB, folder);
      for (IContainer source : sourceFolders(project)) {
        web.resources.add(new ComponentResource(source, new Path("/WEB-INF/classes"), null));
      }
      return web;
    }
    folder = existing(project, "ejbModule");
    if (java && folder != null) {
      return new WorkbenchComponent(project, EJB, folder);
    }
    folder = existing(project, "EarContent");
    return folder == null ? null : new WorkbenchComponent(project, EAR, folder);
  }

  public IProject getProject() {
    return project;
  }

  public String getName() {
    return project.getName();
  }

  /** jst.web, jst.ejb or jst.ear. */
  public String getComponentTypeId() {
    return typeId;
  }

  public List<ComponentResource> getResources() {
    return resources;
  }

  /** The folders mapped to the given runtime path. */
  public List<IContainer> getContainers(IPath runtimePath) {
    List<IContainer> result = new ArrayList<>();
    for (ComponentResource resource : resources) {
      if (resource.getRuntimePath().equals(runtimePath)) {
        result.add(resource.getSourceContainer());
      }
    }
    return result;
  }

  private static boolean hasNature(IProject project, String nature) {
    try {
      return project.hasNature(nature);
    } catch (CoreException e) {
      return false;
    }
  }

  private static IFolder existing(IProject project, String... paths) {
    for (String path : paths) {
      IFolder folder = project.getFolder(path);
      if (folder.exists()) {
        return folder;
      }
    }
    return null;
  }

  private static List<IContainer> sourceFolders(IProject project) {
    List<IContainer> result = new ArrayList<>();
    try {
      for (IClasspathEntry entry : JavaCore.create(project).getRawClasspath()) {
        if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE) {
          IPath path = entry.getPath().removeFirstSegments(1);
          result.add(path.isEmpty() ? project : project.getFolder(path));
        }
      }
    } catch (CoreException e) {
      // no readable build path: no source folders
    }
    return result;
  }

  @Override
  public String toString() {
    return typeId + " " + getName() + " " + resources;
  }
}
