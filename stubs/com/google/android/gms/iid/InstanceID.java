/* Stand-in for InstanceID of Google Play services (play-services-iid, not served by any
 * registry). The push service is not rebuilt: the token is made on the device, once per install,
 * and kept in the app's preferences. */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/** The identity of this app install. */
public class InstanceID {

    private static final String PREFS = "com.google.android.gms.iid";
    private static final String KEY_TOKEN = "token";

    private static InstanceID sInstance;

    private final SharedPreferences mPrefs;

    private InstanceID(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Get the instance of this app. */
    public static synchronized InstanceID getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InstanceID(context);
        }
        return sInstance;
    }

    /**
     * Get this install's token, the same at every call until the app is reinstalled.
     * @param authorizedEntity the sender id
     * @param scope the scope, e.g. {@code GoogleCloudMessaging.INSTANCE_ID_SCOPE}
     * @param extras options, unused
     */
    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        // Sender and scope are ignored, so every pair shares one token, unlike InstanceID, which
        // issues one per pair.
        String token = mPrefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            if (!mPrefs.edit().putString(KEY_TOKEN, token).commit()) {
                throw new IOException("Cannot store the token");
            }
        }
        return token;
    }
}
