/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): a cloud error. */
package com.estimote.sdk.exception;

/** An error answer of the Estimote cloud. */
public class EstimoteServerException extends RuntimeException {
  /** HTTP status code, or -1 for a network error. */
  public final int errorCode;
  /** Body of the answer. */
  public final String body;

  /** Creates the exception. */
  public EstimoteServerException(int errorCode, String body) {
    super("Server error " + errorCode + ": " + body);
    this.errorCode = errorCode;
    this.body = body;
  }
}
