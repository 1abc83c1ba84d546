package org.zeroturnaround.eclipse.actions.extension;

import org.eclipse.core.resources.IProject;

/**
 * The Maven coordinates of a project, or null when they are not known.
 */
public interface IMavenProjectInfo {

  String getMavenArtifactId(IProject project);

  String getMavenGroupId(IProject project);
}
