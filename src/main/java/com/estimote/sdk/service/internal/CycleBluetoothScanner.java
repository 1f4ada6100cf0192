/*
 * Runs Bluetooth scanning in alternating scan and wait phases, driven by an alarm. start() arms an
 * alarm for the scan period and starts the adapter. Each alarmTick posts work to the handler:
 * while scanning, it stops, reports a finished cycle to the callback, and either arms the wait
 * alarm or, when the wait time is zero, ticks again at once. In the waiting phase a tick restarts
 * scanning. The state field is shared between direct calls and handler-run code, and stop/destroy
 * return it to INITIALIZED, where ticks are ignored.
 */
package com.estimote.sdk.service.internal;

import android.content.Context;

import com.estimote.sdk.internal.Preconditions;
import com.estimote.sdk.internal.utils.L;
import com.estimote.sdk.service.BeaconService;

public class CycleBluetoothScanner implements BluetoothScanner {
  private static enum State {
    INITIALIZED, SCANNING, WAITING
  }

  private final ThreadedHandler handler;
  private final Context context;
  private final BluetoothScannerAdapter bluetoothScanner;
  private ScanPeriodData scanPeriods;
  private final ScannerCallback callback;
  private State state;

  public CycleBluetoothScanner(Context context, ThreadedHandler handler, ScanPeriodData scanPeriods,
                               BluetoothScannerAdapter bluetoothScannerAdapter, ScannerCallback callback) {
    this.handler = Preconditions.checkNotNull(handler, "handler == null");
    this.context = Preconditions.checkNotNull(context, "context == null");
    this.scanPeriods = Preconditions.checkNotNull(scanPeriods, "scanPeriods == null");
    this.callback = Preconditions.checkNotNull(callback, "callback != null");
    this.bluetoothScanner = bluetoothScannerAdapter;
    this.state = State.INITIALIZED;
  }

  @Override
  public void setScanPeriods(ScanPeriodData scanPeriods) {
    // The new periods are only read when an alarm is next armed, in start() or in a tick, so an
    // alarm already pending keeps its old period.
    this.scanPeriods = scanPeriods;
  }

  @Override
  public boolean start() {
    // When already scanning, start() does nothing and returns true. From WAITING or INITIALIZED it
    // arms the scan-period alarm before starting the adapter. If the adapter fails to start, false
    // is returned and state keeps its previous value.
    if (state != State.SCANNING) {
      BeaconService.ScanAlarmBroadcastReceiver.setAlarm(context, scanPeriods.scanPeriodMillis);
      if (!bluetoothScanner.start()) {
        L.d("Could not start Bluetooth scanning");
        return false;
      }
      state = State.SCANNING;
    }

    return true;
  }

  @Override
  public void stop() {
    // From INITIALIZED this does nothing. From WAITING it still cancels the pending wait alarm and
    // calls the adapter's stop.
    if (state != State.INITIALIZED) {
      BeaconService.ScanAlarmBroadcastReceiver.cancelAlarm(context);
      state = State.INITIALIZED;
      bluetoothScanner.stop();
    }
  }

  @Override
  public void destroy() {
    // Unlike stop(), this runs whatever the current state is.
    BeaconService.ScanAlarmBroadcastReceiver.cancelAlarm(context);
    state = State.INITIALIZED;
    bluetoothScanner.destroy();
  }

  @Override
  public void alarmTick() {
    // The runnable checks state again when it runs, because stop() may be called between posting
    // and running.
    if (state == State.INITIALIZED) {
      return;
    }

    handler.post(new Runnable() {
      @Override
      public void run() {
        if (state == State.SCANNING) {
          // stop() cancels the alarm and resets state to INITIALIZED, so WAITING has to be
          // assigned after it.
          stop();
          callback.onScanCycleCompleted();
          state = State.WAITING;

          if (scanPeriods.waitTimeMillis == 0) {
            // With zero wait time, this recursive tick sees WAITING and posts a runnable that
            // calls start(), so scanning resumes on the next handler turn rather than after an
            // alarm.
            alarmTick();
          } else {
            BeaconService.ScanAlarmBroadcastReceiver.setAlarm(context, scanPeriods.waitTimeMillis);
          }
        } else if (state == State.WAITING) {
          start();
        }
      }
    });
  }

}
