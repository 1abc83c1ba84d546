/*
 * An unchecked signal that a server has no launch configuration; it makes the editor section skip
 * building itself.
 */
package org.zeroturnaround.eclipse.wtp;

public class NoSuitableConfigurationException extends RuntimeException {
  
  private static final long serialVersionUID = 1L;
  
  public NoSuitableConfigurationException(String msg) {
    super(msg);
  }
  
}
