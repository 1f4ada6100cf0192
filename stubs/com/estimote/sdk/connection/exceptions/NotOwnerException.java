/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): a device of another account. */
package com.estimote.sdk.connection.exceptions;

import com.estimote.sdk.DeviceId;

/** The device belongs to another account. */
public class NotOwnerException extends DeviceConnectionException {

  /** Creates the exception for the device. */
  public NotOwnerException(DeviceId deviceId) {
    super("Not the owner of device " + deviceId);
  }
}
