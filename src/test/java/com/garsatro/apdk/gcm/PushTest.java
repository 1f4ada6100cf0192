/*
 * Covers two push paths, with Google Play services faked on the Robolectric package manager for
 * the token test. The first test wraps the script's registration hook to record tokens, starts the
 * app, and expects the instance-ID token for the sender id to arrive exactly once. The second test
 * feeds message intents to the GCM service and checks the notification and the analytics events.
 * It then builds ProjectActivity from the first notification's saved intent and expects that
 * message's page to open.
 */
package com.garsatro.apdk.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.location.RunningAppTestCase;
import com.garsatro.start.AppStart;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Push: the install's token handed to the JavaScript API, and a received message's notification. */
public class PushTest extends RunningAppTestCase {

    /** The sender id GCMIntentService accepts and InitializeGCMTask asks a token for. */
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Gives this device Google Play services and the Play Store, as GCM needs: system apps signed
     * with Google's certificate (the public one the client library checks against).
     */
    private static void installGooglePlayServices() throws Exception {
        // setAccessible lets the reflective field read and the method call below work whatever
        // access the members declare.
        Field googleCertificates = Class.forName("com.google.android.gms.common.zzm").getDeclaredField("zza");
        googleCertificates.setAccessible(true);
        Method certificateBytes = Class.forName("com.google.android.gms.common.zzj").getDeclaredMethod("zzf");
        certificateBytes.setAccessible(true);
        // Takes the first element of the static array, calls zzf on it, and wraps the returned
        // bytes in a Signature shared by both fake packages.
        Signature google = new Signature((byte[]) certificateBytes.invoke(((Object[]) googleCertificates.get(null))[0]));
        for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            // Uses the library's own required version code, so the installed packages meet the
            // minimum version the availability check compares against.
            info.versionCode = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[] {google};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    @Test
    public void afterTheProjectLoadsThePushTokenGoesToRegisterPushDevice() throws Exception {
        installGooglePlayServices();
        // Wraps ap.db._registerPushDevice so that each token is pushed onto pushTokens before the
        // original function runs with the same arguments.
        rhino("var pushTokens = [], registerPush = ap.db._registerPushDevice;"
                + " ap.db._registerPushDevice = function (token, callback) { pushTokens.push(token); registerPush(token, callback); };");
        startApp("");

        // Asks for a token with the same sender id and scope; the test expects it to equal the one
        // handed to the script.
        String token = InstanceID.getInstance(RuntimeEnvironment.getApplication())
                .getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        assertEquals(token, awaitRhino("pushTokens[0]"));
        assertEquals("1", rhino("pushTokens.length"));
    }

    /**
     * Keeps the tracker hits whose type is event and whose category parameter (&ec) equals the
     * given text. It formats each as tracking id, action and label; the label is empty for
     * received events and holds the page path for opened ones.
     */
    private static List<String> events(String action) {
        List<String> events = new ArrayList<>();
        for (Map<String, String> hit : Tracker.getAllHits()) {
            if ("event".equals(hit.get("&t")) && action.equals(hit.get("&ec"))) {
                events.add(hit.get("&tid") + " " + hit.get("&ea") + " " + hit.get("&el"));
            }
        }
        return events;
    }

    @Test
    public void receivedMessageNotifiesAndOpensItsProjectAtItsPage() throws Exception {
        startApp("");
        Intent message = new Intent().putExtra("from", SENDER_ID).putExtra("message", "New offers")
                .putExtra("name", "Ruqya").putExtra("timestamp", "1700000000").putExtra("accountId", "branenor")
                .putExtra("appId", "ruqya").putExtra("apPageId", "news").putExtra("released", "true");
        Robolectric.buildService(GCMIntentService.class, message).create().startCommand(0, 1);

        Notification notification = awaitNotifications(1).get(0);
        assertEquals("Ruqya", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New offers", notification.extras.getString(Notification.EXTRA_TEXT));
        // Two events are expected because the message is reported under each of the two tracking
        // ids.
        waitFor("the received event", () -> events("Push Notification Received").size() == 2);
        assertEquals("[UA-1-1 Link to Page , UA-2-2 Link to Page ]", sorted(events("Push Notification Received")));

        // A later push for another page leaves this notification's page as it was
        Robolectric.buildService(GCMIntentService.class, new Intent(message).putExtra("apPageId", "home")
                .putExtra("timestamp", "1700000001")).create().startCommand(0, 1);
        // Waiting for the second notification ensures the later push for another page was handled
        // before the first notification's intent is opened.
        awaitNotifications(2);
        // getSavedIntent unwraps the PendingIntent, so the activity can be built from the same
        // intent the notification would fire.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        ProjectActivity opened = Robolectric.buildActivity(ProjectActivity.class, open).setup().get();
        assertEquals("news", AppStart.waitForPage(opened).getPageId());
        // The string extra released, set to "true", arrives as the boolean isReleased, with
        // analytics enabled as well.
        assertTrue(open.getBooleanExtra("isReleased", false) && open.getBooleanExtra("enableAnalytics", false));
        assertEquals("[UA-1-1 Link to Page Ruqya/Main/News, UA-2-2 Link to Page Ruqya/Main/News]",
                sorted(events("Push Notification Opened")));
    }

    private static String sorted(List<String> list) {
        // Sorts in place so hits from both trackers compare in a fixed order; the caller's list is
        // changed.
        java.util.Collections.sort(list);
        return list.toString();
    }
}
