/*
 * Drives the cycling scanner through alarm ticks and checks, after each tick, the fake adapter's
 * counts of starts, stops and reported cycles and the single alarm scheduled next. The run
 * alternates a 1000 ms scan with a 4000 ms wait. It then shows that a zero wait makes the scanner
 * stop, report and start again on one tick.
 */
package com.estimote.sdk.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CycleBluetoothScannerTest {

  @Test
  public void alternatesScanningAndWaitingOnAlarmTicks() {
    Context context = RuntimeEnvironment.getApplication();
    FakeScannerAdapter adapter = new FakeScannerAdapter();
    // The same fake adapter fills both adapter parameters, so its counters see every call.
    CycleBluetoothScanner scanner = new CycleBluetoothScanner(context, new ThreadedHandler(Looper.getMainLooper()),
        new ScanPeriodData(1000, 4000), adapter, adapter);

    assertTrue(scanner.start());
    assertEquals(1, adapter.starts);
    assertAlarmIn(context, 1000);

    tick(scanner); // scan period over: stop, report, wait
    assertEquals(1, adapter.stops);
    assertEquals(1, adapter.cycles);
    assertAlarmIn(context, 4000);

    tick(scanner); // wait over: scan again
    assertEquals(2, adapter.starts);
    assertAlarmIn(context, 1000);

    scanner.setScanPeriods(new ScanPeriodData(1000, 0));
    tick(scanner); // no wait time: straight into the next scan
    assertEquals(2, adapter.stops);
    assertEquals(2, adapter.cycles);
    assertEquals(3, adapter.starts);
    assertAlarmIn(context, 1000);
  }

  private static void tick(BluetoothScanner scanner) {
    scanner.alarmTick();
    // Runs the work the tick posted to the main looper, so the counts are checked after that work.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void assertAlarmIn(Context context, long millis) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
    // The exact match holds only while the test clock has not moved since the alarm was set.
    assertEquals(SystemClock.elapsedRealtime() + millis, shadowOf(alarmManager).peekNextScheduledAlarm().getTriggerAtMs());
  }
}
