// Stand-in for Buildship's project nature (org.eclipse.buildship.core, not served by any registry): it marks a
// project as imported from a Gradle build; the stand-in has no Gradle builder to configure.
package org.eclipse.buildship.core.internal;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

public class GradleProjectNature implements IProjectNature {

  private IProject project;

  public void configure() {
  }

  public void deconfigure() {
  }

  public IProject getProject() {
    return project;
  }

  public void setProject(IProject project) {
    this.project = project;
  }
}
