/*
 * Asks Gradle, through GradleBuildshipIntegration, where a project's resources live so that one
 * directory can be chosen for rebel.xml. The conventional src/main/resources is returned directly
 * when it appears among the source directory paths. Otherwise the components task is run and its
 * output is parsed for the resource directories of the main source set. Any failure, including an
 * exception, yields null.
 */
package org.zeroturnaround.eclipse.gradle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.zeroturnaround.eclipse.gradle.ext.Buildship;
import org.zeroturnaround.jrebel.client.logger.Log;

public class GradleRebelXmlLocatorImpl {

  private static final Log log = Log.getInstance(GradleRebelXmlLocatorImpl.class);

  private static final String DEFAULT_RESOURCE = "src/main/resources";

  public static IPath getRebelXmlLocation(IProject project) {
    try {
      Buildship.BuildWrapper gradleBuild = GradleBuildshipIntegration.getGradleBuild(project);
      if (gradleBuild == null) {
        return null;
      }
      Buildship.ProjectWrapper gradleProject = GradleBuildshipIntegration.getGradleProject(project, gradleBuild);
      if (gradleProject == null) {
        log.info("OmniEclipseProject not found for {}", project);
        return null;
      }

      log.debug("Project '{}' has Gradle nature, searching for resources configuration. {}", project, gradleProject);
      if (gradleProject.getSourceDirectoryPaths().contains(DEFAULT_RESOURCE)) {
        return new Path(DEFAULT_RESOURCE);
      }

      List<IPath> paths = getResourceLocations(gradleProject, gradleBuild);
      if (paths.isEmpty()) {
        return null;
      }

      List<IPath> resourceDirsSorted = new ArrayList<IPath>(paths);
      // Sorting by string makes the choice deterministic: from [src/res2, src/res1] the first
      // after sorting, src/res1, is returned.
      Collections.sort(resourceDirsSorted, (o1, o2) -> o1.toString().compareTo(o2.toString()));

      return resourceDirsSorted.get(0);
    } catch (Exception e) {
      log.error("Error reading project info to find rebel.xml location:", e);
      return null;
    }
  }

  private static List<IPath> getResourceLocations(Buildship.ProjectWrapper gradleProject, Buildship.BuildWrapper gradleBuild) throws Exception {
    
    // This runs a Gradle build, so it is only reached when the cheaper source-path check has not
    // matched.
    String taskOutput = GradleBuildshipIntegration.runGradleTask("components", gradleProject, gradleBuild, Collections.<String> emptyList());
    return new GradleTaskParser().getResources(taskOutput, "main");
  }

  public static boolean isGradleProject(IProject project) {
    // GradleRebelXmlLocator.isSupported checks INSTANCE for null before calling this.
    return GradleBuildshipIntegration.INSTANCE.hasGradleNature(project);
  }
}
