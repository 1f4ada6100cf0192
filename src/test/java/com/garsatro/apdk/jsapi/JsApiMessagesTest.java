/*
 * Each test opens the project and sends one group of API messages from Rhino and from a web layer
 * on a bridge thread, awaiting any answer that does not come back at once. Together they cover
 * echo, alert buttons, layout queries and layer frames, navigation and the back stack, the user id
 * and push token, and expiring authentication flags. They also cover the global store, events that
 * cross between the two contexts, and beacon and geofence regions.
 */
package com.garsatro.apdk.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;

import com.garsatro.apdk.location.EstimoteHelper;
import com.garsatro.apdk.networking.GarsaTroAPI;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The messages shared by androidGlobal.js (Rhino) and androidEmbed.js (web layers), sent as project
 * JavaScript sends them; web layer calls come in on a JavaBridge thread.
 */
public class JsApiMessagesTest extends JsApiTestCase {

    @Test
    public void echoAnswersItsParameters() throws Exception {
        openProject();
        // The string mixes &, +, = and a non-ASCII letter, so any encoding slip in the round trip
        // would change the value. The result is read in the same rhino call, so this callback has
        // run before rhino returns.
        assertEquals("{\"a\":1,\"s\":\"x & y+z=é\"}",
                rhino("var out; ap.apiCall('echo', {a: 1, s: 'x & y+z=é'}, function (r) { out = r; }); JSON.stringify(out)"));

        web().runOnBridgeThread("ap.apiCall('echo', {a: 1, s: 'x & y+z=é'}, function (r) { window.out = r; });");
        assertEquals("{\"a\":1,\"s\":\"x & y+z=é\"}", awaitWeb("JSON.stringify(out)"));

        // a page that calls the bridge itself with a bare percent sign gets an empty object
        web().runOnBridgeThread("ap.callbacks[99] = function (r) { window.raw = JSON.stringify(r); };"
                + " GarsaTroJSInterface.apiCall('echo', '{\"s\":\"100%\"}', 99);");
        assertEquals("{}", awaitWeb("raw"));
    }

    @Test
    public void alertAnswersTheButtonIndex() throws Exception {
        openProject();
        rhino("ap.apiCall('alert', {title: 'Sure?', msg: 'Pick one', buttons: ['Yes', 'No', 'Later']}, function (r) { pressed = r.buttonIndex; });");
        // idle lets the main looper show the dialog before the latest dialog is fetched.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pick one", shadowOf(dialog).getMessage().toString());
        // With three buttons the third becomes the neutral button and answers index 2; later, with
        // two buttons, the second is the negative button and answers 1.
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals("2", awaitRhino("pressed"));

        web().runOnBridgeThread("ap.apiCall('alert', {msg: 'Go on?', buttons: ['Yes', 'No']}, function (r) { window.pressed = r.buttonIndex; });");
        idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Go on?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("1", awaitWeb("pressed"));
    }

    @Test
    public void getLayoutAndSetLayerFrame() throws Exception {
        openProject();
        rhino("var layout; ap.apiCall('getLayout', function (r) { layout = r; });");
        // The box layer starts as a visible 320x240 layer at 0,240, and layout.web reports the
        // type embed.
        assertEquals("embed 0,240 320x240 true", rhino("layout.web.type + ' ' + [layout.box.x, layout.box.y] + ' '"
                + " + layout.box.w + 'x' + layout.box.h + ' ' + layout.box.visible"));

        web().runOnBridgeThread("ap.apiCall('setLayerFrame', {id: 'box', x: 10, y: 20, w: 100, h: 50, visible: false});");
        // The new frame shows in getLayout only after the main looper runs, so idle comes before
        // the layout is read again.
        idle();
        rhino("ap.apiCall('getLayout', function (r) { layout = r; });");
        assertEquals("10,20 100x50 false", rhino("[layout.box.x, layout.box.y] + ' ' + layout.box.w + 'x' + layout.box.h + ' ' + layout.box.visible"));
        web().runOnBridgeThread("ap.apiCall('getLayout', function (r) { window.layout = r; });");
        assertEquals("10", awaitWeb("layout.box.x"));
    }

