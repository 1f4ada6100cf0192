/*
 * Singleton wrapper around a Google Play services API client that connects it, streams fused
 * location updates and registers geofences kept in GeofenceDao. Callers build the client once,
 * then connect with an activity. Listeners queued while connecting are released in onConnected
 * once the fine-location permission check passes, or in onConnectionFailed when no resolution will
 * follow. Activity and permission results passed to onActivityResult and
 * onRequestPermissionsResult finish a resolution or permission request and reconnect or re-run
 * onConnected. Location fixes go out as local broadcasts, while geofence transitions go to
 * GeofenceTransitionReceiver through one lazily created PendingIntent shared by the register and
 * unregister calls.
 */
package com.garsatro.apdk.location;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.garsatro.apdk.Application;
import com.garsatro.apdk.R;
import com.garsatro.apdk.data.GeofenceDao;
import com.garsatro.apdk.util.PermissionsHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Registered as its own connection callbacks and location listener, so every client event lands in
 * the one shared instance.
 */
public class LocationHelper implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    /*
     ******************
     * Public Classes
     ******************
     */

    public interface GeofenceStatusListener {
        /**
         * Reports a geofence add or remove; status is null when the call failed before reaching
         * Google Play services, otherwise it is the service's own result.
         */
        void registerStatus(boolean success, @Nullable Status status);
    }

    /**
     * Callbacks for callers of connect; each queued listener is removed from the queue right after
     * it is notified.
     */
    public interface GoogleClientConnectionListener {
        void onConnected();

        /** Called when the client cannot connect and no resolution is under way (e.g. no Google Play services) */
        void onConnectionFailed(ConnectionResult result);
    }

    /*
     ******************
     * Public constants
     ******************
     */

    public static final int LOCATION_UPDATES_INTERVAL = 60000; // milliseconds

    /*
     ******************
     * Private constants
     ******************
     */

    private static final String TAG = "LocationHelper";

    /**
     * Request codes that let onActivityResult and onRequestPermissionsResult recognise the results
     * of requests started here, so they must not clash with the host activity's own codes.
     */
    private static final int GOOGLE_CLIENT_RESOLUTION_REQUEST_CODE = 101;
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 103;

    /*
     ******************
     * Private static fields
     ******************
     */

    private static LocationHelper instance;

    /*
     ******************
     * Private fields
     ******************
     */

    private boolean mRequestingLocationUpdates;
    /**
     * True while a resolution flow or error dialog is under way; it keeps onConnectionFailed from
     * starting another one, and is cleared in onActivityResult or when the dialog is dismissed.
     */
    private boolean mResolvingError;

    /**
     * Listeners waiting on the current connection attempt; emptied after they are notified in
     * onConnected or onConnectionFailed.
     */
    private List<GoogleClientConnectionListener> mListenersConnection =
            Collections.synchronizedList(new LinkedList<GoogleClientConnectionListener>());

    /**
     * Activity used for the permission prompt, resolution screens and error dialogs; set when
     * connect starts a new attempt and cleared once onConnected passes the permission check.
     */
    private Activity mActivityResolveGoogleConnectionProblem;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Created lazily by checkGeofencesPendingIntent and then reused, so geofences added and
     * removed here refer to the same intent.
     */
    private PendingIntent mGeofencePendingIntent;

    /*
     ******************
     * Private constructor
     ******************
     */

    private LocationHelper() {
        // no implementation
    }

    /*
     ******************
     * Public methods
     ******************
     */

    public static synchronized LocationHelper getInstance() {
        // The method is synchronized, so concurrent first calls still create a single helper.
        if (instance == null) {
            instance = new LocationHelper();
        }

        return instance;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Cloning would create a second helper with its own client, so it is refused.
        throw new CloneNotSupportedException("Singleton class");
    }

    /**
     * Only the first call builds the client, using the application context rather than an
     * activity; it has to run before connect, disconnect or isGoogleClientConnected, which use the
     * client without a null check.
     */
    public synchronized void buildGoogleApiClient() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(Application.getInstance())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    /**
     * Three cases: when already connected the listener is notified at once; when a connection is
     * in progress it is only queued; otherwise the activity is recorded, the listener queued and a
     * new attempt started.
     */
    public synchronized void connect(Activity activity, @Nullable GoogleClientConnectionListener listener) {
        if (mGoogleApiClient.isConnected()) {
            if (listener != null) {
                listener.onConnected();
            }
        } else if (mGoogleApiClient.isConnecting()) {
            if (listener != null) {
                mListenersConnection.add(listener);
            }
        } else {
            // The activity is only replaced when a new attempt starts, so a call made while
            // connecting keeps the earlier activity.
            mActivityResolveGoogleConnectionProblem = activity;
            if (listener != null) {
                mListenersConnection.add(listener);
            }
            mGoogleApiClient.connect();
        }
    }

    public synchronized void disconnect() {
        // Skipped when the client is neither connected nor connecting.
        if (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.disconnect();
        }
    }

    public synchronized boolean isGoogleClientConnected() {
        return mGoogleApiClient.isConnected();
    }

    /**
     * Only the first call takes effect and later intervals are ignored; values are in
     * milliseconds, so passing LOCATION_UPDATES_INTERVAL asks for one fix a minute, and the
     * fastest interval caps how often fixes are delivered.
     */
    public void createLocationRequest(int desiredInterval, int fastestInterval) {
        if (mLocationRequest == null) {
            mLocationRequest = LocationRequest.create()
                    .setInterval(desiredInterval)
                    .setFastestInterval(fastestInterval)
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
    }

    /**
     * Does nothing when updates are already on; otherwise it needs a built, connected client and a
     * created request, and logs whichever is missing.
     */
    public synchronized void startLocationUpdates() {
        if (!mRequestingLocationUpdates) {
            if (mGoogleApiClient == null) {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "Google API client not built yet");
                }
            } else if (!mGoogleApiClient.isConnected()) {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "Google API client not connected");
                }
            } else if (mLocationRequest == null) {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "Location request not created yet");
                }
            } else {
                // The flag is set before the request and rolled back when the missing location
                // permission raises SecurityException, so a failed start can be retried.
                mRequestingLocationUpdates = true;
                try {
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                        mLocationRequest, this);
                } catch (SecurityException ex) {
                    mRequestingLocationUpdates = false;
                    if (Log.isLoggable(TAG, Log.WARN)) {
                        Log.w(TAG, "Unable to access device's location", ex);
                    }
                }
            }
        }
    }

    /**
     * Only removes updates this helper turned on, clearing the flag first so startLocationUpdates
     * can run again.
     */
    public void stopLocationUpdates() {
        if (mRequestingLocationUpdates) {
            mRequestingLocationUpdates = false;
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    /**
     * Replaces any stored geofence with the same id for this account and project, then stores the
     * new data; a null or empty id stores nothing. Only the store changes, so registerGeofences
     * has to run again for Google Play services to monitor it.
     */
    public void addGeofence(String accountId, String projectId, String geofenceId, double lat, double lng, float radius,
                            RegionAction action, RegionTriggerOptions triggerOptions) {
        if (!TextUtils.isEmpty(geofenceId)) {
            Geofence geofence = GeofenceDao.readGeofence(accountId, projectId, geofenceId);
            if (geofence != null) {
                // Remove existing geofence first
                GeofenceDao.deleteGeofence(accountId, projectId, geofenceId);
            }
            GeofenceData geofenceData = new GeofenceData();
            geofenceData.setId(geofenceId);
            geofenceData.setLatitude(lat);
            geofenceData.setLongitude(lng);
            geofenceData.setRadius(radius);
            geofenceData.setAction(action);
            geofenceData.setTriggerOptions(triggerOptions);
            GeofenceDao.storeGeofence(accountId, projectId, geofenceData);
        }
    }

    /**
     * Deletes from the store only; a geofence already registered with Google Play services stays
     * monitored until unregisterGeofences runs.
     */
    public void removeGeofence(String accountId, String projectId, String geofenceId) {
        if (!TextUtils.isEmpty(geofenceId)) {
            GeofenceDao.deleteGeofence(accountId, projectId, geofenceId);
        }
    }

    /**
     * Counts through the DAO's no-argument overload, unlike the per-account-and-project count used
     * by registerGeofences.
     */
    public long geofencesCount() {
        return GeofenceDao.getGeofencesCount();
    }

    /**
     * Registers the stored geofences of one account and project and reports through listener:
     * false with null status when the client is missing or disconnected, nothing is stored, or the
     * location permission is refused, otherwise the service's status from the asynchronous
     * callback.
     */
    public void registerGeofences(String accountId, String projectId, @Nullable final GeofenceStatusListener listener) {
        if (mGoogleApiClient == null) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Geofence error: Google API client not built yet");
            }
            if (listener != null) {
                listener.registerStatus(false, null);
            }
        } else if (!mGoogleApiClient.isConnected()) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Geofence error: Google API client not connected");
            }
            if (listener != null) {
                listener.registerStatus(false, null);
            }
        } else {
            if (GeofenceDao.getGeofencesCount(accountId, projectId) == 0) {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "Geofences not created yet");
                }
                if (listener != null) {
                    listener.registerStatus(false, null);
                }
            } else {
                checkGeofencesPendingIntent();
                List<Geofence> geofences = GeofenceDao.getGeofencesList(accountId, projectId);
                PendingResult<Status> pendingResult;
                try {
                    // INITIAL_TRIGGER_ENTER makes a geofence the device is already inside fire an
                    // enter event as soon as it is added.
                    GeofencingRequest request = new GeofencingRequest.Builder()
                        .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                        .addGeofences(geofences)
                        .build();
                    pendingResult = LocationServices.GeofencingApi.addGeofences(mGoogleApiClient,
                        request, mGeofencePendingIntent);
                } catch (SecurityException ex) {
                    if (Log.isLoggable(TAG, Log.WARN)) {
                        Log.w(TAG, "Unable to access device's location", ex);
                    }
                    if (listener != null) {
                        listener.registerStatus(false, null);
                    }
                    // Returns here because pendingResult was never assigned.
                    return;
                }
                // Runs later, once Google Play services answers; success reports true and failure
                // false, both with the returned status.
                pendingResult.setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        if (status.isSuccess()) {
                            if (Log.isLoggable(TAG, Log.INFO)) {
                                Log.i(TAG, "Geofence added");
                            }
                            if (listener != null) {
                                listener.registerStatus(true, status);
                            }
                        } else {
                            if (Log.isLoggable(TAG, Log.WARN)) {
                                Log.w(TAG, "Geofence not added");
                            }
                            if (listener != null) {
                                listener.registerStatus(false, status);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Re-registers every stored geofence with no listener and ignores the result of addGeofences;
     * an empty store does nothing and an unready client only logs.
     */
    public void registerAllStoredGeofences() {
        List<Geofence> geofenceList = GeofenceDao.getGeofencesList();
        if (!geofenceList.isEmpty()) {
            if (mGoogleApiClient == null) {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "Google API client not built yet");
                }
            } else if (!mGoogleApiClient.isConnected()) {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "Google API client not connected");
                }
            } else {
                checkGeofencesPendingIntent();
                try {
                    GeofencingRequest request = new GeofencingRequest.Builder()
                            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                            .addGeofences(geofenceList)
                            .build();
                    LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, request, mGeofencePendingIntent);
                } catch (SecurityException ex) {
                    if (Log.isLoggable(TAG, Log.WARN)) {
                        Log.w(TAG, "Unable to access device's location", ex);
                    }
                }
            }
        }
    }

    /**
     * Removes every geofence registered with the shared PendingIntent, whatever account or project
     * it was stored under, and reports like registerGeofences; status is null only when the client
     * is missing or disconnected.
     */
    public void unregisterGeofences(final GeofenceStatusListener listener) {
        if (mGoogleApiClient == null) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Google API client not built yet");
            }
            if (listener != null) {
                listener.registerStatus(false, null);
            }
        } else if (!mGoogleApiClient.isConnected()) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Google API client not connected");
            }
            if (listener != null) {
                listener.registerStatus(false, null);
            }
        } else {
            // An equal Intent and request code yield a matching PendingIntent, so an intent
            // created here still finds the geofences added earlier.
            checkGeofencesPendingIntent();
            PendingResult<Status> pendingResult = LocationServices.GeofencingApi.removeGeofences(
                    mGoogleApiClient, mGeofencePendingIntent);
            pendingResult.setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    if (status.isSuccess()) {
                        if (Log.isLoggable(TAG, Log.INFO)) {
                            Log.i(TAG, "Geofence removed");
                        }
                        if (listener != null) {
                            listener.registerStatus(true, status);
                        }
                    } else {
                        if (Log.isLoggable(TAG, Log.WARN)) {
                            Log.w(TAG, "Geofence not removed");
                        }
                        if (listener != null) {
                            listener.registerStatus(false, status);
                        }
                    }
                }
            });
        }
    }

    public boolean isRequestingLocationUpdates() {
        return mRequestingLocationUpdates;
    }

    /**
     * Request code 0 and the same explicit Intent make each call resolve to one PendingIntent;
     * FLAG_UPDATE_CURRENT keeps an existing one and refreshes its extras.
     */
    private void checkGeofencesPendingIntent() {
        if (mGeofencePendingIntent == null) {
            // Broadcast sent on geofence transitions, to this app's receiver only (mutable: Google Play services adds the event)
            Intent intentForPendingIntent = new Intent(Application.getInstance(), GeofenceTransitionReceiver.class);
            mGeofencePendingIntent = PendingIntent.getBroadcast(Application.getInstance(), 0, intentForPendingIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }
    }

    /*
     ******************
     * Public callbacks
     ******************
     */

    /*
     ************************
     * Google API Client callbacks
     ************************
     */

    @Override
    public void onConnected(Bundle bundle) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Google client connected");
        }

        // Queued listeners run only when this check passes; otherwise they stay queued and the
        // activity is kept, so onRequestPermissionsResult can call this method again after the
        // user grants the permission.
        if (PermissionsHelper.checkPermissions(mActivityResolveGoogleConnectionProblem,
                Manifest.permission.ACCESS_FINE_LOCATION, R.string.permission_rationale_location,
                LOCATION_PERMISSION_REQUEST_CODE)) {
            // Drops the activity reference once it is no longer needed for prompts or dialogs.
            mActivityResolveGoogleConnectionProblem = null;
            for (GoogleClientConnectionListener listener : mListenersConnection) {
                listener.onConnected();
            }
            // Cleared after notifying so each listener hears of this connection once.
            mListenersConnection.clear();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // CAUSE_SERVICE_DISCONNECTED and CAUSE_NETWORK_LOST come from ConnectionCallbacks; any
        // other code is logged as unknown, and nothing reconnects here.
        String causeString = "Unknown cause";
        if (cause == CAUSE_SERVICE_DISCONNECTED) {
            causeString = "Service disconnected";
        } else if (cause == CAUSE_NETWORK_LOST) {
            causeString = "Network lost";
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Google client connection suspended: " + causeString);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, "Google client connection failed");
        }

        // While a resolution or dialog is already under way, a further failure only reaches the
        // listener step below.
        if (!mResolvingError) {
            if (connectionResult.hasResolution() && mActivityResolveGoogleConnectionProblem != null) {
                // Check if contains a resolution (in other words, if trying to reconnect may
                // fix the problem) and if an activity is set to start the resolution
                if (Log.isLoggable(TAG, Log.INFO)) {
                    Log.i(TAG, "Problem has resolution, starting it");
                }
                try {
                    // Set before starting so a failure reported during the resolution does not
                    // start another one.
                    mResolvingError = true;
                    connectionResult.startResolutionForResult(mActivityResolveGoogleConnectionProblem,
                        GOOGLE_CLIENT_RESOLUTION_REQUEST_CODE);
                } catch (IntentSender.SendIntentException e) {
                    // There was an error with the resolution intent. Try again.
                    if (Log.isLoggable(TAG, Log.INFO)) {
                        Log.i(TAG, "Retrying Google client connection");
                    }
                    mGoogleApiClient.connect();
                }
            } else {
                // Show dialog using GoogleApiAvailability.getErrorDialog()
                if (Log.isLoggable(TAG, Log.INFO)) {
                    Log.i(TAG, "Problem doesn't have resolution, showing error dialog");
                }
                showErrorDialog();
                mResolvingError = true;
            }
        }

        // Listeners hear of the failure only when no resolution can start; with a resolution under
        // way they stay queued for the outcome of the reconnect.
        if (!connectionResult.hasResolution() || mActivityResolveGoogleConnectionProblem == null) {
            for (GoogleClientConnectionListener listener : mListenersConnection) {
                listener.onConnectionFailed(connectionResult);
            }
            mListenersConnection.clear();
        }
    }

    /**
     * Shows the Google Play services error dialog on the recorded activity only when the services
     * report a problem and a dialog exists for that code; dismissing it clears mResolvingError so
     * later failures are handled again.
     */
    private void showErrorDialog() {
        if (mActivityResolveGoogleConnectionProblem != null) {
            int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivityResolveGoogleConnectionProblem);
            if (errorCode != ConnectionResult.SUCCESS) {
                Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(mActivityResolveGoogleConnectionProblem,
                        errorCode, GOOGLE_CLIENT_RESOLUTION_REQUEST_CODE);
                if (errorDialog != null) {
                    errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            instance.mResolvingError = false;
                        }
                    });
                    errorDialog.show();
                }
            }
        }
    }

    /**
     * Only reacts to the resolution result delivered to the same activity instance that started
     * it; any result clears mResolvingError, but only RESULT_OK reconnects, and not while the
     * client is already connecting or connected.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (mActivityResolveGoogleConnectionProblem != null) {
            // Check if the request code is relative to Google Play Services
            if (activity == mActivityResolveGoogleConnectionProblem) {
                if (requestCode == GOOGLE_CLIENT_RESOLUTION_REQUEST_CODE) {
                    mResolvingError = false;
                    if (resultCode == Activity.RESULT_OK) {
                        // Make sure the app is not already connected or attempting to connect
                        if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
                            mGoogleApiClient.connect();
                        }
                    }
                }
            }
        }
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // Expects exactly one result because one permission was requested; a denial or a
            // different request code does nothing and queued listeners keep waiting. When
            // connected, onConnected is re-run with a null bundle to release them; otherwise
            // connect starts a new attempt without adding a listener.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted: run the listeners waiting for it, or connect the Google client first
                if (mGoogleApiClient.isConnected()) {
                    onConnected(null);
                } else {
                    connect(activity, null);
                }
            }
        }
    }

    /*
     ************************
     * Location Listener callbacks
     ************************
     */

    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are dropped; each fix goes out as a local broadcast within this app under
        // LocationReceiver.ACTION_NAME, with the Location under ARG_LOCATION.
        if (location != null) {
            Intent intent = new Intent(LocationReceiver.ACTION_NAME);
            intent.putExtra(LocationReceiver.ARG_LOCATION, location);
            LocalBroadcastManager.getInstance(Application.getInstance()).sendBroadcast(intent);
        }
    }
}
