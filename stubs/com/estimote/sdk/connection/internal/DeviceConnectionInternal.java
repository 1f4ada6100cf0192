/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): the GATT connection
 * to a device. No Bluetooth here: the device's settings are kept in memory, every setting is
 * available, writes succeed, and reading a setting never written fails. */
package com.estimote.sdk.connection.internal;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.scanner.ConfigurableDevice;
import com.estimote.sdk.connection.settings.SettingCallback;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** A connection to a device for reading and writing its settings. */
public class DeviceConnectionInternal {

  private final ConfigurableDevice device;
  private final Map<SettingId, Object> values = new HashMap<SettingId, Object>();

  /** Creates a connection to the device. */
  public DeviceConnectionInternal(ConfigurableDevice device) {
    this.device = device;
  }

  /** Returns the connected device. */
  public ConfigurableDevice getDevice() {
    return device;
  }

  /** Returns whether the device has the setting. */
  public <T> boolean isSettingAvailable(SettingId<T> settingId) {
    return settingId != null;
  }

  /** Writes the setting to the device; the callback gets the written value. */
  public synchronized <T> void writeSetting(SettingId settingId, T value, SettingCallback<T> callback) {
    values.put(settingId, value);
    // The callback runs before this returns, on the caller's thread and under this lock; over
    // Bluetooth the SDK answers later.
    callback.onSuccess(value);
  }

  /** Reads the setting from the device. */
  @SuppressWarnings("unchecked")
  public synchronized <T> void readSetting(SettingId settingId, SettingCallback<T> callback) {
    if (values.containsKey(settingId)) {
      callback.onSuccess((T) values.get(settingId));
    } else {
      callback.onFailure(new DeviceConnectionException("Could not read " + settingId));
    }
  }

  /** Reads the settings; the callback gets those the device could give. */
  public synchronized void readSettings(Collection<SettingId> settingIds, SettingCallback<Map<SettingId, Object>> callback) {
    Map<SettingId, Object> read = new LinkedHashMap<SettingId, Object>();
    for (SettingId settingId : settingIds) {
      if (values.containsKey(settingId)) {
        read.put(settingId, values.get(settingId));
      }
    }
    callback.onSuccess(read);
  }
}
