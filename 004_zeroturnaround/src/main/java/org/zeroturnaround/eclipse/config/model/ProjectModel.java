/*
 * Builds a two-level tree for JFace viewers: working sets at the top and open Java projects
 * beneath each. The workspace root maps to the workbench's working sets, with a shared "Other
 * Projects" set added last. Each real working set maps to the open Java projects among its
 * elements, reached directly or through an adapter. "Other Projects" maps to the open Java
 * projects found in no working set. Every project list is sorted by name.
 */
package org.zeroturnaround.eclipse.config.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.IWorkingSetManager;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkingSet;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.jrebel.client.logger.Log;

public class ProjectModel {

  private static final Log log = Log.getInstance(ProjectModel.class);

  /**
   * A stateless provider: inputChanged and dispose do nothing, and each call reads the workbench
   * and workspace again.
   */
  public static class TreeContentProvider implements ITreeContentProvider {
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    public void dispose() {
    }

    public Object[] getElements(Object inputElement) {
      return getChildren(inputElement);
    }

    public Object[] getChildren(Object parentElement) {
      if (parentElement instanceof IWorkspaceRoot) {
        return ProjectModel.getWorkingSets();
      } else if (parentElement == OTHER_WORKING_SET) {
        IWorkingSetManager workingSetManager = PlatformUI.getWorkbench().getWorkingSetManager();
        IWorkingSet[] workingSets = workingSetManager.getWorkingSets();
        return ProjectModel.getOtherJavaProjects(workingSets);
      } else if (parentElement instanceof IWorkingSet) {
        IWorkingSet ws = (IWorkingSet)parentElement;
        IAdaptable[] elements = ws.getElements();
        return ProjectModel.filterJavaProjects(elements);
      } else {
        return new Object[0];
      }
    }

    /**
     * Always null, so the viewer cannot walk from a project up to its working set.
     */
    public Object getParent(Object element) {
      return null;
    }

    /**
     * Builds the whole child list only to test its length, so each call repeats the working-set
     * and project scans.
     */
    public boolean hasChildren(Object element) {
      if (getChildren(element).length > 0) return true;
      else
        return false;
    }
  }

  /**
   * Created with no elements and recognised only by identity; its children are computed in
   * getChildren and getAllJavaProjectsIn.
   */
  public static final IWorkingSet OTHER_WORKING_SET = new WorkingSet("Other Projects", "Other Projects", new IAdaptable[0]);

  public static IProject[] getOtherJavaProjects(IWorkingSet[] workingSets) {
    final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
    final IProject[] projects = root.getProjects();
    List<IProject> javaProjects = new ArrayList<IProject>(projects.length);
    for (IProject project : projects) {
      try {
        // Closed projects and projects without the Java nature are skipped; a CoreException is
        // logged and only that project is skipped.
        if (project.isOpen() && project.hasNature("org.eclipse.jdt.core.javanature")) {
          // only projects that belong to no working set are added
          out: {
            for (IWorkingSet ws : workingSets) {
              for (IAdaptable wsProject : ws.getElements()) {
                if (wsProject == project) break out;
                if (wsProject.getAdapter(IProject.class) == project) break out;
              }
            }
            javaProjects.add(project);
          }
        }
      } catch (CoreException e) {
        log.error(e);
      }
    }
    sortProjectList(javaProjects);
    return javaProjects.toArray(new IProject[javaProjects.size()]);
  }

  public static IWorkingSet[] getWorkingSets() {
    final List<IWorkingSet> rootChildren = new ArrayList<IWorkingSet>();
    IWorkingSetManager workingSetManager = PlatformUI.getWorkbench().getWorkingSetManager();
    IWorkingSet[] workingSets = workingSetManager.getWorkingSets();
    rootChildren.addAll(Arrays.asList(workingSets));
    rootChildren.add(OTHER_WORKING_SET);
    return rootChildren.toArray(new IWorkingSet[rootChildren.size()]);
  }

  public static IProject[] getAllJavaProjectsIn(IWorkingSet workingSet) {
    if (workingSet == OTHER_WORKING_SET) {
      IWorkingSetManager workingSetManager = PlatformUI.getWorkbench().getWorkingSetManager();
      IWorkingSet[] workingSets = workingSetManager.getWorkingSets();
      return getOtherJavaProjects(workingSets);

    } else
      return filterJavaProjects(workingSet.getElements());
  }

  private static IProject[] filterJavaProjects(Object[] elements) {
    ArrayList<IProject> javaProjects = new ArrayList<IProject>(elements.length);
    for (Object element : elements) {
      if (!(element instanceof IProject) && !(element instanceof JavaProject) && element instanceof IAdaptable
          && ((IAdaptable)element).getAdapter(IProject.class) != null) {
        // Other elements (e.g. the source folders of JDT's "Java Main Sources" set) count for their
        // project, as in getOtherJavaProjects, which leaves such projects out of "Other Projects".
        element = ((IAdaptable)element).getAdapter(IProject.class);
        // Only adapted elements are checked for duplicates: two source folders of project A give
        // one entry for A, not two.
        if (javaProjects.contains(element)) continue;
      }
      if (element instanceof IProject) {
        IProject project = (IProject)element;
        try {
          // A CoreException here is ignored and the project is left out.
          if (project.isOpen() && project.hasNature("org.eclipse.jdt.core.javanature")) javaProjects.add(project);
        } catch (CoreException e) {
        }
      } else if (element instanceof JavaProject) {
        // A JavaProject element is added without the open or Java-nature checks used for IProject
        // elements.
        javaProjects.add(((JavaProject)element).getProject());
      }
    }
    sortProjectList(javaProjects);
    return javaProjects.toArray(new IProject[javaProjects.size()]);
  }

  public static boolean anyJRebelProjects() {
    final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
    final IProject[] projects = root.getProjects();
    for (IProject project : projects) {
      try {
        // Stops at the first JRebel project; any exception from the check counts as not a JRebel
        // project.
        if (ProjectHelper.isJRebelProject(project)) return true;
      } catch (Exception e) {
      }
    }
    return false;
  }

  private static void sortProjectList(List<IProject> projects) {
    Collections.sort(projects, new Comparator<IProject>() {
      public int compare(IProject p1, IProject p2) {
        // A project whose name is null sorts before the one it is compared with.
        if (p1.getName() == null) return -1;
        return p1.getName().compareTo(p2.getName());
      }
    });
  }
}
