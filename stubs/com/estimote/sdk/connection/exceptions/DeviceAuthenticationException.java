/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): a failed authorisation. */
package com.estimote.sdk.connection.exceptions;

/** The device or the cloud refused the credentials. */
public class DeviceAuthenticationException extends DeviceConnectionException {

  /** Creates the exception with a message. */
  public DeviceAuthenticationException(String message) {
    super(message);
  }
}
