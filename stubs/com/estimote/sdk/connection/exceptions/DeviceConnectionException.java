/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): a device connection error. */
package com.estimote.sdk.connection.exceptions;

/** An error while talking to a device or about it. */
public class DeviceConnectionException extends Exception {

  /** Creates the exception with a message. */
  public DeviceConnectionException(String message) {
    super(message);
  }

  /** Creates the exception with a message and its cause. */
  public DeviceConnectionException(String message, Throwable cause) {
    super(message, cause);
  }
}
