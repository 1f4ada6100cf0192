package com.estimote.sdk.service.internal;

/** Counts what the scanners ask of the BLE adapter. */
class FakeScannerAdapter implements BluetoothScannerAdapter, BluetoothScanner.ScannerCallback {
  int starts;
  int stops;
  int cycles;

  /**
   * start() always reports success, so every test here runs with a working adapter.
   */
  @Override public boolean start() { starts++; return true; }
  @Override public void stop() { stops++; }
  @Override public void destroy() { }
  @Override public void onScanCycleCompleted() { cycles++; }
}
