/*
 * Runs the app end to end in Robolectric against an ApiStubServer that answers from a data folder.
 * The start helper boots that server and calls AppStart.startApp. AppStart.waitForPage then drives
 * the main looper until a page shows, the activity finishes or the time limit passes. One test
 * reads stubs/api-data and expects the home page with exactly three layers. The other two expect
 * ProjectActivity to finish with the error_loading_app toast: once when the folder holds no
 * account data, and once when an external project URL answers with something that is not a
 * project.
 */
package com.garsatro.release;

import android.content.Intent;

import com.branenor.ruqya.R;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.views.ProjectPageLayout;
import com.garsatro.apistub.ApiStubServer;
import com.garsatro.start.AppStart;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The app starts against the GarsaTro API stand-in, as the README's start runs it. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private ApiStubServer mServer;

    @After
    public void tearDown() {
        // Each test assigns mServer before its assertions, so this stops the server that test
        // started; a test that never set it would make tearDown throw on null.
        mServer.stop();
    }

    private ProjectActivity start(File data) throws Exception {
        mServer = new ApiStubServer(data, 0);
        mServer.start();
        // With an empty page id, startApp adds no pageId extra to the intent, so the activity
        // opens its launch page.
        return AppStart.startApp(mServer.getApiHost(), "");
    }

    @Test
    public void releasedAppShowsTheLaunchPageOfItsSnapshot() throws Exception {
        ProjectActivity activity = start(new File("stubs/api-data"));

        ProjectPageLayout page = AppStart.waitForPage(activity);

        assertEquals("home", page.getPageId());
        assertEquals("Ruqya", activity.getTitle().toString());
        assertEquals(new HashSet<>(Arrays.asList("banner", "welcome", "logo")), page.getLayers().keySet());
    }

    @Test
    public void projectActivityEndsWithTheErrorWhenTheServerAnswers404() throws Exception {
        // An empty accounts folder gives the server a data root but no project in it, which the
        // test name ties to a 404 answer.
        new File(mFolder.getRoot(), "accounts").mkdir();
        ProjectActivity activity = start(mFolder.getRoot());

        assertNull(AppStart.waitForPage(activity));

        assertTrue(activity.isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_loading_app),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void projectActivityEndsWithTheErrorWhenAnExternalProjectUrlAnswersNoProject() throws Exception {
        mServer = new ApiStubServer(new File("stubs/api-data"), 0);
        mServer.start();
        // the released snapshot id, a bare JSON string, is no project
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProjectActivity.class)
                .putExtra("externalprojecturi", mServer.getApiHost() + "/api/2/app/branenor/ruqya");
        // Here the intent is built by hand, so the launcher activity never runs, and the activity
        // loads the project from the external URL alone.
        ProjectActivity activity = Robolectric.buildActivity(ProjectActivity.class, intent).setup().get();

        assertNull(AppStart.waitForPage(activity));

        assertTrue(activity.isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_loading_app),
                ShadowToast.getTextOfLatestToast());
    }
}
