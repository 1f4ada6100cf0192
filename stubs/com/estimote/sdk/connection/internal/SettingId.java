/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): device setting ids. */
package com.estimote.sdk.connection.internal;

import com.estimote.sdk.connection.settings.Version;

import java.util.Date;
import java.util.Map;

/** Names a device setting and the type of its value. */
public final class SettingId<T> {
  /** Battery voltage, V. */
  public static final SettingId<Float> BATTERY_VOLTAGE_VALUE = new SettingId<Float>("BATTERY_VOLTAGE_VALUE", Float.class);
  /** Battery level, percent. */
  public static final SettingId<Integer> BATTERY_PERCENTAGE_VALUE = new SettingId<Integer>("BATTERY_PERCENTAGE_VALUE", Integer.class);
  /** Time since start, s. */
  public static final SettingId<Integer> UPTIME_IN_SECONDS = new SettingId<Integer>("UPTIME_IN_SECONDS", Integer.class);
  /** Firmware version. */
  public static final SettingId<Version> APPLICATION_VERSION = new SettingId<Version>("APPLICATION_VERSION", Version.class);
  /** Number of event logs waiting on the device. */
  public static final SettingId<Integer> EVENT_LOG_COUNT = new SettingId<Integer>("EVENT_LOG_COUNT", Integer.class);
  /** Next event log. */
  public static final SettingId<byte[]> EVENT_LOG = new SettingId<byte[]>("EVENT_LOG", byte[].class);
  /** Git commit of the application firmware. */
  public static final SettingId<String> APPLICATION_GIT_COMMIT_HASH = new SettingId<String>("APPLICATION_GIT_COMMIT_HASH", String.class);
  /** Git commit of the bootloader. */
  public static final SettingId<String> BOOTLOADER_GIT_COMMIT_HASH = new SettingId<String>("BOOTLOADER_GIT_COMMIT_HASH", String.class);
  /** Whether iBeacon packets are sent. */
  public static final SettingId<Boolean> IBEACON_ENABLE = new SettingId<Boolean>("IBEACON_ENABLE", Boolean.class);
  /** Whether Eddystone-UID packets are sent. */
  public static final SettingId<Boolean> EDDYSTONE_UID_ENABLE = new SettingId<Boolean>("EDDYSTONE_UID_ENABLE", Boolean.class);
  /** Whether Eddystone-URL packets are sent. */
  public static final SettingId<Boolean> EDDYSTONE_URL_ENABLE = new SettingId<Boolean>("EDDYSTONE_URL_ENABLE", Boolean.class);
  /** Device clock. */
  public static final SettingId<Date> UTC_TIME = new SettingId<Date>("UTC_TIME", Date.class);

  private final String name;
  private final Class<T> type;

  private SettingId(String name, Class<T> type) {
    this.name = name;
    this.type = type;
  }

  /** Returns this setting's value in the map, or {@code defaultValue} if it has none. */
  public T get(Map<SettingId, Object> values, T defaultValue) {
    Object value = values.get(this);
    return value == null ? defaultValue : type.cast(value);
  }

  @Override
  public String toString() {
    return name;
  }
}
