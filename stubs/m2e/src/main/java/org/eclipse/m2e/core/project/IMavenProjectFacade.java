// Stand-in for m2e's IMavenProjectFacade (org.eclipse.m2e.core, not served by any registry), in its
// 1.x shape.
package org.eclipse.m2e.core.project;

import org.apache.maven.project.MavenProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IMavenProjectFacade {

  /** The project's resource folders, relative to the project. */
  IPath[] getResourceLocations();

  MavenProject getMavenProject(IProgressMonitor monitor) throws CoreException;

  /** The loaded Maven project, or null. */
  MavenProject getMavenProject();
}
