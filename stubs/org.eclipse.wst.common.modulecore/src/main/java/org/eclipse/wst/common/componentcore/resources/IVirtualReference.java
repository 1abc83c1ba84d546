/*
 * Stand-in for WTP's IVirtualReference (org.eclipse.wst.common.modulecore): a module packed into
 * another one, e.g. a web module inside an EAR.
 */
package org.eclipse.wst.common.componentcore.resources;

public interface IVirtualReference {

  IVirtualComponent getReferencedComponent();

  /** File name of the referenced module inside the referencing one, e.g. "shop.war". */
  String getArchiveName();
}
