package com.sun.faces.lifecycle;

/**
 * What the agent adds to Mojarra's LifecycleImpl (LifecycleImplCBP): it forgets the phase listeners
 * that were registered while the configuration was read.
 */
public interface JrLifecycle {

  /**
   * Removes the phase listeners recorded while the configuration was being read or re-read.
   */
  void clearState();

}
