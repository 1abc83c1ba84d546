package org.zeroturnaround.eclipse.jrebel.remoting.builder;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IProject;

/**
 * Keeps two synchronizations of one project (a build and a manual one) from running at once.
 */
public class ProjectLock {

  private static final Set<IProject> locked = ConcurrentHashMap.newKeySet();

  /** Takes the project's lock without waiting; false when another holds it. */
  public static boolean getProjectBuildLock(IProject project) {
    return locked.add(project);
  }

  public static void releaseProjectBuildLock(IProject project) {
    locked.remove(project);
  }
}
