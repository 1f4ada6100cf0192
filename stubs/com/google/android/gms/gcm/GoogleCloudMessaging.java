/* Stand-in for GoogleCloudMessaging of Google Play services GCM (play-services-gcm, not served by
 * any registry): only the token scope constant. */
package com.google.android.gms.gcm;

/** GCM constants. */
public class GoogleCloudMessaging {

    /** Scope of an InstanceID token for GCM. */
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
