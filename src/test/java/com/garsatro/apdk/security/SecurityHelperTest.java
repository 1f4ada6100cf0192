/*
 * Opens the draft project and checks the auth rules for the section whose key is "member", stored
 * in the project preferences. Showing page "vault" lands on "login" until setIsAuthenticated marks
 * the key. When a lifetime is passed, the key holds an expiry time in milliseconds; once that time
 * has passed, the next check sends the user to the login page again and removes the key.
 */
package com.garsatro.apdk.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.ProjectTestCase;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.start.AppStart;

import org.junit.Test;

/** A section with an auth key shows its auth page until the key is authenticated, and again once it expires. */
public class SecurityHelperTest extends ProjectTestCase {

    @Test
    public void aSectionShowsItsAuthPageUntilAuthenticatedAndAgainOnceExpired() throws Exception {
        ProjectActivity activity = open(DRAFT, false).get();
        SharedPreferences prefs = APDK.getInstance().getProjectPreferences();
        SecurityHelper security = SecurityHelper.getInstance();
        assertEquals("login", show(activity, "vault"));

        // A lifetime of 0 is enough for the vault page to show on the next visit.
        security.setIsAuthenticated(prefs, "member", true, 0);
        assertEquals("vault", show(activity, "vault"));

        long now = System.currentTimeMillis();
        security.setIsAuthenticated(prefs, "member", true, 60);
        // A lifetime of 60 s is stored as now plus 60000 ms. The 5 s margin allows for the time
        // between reading now and the call.
        assertTrue(Math.abs(prefs.getLong("member", 0) - (now + 60000)) < 5000);
        assertTrue(security.isAuthenticated(prefs, "member"));

        // Writing a time one second in the past makes the stored key expired.
        prefs.edit().putLong("member", now - 1000).commit();
        assertEquals("login", show(activity, "vault"));
        // The expired check both sends the user to the login page and removes the key from the
        // preferences.
        assertFalse(prefs.contains("member"));

        security.setIsAuthenticated(prefs, "member", true, 0);
        // Passing false removes the key, even right after it was set.
        security.setIsAuthenticated(prefs, "member", false, 0);
        assertFalse(security.isAuthenticated(prefs, "member"));
        assertFalse(prefs.contains("member"));
    }

    /** Opens a page as the app's navigation does and answers the page shown. */
    private static String show(ProjectActivity activity, String pageId) throws Exception {
        activity.showPageId(pageId, 0, 0, true, false);
        // waitForPage returns the page that ends up showing, which may be the auth page instead of
        // the one requested.
        return AppStart.waitForPage(activity).getPageId();
    }
}
