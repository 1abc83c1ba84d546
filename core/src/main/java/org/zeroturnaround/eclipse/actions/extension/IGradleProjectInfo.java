package org.zeroturnaround.eclipse.actions.extension;

import org.eclipse.core.resources.IProject;

/**
 * The Gradle name and group of a project, or null when they are not known.
 */
public interface IGradleProjectInfo {

  String getArtifactId(IProject project);

  String getGroupId(IProject project);
}
