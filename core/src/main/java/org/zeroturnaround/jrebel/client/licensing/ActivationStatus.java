package org.zeroturnaround.jrebel.client.licensing;

/**
 * The outcome of an activation the licence service has not settled yet, as a fault code and its
 * message.
 */
public class ActivationStatus {

  /** The licence service accepted the request and has not decided yet; asking again later tells. */
  public static final int PENDING = 12;

  private final int faultCode;
  private final String message;

  public ActivationStatus(int faultCode, String message) {
    this.faultCode = faultCode;
    this.message = message;
  }

  public int getFaultCode() {
    return faultCode;
  }

  public String getMessage() {
    return message;
  }

  public boolean isPending() {
    return faultCode == PENDING;
  }

  @Override
  public String toString() {
    return "ActivationStatus[" + faultCode + ", " + message + "]";
  }
}
