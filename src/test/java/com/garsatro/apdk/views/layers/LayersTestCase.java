package com.garsatro.apdk.views.layers;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.views.ProjectPageLayout;
import com.garsatro.apistub.ApiStubServer;
import com.garsatro.start.AppStart;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on the layer test project: the project of stubs/api-data with its snapshot
 * replaced by src/test/resources/layers/any.json (a page per group of layer types, a page "other"
 * to go to, and a pager section of pages p1 and p2)
 * and the assets page.html, clip.mp4, sound.mp3 and features.json, served by the API stand-in.
 * Robolectric's media players take every file for a 5 s medium.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LayersTestCase {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    protected ApiStubServer mServer;
    protected ProjectActivity mActivity;
    protected ProjectPageLayout mPage;

    /** Starts the stand-in and the app, and waits until the page shows. */
    protected void open(String pageId) throws Exception {
        Path stubs = new File("stubs/api-data").toPath();
        Path data = mFolder.getRoot().toPath();
        // Files.walk lists each directory before its contents, so every directory is created
        // before files are copied into it.
        for (Path p : (Iterable<Path>) Files.walk(stubs)::iterator) {
            Files.copy(p, data.resolve(stubs.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        Path snapshot = data.resolve("accounts/branenor/projects/ruqya/snapshots/snap1");
        Path assets = snapshot.resolve("assets/2x");
        Files.copy(new File("src/test/resources/layers/any.json").toPath(), snapshot.resolve("any.json"),
                StandardCopyOption.REPLACE_EXISTING);
        // Without REPLACE_EXISTING, this copy fails if the stubs already hold a features.json
        // there.
        Files.copy(new File("src/test/resources/layers/features.json").toPath(), assets.resolve("features.json"));
        Files.write(assets.resolve("page.html"), "<h1>Asset page</h1>".getBytes(StandardCharsets.UTF_8));
        // The media files only need to exist. Each gets the same media info from the provider
        // below.
        Files.write(assets.resolve("clip.mp4"), new byte[16]);
        Files.write(assets.resolve("sound.mp3"), new byte[16]);
        // Set before the app starts, so every player the layers create gets a 5000 ms duration and
        // a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        mServer = new ApiStubServer(data.toFile(), 0);
        mServer.start();
        mActivity = AppStart.startApp(mServer.getApiHost(), pageId);
        mPage = AppStart.waitForPage(mActivity);
        // On failure, reports the page id that was shown, or null when no page came up.
        assertEquals(pageId, mPage != null ? mPage.getPageId() : null);
    }

    @After
    public void stopServer() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    /** The layer of the page with this id. */
    protected APLayer layer(String id) {
        // Covers only the opened page; layers of other pages are reached through
        // AppStart.findPage.
        return mPage.getLayers().get(id);
    }

    /** The shadow of a web layer's WebView. */
    protected ShadowWebView web(String id) {
        View view = layer(id).getView();
        // Some web layers wrap their WebView in a container as its first child.
        return shadowOf((WebView) (view instanceof WebView ? view : ((ViewGroup) view).getChildAt(0)));
    }

    /** Shows the page at this index of the pager holding the page that was opened, as a swipe does. */
    protected void swipeTo(int index) {
        ViewParent pager = mPage.getParent();
        // Walks up to the nearest ViewPager. If the page has none, this ends in a
        // NullPointerException.
        while (!(pager instanceof ViewPager)) {
            pager = pager.getParent();
        }
        ((ViewPager) pager).setCurrentItem(index);
        idle();
    }

    /** Sends a local broadcast for a layer, as the JS API does. */
    protected void broadcast(Intent intent) {
        // LocalBroadcastManager delivers on the main looper, so receivers run only after idle().
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
        idle();
    }

    /** A prepared media player of a file, as a VideoView hands its listener. */
    protected static MediaPlayer preparedPlayer(String path) throws Exception {
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        // Prepared synchronously so it can be handed straight to an onPrepared listener.
        player.prepare();
        return player;
    }

    /** Runs what the main looper has due. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline uses the wall clock because the condition may wait on background threads
        // such as downloads.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("waited 10 s for " + what);
            }
            // The sleep gives background work time, and idle() runs whatever that work posted.
            Thread.sleep(5);
            idle();
        }
    }
}
