/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): where device settings
 * live in the cloud's Device.Settings. Maps the advertiser switches the project names. */
package com.estimote.sdk.connection.internal;

import com.estimote.sdk.cloud.model.Device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads and writes device settings in {@link Device.Settings}. */
public final class CloudSettingsMapping {

  /** Reads and writes one setting in {@link Device.Settings}. */
  public interface Accessor {
    /** Returns the setting's value, or null if the settings do not hold it. */
    Object read(Device.Settings settings);

    /** Puts the setting's value into the settings. */
    void write(Device.Settings settings, Object value);
  }

  private static final int IBEACON = 0;
  private static final int EDDYSTONE_UID = 1;
  private static final int EDDYSTONE_URL = 2;

  /** Accessor of each setting the cloud keeps. */
  public static final Map<SettingId, Accessor> settingsMap;

  static {
    Map<SettingId, Accessor> map = new LinkedHashMap<SettingId, Accessor>();
    map.put(SettingId.IBEACON_ENABLE, new AdvertiserSwitch(IBEACON));
    map.put(SettingId.EDDYSTONE_UID_ENABLE, new AdvertiserSwitch(EDDYSTONE_UID));
    map.put(SettingId.EDDYSTONE_URL_ENABLE, new AdvertiserSwitch(EDDYSTONE_URL));
    settingsMap = Collections.unmodifiableMap(map);
  }

  private CloudSettingsMapping() {
  }

  /** The "enabled" flag of the first advertiser of one packet kind. */
  private static final class AdvertiserSwitch implements Accessor {
    private final int kind;

    AdvertiserSwitch(int kind) {
      this.kind = kind;
    }

    @Override
    public Object read(Device.Settings settings) {
      List<Device.Settings.Advertiser> list = settings == null || settings.advertisers == null ? null : list(settings.advertisers);
      return list == null || list.isEmpty() ? null : list.get(0).enabled;
    }

    @Override
    public void write(Device.Settings settings, Object value) {
      if (settings.advertisers == null) {
        settings.advertisers = new Device.Settings.Advertisers();
      }
      List<Device.Settings.Advertiser> list = list(settings.advertisers);
      if (list == null || list.isEmpty()) {
        list = new ArrayList<Device.Settings.Advertiser>();
        list.add(new Device.Settings.Advertiser());
        setList(settings.advertisers, list);
      }
      list.get(0).enabled = (Boolean) value;
    }

    private List<Device.Settings.Advertiser> list(Device.Settings.Advertisers advertisers) {
      switch (kind) {
        case IBEACON: return advertisers.iBeacon;
        case EDDYSTONE_UID: return advertisers.eddystoneUid;
        default: return advertisers.eddystoneUrl;
      }
    }

    private void setList(Device.Settings.Advertisers advertisers, List<Device.Settings.Advertiser> list) {
      switch (kind) {
        case IBEACON: advertisers.iBeacon = list; break;
        case EDDYSTONE_UID: advertisers.eddystoneUid = list; break;
        default: advertisers.eddystoneUrl = list;
      }
    }
  }
}
