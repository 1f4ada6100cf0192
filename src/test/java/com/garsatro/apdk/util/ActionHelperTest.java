/*
 * Drives pages of a test project with synthetic touch events and taps, and checks what their
 * actions do. Gesture handlers write a code into the Rhino variable last; link actions start
 * intents that Robolectric's ShadowApplication records; page transitions are checked by the start
 * of their animation on the enclosing ProjectMasterPageLayout. Every event of one gesture shares
 * the down time mTime, so mTime must be reset before each new gesture. The helpers open, layer,
 * page, tap, swipe, shows, go, idle, idleFor, runUntil, find and animationStart are inherited from
 * PageTestCase.
 */
package com.garsatro.apdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import com.garsatro.apdk.activities.PageTestCase;
import com.garsatro.apdk.jsapi.APGlobalAPI;
import com.garsatro.apdk.views.ProjectMasterPageLayout;

import org.junit.Test;
import org.mozilla.javascript.Context;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

/** The gestures and timers of pages and layers start their actions' handlers. */
public class ActionHelperTest extends PageTestCase {
    /**
     * The down time of the gesture in progress. Each event's time is this value plus its offset in
     * ms.
     */
    private long mTime;

    /** Sends a touch event with one or two pointers at (x, y) and (x, y2), ms after the gesture began. */
    private void touch(View view, int action, long ms, float x, float y, float... y2) {
        // The count is one pointer plus one for each extra y. All pointers share the same x, so a
        // two-pointer gesture is a vertical spread.
        int count = y2.length + 1;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x;
            coords[i].y = i == 0 ? y : y2[i - 1];
        }
        // The event times are only stamped on the events; nothing waits, so time-based gesture
        // detection depends on the idleFor calls made by the tests.
        view.dispatchTouchEvent(MotionEvent.obtain(mTime, mTime + ms, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void pinch(View pad, float fromSpan, float toSpan) {
        mTime = SystemClock.uptimeMillis();
        touch(pad, MotionEvent.ACTION_DOWN, 0, 150, 230 - fromSpan / 2);
        // The pointer index 1, shifted into the action bits, marks the second pointer as the one
        // going down. The two fingers sit fromSpan apart, centred on y = 230.
        touch(pad, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0,
                150, 230 - fromSpan / 2, 230 + fromSpan / 2);
        for (int i = 1; i <= 4; i++) {
            // The span grows or shrinks in four equal steps 20 ms apart. For pinch(200, 440), the
            // spans are 260, 320, 380 and 440, at 20, 40, 60 and 80 ms.
            float span = fromSpan + (toSpan - fromSpan) * i / 4;
            touch(pad, MotionEvent.ACTION_MOVE, 20 * i, 150, 230 - span / 2, 230 + span / 2);
        }
        // The second pointer is lifted first, then the first pointer, both at 100 ms.
        touch(pad, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100,
                150, 230 - toSpan / 2, 230 + toSpan / 2);
        touch(pad, MotionEvent.ACTION_UP, 100, 150, 230 - toSpan / 2);
    }

    /** The value of the JavaScript variable last, which the gestures' handlers set, then clears it. */
    private String last() {
        // Idling first lets handlers posted to the main looper run before the variable is read.
        idle();
        APGlobalAPI api = APGlobalAPI.getInstance();
        String value = Context.toString(api.getContext().evaluateString(api.getScope(), "last", "test", 1, null));
        // Clearing last means the next check sees only the result of the next gesture.
        api.runScript("last = ''");
        return value;
    }

    @Test
    public void eachGestureOfALayerRunsItsHandler() {
        open("gestures");
        APGlobalAPI.getInstance().runScript("last = ''");
        View pad = layer("gestures", "pad");

        mTime = SystemClock.uptimeMillis();
        touch(pad, MotionEvent.ACTION_DOWN, 0, 100, 100);
        touch(pad, MotionEvent.ACTION_UP, 50, 100, 100);
        // A single tap is held back while a second tap could still turn it into a double tap, and
        // "st" appears only after the double-tap timeout has passed.
        assertEquals("a double tap may follow", "", last());
        idleFor(ViewConfiguration.getDoubleTapTimeout() + 50);
        assertEquals("st", last());

        mTime = SystemClock.uptimeMillis();
        touch(pad, MotionEvent.ACTION_DOWN, 0, 100, 100);
        touch(pad, MotionEvent.ACTION_UP, 50, 100, 100);
        // The second tap comes 100 ms after the first one lifts, and the pair is reported as "dt"
        // with no wait.
        touch(pad, MotionEvent.ACTION_DOWN, 150, 100, 100);
        touch(pad, MotionEvent.ACTION_UP, 200, 100, 100);
        assertEquals("dt", last());
        // Letting time pass keeps timers from the double tap from reaching the long-press check.
        idleFor(1000);

        mTime = SystemClock.uptimeMillis();
        touch(pad, MotionEvent.ACTION_DOWN, 0, 100, 100);
        // Holding the pointer down past the long-press timeout, before lifting it, gives "lp".
        idleFor(ViewConfiguration.getLongPressTimeout() + 100);
        touch(pad, MotionEvent.ACTION_UP, ViewConfiguration.getLongPressTimeout() + 100, 100, 100);
        assertEquals("lp", last());

        // The four swipes start from the same point as the pinches. A leftward, rightward, upward
        // or downward move gives "sl", "sr", "su" or "sd".
        swipe(pad, 150, 230, -140, 0);
        assertEquals("sl", last());
        swipe(pad, 150, 230, 140, 0);
        assertEquals("sr", last());
        swipe(pad, 150, 230, 0, -200);
        assertEquals("su", last());
        swipe(pad, 150, 230, 0, 200);
        assertEquals("sd", last());
        // Spreading the fingers from 200 to 440 gives "po", and the reverse pinch gives "pi".
        pinch(pad, 200, 440);
        assertEquals("po", last());
        pinch(pad, 440, 200);
        assertEquals("pi", last());
    }

    @Test
    public void theTimedActionOfAPageGoesToItsPage() {
        open("auto");
        shows("info");
        View master = page("info");
        // The animation runs on the enclosing ProjectMasterPageLayout, so the loop climbs the
        // parents of the page view until it reaches one.
        while (!(master instanceof ProjectMasterPageLayout)) {
            master = (View) master.getParent();
        }
        // The page's timed action opens "info", whose layout starts its animation at x = 100,
        // entering from the right.
        assertEquals("moves in from the right, as a link with no direction does", 100f, animationStart(master)[0], 0.1f);
    }

    private Intent started() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // getNextStartedActivity removes the intent it returns, so each later call to started()
        // sees the next activity that was started.
        runUntil("an activity started", () -> app.peekNextStartedActivity() != null);
        return app.getNextStartedActivity();
    }

    private void tapLayer(String id) {
        tap(layer("actions", id));
    }

    @Test
    public void theHandlersOfLayerAndPageActions() throws Exception {
        // The viewer activity is registered for https view intents and for application/pdf file
        // intents, so those intents have an activity to match.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName viewer = new ComponentName("org.viewer", "org.viewer.View");
        pm.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        pm.addIntentFilterForActivity(viewer, filter);
        filter = new IntentFilter(Intent.ACTION_VIEW, "application/pdf");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        pm.addIntentFilterForActivity(viewer, filter);
        // The CALL_PHONE permission is granted so that the tel action starts ACTION_CALL.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        open("actions");

        tapLayer("url");
        assertEquals(Uri.parse("https://example.com/a"), started().getData());

        tapLayer("tel");
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+15550100", call.getDataString());

        tapLayer("share");
        // The share actions start a chooser; the intent being shared is carried inside it as
        // EXTRA_INTENT.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("Read this", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("News", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("a@b.example", share.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        tapLayer("pic");
        share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(image.getPath().endsWith("images/pic.png"));
        // The image is shared as a file path ending in images/pic.png, and the file must hold
        // data.
        assertTrue(new File(image.getPath()).length() > 0);

        tapLayer("pdf");
        Intent open = started();
        assertEquals("application/pdf", open.getType());
        assertTrue(open.getData().getPath().endsWith("docs/guide.pdf"));
        assertTrue(new File(open.getData().getPath()).length() > 0);

        APGlobalAPI.getInstance().runScript("last = ''");
        tapLayer("js");
        assertEquals("rhino", last());

        tapLayer("webjs");
        WebView web = find(layer("actions", "web"), WebView.class);
        // The web JavaScript action reaches the WebView as a loaded URL that contains the script.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("document.title='done'"));

        tapLayer("go");
        View master = page("info");
        while (!(master instanceof ProjectMasterPageLayout)) {
            master = (View) master.getParent();
        }
        // The "go" link enters from the left, so its animation starts at x = -100.
        assertEquals("push from the left", -100f, animationStart(master)[0], 0.1f);
        shows("info");

        go("actions");
        tapLayer("back");
        shows("info");

        go("actions");
        mTime = SystemClock.uptimeMillis();
        // A tap on the page itself, away from its layers, runs the page's own action, which opens
        // "home".
        touch(page("actions"), MotionEvent.ACTION_DOWN, 0, 200, 100);
        touch(page("actions"), MotionEvent.ACTION_UP, 50, 200, 100);
        shows("home");
    }
}
