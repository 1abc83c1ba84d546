package org.zeroturnaround.eclipse.gradle.ext;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.osgi.framework.Version;

/**
 * This interface defines provides a generic abstraction
 * akin to API a Buildship bundle might have, to avoid
 * direct dependency on it - since there are several
 * such bundles in the wild for various Eclipse versions.
 *
 */
public interface Buildship {
  /**
   * The extension point through which Hooks finds implementations.
   */
  String EXTENSION_ID = "org.zeroturnaround.eclipse.gradle.buildship";

  /**
   * load() uses the first implementation that returns true.
   */
  boolean isSupported(Version version);

  boolean hasGradleNature(IProject project);
  /**
   * The shown callers invoke this only after hasGradleNature returned true.
   */
  BuildWrapper getGradleBuild(IProject project);

  interface BuildWrapper {
    ProjectWrapper findGradleProject(IProject project);
    String runTask(String taskName, IProgressMonitor monitor, List<String> args) throws Exception;
  }

  interface ProjectWrapper {
    /**
     * Joined with ":" and a task name to form the task path.
     */
    String getProjectPath();

    /**
     * The names of the project's tasks.
     */
    Set<String> getTaskNames();

    /**
     * The project's source folders, relative to the project, e.g. "src/main/resources".
     */
    Collection<String> getSourceDirectoryPaths();
  }
}
