/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): scan timing. */
package com.estimote.sdk.service.internal;

/** How long to scan and how long to wait between scans, in ms. */
public final class ScanPeriodData {
  /** Scan time, ms. */
  public final long scanPeriodMillis;
  /** Wait time between scans, ms; 0 means none. */
  public final long waitTimeMillis;

  /** Creates the timing. */
  public ScanPeriodData(long scanPeriodMillis, long waitTimeMillis) {
    this.scanPeriodMillis = scanPeriodMillis;
    this.waitTimeMillis = waitTimeMillis;
  }
}
