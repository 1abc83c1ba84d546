/*
 * Adds a nature id to a project's description or takes it out. The two public methods go through
 * setNature, which edits a copy of the nature ids and writes the description back. They log a
 * CoreException rather than pass it on.
 */
package org.zeroturnaround.eclipse.nature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Adds natures to projects and removes them; a failure is logged.
 */
public class ProjectNatureUtil {

  private static final Log log = Log.getInstance(ProjectNatureUtil.class);

  public static void addNatureTo(IProject project, IProgressMonitor monitor, String natureId) {
    try {
      setNature(project, natureId, true, monitor);
    } catch (CoreException e) {
      log.error("Could not add nature {} to {}", natureId, project.getName(), e);
    }
  }

  public static void removeNatureFrom(IProject project, IProgressMonitor monitor, String natureId) {
    try {
      setNature(project, natureId, false, monitor);
    } catch (CoreException e) {
      log.error("Could not remove nature {} from {}", natureId, project.getName(), e);
    }
  }

  static void setNature(IProject project, String natureId, boolean add, IProgressMonitor monitor) throws CoreException {
    IProjectDescription description = project.getDescription();
    // Arrays.asList gives a fixed-size list, so the ids are copied into an ArrayList that can grow
    // and shrink.
    List<String> natures = new ArrayList<String>(Arrays.asList(description.getNatureIds()));
    // When the project is already as wanted, nothing is written. With ids [a], adding a gives true
    // == true, and removing b gives false == false.
    if (natures.contains(natureId) == add) {
      return;
    }
    if (add) {
      natures.add(natureId);
    } else {
      natures.remove(natureId);
    }
    description.setNatureIds(natures.toArray(new String[natures.size()]));
    project.setDescription(description, monitor);
  }
}