    @Test
    public void navHwBackAndClearBackStack() throws Exception {
        openProject();
        web().runOnBridgeThread("ap.apiCall('nav', {page: 'second', type: 'p', direction: 'l'});");
        waitFor("page second", () -> "second".equals(mActivity.getCurrentPageId()));
        // ap-back is given as a page name and takes the project back to the previous page instead
        // of opening a page.
        rhino("ap.apiCall('nav', {page: 'ap-back'});");
        waitFor("back on home", () -> "home".equals(mActivity.getCurrentPageId()));

        rhino("ap.apiCall('nav', {page: 'second', type: 'm', direction: 'b'});");
        waitFor("page second", () -> "second".equals(mActivity.getCurrentPageId()));
        rhino("ap.apiCall('hwBack');");
        waitFor("back on home", () -> "home".equals(mActivity.getCurrentPageId()));
        // Going back from second returns to home without finishing the activity, because home is
        // still on the back stack.
        assertFalse(mActivity.isFinishing());

        rhino("ap.apiCall('nav', {page: 'second'}); ");
        waitFor("page second", () -> "second".equals(mActivity.getCurrentPageId()));
        // After clearBackStack there is nothing left to go back to, so hwBack finishes the
        // activity while second stays the current page.
        rhino("ap.apiCall('clearBackStack'); ap.apiCall('hwBack');");
        waitFor("the project closed", () -> mActivity.isFinishing());
        assertEquals("second", mActivity.getCurrentPageId());
    }

    @Test
    public void getUidAndPushTokenAreKeptInTheGlobalStore() throws Exception {
        openProject();
        String uid = GarsaTroAPI.getInstance().getUserId();
        // The user id is 32 lowercase hex characters. getUid, the global store key __ap_userId and
        // ap.db.getToken each return this same value.
        assertTrue(uid, uid.matches("[0-9a-f]{32}"));
        assertEquals(uid, rhino("var uid; ap.apiCall('getUid', function (r) { uid = r.uid; }); uid"));
        assertEquals(uid, rhino("var stored; ap.apiCall('globalStore.read', {key: '__ap_userId'}, function (r) { stored = r.value; }); stored"));
        assertEquals(uid, rhino("var token; ap.db.getToken(function (err, data) { token = [err, data.userId]; }); token[1]"));
        // The error argument given to getToken's callback is null here; token[1] was already
        // checked by the previous call.
        assertEquals("null", rhino("token[0]"));
        web().runOnBridgeThread("ap.apiCall('getUid', function (r) { window.uid = r.uid; });");
        assertEquals(uid, awaitWeb("uid"));

        // A token registered from Java is stored under __ap_pushToken, where scripts can read it
        // through the global store.
        GarsaTroAPI.getInstance().registerGCMIdWithServer("token-1");
        assertEquals("token-1", rhino("ap.apiCall('globalStore.read', {key: '__ap_pushToken'}, function (r) { stored = r.value; }); stored"));
    }

    @Test
    public void isAuthenticatedUntilItExpires() throws Exception {
        openProject();
        String check = "var auth = {}; ['staff', 'member'].forEach(function (key) {"
                + " ap.apiCall('isAuthenticated', {key: key}, function (r) { auth[key] = r.isAuthenticated; }); }); JSON.stringify(auth)";
        rhino("ap.apiCall('setIsAuthenticated', {key: 'staff', value: true}, function (r) { done = r; });");
        // Without expires the flag stays set, and the callback receives an empty object.
        assertEquals("{}", rhino("JSON.stringify(done)"));
        web().runOnBridgeThread("ap.apiCall('setIsAuthenticated', {key: 'member', value: true, expires: 1}, function () { window.done = true; });");
        assertEquals("true", awaitWeb("done"));
        assertEquals("{\"staff\":true,\"member\":true}", rhino(check));

        // Sleeps past the expires of 1 given for member, so only member reads false, while staff,
        // set without expires, stays true.
        Thread.sleep(1100);
        assertEquals("{\"staff\":true,\"member\":false}", rhino(check));
        web().runOnBridgeThread("ap.apiCall('setIsAuthenticated', {key: 'staff', value: false});"
                + " ap.apiCall('isAuthenticated', {key: 'staff'}, function (r) { window.staff = r.isAuthenticated; });");
        assertEquals("false", awaitWeb("staff"));
    }

