package com.garsatro.apdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.models.AssetDownloadDTO;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.apdk.networking.GarsaTroSession;
import com.garsatro.apistub.ApiStubServer;
import com.garsatro.start.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

/**
 * Runs the app against the GarsaTro API stand-in serving a copy of {@code stubs/api-data} (the
 * released project {@link #RELEASED}) merged with {@code src/test/resources/data} (the working
 * draft {@link #DRAFT}, same account): its pages "home" and "login" (section "main") and "vault"
 * (section "members", authKey "member", authPage "login"); its assets fonts/good.ttf (not served
 * until a test writes it), fonts/broken.ttf (not a font), fonts/missing.ttf (not served) and
 * notes.txt.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ProjectTestCase {
    protected static final String ACCOUNT = "branenor";
    protected static final String RELEASED = "ruqya";
    protected static final String DRAFT = "draft";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /** The data folder served. */
    protected File mData;
    protected ApiStubServer mServer;

    @Before
    public void startServer() throws IOException {
        // Each test gets its own copy, removed by the rule afterwards, so written files never leak
        // between tests.
        mData = mFolder.newFolder("api-data");
        copy(new File("stubs/api-data"), mData);
        // Copied second, the test data replaces stub files of the same path.
        copy(new File("src/test/resources/data"), mData);
        mServer = new ApiStubServer(mData, 0);
        mServer.start();
        pointAppAt(mServer.getApiHost());
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /** Points the app at an API host through its own setting (dev mode and API host), as AppStart does. */
    protected static void pointAppAt(String apiHost) {
        GarsaTroSession.getInstance().setDevMode(true);
        GarsaTroSession.getInstance().setApiHost(apiHost);
        // The session and GarsaTroAPI each hold a host; both are set so they agree.
        GarsaTroAPI.getInstance().setApiHost(apiHost);
    }

    /** Writes a file of the served data folder. */
    protected void write(String path, byte[] data) throws IOException {
        File file = new File(mData, path);
        // Nested paths need their folders; mkdirs returning false for an existing folder is
        // ignored.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    /** Writes a text file of the served data folder. */
    protected void write(String path, String text) throws IOException {
        write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Opens a project in ProjectActivity, as the launcher does, and runs the main looper until a
     * page shows or the activity ends.
     */
    protected static ActivityController<ProjectActivity> open(String projectId, boolean released) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProjectActivity.class)
                .putExtra("account", ACCOUNT).putExtra("projectId", projectId).putExtra("isReleased", released);
        ActivityController<ProjectActivity> controller = Robolectric.buildActivity(ProjectActivity.class, intent).setup();
        // setup() takes the activity through create, start and resume; the page itself comes
        // later, through the looper.
        AppStart.waitForPage(controller.get());
        return controller;
    }

    /** Gets an asset of the open project as the app does (GarsaTroAPI.getAsset, answered on the main thread). */
    protected static AssetDownloadDTO getAsset(String path) throws Exception {
        final AtomicReference<AssetDownloadDTO> result = new AtomicReference<>();
        // The callback comes on the main looper, so waitFor must run the looper for the result to
        // arrive.
        GarsaTroAPI.getInstance().getAsset(APDK.getInstance().getProject(), path, false, result::set);
        waitFor(path, () -> result.get() != null);
        return result.get();
    }

    /** Runs the main looper, where the app posts its callbacks, until the condition holds (10 s at most). */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("waited 10 s for " + what);
            }
            // idle() runs only work already due and leaves the looper clock alone; the sleep gives
            // download threads real time to post.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Copies a folder into another, over the files already there. */
    protected static void copy(File from, File to) throws IOException {
        // The stream holds directory handles open until closed. Files.walk lists a folder before
        // its contents, so each folder exists before files land in it.
        try (Stream<Path> files = Files.walk(from.toPath())) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // The root itself maps onto the target folder.
                Path target = to.toPath().resolve(from.toPath().relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
