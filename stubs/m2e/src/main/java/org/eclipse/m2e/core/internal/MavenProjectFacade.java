// Stand-in for m2e's project facade (org.eclipse.m2e.core, not served by any registry): the Maven
// project read from pom.xml and its resource folders.
package org.eclipse.m2e.core.internal;

import java.util.ArrayList;
import java.util.List;

import org.apache.maven.model.Resource;
import org.apache.maven.project.MavenProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.m2e.core.project.IMavenProjectFacade;

/**
 * Holds a MavenProject built from the raw pom: unlike m2e, no parent or ${...} property is
 * resolved.
 */
public class MavenProjectFacade implements IMavenProjectFacade {

  private final IProject project;
  private final MavenProject mavenProject;
  private final long pomStamp;

  MavenProjectFacade(IProject project, MavenProject mavenProject, long pomStamp) {
    this.project = project;
    this.mavenProject = mavenProject;
    this.pomStamp = pomStamp;
  }

  long getPomStamp() {
    return pomStamp;
  }

  /** The pom's build resources (Maven's default src/main/resources when it names none). */
  public IPath[] getResourceLocations() {
    List<IPath> locations = new ArrayList<>();
    if (mavenProject.getBuild() == null || mavenProject.getBuild().getResources().isEmpty()) {
      locations.add(new Path("src/main/resources"));
    } else {
      IPath projectLocation = project.getLocation();
      for (Resource resource : mavenProject.getBuild().getResources()) {
        IPath dir = new Path(resource.getDirectory());
        locations.add(dir.isAbsolute() ? dir.makeRelativeTo(projectLocation) : dir);
      }
    }
    return locations.toArray(new IPath[0]);
  }

  /**
   * Ignores the monitor; m2e may load the project here.
   */
  public MavenProject getMavenProject(IProgressMonitor monitor) {
    return mavenProject;
  }

  public MavenProject getMavenProject() {
    return mavenProject;
  }
}
