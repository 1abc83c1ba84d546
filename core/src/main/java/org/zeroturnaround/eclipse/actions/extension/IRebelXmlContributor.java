package org.zeroturnaround.eclipse.actions.extension;

import java.util.List;

import org.eclipse.core.resources.IProject;

/**
 * Adds folders to a project's generated rebel.xml. Contributed to the extension point
 * {@value #EXTENSION_ID}.
 */
public interface IRebelXmlContributor {

  String EXTENSION_ID = "org.zeroturnaround.eclipse.rebelXmlContributor";

  /** True when this contributor's classpath entries replace the project's Java output folders. */
  boolean isHandlingDefaultClassPathEntries(IProject project);

  List<RebelClasspathEntry> getClasspathEntries(IProject project);

  List<RebelWebEntry> getWebPathEntries(IProject project);
}
