/*
 * Handles the result of the push registration JS call: the first argument is read as an error and
 * the second as a Rhino object response. The response is serialized with NativeJSON, parsed with
 * org.json and checked for a success flag. Failures are only logged or reported to Rollbar;
 * nothing is returned or retried.
 */
package com.garsatro.apdk.listeners;

import android.util.Log;

import com.garsatro.apdk.jsapi.APGlobalAPI;
import com.rollbar.android.Rollbar;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;

/**
 * Class used to get result of RegisterPush JS API call
 */
public class RegisterPushListener
    implements IAPGlobalAPICallback {

  private static final String TAG = "RegisterPushListener";

  public RegisterPushListener() {
  }

  @Override
  public void callback(Object... args) {
    Object error = null;
    Object response = null;
    // Missing arguments leave both values null, and a single argument is treated as the error
    // only.
    if (args != null && args.length >= 1) {
      error = args[0];
    }
    if (args != null && args.length >= 2) {
      response = args[1];
    }

    if (error != null) {
      if (Log.isLoggable(TAG, Log.ERROR)) {
        Log.e(TAG, "Error when receiving token from server");
      }
    } else if (response instanceof NativeObject) {
      try {
        // Serialization uses the context and scope held by the APGlobalAPI singleton; the JSON
        // text is then reparsed so fields can be read with org.json.
        String result = NativeJSON.stringify(
            APGlobalAPI.getInstance().getContext(),
            APGlobalAPI.getInstance().getScope(),
            response,
            null, // replacer
            null) // space
            .toString();

        JSONObject object = new JSONObject(result);
        // A missing success field counts as failure.
        boolean isSuccess = object.optBoolean("success", false);
        if (!isSuccess) {
          if (Log.isLoggable(TAG, Log.WARN)) {
            Log.w(TAG, "Could not register for push");
          }
        }
      } catch (JSONException e) {
        if (Rollbar.isInit()) {
          Rollbar.reportException(e, "Error registering push");
        }
        if (Log.isLoggable(TAG, Log.ERROR)) {
          Log.e(TAG, "Error registering push", e);
        }
      }
    } else {
      if (Rollbar.isInit()) {
        // Reached when there is no error and the response is null or not a Rhino object.
        Rollbar.reportMessage(TAG + ": No error and no data sent to callback");
      }
    }
  }

}
