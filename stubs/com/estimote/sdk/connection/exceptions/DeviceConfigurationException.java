/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): settings rejected by the cloud. */
package com.estimote.sdk.connection.exceptions;

import com.estimote.sdk.cloud.model.DeviceSettingsErrors;

/** The cloud rejected the settings. */
public class DeviceConfigurationException extends DeviceConnectionException {

  /** Creates the exception from the cloud's answer. */
  public DeviceConfigurationException(DeviceSettingsErrors errors) {
    super("Device settings rejected by the cloud");
  }
}
