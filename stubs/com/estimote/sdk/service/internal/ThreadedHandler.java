/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): the scan thread's handler. */
package com.estimote.sdk.service.internal;

import android.os.Handler;
import android.os.Looper;

/** Runs tasks on the thread of a looper. */
public class ThreadedHandler {

  private final Handler handler;

  /** Creates a handler for the looper's thread. */
  public ThreadedHandler(Looper looper) {
    this.handler = new Handler(looper);
  }

  /** Queues the task to run on the looper's thread. */
  public void post(Runnable task) {
    handler.post(task);
  }
}
