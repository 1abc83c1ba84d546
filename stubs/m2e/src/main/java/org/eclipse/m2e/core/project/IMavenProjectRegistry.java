// Stand-in for m2e's IMavenProjectRegistry (org.eclipse.m2e.core, not served by any registry).
package org.eclipse.m2e.core.project;

import org.eclipse.core.resources.IProject;

public interface IMavenProjectRegistry {

  /** The Maven view of a workspace project, or null when it is not a Maven project. */
  IMavenProjectFacade getProject(IProject project);
}
