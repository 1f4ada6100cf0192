/*
 * Keeps Bluetooth scanning running continuously and uses the periodic alarm only to report cycles
 * and to restart the adapter from time to time. start() arms the alarm for the scan period, starts
 * the adapter and records the start time. Each alarmTick posts a runnable to the handler. If more
 * than SCAN_RESTART_TIMEOUT_MS has passed since the last start, the runnable stops and restarts
 * the adapter; it then calls onScanCycleCompleted and re-arms the alarm for the scan period. The
 * wait time in ScanPeriodData is never read. stop/destroy cancel the alarm and return to
 * INITIALIZED, where ticks do nothing.
 */
package com.estimote.sdk.service.internal;

import android.content.Context;

import com.estimote.sdk.internal.Preconditions;
import com.estimote.sdk.internal.utils.L;
import com.estimote.sdk.service.BeaconService;

/**
 * when BluetoothScanner is started, it should be never stopped until it is restarted
 */
public class NoCycleBluetoothScanner implements BluetoothScanner {

	public static final int SCAN_RESTART_TIMEOUT_MS = 5000; // After that period of time scanning shall be restarted

	private static enum State {
		INITIALIZED, SCANNING, WAITING
	}

	private final ThreadedHandler handler;
	private final Context context;
	private final BluetoothScannerAdapter bluetoothScanner;
	private ScanPeriodData scanPeriods;
	private final ScannerCallback callback;
	private State state;
	/**
	 * Wall-clock time in milliseconds of the last adapter start, set by start() and by the
	 * periodic restart in alarmTick.
	 */
	private long lastScanRestart;

	public NoCycleBluetoothScanner(Context context, ThreadedHandler handler, ScanPeriodData scanPeriods,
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
		this.scanPeriods = scanPeriods;
	}

	@Override
	public boolean start() {
		if (state != State.SCANNING) {
			BeaconService.ScanAlarmBroadcastReceiver.setAlarm(context, scanPeriods.scanPeriodMillis);
			if (!bluetoothScanner.start()) {
				L.d("Could not start Bluetooth scanning");
				return false;
			}
			lastScanRestart = System.currentTimeMillis();
			state = State.SCANNING;
		}

		return true;
	}

	@Override
	public void stop() {
		if (state != State.INITIALIZED) {
			BeaconService.ScanAlarmBroadcastReceiver.cancelAlarm(context);
			state = State.INITIALIZED;
			bluetoothScanner.stop();
		}
	}

	@Override
	public void destroy() {
		BeaconService.ScanAlarmBroadcastReceiver.cancelAlarm(context);
		state = State.INITIALIZED;
		bluetoothScanner.destroy();
	}

	@Override
	public void alarmTick() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// State is read when the runnable runs, so a stop() after posting still ends the
				// cycle without re-arming the alarm.
				if (state == State.INITIALIZED) {
					return;
				}
				long currentTime = System.currentTimeMillis();

				if (state == State.SCANNING) {
					// The comparison is strict. With a 1000 ms scan period, ticks at about 1000 to
					// 5000 ms after start pass through, and the tick at about 6000 ms restarts the
					// adapter and resets the timer.
					if (currentTime - lastScanRestart > SCAN_RESTART_TIMEOUT_MS) {
						bluetoothScanner.stop();
						bluetoothScanner.start();
						lastScanRestart = System.currentTimeMillis();
					}
				}

				// This fires on every tick that is not in INITIALIZED, whether or not a restart
				// happened.
				callback.onScanCycleCompleted();

				// Re-arming here is what keeps ticks coming, and it reads the current scanPeriods,
				// so setScanPeriods takes effect on the next tick.
				BeaconService.ScanAlarmBroadcastReceiver.setAlarm(context, scanPeriods.scanPeriodMillis);
			}
		});
	}

}
