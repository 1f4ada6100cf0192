/*
 * Tests geofence and beacon regions. Regions come either from JavaScript through
 * ap.apiCall('registerRegion') or, for geofences, from storeGeofence, which writes straight
 * through LocationHelper.addGeofence. A region that fires posts a JSON webhook to mServerUrl's
 * /hook, read back with nextWebhook, and may raise a notification that assertOpensNews checks. The
 * trigger rules are checked by calling RegionActionHelper.shouldTriggerGeofenceAction with fixed
 * calendar times against options read back from GeofenceDao. The last test checks that a
 * LocationReceiver listener can remove itself during dispatch.
 */
package com.garsatro.apdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.estimote.sdk.BeaconManager;
import com.garsatro.apdk.R;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.data.GeofenceDao;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.google.android.gms.location.Geofence;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Geofence and beacon regions: registered from JavaScript (Google Play services is not on this
 * host, so the geofence client cannot connect), a transition reaching GeofenceTransitionReceiver,
 * beacon monitoring through EstimoteHelper, testRegion, and the stored trigger rules.
 */
public class RegionsTest extends RunningAppTestCase {

    /** Stores a geofence as JS registration does once the client is connected. */
    private void storeGeofence(String id, RegionTriggerOptions options) {
        // The action carries both a webhook URL and notification fields; the title, the page
        // "news" and the project ids are what assertOpensNews expects.
        RegionAction action = new RegionAction();
        action.setUrl(mServerUrl + "/hook");
        action.setAccountId(ACCOUNT);
        action.setProjectId(RELEASED);
        action.setPageId("news");
        action.setText("Welcome at " + id);
        action.setTitle("Ruqya");
        // The region has a radius of 100. Tests then read it back through GeofenceDao.
        LocationHelper.getInstance().addGeofence(ACCOUNT, RELEASED, id, 52.52, 13.40, 100, action, options);
    }

    /**
     * Takes the next request whose path starts with /hook, requires it to be a JSON POST, and
     * parses its body.
     */
    private JSONObject nextWebhook() throws Exception {
        Request hook = nextRequest("/hook");
        assertEquals("POST", hook.method);
        assertEquals("application/json", hook.contentType);
        return new JSONObject(hook.body);
    }

