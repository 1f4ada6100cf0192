/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): kinds of device. */
package com.estimote.sdk.connection.scanner;

/** Kinds of Estimote device. */
public enum DeviceType {
  /** Proximity beacon: sends one of iBeacon, Eddystone-UID and Eddystone-URL at a time. */
  PROXIMITY_BEACON
}
