// Stand-in for m2e's project nature (org.eclipse.m2e.core, not served by any registry): it marks a
// project as a Maven project; the stand-in has no Maven builder to configure.
package org.eclipse.m2e.core.internal;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

public class MavenNature implements IProjectNature {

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