    /** Asserts the notification shows the text and the project icon and opens the page "news". */
    private static void assertOpensNews(Notification notification, String text) {
        assertEquals("Ruqya", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT));
        // The project's icon from the stub data; only its width and height are compared with the
        // notification's large icon.
        Bitmap projectIcon = BitmapFactory.decodeFile("stubs/api-data/accounts/branenor/projects/ruqya/icon.png");
        assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());
        assertNotNull("project icon", notification.getLargeIcon());
        Bitmap largeIcon = ((BitmapDrawable) notification.getLargeIcon().loadDrawable(RuntimeEnvironment.getApplication())).getBitmap();
        assertEquals(projectIcon.getWidth() + "x" + projectIcon.getHeight(), largeIcon.getWidth() + "x" + largeIcon.getHeight());
        // The saved intent of contentIntent shows what tapping the notification opens.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(new ComponentName(RuntimeEnvironment.getApplication(), ProjectActivity.class), open.getComponent());
        assertEquals(ACCOUNT, open.getStringExtra("account"));
        assertEquals(RELEASED, open.getStringExtra("projectId"));
        assertEquals("news", open.getStringExtra("pageId"));
    }

    @Test
    public void geofenceFromJsAnswersUnavailableWithoutGooglePlayServicesAndUnregisterRemovesIt() throws Exception {
        startApp("");
        rhino("var reg; ap.apiCall('registerRegion', {id: 'fence', latitude: 52.52, longitude: 13.40, radius: 100,"
                + " url: '" + mServerUrl + "/hook'}, function (r) { reg = JSON.stringify(r); });");
        // On this host the geofence client reports SERVICE_INVALID. The call answers unavailable
        // without closing the project and stores nothing.
        assertEquals("{\"isAvailable\":false,\"err\":\"SERVICE_INVALID\"}", awaitRhino("reg"));
        assertFalse(mActivity.isFinishing());
        assertNull(GeofenceDao.getGeofenceData(ACCOUNT, RELEASED, "fence"));

        // Empty id, latitude 95 (outside -90..90), no radius and neither url nor
        // localNotification. The answer joins one message per fault, each ending in ";", in the
        // order location, radius, ID, action.
        rhino("var bad; ap.apiCall('registerRegion', {id: '', latitude: 95, longitude: 13.40},"
                + " function (r) { bad = JSON.stringify(r); });");
        assertEquals("{\"isAvailable\":false,\"err\":\"Invalid location; Invalid radius; Invalid geofence ID; "
                + "Invalid geofence action. No URL or local notification specified;\"}", awaitRhino("bad"));

        // Stored directly because JS registration cannot store anything here; waitFor idles the
        // looper until unregisterRegion has removed it.
        storeGeofence("fence", new RegionTriggerOptions("fence"));
        rhino("ap.apiCall('unregisterRegion', {regionId: 'fence'});");
        waitFor("the geofence removed", () -> GeofenceDao.getGeofenceData(ACCOUNT, RELEASED, "fence") == null);
    }

    @Test
    public void geofenceTransitionPostsTheWebhookAndNotifiesWithThePage() throws Exception {
        startApp("");
        storeGeofence("gate", new RegionTriggerOptions("gate"));

        // What Google Play services sends through LocationHelper's PendingIntent: no other receiver gets it
        Method build = LocationHelper.class.getDeclaredMethod("checkGeofencesPendingIntent");
        // The private builder is called first so that the field read below holds the
        // PendingIntent.
        build.setAccessible(true);
        build.invoke(LocationHelper.getInstance());
        Field geofencePendingIntent = LocationHelper.class.getDeclaredField("mGeofencePendingIntent");
        geofencePendingIntent.setAccessible(true);
        // Collects any broadcast sent with GeofenceTransitionReceiver's action; it must stay empty
        // at the end of the test.
        final List<Intent> elsewhere = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                elsewhere.add(intent);
            }
        }, new IntentFilter(GeofenceTransitionReceiver.ACTION_NAME));
        // The stored geofence is written to a parcel and its marshalled bytes are listed under the
        // geofence_list extra, next to an ENTER transition.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) GeofenceDao.readGeofence(ACCOUNT, RELEASED, "gate")).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(parcel.marshall());
        parcel.recycle();
        ((PendingIntent) geofencePendingIntent.get(LocationHelper.getInstance())).send(RuntimeEnvironment.getApplication(), 0,
                new Intent().putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences));

        JSONObject hook = nextWebhook();
        assertEquals("enter", hook.getString("direction"));
        assertEquals("gate", hook.getString("region"));
        // The webhook identifies the user and device with GarsaTroAPI's ids.
        assertEquals(GarsaTroAPI.getInstance().getUserId() + " " + GarsaTroAPI.getInstance().getDeviceId(),
                hook.getString("uid") + " " + hook.getString("deviceId"));
        assertOpensNews(awaitNotifications(1).get(0), "Welcome at gate");
        assertTrue(elsewhere.isEmpty());
    }

    @Test
    public void beaconRegionFromJsIsMonitoredAndRunsTheRegionAction() throws Exception {
        startApp("");
        // With Bluetooth enabled, beacon registration answers isAvailable true.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        rhino("var beacon; ap.apiCall('registerRegion', {id: 'door', uuid: 'B9407F30-F5F8-466E-AFF9-25556B57FE6D',"
                + " major: 7, url: '" + mServerUrl + "/hook', localNotification: {pageId: 'news', text: 'At the door'}},"
                + " function (r) { beacon = JSON.stringify(r); });");
        assertEquals("{\"isAvailable\":true}", awaitRhino("beacon"));

        // signalRegion answers true while "door" is monitored; after unregisterRegion the same
        // call answers false.
        assertTrue(BeaconManager.signalRegion("door", true));
        JSONObject hook = nextWebhook();
        assertEquals("enter", hook.getString("direction"));
        assertEquals("door", hook.getString("region"));
        assertOpensNews(awaitNotifications(1).get(0), "At the door");
        assertTrue(BeaconManager.signalRegion("door", false));
        assertEquals("exit", nextWebhook().getString("direction"));
        // The exit also raises a notification, bringing the count to two.
        awaitNotifications(2);
        // "hall" has only a localNotification, with no url and no major, and its page is "home".
        rhino("var hall; ap.apiCall('registerRegion', {id: 'hall', uuid: 'B9407F30-F5F8-466E-AFF9-25556B57FE6D',"
                + " localNotification: {pageId: 'home', text: 'In the hall'}}, function (r) { hall = r.isAvailable; });");
        assertEquals("true", awaitRhino("hall"));
        assertTrue(BeaconManager.signalRegion("hall", true));
        // Three notifications: door enter, door exit and hall enter; only the hall one opens
        // "home".
        for (Notification notification : awaitNotifications(3)) { // each opens its own page
            String text = notification.extras.getString(Notification.EXTRA_TEXT);
            assertEquals(text, "In the hall".equals(text) ? "home" : "news",
                    shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("pageId"));
        }

        rhino("ap.apiCall('unregisterRegion', {regionId: 'door'});");
        assertFalse(BeaconManager.signalRegion("door", false));
    }

    @Test
    public void testRegionFiresARegisteredGeofenceOrBeaconRegion() throws Exception {
        startApp("");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        storeGeofence("park", new RegionTriggerOptions("park"));
        rhino("ap.apiCall('registerRegion', {id: 'bell', uuid: 'B9407F30-F5F8-466E-AFF9-25556B57FE6D',"
                + " url: '" + mServerUrl + "/hook'});");

        // testRegion fires a stored geofence in the direction given.
        rhino("ap.apiCall('testRegion', {id: 'park', direction: 'exit'});");
        JSONObject park = nextWebhook();
        assertEquals("park exit", park.getString("region") + " " + park.getString("direction"));
        // Without a direction, the beacon region fires as enter.
        rhino("ap.apiCall('testRegion', {id: 'bell'});");
        JSONObject bell = nextWebhook();
        assertEquals("bell enter", bell.getString("region") + " " + bell.getString("direction"));
    }

    /**
     * clear() zeroes every field, seconds and milliseconds too, so the times are exact. The
     * lenient Calendar turns day 0 into 31 Dec 2029.
     */
    private static Calendar at(int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2030, Calendar.JANUARY, day, hour, minute);
        return calendar;
    }

    private static boolean triggers(Calendar now, String id, String direction, long lastTriggered) {
        // The options are read back from the store, so the test checks what addGeofence saved, not
        // the object passed in.
        RegionTriggerOptions stored = GeofenceDao.getGeofenceData(ACCOUNT, RELEASED, id).getTriggerOptions();
        return RegionActionHelper.shouldTriggerGeofenceAction(now, ACCOUNT, RELEASED, id, stored, direction, lastTriggered);
    }

    @Test
    public void storedTriggerRulesDecide() {
        RegionTriggerOptions allDay = new RegionTriggerOptions("allDay");
        allDay.setActiveTime(":", "6:30"); // no start time: no active hours
        storeGeofence("allDay", allDay);
        // With no active hours, an exit at 23:00 triggers, as no direction was set.
        assertTrue(triggers(at(7, 23, 0), "allDay", "exit", 0));

        RegionTriggerOptions night = new RegionTriggerOptions("night");
        night.setDirection("exit");
        night.setActiveTime("22:00", "6:30");
        night.setOnlyOnDays("[2, 3]"); // Monday, Tuesday
        night.setActivateOn("2030-01-07T00:00:00"); // a Monday
        storeGeofence("night", night);

        // night only fires on exit, between 22:00 and 6:30, on Monday or Tuesday, from 7 Jan on. 7
        // Jan 23:00 is a Monday inside the hours. 8 Jan 6:30 is a Tuesday, and the end time itself
        // counts. 9 Jan is a Wednesday.
        assertTrue(triggers(at(7, 23, 0), "night", "exit", 0));
        assertFalse("direction", triggers(at(7, 23, 0), "night", "enter", 0));
        assertFalse("before the active hours", triggers(at(7, 21, 59), "night", "exit", 0));
        assertTrue("active hours past midnight", triggers(at(8, 6, 30), "night", "exit", 0));
        assertFalse("after the active hours", triggers(at(8, 6, 31), "night", "exit", 0));
        assertFalse("day", triggers(at(9, 23, 0), "night", "exit", 0));
        assertFalse("before activateOn", triggers(at(0, 23, 0), "night", "exit", 0)); // Monday, 31 Dec 2029

        RegionTriggerOptions once = new RegionTriggerOptions("once");
        once.setOneTimeReset(60000);
        once.setOneTimeKey("shop");
        storeGeofence("once", once);
        RegionTriggerOptions sameKey = new RegionTriggerOptions("sameKey");
        sameKey.setOneTimeKey("shop");
        storeGeofence("sameKey", sameKey);
        Calendar now = at(7, 12, 0);
        // With a 60000 ms reset, a trigger exactly 60000 ms ago is refused and one 60001 ms ago is
        // allowed, so the reset must be strictly exceeded.
        assertFalse("one-time reset", triggers(now, "once", "enter", now.getTimeInMillis() - 60000));
        assertTrue(triggers(now, "once", "enter", now.getTimeInMillis() - 60001));
        // The allowed trigger stamps now as lastTriggered on every region with key "shop", sameKey
        // included.
        assertEquals("key marks its regions", now.getTimeInMillis(),
                GeofenceDao.getGeofenceData(ACCOUNT, RELEASED, "sameKey").getLastTriggered());
    }

    @Test
    public void locationListenerRemovingItselfLetsTheOthersGetTheLocation() {
        final List<String> got = new ArrayList<>();
        final LocationReceiver receiver = new LocationReceiver();
        LocationReceiver.LocationListener once = new LocationReceiver.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                got.add("once");
                receiver.removeListener(this);
            }
        };
        LocationReceiver.LocationListener second = location -> got.add("second");
        LocationReceiver.LocationListener third = location -> got.add("third");
        receiver.addListener(once);
        receiver.addListener(second);
        receiver.addListener(third);
        // Two location broadcasts. On the first, "once" removes itself and the others still get
        // the location; on the second, only "second" and "third" get it.
        for (int i = 0; i < 2; i++) {
            receiver.onReceive(RuntimeEnvironment.getApplication(),
                    new Intent(LocationReceiver.ACTION_NAME).putExtra(LocationReceiver.ARG_LOCATION, new Location("gps")));
        }
        receiver.removeListener(second);
        receiver.removeListener(third);
        assertEquals("[once, second, third, second, third]", got.toString());
    }
}
