package org.zeroturnaround.eclipse.nature;

/**
 * A remote server URL that cannot be used.
 */
public class InvalidURLException extends Exception {

  private static final long serialVersionUID = 1L;

  public InvalidURLException(String message) {
    super(message);
  }
}
