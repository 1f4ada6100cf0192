package com.garsatro.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.apdk.networking.GarsaTroSession;
import com.garsatro.apdk.views.ProjectPageLayout;
import com.garsatro.apdk.views.layers.APLayer;
import com.garsatro.apistub.ApiStubServer;
import com.garsatro.release.activities.AppLaunchActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on this machine: Robolectric is its Android host and the GarsaTro API stand-in
 * its server. Starts the stand-in, then runs the Application, the launcher activity and the
 * activity it starts, as Android would, until the launch page shows or an error ends the activity;
 * prints what the screen shows and saves a screenshot.
 * <p>
 * Arguments: [data folder (default stubs/api-data)] [page id to open]
 */
public final class AppStart {

    private static final long TIMEOUT_MS = 60000;

    /* The sandbox loads its own copy of this class: the values cross over as system properties. */
    private static final String API_HOST = "start.apiHost";
    private static final String PAGE_ID = "start.pageId";

    /**
     * Starts the API stand-in and the app.
     *
     * @param args optional data folder and page id
     */
    public static void main(String[] args) throws Exception {
        // A relative folder resolves against the working directory, so the default needs the start
        // run from the folder that holds stubs.
        ApiStubServer server = new ApiStubServer(new File(args.length > 0 ? args[0] : "stubs/api-data"), 0);
        server.start();
        // These must be set before Host runs below, because Host reads them when its test starts.
        System.setProperty(API_HOST, server.getApiHost());
        System.setProperty(PAGE_ID, args.length > 1 ? args[1] : "");
        // Running Host through JUnit lets Robolectric's runner load it in the sandbox with the
        // Android classes; calling it directly would not.
        Result result = new JUnitCore().run(Host.class);
        result.getFailures().forEach(f -> System.out.println("Start failed: " + f.getTrace()));
        server.stop();
        // System.exit ends the JVM even if server or sandbox threads are still alive, and gives 1
        // on any failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs inside Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {

        /** The host's part: start the activities, run the main looper, report. */
        @Test
        public void run() throws Exception {
            ProjectActivity activity = startApp(System.getProperty(API_HOST), System.getProperty(PAGE_ID));
            ProjectPageLayout page = waitForPage(activity);
            // Runs two more seconds of queued main-looper work before positions are read and the
            // screenshot is taken.
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);

            if (page == null) {
                System.out.println("No page shown. " + (activity.isFinishing()
                        ? "The activity ended with: " + ShadowToast.getTextOfLatestToast()
                        : "Timed out."));
            } else {
                System.out.println("Project: " + activity.getTitle());
                System.out.println("Page: " + page.getPageId());
                for (APLayer layer : page.getLayers().values()) {
                    View v = layer.getView();
                    System.out.println("  layer " + layer.getLayerDataSource().getId() + " "
                            + layer.getLayerDataSource().getType() + " at " + v.getLeft() + "," + v.getTop()
                            + " size " + v.getWidth() + "x" + v.getHeight());
                }
            }
            // The screenshot is taken whether or not a page showed.
            screenshot(activity, new File("target/screenshot.png"));
        }
    }

    /**
     * Points the app at the API host, then starts the launcher activity and the activity it starts.
     *
     * @param apiHost the API host, e.g. http://127.0.0.1:PORT
     * @param pageId  a page to open, or "" for the launch page
     * @return the started ProjectActivity
     */
    public static ProjectActivity startApp(String apiHost, String pageId) {
        GarsaTroSession session = GarsaTroSession.getInstance();
        session.setDevMode(true);
        session.setApiHost(apiHost);
        // Both the session and the API client get the host, and both before the launcher is built
        // below.
        GarsaTroAPI.getInstance().setApiHost(apiHost);

        Robolectric.buildActivity(AppLaunchActivity.class).setup();
        // Robolectric only records this intent, so the project activity is built from it by hand;
        // the intent is null if the launcher started nothing.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // pageId must not be null.
        if (!pageId.isEmpty())
            intent.putExtra("pageId", pageId);
        return Robolectric.buildActivity(ProjectActivity.class, intent).setup().get();
    }

    /**
     * Runs the main looper until the activity's current page shows or the activity ends.
     *
     * @param activity the ProjectActivity
     * @return the layout of the page shown, or null
     */
    public static ProjectPageLayout waitForPage(ProjectActivity activity) throws InterruptedException {
        // The deadline is wall-clock time, while the looper below runs on Robolectric's own clock.
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        ProjectPageLayout page = null;
        while (!activity.isFinishing() && page == null && System.currentTimeMillis() < deadline) {
            // Each round moves the paused main looper 100 ms on and runs what falls due; the real
            // 20 ms sleep lets background threads post their results. At least 20 ms per round
            // gives at most 3000 rounds in 60 s.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            // The current page id is read afresh each round, as it may change while loading.
            page = findPage(activity.getWindow().getDecorView(), activity.getCurrentPageId());
        }
        return page;
    }

    /**
     * Finds the layout of a page in a view tree.
     *
     * @param view   the root of the tree
     * @param pageId the page's id
     * @return its layout, or null
     */
    public static ProjectPageLayout findPage(View view, String pageId) {
        // A null page id matches no layout, so the wait lasts until the activity ends or time runs
        // out.
        if (view instanceof ProjectPageLayout && pageId != null
                && pageId.equals(((ProjectPageLayout) view).getPageId()))
            return (ProjectPageLayout) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth first: the first match in child order wins.
            for (int i = 0; i < group.getChildCount(); i++) {
                ProjectPageLayout found = findPage(group.getChildAt(i), pageId);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // At least 1 by 1, since createBitmap throws on a zero width or height, as a decor view
        // that was never laid out has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
