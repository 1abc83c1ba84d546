/*
 * Stand-in for WebSphere Liberty (no registry serves it), for the agent-side processors of 020:
 * the annotation index of a web module.
 */
package com.ibm.ws.container.service.annotations;

import com.ibm.wsspi.adaptable.module.UnableToAdaptException;

public interface WebAnnotations {

  void openInfoStore() throws UnableToAdaptException;

  /**
   * The index of annotated classes.
   */
  Object getAnnotationTargets() throws UnableToAdaptException;

  void closeInfoStore() throws UnableToAdaptException;

}
