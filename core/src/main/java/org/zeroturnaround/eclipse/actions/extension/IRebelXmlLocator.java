package org.zeroturnaround.eclipse.actions.extension;

import org.eclipse.core.runtime.IPath;
import org.zeroturnaround.eclipse.EclipseIdeProject;

/**
 * Tells in which folder of a project rebel.xml belongs. Contributed to the extension point
 * {@value #EXTENSION_ID}.
 */
public interface IRebelXmlLocator {

  String EXTENSION_ID = "org.zeroturnaround.eclipse.rebelXmlLocator";

  /** The folder relative to the project, or null when this locator does not know the project. */
  IPath getRebelXmlLocation(EclipseIdeProject project);

  /** Refreshes what the locator remembers about the project; always when forced. */
  void updateRebelXmlCache(EclipseIdeProject project, boolean force);
}
