/*
 * Exercises the broadcasts and lifecycle events that reach the layers of a shown page, on the app
 * started by open() from LayersTestCase. Each test must call open() first, because layer(), web(),
 * mActivity and mPage all read what it set up. Property changes and reloads go out through
 * broadcast(), which idles the main looper so their effects can be asserted right after. Pause and
 * resume go through the instrumentation and are followed by idle(). Expected positions and sizes
 * are design units passed through the box layer's own layout strategy, so they follow whatever
 * scale the emulated screen gives.
 */
package com.garsatro.apdk.views.layers;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.garsatro.apdk.R;
import com.garsatro.apdk.views.strategies.MeasureOrientation;
import com.garsatro.start.AppStart;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The layer broadcasts (com.garsatro.apdk.APLAYER_*) as the JS API and the activity send them,
 * received by the layers of the page shown: move, resize, hide, reload, pause and resume.
 */
public class APLayerTest extends LayersTestCase {

    @Test
    public void broadcastsMoveResizeHideAndReloadALayer() throws Exception {
        open("show");
        View box = layer("box").getView();
        // Kept to show that a broadcast naming one layer leaves the other layers of the page
        // untouched.
        FrameLayout.LayoutParams labelBefore = (FrameLayout.LayoutParams) layer("label").getView().getLayoutParams();

        broadcast(new Intent("com.garsatro.apdk.APLAYER_CHANGE_PROPERTIES").putExtra("layerId", "box")
                .putExtra("x", 200).putExtra("y", 300).putExtra("width", 50).putExtra("height", 60));
        FrameLayout.LayoutParams moved = (FrameLayout.LayoutParams) box.getLayoutParams();
        // Each of x, y, width and height is scaled from design units the same way, so a move and a
        // resize arrive as the margins and size of the FrameLayout params.
        assertEquals(scaled(200), moved.leftMargin);
        assertEquals(scaled(300), moved.topMargin);
        assertEquals(scaled(50), moved.width);
        assertEquals(scaled(60), moved.height);
        assertEquals(labelBefore, layer("label").getView().getLayoutParams());

        broadcast(new Intent("com.garsatro.apdk.APLAYER_CHANGE_PROPERTIES").putExtra("layerId", "box")
                .putExtra("visible", false));
        // A broadcast carrying only visible leaves the earlier position and size in place, and it
        // hides only the named layer.
        assertEquals(View.INVISIBLE, box.getVisibility());
        assertEquals(moved, box.getLayoutParams());
        assertEquals(View.VISIBLE, layer("label").getView().getVisibility());

        // The web layer followed a link; a reload shows its own content again
        ShadowWebView url = web("url");
        ((WebView) ((ViewGroup) layer("url").getView()).getChildAt(0)).loadUrl("http://127.0.0.1:9/elsewhere");
        // A reload goes back to the layer's configured URL, not to the page the WebView last
        // loaded.
        broadcast(new Intent("com.garsatro.apdk.APLAYER_RELOAD").putExtra("layerId", "url"));
        assertEquals("http://127.0.0.1:9/embed", url.getLastLoadedUrl());
    }

    @Test
    public void layersPauseAndResumeWithTheActivity() throws Exception {
        open("media");
        VideoView video = layer("clip").getView().findViewById(R.id.videoViewLayer);
        // The video path is set in the background, so the looper runs until it appears. The test
        // then calls the prepared listener itself with a prepared player, which starts the
        // autoplaying clip.
        waitFor("the video file", () -> shadowOf(video).getVideoPath() != null);
        shadowOf(video).getOnPreparedListener().onPrepared(preparedPlayer(shadowOf(video).getVideoPath()));
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        ShadowWebView web = web("web");
        assertFalse(web.wasOnPauseCalled());

        // (the page's audio layer without a source has no player, and nothing to pause)
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(mActivity);
        // idle() lets any work the layers post on pause run before the video state and the WebView
        // calls are checked.
        idle();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        assertTrue(web.wasOnPauseCalled());
        assertFalse(web.wasOnResumeCalled());

        InstrumentationRegistry.getInstrumentation().callActivityOnResume(mActivity);
        idle();
        assertTrue(web.wasOnResumeCalled());
    }

    @Test
    public void pagerPageEnteredAfterAResumeReceivesTheBroadcasts() throws Exception {
        open("p1");
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(mActivity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(mActivity);
        // Pausing and resuming before p2 has ever been shown is the case under test: the page
        // entered afterwards must still receive broadcasts.
        idle();

        swipeTo(1);
        assertEquals("p2", mActivity.getCurrentPageId());
        // p2's layer is looked up through the decor view because mPage stays the page first
        // opened.
        View r2 = AppStart.findPage(mActivity.getWindow().getDecorView(), "p2").getLayers().get("r2").getView();
        broadcast(new Intent("com.garsatro.apdk.APLAYER_CHANGE_PROPERTIES").putExtra("layerId", "r2")
                .putExtra("visible", false));
        assertEquals(View.INVISIBLE, r2.getVisibility());
    }

    @Test
    public void aTurnRepaintsThePageAndReleasesItsLayersOfBefore() throws Exception {
        open("media");
        APLayer web = layer("web");
        Configuration landscape = new Configuration(mActivity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;

        // Dispatching a landscape configuration through the decor view makes the page rebuild for
        // the new orientation.
        mActivity.getWindow().getDecorView().dispatchConfigurationChanged(landscape);
        idle();

        // The layer object held from before is still reachable, but its view is dropped, which is
        // how the release shows.
        assertNull("the web layer of before is released", web.getView());
        assertTrue("the page shows its landscape layout (no layers)",
                AppStart.findPage(mActivity.getWindow().getDecorView(), "media").getLayers().isEmpty());
    }

    /**
     * Converts design units with the same strategy and NEUTRAL orientation, so the expectations
     * match whatever scale the layer uses.
     */
    private int scaled(int designUnits) {
        return layer("box").mLayoutStrategy.scaleMeasure(designUnits, MeasureOrientation.NEUTRAL);
    }
}
