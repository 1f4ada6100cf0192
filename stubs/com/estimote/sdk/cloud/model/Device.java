/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): a device as the cloud
 * sees it. Advertisers is nested in Settings, as CloudSyncEngine names it (the SDK nests it in Device). */
package com.estimote.sdk.cloud.model;

import com.estimote.sdk.DeviceId;

import java.util.List;

/** A device's settings and status in the cloud. */
public class Device {
  /** Device id. */
  public DeviceId identifier;
  /** Settings the device has. */
  public Settings settings;
  /** Settings waiting to be written to the device. */
  public Settings pendingSettings;
  /** Last reported status. */
  public Status status;

  /** Creates an empty device. */
  public Device() {
  }

  /** Device settings. */
  public static class Settings {
    /** Advertised packets, or null. */
    public Advertisers advertisers;

    /** Creates empty settings. */
    public Settings() {
    }

    /** Packets the device advertises, one list per packet kind. */
    public static class Advertisers {
      /** Eddystone-URL packets. */
      public List<Advertiser> eddystoneUrl;
      /** Eddystone-UID packets. */
      public List<Advertiser> eddystoneUid;
      /** Eddystone-TLM packets. */
      public List<Advertiser> eddystoneTelemetry;
      /** iBeacon packets. */
      public List<Advertiser> iBeacon;
      /** Estimote Telemetry packets. */
      public List<Advertiser> estimoteTelemetry;
      /** Connectivity packets. */
      public List<Advertiser> connectivity;
    }

    /** One advertised packet. */
    public static class Advertiser {
      /** Whether the packet is sent. */
      public Boolean enabled;
    }
  }

  /** Device health as last read from it. */
  public static class Status {
    /** Battery voltage, V. */
    public Float batteryVoltage;
    /** Battery level, percent. */
    public Float batteryPercentage;
    /** Firmware version. */
    public String firmwareVersion;
    /** Clock offset, s. */
    public Integer clockOffset;

    /** Creates an empty status. */
    public Status() {
    }
  }
}
