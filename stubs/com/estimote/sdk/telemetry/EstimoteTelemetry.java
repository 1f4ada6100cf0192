/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): a telemetry reading. */
package com.estimote.sdk.telemetry;

import com.estimote.sdk.DeviceId;

import java.util.Date;

/** Sensor and health data of one Estimote device, put together from its telemetry packets. */
public class EstimoteTelemetry {
  /** Full device id. */
  public DeviceId deviceId;
  /** Version of the packet protocol. */
  public int protocolVersion;
  /** Received signal strength, dBm. */
  public int rssi;
  /** When the packet was received. */
  public Date timestamp;
  /** Acceleration, in g. */
  public Vector accelerometer;
  /** Magnetic field, normalised to -1..1. */
  public Vector magnetometer;
  /** Length of the previous motion state. */
  public Duration previousMotionDuration;
  /** Length of the current motion state. */
  public Duration motionDuration;
  /** Time since the device started. */
  public Duration uptime;
  /** Whether the device is moving. */
  public Boolean motionState;
  /** Whether the firmware reports an error. */
  public Boolean applicationError;
  /** Whether the clock reports an error. */
  public Boolean rtcError;
  /** States of GPIO pins 1 to 4. */
  public boolean[] GPIO;
  /** Ambient light, lux. */
  public Double ambientLight;
  /** Temperature, degrees Celsius. */
  public Double temperature;
  /** Battery voltage, V. */
  public Double batteryVoltage;
  /** Battery level in percent, or null when unknown. */
  public Integer batteryPercentage;

  /** Creates an empty reading. */
  public EstimoteTelemetry() {
  }
}
