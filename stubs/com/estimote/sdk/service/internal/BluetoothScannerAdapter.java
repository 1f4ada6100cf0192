/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): the BLE scan hardware. */
package com.estimote.sdk.service.internal;

/** Starts and stops the platform's BLE scan. */
public interface BluetoothScannerAdapter {

  /** Starts scanning; returns false if it could not start. */
  boolean start();

  /** Stops scanning. */
  void stop();

  /** Releases the scanner. */
  void destroy();
}
