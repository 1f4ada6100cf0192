/*
 * Receives geofencing broadcasts from Play services location and turns each triggering geofence
 * into a direction string. The account, project and region ids packed into the geofence request id
 * are used to look up stored data through GeofenceDao. That data's action is handed to
 * RegionActionHelper. testGeofence runs the same lookup path without a broadcast.
 */
package com.garsatro.apdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garsatro.apdk.data.GeofenceDao;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

public class GeofenceTransitionReceiver extends BroadcastReceiver {

  private static final String TAG = "GeofenceTransitionRcvr";

  public static final String ACTION_NAME = "com.garsatro.apdk.location.GEOFENCE_EVENT";

  public GeofenceTransitionReceiver() {
    super();
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    GeofencingEvent event = GeofencingEvent.fromIntent(intent);
    // On an error event nothing is triggered.
    if (event.hasError()) {
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, "Geofence error");
      }
    } else {
      if (Log.isLoggable(TAG, Log.INFO)) {
        Log.i(TAG, "Geofence event received");
      }
      List<Geofence> geofences = event.getTriggeringGeofences();
      if (geofences != null) {
        for (Geofence geofence : geofences) {
          String geofenceId = geofence.getRequestId();
          // Every geofence in one event shares its transition, so each one gets the same
          // direction.
          String transition = transitionDirection(event.getGeofenceTransition());
          triggerGeofence(geofenceId, transition);
        }
      }
    }
  }

  /**
   * Maps the enter and exit constants to the strings passed on; any other value, such as dwell,
   * becomes "unknown".
   */
  private static String transitionDirection(int transition) {
    String direction = "unknown";
    switch (transition) {
      case Geofence.GEOFENCE_TRANSITION_ENTER:
        direction = "enter";
        break;
      case Geofence.GEOFENCE_TRANSITION_EXIT:
        direction = "exit";
        break;
    }
    return direction;
  }

  // Geofence ID format: accountId/projectId/regionId
  private static void triggerGeofence(String geofenceId, String transition) {
    if (geofenceId == null) {
      if (Log.isLoggable(TAG, Log.WARN)) {
        Log.w(TAG, "Cannot trigger this geofence");
      }
    } else {
      // "a/p/r" splits into account a, project p and region r; segments past the third are
      // ignored, and fewer than three abort.
      String[] parts = geofenceId.split("/");
      if (parts.length < 3) {
        if (Log.isLoggable(TAG, Log.WARN)) {
          Log.w(TAG, "Cannot trigger this geofence");
        }
      } else {
        String accountId = parts[0];
        String projectId = parts[1];
        String regionId = parts[2];
        GeofenceData data = GeofenceDao.getGeofenceData(accountId, projectId, regionId);
        // Without stored data or an action, the event is only logged.
        if (data != null && data.getAction() != null) {
          // The stored trigger options and last trigger time are passed along with the direction.
          RegionActionHelper.triggerRegionAction(accountId, projectId, regionId, data.getAction(), data.getTriggerOptions(), transition, data.getLastTriggered());
        } else {
          if (Log.isLoggable(TAG, Log.WARN)) {
            Log.w(TAG, "Could not read geofence data");
          }
        }
      }
    }
  }

  /**
   * Fires a geofence by id and Geofence transition constant without a real location event.
   */
  public static void testGeofence(String geofenceId, int transition) {
    if (geofenceId != null) {
      triggerGeofence(geofenceId, transitionDirection(transition));
    }
  }

}
