/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): a time span. */
package com.estimote.sdk.telemetry;

import java.util.concurrent.TimeUnit;

/** A span of time as a value in a unit. */
public class Duration {
  /** Unit of {@link #value}. */
  public final TimeUnit unit;
  /** Amount of {@link #unit}s. */
  public final long value;

  /** Creates the duration. */
  public Duration(TimeUnit unit, long value) {
    this.unit = unit;
    this.value = value;
  }

  @Override
  public String toString() {
    return value + " " + unit;
  }
}
