/*
 * Callback that a folder observer invokes once for each file change.
 */
package com.talnolio.jrebel.remoting.fsobserver;

public interface FSEventListener {
  void onFSEvent(FSFolderObserver source, ActionPair action);
}
