/*
 * Stand-in for WTP's IUtilityModule (org.eclipse.jst.server.core): the view of a jst.utility module.
 * The stand-in's project layout rules give no utility modules, so nothing provides this view.
 */
package org.eclipse.jst.server.core;

import org.eclipse.core.resources.IContainer;

public interface IUtilityModule {

  IContainer[] getJavaOutputFolders();
}