    @Test
    public void globalStoreIsSharedByRhinoAndWebLayers() throws Exception {
        openProject();
        // The read callback may receive no result once the key is gone, so value falls back to
        // 'none'.
        String read = "var value = 'none'; ap.apiCall('globalStore.read', {key: 'colour'}, function (r) { value = r ? r.value : 'none'; }); value";
        assertEquals("{}", rhino("var w; ap.apiCall('globalStore.write', {key: 'colour', value: 'blue'}, function (r) { w = r; }); JSON.stringify(w)"));
        web().runOnBridgeThread("ap.apiCall('globalStore.read', {key: 'colour'}, function (r) { window.colour = r.value; });");
        assertEquals("blue", awaitWeb("colour"));

        web().runOnBridgeThread("ap.apiCall('globalStore.delete', {key: 'colour'}, function (r) { window.deleted = JSON.stringify(r); });");
        assertEquals("{}", awaitWeb("deleted"));
        assertEquals("none", rhino(read));

        rhino("ap.apiCall('globalStore.write', {key: 'colour', value: 'red'}); ap.apiCall('globalStore.write', {key: 'size', value: 'L'});");
        assertEquals("red", rhino(read));
        web().runOnBridgeThread("ap.apiCall('globalStore.clear', {}, function (r) { window.cleared = JSON.stringify(r); });");
        assertEquals("{}", awaitWeb("cleared"));
        assertEquals("none", rhino(read));
    }

    @Test
    public void eventsGoBetweenRhinoAndWebLayers() throws Exception {
        openProject();
        // Both contexts subscribe to ping, so each emit should reach both listeners whichever side
        // sends it.
        rhino("var heard = []; ap.apiCall('events.on', {event: 'ping'}, function (e) { heard.push(e.event + e.value.n); });");
        web().runOnBridgeThread("window.heard = []; ap.apiCall('events.on', {event: 'ping'}, function (e) { heard.push(e.event + e.value.n); });");

        web().runOnBridgeThread("ap.apiCall('events.emit', {event: 'ping', value: {n: 1}});");
        // idle after each emit lets delivery to the other context finish before the next emit,
        // which keeps ping1 ahead of ping2.
        idle();
        rhino("ap.apiCall('events.emit', {event: 'ping', value: {n: 2}});");
        idle();
        assertEquals("ping1,ping2", rhino("String(heard)"));
        assertEquals("ping1,ping2", web().run("String(heard)"));

        // After off in Rhino, the third emit is expected to reach neither list.
        rhino("ap.apiCall('events.off', {event: 'ping'});");
        web().runOnBridgeThread("ap.apiCall('events.emit', {event: 'ping', value: {n: 3}});");
        idle();
        assertEquals("ping1,ping2", rhino("String(heard)"));
        assertEquals("ping1,ping2", web().run("String(heard)"));
    }

    @Test
    public void regionsReachEstimoteAndLocationHelpers() throws Exception {
        openProject();
        // Bluetooth is enabled on the shadow adapter so that the beacon region can report
        // isAvailable as true.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        rhino("var beacon; ap.apiCall('registerRegion', {id: 'door', uuid: 'B9407F30-F5F8-466E-AFF9-25556B57FE6D', major: 1, minor: 2,"
                + " url: '" + mServerUrl + "/hook'}, function (r) { beacon = r; });");
        assertEquals("true", awaitRhino("beacon.isAvailable"));
        assertTrue(EstimoteHelper.getInstance().isIdBeaconRegion("door"));

        // testRegion triggers an enter for the region, which is expected to post the region id and
        // direction as JSON to the registered url.
        web().runOnBridgeThread("ap.apiCall('testRegion', {id: 'door', direction: 'enter'});");
        Request hook = nextRequest("/hook");
        assertEquals("POST /hook", hook.method + " " + hook.uri);
        assertTrue(hook.body, hook.body.contains("\"direction\":\"enter\"") && hook.body.contains("\"region\":\"door\""));

        rhino("ap.apiCall('unregisterRegion', {regionId: 'door'});");
        assertFalse(EstimoteHelper.getInstance().isIdBeaconRegion("door"));

        // Latitude 100 lies outside the valid range of -90 to 90, so the geofence is rejected with
        // the error "Invalid location;".
        web().runOnBridgeThread("ap.apiCall('registerRegion', {id: 'park', latitude: 100, longitude: 0, radius: 50, url: 'http://x'},"
                + " function (r) { window.geofence = r; });");
        assertEquals("false Invalid location;", awaitWeb("geofence.isAvailable + ' ' + geofence.err"));
    }
}
