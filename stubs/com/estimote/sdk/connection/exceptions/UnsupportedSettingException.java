/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): a setting the device lacks. */
package com.estimote.sdk.connection.exceptions;

import com.estimote.sdk.connection.internal.SettingId;

/** The device does not have the setting. */
public class UnsupportedSettingException extends DeviceConnectionException {

  /** Creates the exception for the setting. */
  public UnsupportedSettingException(SettingId settingId) {
    super("Setting not supported by the device: " + settingId);
  }
}
