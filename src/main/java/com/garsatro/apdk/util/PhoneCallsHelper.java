package com.garsatro.apdk.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.garsatro.apdk.Application;
import com.garsatro.apdk.R;
import com.garsatro.apdk.models.AnalyticsTracker;

import org.jetbrains.annotations.Nullable;

/**
 * Calls the number of a {@code tel:} URI. With the CALL_PHONE permission the number is called;
 * the permission is asked for first, and when it is refused the number is put in the dialer.
 */
public final class PhoneCallsHelper {
    private static final String TAG = "PhoneCallsHelper";
    private static final int CALL_PHONE_PERMISSION_REQUEST_CODE = 104;

    /**
     * Holds only one pending call: a second request before the result replaces the first URI. It
     * is static, so it outlives the activity instance that asked.
     */
    private static Uri sPendingCall;

    private PhoneCallsHelper() {
    }

    /**
     * Calls a number, asking for the permission to call first if needed.
     * @param activity The current activity, or null to put the number in the dialer
     * @param telUri The {@code tel:} URI to call
     * @param analyticsCategory The analytics category of the call event
     * @param analyticsPath The analytics path of the call event
     */
    public static void makePhoneCall(@Nullable Activity activity, Uri telUri, String analyticsCategory, String analyticsPath) {
        // Tracked before any permission step, so the event is recorded even if no call starts.
        AnalyticsTracker.getInstance().trackEvent(analyticsCategory, "Phone call", analyticsPath);
        if (activity == null) {
            // Without an activity no permission can be requested. ACTION_DIAL needs none.
            startCall(Application.getInstance(), Intent.ACTION_DIAL, telUri);
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {
            startCall(activity, Intent.ACTION_CALL, telUri);
        } else {
            // Kept until the activity forwards the result to onRequestPermissionsResult with this
            // request code.
            sPendingCall = telUri;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE},
                    CALL_PHONE_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Makes the call that waited for the permission: a call if granted, the dialer otherwise.
     * Requests of other codes are ignored.
     * @param activity The activity that received the result
     * @param requestCode The request code
     * @param permissions The requested permissions
     * @param grantResults The results for the permissions
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The null check ignores a second result with this code once the pending call has been
        // used.
        if (requestCode == CALL_PHONE_PERMISSION_REQUEST_CODE && sPendingCall != null) {
            Uri telUri = sPendingCall;
            // Cleared before starting, so the call is attempted once even if starting fails.
            sPendingCall = null;
            // An empty result array, as for an interrupted request, counts as refused, so the
            // number goes to the dialer.
            boolean granted = grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            startCall(activity, granted ? Intent.ACTION_CALL : Intent.ACTION_DIAL, telUri);
        }
    }

    private static void startCall(Context context, String action, Uri telUri) {
        Intent intent = new Intent(action, telUri);
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Cannot call " + telUri, e);
            }
            Toast.makeText(context, R.string.error_message_no_app_for_url, Toast.LENGTH_SHORT).show();
        }
    }
}
