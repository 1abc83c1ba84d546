/*
 * Stand-in for WTP's IWebModule (org.eclipse.jst.server.core): the view of a jst.web module.
 */
package org.eclipse.jst.server.core;

public interface IWebModule extends IJ2EEModule {
}
