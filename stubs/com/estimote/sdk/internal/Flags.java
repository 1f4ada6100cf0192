/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): SDK switches.
 * A flag is set when the shared preferences "com.estimote.sdk.flags" hold true under its name. */
package com.estimote.sdk.internal;

import android.content.Context;

/** Switches of the SDK. */
public enum Flags {
  /** Talk to the device only, leave the Estimote cloud out. */
  SKIP_CLOUD;

  /** Returns whether this flag is set for the application of the context. */
  public boolean isSet(Context context) {
    return context.getSharedPreferences("com.estimote.sdk.flags", Context.MODE_PRIVATE).getBoolean(name(), false);
  }
}
