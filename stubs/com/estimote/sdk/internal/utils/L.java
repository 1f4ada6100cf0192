/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): the SDK logger. */
package com.estimote.sdk.internal.utils;

import android.util.Log;

/** Logging under the tag "EstimoteSDK". */
public final class L {

  private static final String TAG = "EstimoteSDK";

  private L() {
  }

  /** Logs a debug message. */
  public static void d(String msg) {
    Log.d(TAG, msg);
  }

  /** Logs an error message. */
  public static void e(String msg) {
    Log.e(TAG, msg);
  }

  /** Logs an error message with its cause. */
  public static void e(String msg, Throwable cause) {
    Log.e(TAG, msg, cause);
  }
}
