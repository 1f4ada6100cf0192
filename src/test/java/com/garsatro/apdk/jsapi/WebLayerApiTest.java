/*
 * Drives the launch page's web layer through the RhinoWebView shadow. Page scripts call ap.apiCall
 * on a separate "JavaBridge" thread, as the real bridge does. The main looper is then idled so the
 * app's posted work runs, and answers come back through callbacks that set window properties,
 * which awaitWeb polls. Each test starts with openProject, which leaves the layer loaded and
 * holding the embed script. Navigation between pages goes through rhino() in the app's own scope.
 */
package com.garsatro.apdk.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.garsatro.apdk.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages only web layers have (androidEmbed.js): reload, overrideBackButton,
 * requestLocationServices and audio; the layer's API after it was unloaded; JavaScript actions
 * run in the layer through ap._wrap.
 */
public class WebLayerApiTest extends JsApiTestCase {

    /**
     * A reload and a re-entry both start a fresh page, so the embed script must be injected again
     * with finishPageLoad before the echo round trip can answer.
     */
    @Test
    public void reloadAndReEnteringKeepTheApi() throws Exception {
        openProject();
        // Kept to show that the reload installs a different bridge object.
        Object api = web().getJavascriptInterface("GarsaTroJSInterface");
        web().runOnBridgeThread("ap.apiCall('reload');");
        idle();
        // RhinoWebView drops its window on every page load that is not a javascript: URL, so after
        // the reload the page no longer has ap.
        assertEquals("undefined", web().run("typeof ap"));
        assertNotNull(web().getJavascriptInterface("GarsaTroJSInterface"));
        assertNotSame(api, web().getJavascriptInterface("GarsaTroJSInterface"));
        finishPageLoad();
        web().runOnBridgeThread("ap.apiCall('echo', {after: 'reload'}, function (r) { window.out = r.after; });");
        // awaitWeb idles the looper until the echo callback has set window.out.
        assertEquals("reload", awaitWeb("out"));

        rhino("ap.apiCall('nav', {page: 'second'});");
        waitFor("page second", () -> "second".equals(mActivity.getCurrentPageId()));
        // 'ap-back' returns to the page before, home, whose web layer is loaded again on enter.
        rhino("ap.apiCall('nav', {page: 'ap-back'});");
        waitFor("back on home", () -> "home".equals(mActivity.getCurrentPageId()));
        finishPageLoad();
        web().runOnBridgeThread("ap.apiCall('echo', {after: 're-enter'}, function (r) { window.out = r.after; });");
        assertEquals("re-enter", awaitWeb("out"));
    }

    /**
     * The code ends in a bare return statement, which only parses inside a function body, so the
     * layer must run it through ap._wrap. Setting window.ran to ap.data.pageId shows that it ran
     * in the layer with the embed script present.
     */
    @Test
    public void javaScriptActionsRunInTheLayerThroughWrap() {
        openProject();
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent("com.garsatro.apdk.APLAYER_EXECUTE_JS")
                .putExtra("layerId", "web").putExtra("code", "window.ran = ap.data.pageId; return 1;"));
        // The local broadcast is delivered on the main looper, so it only runs once the looper is
        // idled.
        idle();
        assertEquals("home", web().run("ran"));
    }

    @Test
    public void overrideBackButtonSendsBackToThePage() throws Exception {
        openProject();
        // backs is put on window so that the callback's backs++ resolves in the page's global
        // scope.
        web().runOnBridgeThread("window.backs = 0; ap.apiCall('overrideBackButton', function () { backs++; });");
        mActivity.onBackPressed();
        idle();
        mActivity.onBackPressed();
        idle();
        assertEquals("2", web().run("backs"));
        // Both presses went to the page, so the project stays open.
        assertFalse(mActivity.isFinishing());

        // hwBack does the real back press: the project closes, and the counter staying at 2 shows
        // the page callback is not called for it.
        web().runOnBridgeThread("ap.apiCall('hwBack');");
        waitFor("the project closed", () -> mActivity.isFinishing());
        assertEquals("2", web().run("backs"));
    }

    @Test
    public void requestLocationServicesAsksUntilAllowed() throws Exception {
        openProject();
        String request = "ap.apiCall('requestLocationServices', function (r) { window.authorized = r.authorized; });";
        web().runOnBridgeThread(request);
        idle();
        // The request shows a dialog. Its negative button answers authorized false, and its
        // positive button answers true.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.message_enable_location_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("false", awaitWeb("authorized"));

        // Deleting the old answer first makes awaitWeb wait for the new callback instead of
        // returning the stale value at once.
        web().runOnBridgeThread("delete window.authorized; " + request);
        idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("true", awaitWeb("authorized"));

        web().runOnBridgeThread("delete window.authorized; " + request);
        assertEquals("true", awaitWeb("authorized"));
        // Once location is allowed, the third request answers true without opening a new dialog.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void audioPlaysPausesAndSeeks() throws Exception {
        // Every source reports a 60000 ms duration and no preparation delay, so the seek to 5000
        // ms stays within the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of each player created, so the test can check that one player serves
        // the whole test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        openProject();
        web().runOnBridgeThread("ap.apiCall('audioplay', {asset: 'asset://sounds/tone.mp3', loop: true}, function (r) { window.media = r.mediaId; });");
        String media = awaitWeb("media");
        String isPlaying = "delete window.playing; ap.apiCall('audioisplaying', {mediaId: media}, function (r) { window.playing = r.isPlaying; });";
        web().runOnBridgeThread(isPlaying);
        assertEquals("true", awaitWeb("playing"));

        // Both calls run in one script; idling lets their posted work finish before the time and
        // state are queried.
        web().runOnBridgeThread("ap.apiCall('audiopause', {mediaId: media}); ap.apiCall('audiosetcurrenttime', {mediaId: media, time: 5000});");
        idle();
        web().runOnBridgeThread("ap.apiCall('audiogetcurrenttime', {mediaId: media}, function (r) { window.time = r.time; });" + isPlaying);
        assertEquals("5000", awaitWeb("time"));
        assertEquals("false", awaitWeb("playing"));

        System.gc(); // a paused player must still be there when JS resumes it by its id
        // Passing the existing mediaId resumes that player, so the answer repeats the same id and
        // no second player is created.
        web().runOnBridgeThread("delete window.media; ap.apiCall('audioplay', {mediaId: " + media + "}, function (r) { window.media = r.mediaId; });");
        assertEquals(media, awaitWeb("media"));
        web().runOnBridgeThread(isPlaying);
        assertTrue(Boolean.parseBoolean(awaitWeb("playing")));

        // the layer unloads when its page is left: its page's audio ends
        rhino("ap.apiCall('nav', {page: 'second'});");
        waitFor("page second", () -> "second".equals(mActivity.getCurrentPageId()));
        assertEquals(1, players.size());
        // Leaving home unloads its web layer, which releases the player; state END is
        // Robolectric's state for a released player.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }
}
