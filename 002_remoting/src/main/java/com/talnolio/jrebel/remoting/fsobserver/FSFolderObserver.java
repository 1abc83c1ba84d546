package com.talnolio.jrebel.remoting.fsobserver;

/** Watches folders and reports each file created, changed or deleted under them. */
public interface FSFolderObserver {

  void addFSEventListener(FSEventListener listener);

  /** Stops watching. */
  void dispose();
}
