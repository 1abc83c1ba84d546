/*
 * Stand-in for WTP's IServerLifecycleListener (org.eclipse.wst.server.core): told when a server is
 * added, saved or removed, on the thread that did it.
 */
package org.eclipse.wst.server.core;

public interface IServerLifecycleListener {

  void serverAdded(IServer server);

  void serverChanged(IServer server);

  void serverRemoved(IServer server);
}
