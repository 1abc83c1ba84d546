/*
 * Stand-in for WTP's IRuntimeType (org.eclipse.wst.server.core): the kind of a runtime.
 */
package org.eclipse.wst.server.core;

public interface IRuntimeType {

  String getId();
}
