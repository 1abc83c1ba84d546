// Stand-in for m2e's MavenPlugin (org.eclipse.m2e.core, not served by any registry): the entry
// points to the project registry and the embedded Maven.
package org.eclipse.m2e.core;

import org.eclipse.m2e.core.embedder.IMaven;
import org.eclipse.m2e.core.internal.MavenImpl;
import org.eclipse.m2e.core.internal.ProjectRegistry;
import org.eclipse.m2e.core.project.IMavenProjectRegistry;

public class MavenPlugin {

  private static final IMavenProjectRegistry REGISTRY = new ProjectRegistry();
  private static final IMaven MAVEN = new MavenImpl();

  public static IMavenProjectRegistry getMavenProjectRegistry() {
    return REGISTRY;
  }

  public static IMaven getMaven() {
    return MAVEN;
  }
}
