/*
 * Stand-in for WTP's IEJBModule (org.eclipse.jst.server.core): the view of a jst.ejb module.
 */
package org.eclipse.jst.server.core;

public interface IEJBModule extends IJ2EEModule {
}
