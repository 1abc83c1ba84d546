/*
 * Stand-in for WTP's StructureEdit (org.eclipse.wst.common.modulecore): read access to a project's
 * component (see WorkbenchComponent for how the stand-in finds it).
 */
package org.eclipse.wst.common.componentcore.internal;

import org.eclipse.core.resources.IProject;

public class StructureEdit {

  private final WorkbenchComponent component;

  private StructureEdit(IProject project) {
    component = WorkbenchComponent.of(project);
  }

  public static StructureEdit getStructureEditForRead(IProject project) {
    return new StructureEdit(project);
  }

  /** Null when the project is no module. */
  public WorkbenchComponent getComponent() {
    return component;
  }

  /** Each edit holds its own copy of the layout, so there is nothing shared to release. */
  public void dispose() {
  }
}
