/*
 * Receives the local location broadcasts and hands each Location to every registered listener.
 * Listeners are kept in one static list shared by all receiver instances, so a listener added
 * through any instance hears fixes received by any other.
 */
package com.garsatro.apdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationReceiver extends BroadcastReceiver {
    /*
     ******************
     * Public classes
     ******************
     */

    public interface LocationListener {
        void onLocationChanged(Location location);
    }

    /*
     ***********************
     * Public constants
     ***********************
     */

    public static final String ACTION_NAME = "com.garsatro.apdk.location.LOCATION_CHANGED";
    /**
     * Extra key under which the sender puts the Location parcelable.
     */
    public static final String ARG_LOCATION = "location";

    /*
     ***********************
     * Private constants
     ***********************
     */

    private static final String TAG = "LocationReceiver";

    /*
     ******************
     * Private static fields
     ******************
     */

    private static final List<LocationListener> listeners = new CopyOnWriteArrayList<>();

    /*
     ******************
     * Public methods
     ******************
     */

    @Override
    public void onReceive(Context context, Intent intent) {
        Location location = intent.getParcelableExtra(ARG_LOCATION);
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, String.format(Locale.ENGLISH, "New location, lat %f, long %f",
                location.getLatitude(), location.getLongitude()));
        }
        // Iterating a CopyOnWriteArrayList walks a snapshot, so listeners may add or remove
        // themselves from inside onLocationChanged.
        for (LocationListener listener : listeners) {
            listener.onLocationChanged(location);
        }
    }

    public void addListener(LocationListener locationListener) {
        // The lock makes the contains-then-add step atomic, so a listener is never stored twice.
        synchronized (listeners) {
            if (!listeners.contains(locationListener)) {
                listeners.add(locationListener);
            }
        }
    }

    public void removeListener(LocationListener locationListener) {
        // Removing a listener that was never added does nothing.
        synchronized (listeners) {
            if (listeners.contains(locationListener)) {
                listeners.remove(locationListener);
            }
        }
    }
}
