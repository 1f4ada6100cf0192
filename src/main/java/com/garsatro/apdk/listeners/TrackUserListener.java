/*
 * Handles the result of the user tracking JS call: a Rhino object response is serialized to JSON,
 * and its userId and deviceId are stored on the GarsaTroAPI singleton. Push registration for the
 * project given at construction starts only after that. An error, a parse failure or a non-object
 * response is logged or reported to Rollbar, and registration is skipped.
 */
package com.garsatro.apdk.listeners;

import android.util.Log;

import com.garsatro.apdk.Application;
import com.garsatro.apdk.gcm.PushHelper;
import com.garsatro.apdk.jsapi.APGlobalAPI;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.rollbar.android.Rollbar;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;

/**
 * Class used to get result of TrackUser JS API call
 */
public class TrackUserListener
    implements IAPGlobalAPICallback {

  private static final String TAG = "TrackUserListener";
  /**
   * Project handed to push registration once user data arrives.
   */
  private GarsaTroProject mProject;

  public TrackUserListener(GarsaTroProject project) {
    mProject = project;
  }

  @Override
  public void callback(Object... args) {
    Object error = null;
    Object response = null;
    if (args != null && args.length >= 1) {
      error = args[0];
    }
    if (args != null && args.length >= 2) {
      response = args[1];
    }

    // An error stops the flow here, so no ids are stored and push is not registered.
    if (error != null) {
      if (Log.isLoggable(TAG, Log.ERROR)) {
        Log.e(TAG, "Error when receiving token from server");
      }
    } else if (response instanceof NativeObject) {
      try {
        String result = NativeJSON.stringify(
            APGlobalAPI.getInstance().getContext(),
            APGlobalAPI.getInstance().getScope(),
            response,
            null, // replacer
            null) // space
            .toString();

        JSONObject userData = new JSONObject(result);
        // optString returns a default instead of throwing when a key is missing.
        String userId = userData.optString("userId");
        String deviceId = userData.optString("deviceId");
        GarsaTroAPI.getInstance().setUserId(userId);
        GarsaTroAPI.getInstance().setDeviceId(deviceId);
        // Runs after both ids are stored, so they are already set when registration starts.
        PushHelper.registerPush(Application.getInstance(), mProject);
      } catch (JSONException e) {
        if (Rollbar.isInit()) {
          Rollbar.reportException(e, "Error getting user data after tracking user");
        }
        if (Log.isLoggable(TAG, Log.ERROR)) {
          Log.e(TAG, "Error getting user data", e);
        }
      }
    } else {
      if (Rollbar.isInit()) {
        Rollbar.reportMessage(TAG + ": No error and no data sent to callback");
      }
    }
  }

}
