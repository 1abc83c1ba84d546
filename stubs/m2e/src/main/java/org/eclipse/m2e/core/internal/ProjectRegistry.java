// Stand-in for m2e's project registry (org.eclipse.m2e.core, not served by any registry): a project
// with the Maven nature and a pom.xml gets a facade over its pom, read again when the file changes.
package org.eclipse.m2e.core.internal;

import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.apache.maven.project.MavenProject;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Status;
import org.eclipse.m2e.core.project.IMavenProjectFacade;
import org.eclipse.m2e.core.project.IMavenProjectRegistry;

/**
 * Reads pom.xml on demand when its modification stamp changed; m2e refreshes its registry from
 * workspace changes in a background job.
 */
public class ProjectRegistry implements IMavenProjectRegistry {

  public static final String NATURE_ID = "org.eclipse.m2e.core.maven2Nature";

  private final Map<IProject, MavenProjectFacade> facades = new WeakHashMap<>();

  public synchronized IMavenProjectFacade getProject(IProject project) {
    IFile pom = project.getFile("pom.xml");
    try {
      if (!project.isOpen() || !project.hasNature(NATURE_ID) || !pom.exists()) {
        return null;
      }
      MavenProjectFacade facade = facades.get(project);
      if (facade == null || facade.getPomStamp() != pom.getModificationStamp()) {
        Model model;
        try (InputStream in = pom.getContents(true)) {
          model = new MavenXpp3Reader().read(in);
        }
        // Raw model, unlike m2e: parents, profiles and properties stay unapplied.
        MavenProject mavenProject = new MavenProject(model);
        mavenProject.setFile(pom.getLocation().toFile());
        facade = new MavenProjectFacade(project, mavenProject, pom.getModificationStamp());
        facades.put(project, facade);
      }
      return facade;
    } catch (Exception e) {
      ILog.of(getClass()).log(Status.error("Cannot read " + pom.getFullPath(), e));
      return null;
    }
  }
}
