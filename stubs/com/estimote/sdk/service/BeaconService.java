/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): the scanning service.
 * Only its scan alarm is here: armed and cancelled through AlarmManager. No service runs in the
 * stand-in, so nothing forwards the alarm to a scanner; whoever owns a scanner calls alarmTick(). */
package com.estimote.sdk.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

/** Holder of the scan alarm. */
public final class BeaconService {

  private BeaconService() {
  }

  /** Receiver of the scan alarm, which paces the scan cycles. */
  public static class ScanAlarmBroadcastReceiver extends BroadcastReceiver {

    /** Arms the scan alarm to go off {@code millis} ms from now, replacing an armed one. */
    public static void setAlarm(Context context, long millis) {
      alarmManager(context).set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
          SystemClock.elapsedRealtime() + millis, alarmIntent(context));
    }

    /** Cancels the scan alarm. */
    public static void cancelAlarm(Context context) {
      alarmManager(context).cancel(alarmIntent(context));
    }

    private static AlarmManager alarmManager(Context context) {
      return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent alarmIntent(Context context) {
      Intent intent = new Intent(context, ScanAlarmBroadcastReceiver.class);
      int flags = PendingIntent.FLAG_UPDATE_CURRENT;
      if (Build.VERSION.SDK_INT >= 23) {
        flags |= PendingIntent.FLAG_IMMUTABLE;
      }
      return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    /** Receives the alarm; the stand-in has no service to pass it to. */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
}
