/*
 * Immutable value handed from a folder observer to its listeners: the file touched and the OpType
 * of the change, printed as "opType file" for logs.
 */
package com.talnolio.jrebel.remoting.fsobserver;

import java.io.File;

import com.talnolio.jrebel.remoting.net.OpType;

/** A file and what happened to it. */
public class ActionPair {

  private final File file;
  private final OpType opType;

  public ActionPair(File file, OpType opType) {
    this.file = file;
    this.opType = opType;
  }

  public File getFile() {
    return file;
  }

  public OpType getOpType() {
    return opType;
  }

  @Override
  public String toString() {
    return opType + " " + file;
  }
}
