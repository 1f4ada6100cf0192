/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): a scan scheduler. */
package com.estimote.sdk.service.internal;

/** Runs Bluetooth scanning in step with the scan alarm. */
public interface BluetoothScanner {

  /** Told about scanning progress. */
  interface ScannerCallback {
    /** Called when a scan cycle has ended. */
    void onScanCycleCompleted();
  }

  /** Sets the scan and wait periods used from now on. */
  void setScanPeriods(ScanPeriodData scanPeriods);

  /** Starts scanning; returns false if the adapter could not start. */
  boolean start();

  /** Stops scanning. */
  void stop();

  /** Stops for good and releases the adapter. */
  void destroy();

  /** Called when the scan alarm goes off. */
  void alarmTick();
}
