/*
 * Tests APDK's project loading and download cancelling against the stub API server of
 * ProjectTestCase. Projects are opened through ProjectActivity or requested from APDK directly.
 * Each load is then checked in the project database and the cache. When the server's answer can't
 * be parsed or the server is down, the cached copy is shown if one exists. The last test sends an
 * asset request to a local server that holds requests open, stops the activity, and expects the
 * request to come back aborted.
 */
package com.garsatro.apdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.data.AssetDao;
import com.garsatro.apdk.data.GarsaTroProjectDao;
import com.garsatro.apdk.models.AssetDownloadDTO;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.apdk.networking.JsonDownloadReady;
import com.garsatro.downloadlibrary.AssetError;
import com.garsatro.downloadlibrary.DownloadErrorCallback;
import com.sun.net.httpserver.HttpServer;

import org.jetbrains.annotations.Nullable;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** APDK's jobs: load the project (with the cached copy as fallback) and cancel downloads. */
public class APDKTest extends ProjectTestCase {

    @Test
    public void releasedAndWorkingDraftProjectsAreLoadedAndSavedToTheDatabase() throws Exception {
        // Opening a released project shows its home page and stores its snapshot id both on the
        // database row and in APDK.
        assertEquals("home", open(RELEASED, true).get().getCurrentPageId());
        GarsaTroProject released = GarsaTroProjectDao.getProjectByRemoteId(RELEASED, true);
        assertEquals("snap1", released.getSnapshotId());
        assertEquals("snap1", APDK.getInstance().getSnapshotId());
        assertTrue(released.isLoaded());

        ProjectActivity draft = open(DRAFT, false).get();
        assertEquals("Draft", draft.getTitle().toString());
        GarsaTroProject saved = GarsaTroProjectDao.getProjectByRemoteId(DRAFT, false);
        assertEquals(ACCOUNT, saved.getAccountId());
        assertTrue(saved.isLoaded());
        // The draft is saved only as a working draft, so no released row exists under the same id.
        assertNull(GarsaTroProjectDao.getProjectByRemoteId(DRAFT, true));
        assertNotNull(AssetDao.getAsset("notes.txt", saved));
    }

    @Test
    public void theCachedCopyShowsWhenTheAnswerIsBadOrTheDownloadFails() throws Exception {
        // This first open stores a cached copy, which the next two opens fall back on.
        open(RELEASED, true);

        // An empty JSON array in place of the project makes the server's answer unusable, so the
        // page and title come from the cache.
        write("accounts/branenor/projects/ruqya/snapshots/snap1/any.json", "[]");
        ProjectActivity badAnswer = open(RELEASED, true).get();
        assertEquals("home", badAnswer.getCurrentPageId());
        assertEquals("Ruqya", badAnswer.getTitle().toString());

        mServer.stop();
        // Even with no server at all, the cached copy still shows, along with its snapshot id.
        ProjectActivity noServer = open(RELEASED, true).get();
        assertEquals("home", noServer.getCurrentPageId());
        assertEquals("snap1", APDK.getInstance().getSnapshotId());
    }

    @Test
    public void aFailedFirstLoadWithoutAnErrorCallbackLeavesAnUnloadedCacheRow() throws Exception {
        mServer.stop();
        APDK apdk = APDK.getInstance();
        apdk.setAccountId(ACCOUNT);
        apdk.setProjectId("unsaved");
        apdk.setReleased(false);
        final List<GarsaTroProject> answers = new ArrayList<>();
        JsonDownloadReady<GarsaTroProject> listener = new JsonDownloadReady<GarsaTroProject>() {
            @Override
            public void onResponse(@Nullable GarsaTroProject project) {
                answers.add(project);
            }
        };
        // The first request has no error callback and the second has one. Because waitFor runs the
        // main looper until the error arrives, that failure has been reported by the time it
        // returns.
        apdk.getCurrentProjectData(listener, null);
        final AssetError[] error = new AssetError[1];
        apdk.getCurrentProjectData(listener, new DownloadErrorCallback(Application.getInstance()) {
            @Override
            public void downloadError(byte[] data, AssetError e, String message, int httpStatus, String contentType) {
                error[0] = e;
            }
        });
        waitFor("the failed loads", () -> error[0] != null);
        // The sleep and the idle give a late listener call time to reach the main looper, so the
        // empty list shows that none came.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answers.isEmpty());
        // the row saved for the project is not loaded: there is no cached copy to parse
        assertFalse(GarsaTroProjectDao.getProjectByRemoteId("unsaved", false).isLoaded());
        assertNull(GarsaTroProject.loadFromCache("unsaved", false));
    }

    @Test
    public void downloadsAreCancelledWhenTheActivityStopsAndWorkAfterwards() throws Exception {
        ActivityController<ProjectActivity> controller = open(DRAFT, false);
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port. The handler counts down when a request arrives
        // and then holds the exchange for up to 20 s, so the download stays in flight.
        HttpServer hanging = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hanging.createContext("/", exchange -> {
            requested.countDown();
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        hanging.start();
        try {
            GarsaTroAPI.getInstance().setApiHost("http://127.0.0.1:" + hanging.getAddress().getPort());
            final AssetDownloadDTO[] result = new AssetDownloadDTO[1];
            GarsaTroAPI.getInstance().getAsset(APDK.getInstance().getProject(), "fonts/good.ttf", false,
                    dto -> result[0] = dto);
            // The activity is stopped only after the request has reached the server, so a running
            // download is what gets cancelled.
            assertTrue(requested.await(10, TimeUnit.SECONDS));

            // Pausing and stopping the activity cancels its downloads. The callback still receives
            // a result, marked as an error with ABORTED.
            controller.pause().stop();
            waitFor("the cancelled download", () -> result[0] != null);
            assertTrue(result[0].isError());
            assertEquals(AssetError.ABORTED, result[0].getAssetError());
        } finally {
            // Releasing the latch lets the held handler return before the server is stopped.
            release.countDown();
            hanging.stop(0);
        }

        // The font is served only once it is written. Pointing the app back at the stub server
        // shows that downloads work again after the cancel.
        write("accounts/branenor/projects/draft/wd/assets/2x/fonts/good.ttf", "font");
        pointAppAt(mServer.getApiHost());
        AssetDownloadDTO after = getAsset("fonts/good.ttf");
        assertFalse(after.isError());
        assertArrayEquals("font".getBytes(StandardCharsets.UTF_8), after.getData());
    }
}
