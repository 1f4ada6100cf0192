/*
 * Checks how NoCycleBluetoothScanner drives a BLE adapter from alarm ticks. FakeScannerAdapter is
 * both the adapter and the cycle callback, and it counts starts, stops and completed cycles. Each
 * test builds the scanner on the main looper with ScanPeriodData(3000, 0) and calls start. It then
 * feeds the scanner ticks through tickAfter, which moves the Robolectric clock before each tick
 * and runs the posted work after it.
 */
package com.estimote.sdk.service.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.estimote.sdk.service.internal") // its System.currentTimeMillis() follows the test clock
public class NoCycleBluetoothScannerTest {

  @Test
  public void restartsAdapterOnTickOnceMoreThanFiveSecondsPassed() {
    FakeScannerAdapter adapter = new FakeScannerAdapter();
    NoCycleBluetoothScanner scanner = new NoCycleBluetoothScanner(RuntimeEnvironment.getApplication(),
        new ThreadedHandler(Looper.getMainLooper()), new ScanPeriodData(3000, 0), adapter, adapter);
    scanner.start();

    // At 3 s the scan has run less than five seconds, so the tick only reports a cycle and the
    // adapter keeps its first start.
    tickAfter(scanner, 3000); // 3 s: keep scanning
    assertEquals(1, adapter.starts);
    assertEquals(0, adapter.stops);
    assertEquals(1, adapter.cycles);

    // This tick lands 6 s after the start, which is past five seconds, so the adapter is stopped
    // and started once more. A cycle is reported as well.
    tickAfter(scanner, 3000); // 6 s: restart
    assertEquals(2, adapter.starts);
    assertEquals(1, adapter.stops);
    assertEquals(2, adapter.cycles);

    // The age is counted from the restart, not from the first start, so no new start follows 3 s
    // later.
    tickAfter(scanner, 3000); // 3 s since the restart: keep scanning
    assertEquals(2, adapter.starts);
    assertEquals(3, adapter.cycles);
  }

  @Test
  public void stopAndDestroyCancelTheAlarmAndStartArmsItAgain() {
    Context context = RuntimeEnvironment.getApplication();
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    FakeScannerAdapter adapter = new FakeScannerAdapter();
    NoCycleBluetoothScanner scanner = new NoCycleBluetoothScanner(context,
        new ThreadedHandler(Looper.getMainLooper()), new ScanPeriodData(3000, 0), adapter, adapter);
    scanner.start();

    scanner.stop();
    assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());
    // The tick still reaches the scanner after stop, and the zero cycle count shows it is ignored.
    tickAfter(scanner, 3000); // an alarm that went off just before the stop
    assertEquals(0, adapter.cycles);
    assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());

    scanner.start();
    // Only start schedules an alarm again; destroy must cancel it just as stop does.
    assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
    scanner.destroy();
    assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());
  }

  private static void tickAfter(BluetoothScanner scanner, long millis) {
    // The clock moves before the tick so the scanner reads the new time. Idling then runs what the
    // tick posted to the main looper, and the counts depend on that work.
    ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
    scanner.alarmTick();
    shadowOf(Looper.getMainLooper()).idle();
  }
}
