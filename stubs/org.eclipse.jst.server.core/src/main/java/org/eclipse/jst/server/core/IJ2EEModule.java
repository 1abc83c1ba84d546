/*
 * Stand-in for WTP's IJ2EEModule (org.eclipse.jst.server.core, not served by any registry): the Java
 * EE view of a module project.
 */
package org.eclipse.jst.server.core;

import org.eclipse.core.resources.IContainer;

public interface IJ2EEModule {

  /** The folders the project's Java builder writes classes to. */
  IContainer[] getJavaOutputFolders();

  /** The folders mapped to the module's root (e.g. WebContent). */
  IContainer[] getResourceFolders();
}
