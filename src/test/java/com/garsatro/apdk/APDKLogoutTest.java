/*
 * Tests that APDK.logout removes the stored password and ids, the cached assets, the project
 * preferences and the project's database row, while keeping the email. The test opens the draft,
 * stores credentials and a preference, and waits for an asset to be prefetched so there is
 * something to clear. It then logs out and checks each store. Last, it reopens the project with
 * the server down and expects a failure rather than a cached copy.
 */
package com.garsatro.apdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.branenor.ruqya.R;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.data.AssetDao;
import com.garsatro.apdk.data.GarsaTroProjectDao;
import com.garsatro.apdk.networking.GarsaTroSession;
import com.garsatro.downloadlibrary.APDL;
import com.garsatro.start.AppStart;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * APDK.logout clears the session and the cache. Alone in its class: the SDK's singletons (APDK,
 * GarsaTroSession) keep the context of the first test of the process, and this test reads the
 * preferences they write.
 */
public class APDKLogoutTest extends ProjectTestCase {

    @Test
    public void logoutClearsCredentialsCachesProjectPreferencesAndDatabase() throws Exception {
        open(DRAFT, false);
        GarsaTroSession.getInstance().storeCredentials("owner@vendor.example", "secret", ACCOUNT, true, "mix");
        APDK.getInstance().getProjectPreferences().edit().putString("key", "value").commit();
        final String notes = AssetDao.getUniqueAssetId(ACCOUNT, AssetDao.getAsset("notes.txt", APDK.getInstance().getProject()));
        // Waiting for the prefetch means the later null check shows that logout removed the file,
        // not that the file never arrived.
        waitFor("notes.txt prefetched", () -> APDL.getInstance().getStoredAssetPath(notes, 1) != null);

        APDK.getInstance().logout();

        Context app = RuntimeEnvironment.getApplication();
        assertNull(GarsaTroSession.getInstance().getAccountId());
        // Unlike the singleton, a fresh session reads only what logout left in storage: the email
        // and nothing else.
        GarsaTroSession restarted = new GarsaTroSession(app);
        assertEquals("owner@vendor.example", restarted.getEmail());
        assertNull(restarted.getPass());
        assertNull(restarted.getAccountId());
        assertNull(restarted.getMixPanelId());
        assertNull(APDL.getInstance().getStoredAssetPath(notes, 1));
        assertTrue(app.getSharedPreferences("projectdata", Context.MODE_PRIVATE).getAll().isEmpty());
        assertNull(GarsaTroProjectDao.getProjectByRemoteId(DRAFT, false));

        // with no cached copy left, a failed download reaches the activity
        mServer.stop();
        // With the server stopped and no cache left, the activity shows no home page, finishes and
        // shows the loading error toast.
        ProjectActivity activity = open(DRAFT, false).get();
        assertNull(AppStart.findPage(activity.getWindow().getDecorView(), "home"));
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.error_loading_app), ShadowToast.getTextOfLatestToast());
    }
}
