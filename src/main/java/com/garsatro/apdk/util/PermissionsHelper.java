package com.garsatro.apdk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.garsatro.apdk.Application;

/**
 * Checks and requests run-time permissions.
 */
public class PermissionsHelper {

    private static final String TAG = "PermissionsHelper";

    /**
     * Check that a permission is granted, and request it if not. The result of a request comes
     * back through the activity's {@code onRequestPermissionsResult} with the given request code.
     * @param activity the activity that asks; without one the permission is only checked
     * @param permission the permission, e.g. {@code Manifest.permission.ACCESS_FINE_LOCATION}
     * @param rationaleResId text shown first if the user already refused the permission once
     * @param requestCode code of the request
     * @return true if the permission is granted
     */
    public static boolean checkPermissions(@Nullable final Activity activity, final String permission,
                                           @StringRes int rationaleResId, final int requestCode) {
        // Without an activity the application context is used, so the check works without an
        // activity on screen.
        if (ContextCompat.checkSelfPermission(activity != null ? activity : Application.getInstance(),
                permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Without an activity nothing can be requested, so false only means "not granted yet".
        if (activity == null) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "No activity to request " + permission);
            }
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            // The request waits until the user confirms the text. Dismissing the dialog any other
            // way sends no request.
            new AlertDialog.Builder(activity)
                    .setMessage(rationaleResId)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
        // Also false while a request is pending. The answer comes later through
        // onRequestPermissionsResult.
        return false;
    }
}
