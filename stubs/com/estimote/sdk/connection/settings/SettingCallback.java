/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): a setting's read or write result. */
package com.estimote.sdk.connection.settings;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;

/** Receives the result of reading or writing a setting. */
public interface SettingCallback<T> {

  /** Called with the value read or written. */
  void onSuccess(T value);

  /** Called when the read or write failed. */
  void onFailure(DeviceConnectionException exception);
}
