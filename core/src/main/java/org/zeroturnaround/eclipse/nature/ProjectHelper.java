package org.zeroturnaround.eclipse.nature;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.zeroturnaround.eclipse.Hooks;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * What a project is: a Java project, one enabled for class reloading, one with remote server
 * support, and where its configuration files lie.
 */
public class ProjectHelper {

  private static final Log log = Log.getInstance(ProjectHelper.class);

  /** The remote server support, when its plug-in is installed (read once). */
  private static class RemotingProviderHolder {
    static final IRebelRemotingProvider PROVIDER =
        Hooks.getHookOpt(IRebelRemotingProvider.class, IRebelRemotingProvider.EXTENSION_ID);
  }

  public static boolean isJavaProject(IProject project) {
    return hasNature(project, JavaCore.NATURE_ID);
  }

  /** Only open Java projects can be enabled. */
  public static boolean isEligibleForJRebel(IProject project) {
    return isJavaProject(project);
  }

  public static boolean isJRebelProject(IProject project) {
    return hasNature(project, JRebelProject.NATURE_ID);
  }

  public static boolean isJRebelRemotingProject(IProject project) {
    IRebelRemotingProvider provider = RemotingProviderHolder.PROVIDER;
    return provider != null && project != null && provider.isRemotingProject(project);
  }

  public static boolean hasRebelRemoteXml(IProject project) {
    return findClasspathFile(project, "rebel-remote.xml", true) != null;
  }

  /** An open project that is enabled but no longer eligible (lost its Java nature) is disabled. */
  public static void checkNatures(IProject project) {
    if (project.isOpen() && isJRebelProject(project) && !isEligibleForJRebel(project)) {
      try {
        JRebelProject.updateJRebelEnablement(project, false, null, null);
      } catch (CoreException e) {
        log.error("Could not disable {}", project.getName(), e);
      }
    }
  }

  /**
   * The first existing file of that name in the project's source folders, then, when
   * includeOutputFolders is set, in its output folders; null when there is none.
   */
  public static IFile findClasspathFile(IProject project, String name, boolean includeOutputFolders) {
    for (IPath folder : findClasspathFileFolders(project, name, includeOutputFolders)) {
      IResource file = project.getWorkspace().getRoot().findMember(folder.append(name));
      if (file instanceof IFile) {
        return (IFile) file;
      }
    }
    return null;
  }

  /** The workspace paths of the folders {@link #findClasspathFile} searches, in its order. */
  public static List<IPath> findClasspathFileFolders(IProject project, String name, boolean includeOutputFolders) {
    Set<IPath> folders = new LinkedHashSet<IPath>();
    if (!isJavaProject(project)) {
      return new ArrayList<IPath>(folders);
    }
    try {
      IJavaProject javaProject = JavaCore.create(project);
      IClasspathEntry[] entries = javaProject.getRawClasspath();
      for (IClasspathEntry entry : entries) {
        if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE) {
          folders.add(entry.getPath());
        }
      }
      if (includeOutputFolders) {
        folders.addAll(getOutputFolders(javaProject));
      }
    } catch (CoreException e) {
      log.error("Could not read the classpath of {}", project.getName(), e);
    }
    return new ArrayList<IPath>(folders);
  }

  /** The default output folder, then the source folders' own output folders. */
  public static Set<IPath> getOutputFolders(IJavaProject javaProject) throws CoreException {
    Set<IPath> outputs = new LinkedHashSet<IPath>();
    outputs.add(javaProject.getOutputLocation());
    for (IClasspathEntry entry : javaProject.getRawClasspath()) {
      if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE && entry.getOutputLocation() != null) {
        outputs.add(entry.getOutputLocation());
      }
    }
    return outputs;
  }

  private static boolean hasNature(IProject project, String natureId) {
    try {
      return project != null && project.isOpen() && project.hasNature(natureId);
    } catch (CoreException e) {
      log.error("Could not read the natures of {}", project.getName(), e);
      return false;
    }
  }
}
