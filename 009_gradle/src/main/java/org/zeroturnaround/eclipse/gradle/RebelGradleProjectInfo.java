/*
 * Supplies an Eclipse project's artifact id and group id from its Gradle project name and group,
 * or null when these cannot be found.
 */
package org.zeroturnaround.eclipse.gradle;

import org.eclipse.core.resources.IProject;
import org.zeroturnaround.eclipse.actions.extension.IGradleProjectInfo;

public class RebelGradleProjectInfo implements IGradleProjectInfo {

  public String getArtifactId(IProject project) {
    return GradleModuleVersion.getName(project);
  }

  public String getGroupId(IProject project) {
    return GradleModuleVersion.getGroup(project);
  }
}
