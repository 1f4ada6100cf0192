/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): a 3D reading. */
package com.estimote.sdk.telemetry;

/** A three-axis value. */
public class Vector {
  /** X axis. */
  public final double x;
  /** Y axis. */
  public final double y;
  /** Z axis. */
  public final double z;

  /** Creates the vector. */
  public Vector(double x, double y, double z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  @Override
  public String toString() {
    return "(" + x + ", " + y + ", " + z + ")";
  }
}
