/*
 * Carries an ErrorCode next to the message and optional cause of a runtime failure. The shorter
 * constructors chain to the three-argument one and fill in ERR_UNKNOWN and a null cause.
 */
package com.talnolio.jrebel.remoting;

/** A failed exchange with a remote server or a broken remoting set-up. */
public class RemotingException extends RuntimeException {

  public enum ErrorCode {
    ERR_MISSING_TRANSACTION_ID, ERR_UNKNOWN_REBEL_ID, NO_REMOTING, ERR_UNKNOWN, ERR_MISSING_DEPLOYMENT_ID,
    IO_EXCEPTION, ERR_COMMIT_FAILED, ERR_ROLLBACK_FAILED
  }

  private final ErrorCode errorCode;

  public RemotingException(String message) {
    this(ErrorCode.ERR_UNKNOWN, message);
  }

  public RemotingException(ErrorCode errorCode, String message) {
    this(errorCode, message, null);
  }

  public RemotingException(ErrorCode errorCode, String message, Throwable cause) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  /**
   * Lets a caller branch on the kind of failure without parsing the message.
   */
  public ErrorCode getErrorCode() {
    return errorCode;
  }
}
