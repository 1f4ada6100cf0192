/*
 * Fetches a GCM registration token in the background and hands it to a listener when done.
 * onPreExecute first checks Play Services on the UI thread, possibly showing the resolution dialog
 * over the project activity. doInBackground requests the token only if that check passed.
 * onPostExecute then passes the token to the listener, or null when services are unavailable or
 * the request failed.
 */
package com.garsatro.apdk.gcm;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.Application;
import com.garsatro.apdk.interfaces.AsyncTaskCompleteListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class InitializeGCMTask extends AsyncTask<Context, Void, String> {
    /**
     * Request code given to the Play Services error dialog.
     */
    private static final int INSTALL_UPDATE_PLAY_SERVICES = 10003;
    private static final String TAG = "InitializeGCMTask";

    private AsyncTaskCompleteListener<String> mListener;

    private Context mContext;
    private boolean mPlayServices;

    public InitializeGCMTask(Context context, AsyncTaskCompleteListener<String> listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the dialog can be shown here; the result
        // is kept for the background step.
        mPlayServices = checkPlayServices();
    }

    @Override
    protected String doInBackground(Context... params) {
        String token = null;

        if (mPlayServices) {
            try {
                InstanceID instanceID = InstanceID.getInstance(mContext);
                // getToken blocks on the network, which is why it runs in doInBackground. An
                // IOException leaves the token null.
                token = instanceID.getToken("YOUR_GCM_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                Log.i(TAG, "GCM Registration successful");
            } catch (IOException ex) {
                Log.e(TAG, "Error getting GCM token", ex);
            }
        }

        return token;
    }

    @Override
    protected void onPostExecute(String result) {
        // The listener is optional; without one the token is discarded.
        if (mListener != null) {
            mListener.onTaskComplete(result);
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     */
    private static boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(Application.getInstance());
        if (result != ConnectionResult.SUCCESS) {
            APDK apdk = APDK.getInstance();
            Activity mainActivity = apdk.getProjectActivity();

            // The dialog appears only when the error is user-resolvable and a project activity
            // exists; either way false is returned and no token is requested.
            if (googleAPI.isUserResolvableError(result) && mainActivity != null) {
                googleAPI.getErrorDialog(mainActivity, result, INSTALL_UPDATE_PLAY_SERVICES).show();
            }

            return false;
        }
        return true;
    }
}
