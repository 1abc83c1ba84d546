/*
 * Stand-in for WTP's IModuleType (org.eclipse.wst.server.core): jst.web, jst.ejb or jst.ear.
 */
package org.eclipse.wst.server.core;

public interface IModuleType {

  String getId();
}
