/*
 * Stand-in for WTP's IVirtualFolder (org.eclipse.wst.common.modulecore): a folder of the deployed
 * module.
 */
package org.eclipse.wst.common.componentcore.resources;

public interface IVirtualFolder extends IVirtualResource {
}
