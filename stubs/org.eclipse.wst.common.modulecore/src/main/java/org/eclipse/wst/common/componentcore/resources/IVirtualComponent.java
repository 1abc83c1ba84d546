/*
 * Stand-in for WTP's IVirtualComponent (org.eclipse.wst.common.modulecore): the deployed view of a
 * module project.
 */
package org.eclipse.wst.common.componentcore.resources;

import org.eclipse.core.resources.IProject;

public interface IVirtualComponent {

  String getName();

  String getDeployedName();

  IProject getProject();

  /** The folder mapped to the module's root "/". */
  IVirtualFolder getRootFolder();

  /** Modules this one packs: the module projects this project references. */
  IVirtualReference[] getReferences();

  /** Modules that pack this one: the module projects that reference this project. */
  IVirtualComponent[] getReferencingComponents();
}
