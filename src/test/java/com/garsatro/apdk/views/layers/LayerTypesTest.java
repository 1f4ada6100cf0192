/*
 * Opens pages of the layer test project and checks what each layer type builds. It covers HTML and
 * native text, boxes, labels, images, web layers loaded from a URL, an asset or inline data, asset
 * video and audio with their controls and full screen, Mapbox and Google maps, and a QR scanner.
 * Each test starts with open() and then reads views through layer() and WebView shadows through
 * web(). Anything loaded in the background is awaited with waitFor(), and taps, clicks and page
 * changes are followed by idle() so posted work has run. Where a component cannot run on the host,
 * the test builds its inputs itself and hands them to the layer's own callbacks.
 */
package com.garsatro.apdk.views.layers;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.garsatro.apdk.R;
import com.garsatro.apdk.activities.FullscreenVideoActivity;
import com.garsatro.apdk.jsapi.APEmbedAPI;
import com.garsatro.apdk.jsapi.JavascriptEvaluator;
import com.garsatro.apdk.views.strategies.MeasureOrientation;
import com.garsatro.downloadlibrary.APDL;
import com.garsatro.downloadlibrary.DownloadReadyCallback;
import com.garsatro.downloadlibrary.HttpMethod;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.overlay.PathOverlay;
import com.mapbox.mapboxsdk.views.MapView;
import com.garsatro.start.AppStart;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each layer type of LayerType, shown on a page of the test project as the app runs it. */
public class LayerTypesTest extends LayersTestCase {

