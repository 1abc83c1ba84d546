package org.zeroturnaround.eclipse;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * Tells where a project's web content lies. Contributed to the extension point
 * {@value #EXTENSION_ID}.
 */
public interface IRebelWebContentDirProvider {

  String EXTENSION_ID = "org.zeroturnaround.eclipse.webContentDirProvider";

  /** The folder's file-system location, or null. */
  IPath getWebContentDir(IProject project);
}
