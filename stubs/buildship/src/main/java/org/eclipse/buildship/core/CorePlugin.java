// Stand-in for Buildship's core plug-in class (org.eclipse.buildship.core, not served by any
// registry): the names that tell a Gradle project.
package org.eclipse.buildship.core;

public class CorePlugin {

  public static final String PLUGIN_ID = "org.eclipse.buildship.core";

  /** The nature of projects imported from a Gradle build. */
  public static final String GRADLE_NATURE_ID = "org.eclipse.buildship.core.gradleprojectnature";
}
