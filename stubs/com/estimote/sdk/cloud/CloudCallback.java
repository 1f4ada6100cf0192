/* Stand-in for the Estimote Android SDK 0.10.x (not served by any registry): a cloud answer. */
package com.estimote.sdk.cloud;

import com.estimote.sdk.exception.EstimoteServerException;

/** Receives the answer of a cloud request. */
public interface CloudCallback<T> {

  /** Called with the result of a successful request. */
  void success(T result);

  /** Called when the request failed. */
  void failure(EstimoteServerException serverException);
}
