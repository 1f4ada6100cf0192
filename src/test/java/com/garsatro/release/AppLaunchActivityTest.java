/*
 * Checks in Robolectric that the release Application sets up the SDK singletons and marks the SDK
 * as released. It also checks that the launcher activity then starts ProjectActivity with the
 * account, project id and released flag, and finishes itself.
 */
package com.garsatro.release;

import android.content.Intent;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.jsapi.APGlobalAPI;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.downloadlibrary.APDL;
import com.garsatro.release.activities.AppLaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The release app starts: the Application sets up the SDK, and the launcher opens the compiled project. */
@RunWith(RobolectricTestRunner.class)
public class AppLaunchActivityTest {

    @Test
    public void applicationSetsUpTheSdkAndTheLauncherOpensTheCompiledProject() {
        // Robolectric creates the Application before the test body runs, so the database and
        // singletons checked below must already exist before any activity starts.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        assertNotNull(com.garsatro.apdk.Application.getInstance().getDatabase());
        assertNotNull(GarsaTroAPI.getInstance());
        assertNotNull(APDL.getInstance());
        assertNotNull(APGlobalAPI.getInstance());
        assertTrue(APDK.getInstance().isReleased());

        ActivityController<AppLaunchActivity> launch = Robolectric.buildActivity(AppLaunchActivity.class).setup();

        // Robolectric records the intent passed to startActivity rather than launching
        // ProjectActivity, and getNextStartedActivity hands back that intent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProjectActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("branenor", intent.getStringExtra("account"));
        assertEquals("ruqya", intent.getStringExtra("projectId"));
        assertTrue(intent.getBooleanExtra("isReleased", false));
        // The launcher must have called finish on itself once it started the project activity.
        assertTrue(launch.get().isFinishing());
    }
}
