/*
 * Finds a named file in a Java project's compiled output folders, and uses that to treat a project
 * holding rebel-remote.xml there as a remoting project. The default output location is searched
 * first, then each source entry's own output folder, and the first existing file wins. Non-Java
 * projects and any CoreException give null.
 */
package org.zeroturnaround.eclipse.remoting.util;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * JRebel Remoting utility class.
 * 
 */
public class RemotingProjectHelper {

  /**
   * Returns true if supplied project is a remoting project.
   */
  public static boolean isRemotingProject(IProject project) {
    IFile config = findClasspathFile(project, "rebel-remote.xml");
    if (config != null) return true;
    return false;
  }
  
  public static IFile findClasspathFile(IProject project, String filename) {
    try {
      // getNature yields null when the project lacks the Java nature, which skips the whole
      // search.
      IJavaProject jp = (IJavaProject) project.getNature(JavaCore.NATURE_ID);
      if (jp != null) {
        IWorkspaceRoot wr = project.getWorkspace().getRoot();
        // Check default output folder
        if (jp.getOutputLocation().equals(project.getFullPath())) {
          // A project-root output path has one segment, which getFolder would reject, so the file
          // is resolved on the project itself.
          IFile file = project.getFile(filename);
          if (file.exists()) return file;
        } else {
          IFolder folder = wr.getFolder(jp.getOutputLocation());
          IFile file = folder.getFile(filename);
          if (file.exists()) return file;
        }
        // Check source folder output locations
        IClasspathEntry[] cps = jp.getResolvedClasspath(true);
        for (IClasspathEntry cp : cps) {
          // Entries without their own output location compile into the default folder already
          // checked.
          if (cp.getEntryKind() == IClasspathEntry.CPE_SOURCE && cp.getOutputLocation() != null) {
            IFolder folder = wr.getFolder(cp.getOutputLocation());
            IFile file = folder.getFile(filename);
            if (file.exists()) return file;
          }
        }
      }
    } catch (CoreException e) {
      // treated as not found
    }
    // Reached when no folder holds the file or a lookup failed.
    return null;
  }

}
