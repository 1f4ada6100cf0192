/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): a device found for configuration. */
package com.estimote.sdk.connection.scanner;

import com.estimote.sdk.DeviceId;

/** A device that can be connected to and configured. */
public class ConfigurableDevice {
  /** Device id. */
  public final DeviceId deviceId;
  /** Kind of device. */
  public final DeviceType type;

  /** Creates the device. */
  public ConfigurableDevice(DeviceId deviceId, DeviceType type) {
    this.deviceId = deviceId;
    this.type = type;
  }
}