    @Test
    public void pageShowsEachLayerTypeAndItsHotspotLeavesIt() throws Exception {
        open("show");

        // The HTML layer's markup is wrapped in a page whose width is the layer's 160 design units
        // scaled horizontally. Matching the scaled number followed by a comma ties the two
        // together.
        String html = web("html").getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<body><b>Hi</b></body>") && html.contains("width="
                + layer("html").mLayoutStrategy.scaleMeasure(160, MeasureOrientation.HORIZONTAL) + ","));

        // The native text comes back as a Spanned. Characters 0 to 3 ("Big") carry the red colour
        // and one size span, and characters 3 to 6 ("red") carry one underline.
        Spanned nativeText = (Spanned) ((TextView) layer("native").getView()).getText();
        assertEquals("Bigred", nativeText.toString());
        assertEquals(Color.RED, nativeText.getSpans(0, 3, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(1, nativeText.getSpans(0, 3, AbsoluteSizeSpan.class).length);
        assertEquals(1, nativeText.getSpans(3, 6, UnderlineSpan.class).length);

        LinearLayout box = (LinearLayout) layer("box").getView();
        // The box's background is a GradientDrawable filled with the layer's colour, and its text
        // sits in the first child with its own colour.
        assertEquals(Color.BLUE, ((GradientDrawable) box.getBackground()).getColor().getDefaultColor());
        assertEquals("Box", ((TextView) box.getChildAt(0)).getText().toString());
        assertEquals(Color.YELLOW, ((TextView) box.getChildAt(0)).getCurrentTextColor());

        TextView label = (TextView) layer("label").getView();
        assertEquals("Label", label.getText().toString());
        assertEquals(Color.rgb(0, 128, 0), label.getCurrentTextColor());

        ImageView logo = (ImageView) layer("logo").getView();
        // The image arrives in the background, so the looper runs until a drawable is set before
        // its bitmap width is read.
        waitFor("the image", () -> logo.getDrawable() != null);
        assertEquals(32, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());

        assertEquals("http://127.0.0.1:9/embed", web("url").getLastLoadedUrl());
        // The asset page arrives in the background, unlike the inline page just below, so it is
        // awaited before its data and base URL are compared.
        waitFor("the asset page", () -> web("asset").getLastLoadDataWithBaseURL() != null);
        assertEquals("http://asset-base-url.vendor.example", web("asset").getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("<h1>Asset page</h1>", web("asset").getLastLoadDataWithBaseURL().data);
        assertEquals("http://127.0.0.1:9/", web("inline").getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("<p>inline</p>", web("inline").getLastLoadDataWithBaseURL().data);

        // Web video and audio load when their page is entered
        ShadowWebView video = web("video");
        ShadowWebView audio = web("audio");
        ShadowWebView url = web("url");
        assertEquals("http://127.0.0.1:9/video", video.getLastLoadedUrl());
        assertEquals("<audio src=\"a.mp3\"></audio>", audio.getLastLoadDataWithBaseURL().data);

        // (an expression the web video's page is still evaluating when the page is left)
        JavascriptEvaluator evaluator = ((APEmbedAPI) video.getJavascriptInterface("GarsaTroJSInterface")).getJSEvaluator();
        evaluator.evaluateJavascript("document.title", result -> { });

        // A tap on the hotspot runs its action; leaving the page unloads the web video and audio only
        View spot = layer("spot").getView();
        // A down and an up at the same point, 50 ms apart, form a tap that the hotspot handles as
        // a click.
        long now = SystemClock.uptimeMillis();
        spot.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        spot.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        // After leaving the page, the web video and audio have loaded about:blank, while the url
        // layer keeps its last loaded page.
        assertEquals("other", mActivity.getCurrentPageId());
        assertEquals("about:blank", video.getLastLoadedUrl());
        assertEquals("about:blank", audio.getLastLoadedUrl());
        assertEquals("http://127.0.0.1:9/embed", url.getLastLoadedUrl());
        evaluator.setAPReturnValue("Video"); // the result comes in after the unload

        // The web layer keeps local storage; links of its own site load in it, a link to another site
        // does not (it opens outside the app, where an app takes it)
        WebView urlView = (WebView) ((ViewGroup) layer("url").getView()).getChildAt(0);
        assertTrue(urlView.getSettings().getDomStorageEnabled());
        // Returning false lets the WebView load a link on the same host, so the last loaded URL
        // moves to it. Returning true keeps the link out of the WebView, and the last loaded URL
        // stays where it was.
        assertFalse(url.getWebViewClient().shouldOverrideUrlLoading(urlView, "http://127.0.0.1:9/next"));
        assertEquals("http://127.0.0.1:9/next", url.getLastLoadedUrl());
        assertTrue(url.getWebViewClient().shouldOverrideUrlLoading(urlView, "https://elsewhere.example/"));
        assertEquals("http://127.0.0.1:9/next", url.getLastLoadedUrl());
        // nor in a layer that opens links in the browser, when no app takes them
        WebView inlineView = (WebView) ((ViewGroup) layer("inline").getView()).getChildAt(0);
        // With no app on the host to take the link, nothing loads in the inline layer either.
        web("inline").getWebViewClient().shouldOverrideUrlLoading(inlineView, "https://elsewhere.example/");
        assertNull(web("inline").getLastLoadedUrl());
    }

    @Test
    public void assetVideoAndAudioPlayWithTheirControlsAndFullScreen() throws Exception {
        open("media");

        View clip = layer("clip").getView();
        VideoView video = clip.findViewById(R.id.videoViewLayer);
        ShadowVideoView shadowVideo = shadowOf(video);
        waitFor("the video file", () -> shadowVideo.getVideoPath() != null);
        String path = shadowVideo.getVideoPath();
        // The path ends at the asset copied into the snapshot, and its 16 bytes match the file
        // open() writes.
        assertTrue(path, path.endsWith("/clip.mp4") && new File(path).length() == 16);
        // The controls' background is the layer's configured colour, which the full-screen intent
        // below carries unchanged.
        assertEquals(0x80102030, ((ColorDrawable) clip.findViewById(R.id.mediaViewControls).getBackground()).getColor());

        // autoplay once prepared; the controls hide while playing and show on a touch; mute, pause, play
        MediaPlayer player = preparedPlayer(path);
        // Calling the prepared listener with a player prepared on the same file starts playback,
        // since the clip autoplays. The mute check below reads that player's volume.
        shadowVideo.getOnPreparedListener().onPrepared(player);
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());
        View controls = clip.findViewById(R.id.mediaViewControls);
        // Three seconds of looper time let the controls hide while the video plays. A touch down
        // on the video shows them again at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, controls.getVisibility());
        long now = SystemClock.uptimeMillis();
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.VISIBLE, controls.getVisibility());
        clip.findViewById(R.id.mediaViewMute).performClick();
        // Muting sets the left volume to 0 and swaps the mute button for the unmute button.
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        assertEquals(View.VISIBLE, clip.findViewById(R.id.mediaViewUnmute).getVisibility());
        clip.findViewById(R.id.mediaViewPauseButton).performClick();
        assertEquals(ShadowVideoView.PAUSE, shadowVideo.getCurrentVideoState());
        clip.findViewById(R.id.mediaViewPlayButton).performClick();
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());

        // full screen: the video goes on in FullscreenVideoActivity from where it was
        clip.findViewById(R.id.videoFullscreenEnter).performClick();
        // Entering full screen pauses the inline video and starts FullscreenVideoActivity with the
        // path, background colour and current position as extras, so playback there goes on from
        // the same time.
        assertEquals(ShadowVideoView.PAUSE, shadowVideo.getCurrentVideoState());
        Intent fullscreen = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(FullscreenVideoActivity.class.getName(), fullscreen.getComponent().getClassName());
        assertEquals(path, fullscreen.getStringExtra("path"));
        assertEquals(0x80102030, fullscreen.getIntExtra("bgcolor", 0));
        assertEquals(video.getCurrentPosition(), fullscreen.getIntExtra("time", -1));
        // Building that activity from the started intent checks that it reads the extras. Its own
        // VideoView gets the same path and starts once prepared.
        VideoView fullVideo = (VideoView) Robolectric.buildActivity(FullscreenVideoActivity.class, fullscreen).setup().get()
                .findViewById(R.id.videoViewLayer);
        assertEquals(path, shadowOf(fullVideo).getVideoPath());
        shadowOf(fullVideo).getOnPreparedListener().onPrepared(preparedPlayer(path));
        assertEquals(ShadowVideoView.START, shadowOf(fullVideo).getCurrentVideoState());

        // asset audio: its MediaPlayer plays and pauses with the controls
        APMediaLayer sound = (APMediaLayer) layer("sound");
        // canPlay turns true once the asset audio's player is ready, and the play and pause
        // buttons then drive that player directly.
        waitFor("the audio player", () -> sound.canPlay);
        sound.getView().findViewById(R.id.mediaViewPlayButton).performClick();
        assertTrue(sound.playerIsPlaying());
        sound.getView().findViewById(R.id.mediaViewPauseButton).performClick();
        assertFalse(sound.playerIsPlaying());
    }

    @Test
    public void autoplayMediaPreparedBeforeItsPagerPageIsEnteredPlaysOnEnter() throws Exception {
        open("p1");
        // p2's layer is reached through the decor view while p1 is still shown. Its player becomes
        // ready there but does not play until the page is entered.
        APMediaLayer tune = (APMediaLayer) AppStart.findPage(mActivity.getWindow().getDecorView(), "p2")
                .getLayers().get("tune");
        waitFor("the audio of the next page", () -> tune.canPlay);
        assertFalse(tune.playerIsPlaying());

        // Swiping to index 1 enters p2, where the autoplay that waited starts.
        swipeTo(1);
        assertTrue(tune.playerIsPlaying());
    }

    @Test
    public void mapsShowTheirFeaturesAndCamera() throws Exception {
        open("maps");

        // Mapbox: centre and zoom from the layer; markers and paths from the features JSON, which the
        // layer asks of a.tiles.mapbox.com (out of reach here): APDL fetches it from the stand-in for
        // the layer's own download callback
        APLayer mapboxLayer = layer("mapbox");
        // Centre and zoom are set from the layer when the view is built, so they can be read
        // straight away.
        MapView mapbox = (MapView) mapboxLayer.getView();
        assertEquals(48.2, mapbox.getCenter().getLatitude(), 1e-4);
        assertEquals(16.4, mapbox.getCenter().getLongitude(), 1e-4);
        assertEquals(12f, mapbox.getZoomLevel(), 0f);
        // Reflection builds APMapboxLayer's second anonymous class through its constructor taking
        // the layer and a Context. The test uses it as the DownloadReadyCallback for the features
        // JSON fetched from the test server.
        DownloadReadyCallback featuresReady = (DownloadReadyCallback) Class.forName(APMapboxLayer.class.getName() + "$2")
                .getDeclaredConstructor(APMapboxLayer.class, android.content.Context.class)
                .newInstance(mapboxLayer, mActivity);
        APDL.getInstance().downloadUrl(mServer.getApiHost() + "/api/2/app/branenor/ruqya/snap1/2x/features.json",
                HttpMethod.HTTP_GET, null, featuresReady, null, null);
        // Markers appear only after the callback has parsed the JSON, so the looper runs until an
        // itemized overlay exists. Its first item carries the first feature's title, description
        // and point, and one of the map's overlays is a PathOverlay.
        waitFor("the markers", () -> !mapbox.getItemizedOverlays().isEmpty());
        Marker marker = mapbox.getItemizedOverlays().get(0).getItem(0);
        assertEquals("Opera", marker.getTitle());
        assertEquals("Vienna State Opera", marker.getDescription());
        assertEquals(48.21, marker.getPoint().getLatitude(), 1e-6);
        assertEquals(16.37, marker.getPoint().getLongitude(), 1e-6);
        assertTrue(mapbox.getOverlays().stream().anyMatch(o -> o instanceof PathOverlay));

        // Google map: the map engine (Play services) is not on this host; given a map, the layer
        // moves its camera to the centre and zoom of the layer
        com.google.android.gms.maps.MapView google = (com.google.android.gms.maps.MapView) layer("gmap").getView();
        Object[] camera = new Object[1];
        // CameraUpdateFactory.zza is given a proxy delegate whose every method returns its
        // argument array wrapped in ObjectWrapper. A camera update built by the layer therefore
        // carries the raw arguments it was made from.
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ICameraUpdateFactoryDelegate.class}, (proxy, method, args) -> ObjectWrapper.wrap(args)));
        // The GoogleMap proxy answers every call with null and records the unwrapped argument of
        // moveCamera. The assertion below compares it with the layer's centre and a zoom of 10.
        GoogleMap map = new GoogleMap((IGoogleMapDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IGoogleMapDelegate.class}, (proxy, method, args) -> {
                    if (method.getName().equals("moveCamera")) {
                        camera[0] = ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                    }
                    return null;
                }));
        // The layer's callback, still waiting in the MapView, is handed this map as if the map
        // engine had produced it.
        pendingMapCallback(google).onMapReady(map);
        assertArrayEquals(new Object[]{new LatLng(48.2, 16.4), 10f}, (Object[]) camera[0]);

        // Features that arrive once the page was left and its layers released are dropped
        mActivity.showPageId("other", 0, 0, true, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(mapboxLayer.getView());
        // No assertion follows this call: the test passes when the late features reach the
        // released layer without an exception.
        featuresReady.downloadReady(Files.readAllBytes(Paths.get("src/test/resources/layers/features.json")), 200,
                "application/json");
    }

    @Test
    public void scannedCodeRunsItsHandler() throws Exception {
        open("scan");
        APQRScannerLayer scanner = (APQRScannerLayer) layer("qr");

        // An unknown code leaves the scan page shown, while the code GO leads to the page other.
        scanner.onCodeScanned("unknown");
        idle();
        assertEquals("scan", mActivity.getCurrentPageId());

        scanner.onCodeScanned("GO");
        idle();
        assertEquals("other", mActivity.getCurrentPageId());
    }

    /** The OnMapReadyCallback a Google MapView keeps until its map exists. */
    private static OnMapReadyCallback pendingMapCallback(com.google.android.gms.maps.MapView view) throws Exception {
        // The first declared field of the Google MapView is read as its helper. Among the helper's
        // fields, the first non-empty list is taken to hold the waiting callbacks, and its first
        // entry is returned.
        Field helperField = com.google.android.gms.maps.MapView.class.getDeclaredFields()[0];
        helperField.setAccessible(true);
        Object helper = helperField.get(view);
        for (Field field : helper.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            if (field.get(helper) instanceof List && !((List<?>) field.get(helper)).isEmpty()) {
                return (OnMapReadyCallback) ((List<?>) field.get(helper)).get(0);
            }
        }
        // Reaching here means no field of the helper held a non-empty list.
        throw new AssertionError("no pending map callback");
    }
}
