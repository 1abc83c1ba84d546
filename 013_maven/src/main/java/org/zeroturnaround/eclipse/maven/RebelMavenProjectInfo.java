/*
 * Reports a project's Maven artifactId and groupId by reading the MavenProject held for it in
 * m2e's project registry. Both getters share one lookup, which returns null when m2e is
 * unavailable, the registry has no facade for the project, or the facade has no MavenProject. The
 * getters then return null as well.
 */
package org.zeroturnaround.eclipse.maven;

import org.apache.maven.project.MavenProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.m2e.core.MavenPlugin;
import org.eclipse.m2e.core.project.IMavenProjectFacade;
import org.zeroturnaround.eclipse.actions.extension.IMavenProjectInfo;
import org.zeroturnaround.jrebel.client.logger.Log;

public class RebelMavenProjectInfo implements IMavenProjectInfo {

  private static final Log log = Log.getInstance(RebelMavenProjectInfo.class);

  @Override
  public String getMavenArtifactId(IProject project) {
    MavenProject mavenProject = getMavenProject(project);
    return (mavenProject != null) ? mavenProject.getArtifactId() : null;
  }

  @Override
  public String getMavenGroupId(IProject project) {
    MavenProject mavenProject = getMavenProject(project);
    return (mavenProject != null) ? mavenProject.getGroupId() : null;
  }

  private static MavenProject getMavenProject(IProject project) {
    if (MavenIntegrationChecker.isSupported()) {
      IMavenProjectFacade mavenProjectFacade = MavenPlugin.getMavenProjectRegistry().getProject(
          project);
      // Both the facade and its MavenProject must be present; if either is missing, this is logged
      // and the method returns null.
      if (mavenProjectFacade != null && mavenProjectFacade.getMavenProject() != null) {
        return mavenProjectFacade.getMavenProject();
      } else {
        log.debug("Maven integration not found for project {}", project.getName());
      }
    } else {
      log.debug("Maven integration not available");
    }
    return null;
  }

}
