package com.talnolio.jrebel.remoting;

/** Tells a running upload whether the user asked to stop it. */
public interface CancellationTrigger {
  boolean isAborted();
}
