package com.talnolio.jrebel.remoting.net;

/** What happened to a file. */
public enum OpType {
  fileAdded, fileDeleted, fileModified
}
