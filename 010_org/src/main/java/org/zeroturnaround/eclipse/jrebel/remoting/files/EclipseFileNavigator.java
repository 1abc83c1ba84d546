/*
 * Maps a file-system folder to the workspace containers at that location that belong to the
 * navigator's project, and collects every file beneath them as sources, descending through
 * subfolders.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.files;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

import com.talnolio.jrebel.remoting.FileNavigator;
import com.talnolio.jrebel.remoting.io.Source;

/** Lists a project's files as the workspace knows them. */
public class EclipseFileNavigator implements FileNavigator {

  private final IProject project;

  public EclipseFileNavigator(IProject project) {
    this.project = project;
  }

  public List<? extends Source> getFiles(String absolutePath) {
    final List<EclipseSource> files = new ArrayList<EclipseSource>();
    // One location can map to several containers, possibly in other projects, so each is checked
    // for this project and for existence.
    IContainer[] folders = project.getWorkspace().getRoot().findContainersForLocationURI(new Path(absolutePath).toFile().toURI());
    for (IContainer folder : folders) {
      if (folder.getProject().equals(project) && folder.exists()) {
        try {
          folder.accept(resource -> {
            if (resource.getType() == IResource.FILE) {
              files.add(new EclipseSource((IFile) resource));
            }
            // Returning true makes the visitor descend into folders, so files at any depth are
            // collected.
            return true;
          });
        } catch (CoreException e) {
          // an unreadable folder adds no files
        }
      }
    }
    // The list is empty when no existing container of this project sits at the path.
    return files;
  }
}
