/*
 * Stand-in for WebSphere Liberty (no registry serves it), for the agent-side processors of 020:
 * a container offers no view of the asked type.
 */
package com.ibm.wsspi.adaptable.module;

public class UnableToAdaptException extends Exception {

  private static final long serialVersionUID = 1L;

  public UnableToAdaptException(String message) {
    super(message);
  }

}
