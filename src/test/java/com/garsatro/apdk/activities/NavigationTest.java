/*
 * Tests page navigation in ProjectActivity on the pages project: how deep the back stack goes,
 * overlay pages and the refresh menu. Each test opens the project at its launch page through
 * PageTestCase and moves with go, back or taps. It runs the main looper and its clock so that page
 * changes, animations and delayed removals finish before the checks.
 */
package com.garsatro.apdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;

import com.garsatro.apdk.R;
import com.garsatro.apdk.views.ProjectMasterPageOverlayLayout;
import com.garsatro.apdk.views.layers.APLayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Back, overlays and the refresh menu (section authentication: SecurityHelperTest). */
public class NavigationTest extends PageTestCase {

    /**
     * Presses back and waits until the expected page is current and on screen.
     */
    private void back(String expectedPageId) {
        mActivity.onBackPressed();
        shows(expectedPageId);
    }

    @Test
    public void backGoesThroughTheLastFivePages() {
        open(null);
        for (String pageId : new String[]{"info", "empty", "login", "tall", "small"}) {
            go(pageId);
        }
        // Six pages were shown, home plus five, but only the last five stay reachable, so back
        // stops at info.
        back("tall");
        back("login");
        back("empty");
        back("info");
        assertFalse(mActivity.isFinishing());
        // Home fell off the back stack, so this last back finishes the activity.
        mActivity.onBackPressed();
        assertTrue("home fell off the back stack", mActivity.isFinishing());
    }

    @Test
    public void anOverlayPageEntersOverThePageAndLeavesOnApBackOrBack() {
        open(null);
        go("popup");
        ProjectMasterPageOverlayLayout overlay = find(mActivity.getWindow().getDecorView(), ProjectMasterPageOverlayLayout.class);
        assertEquals("sheet", overlay.getPageId());
        // animationStart sizes the animation to 100 by 100, so -100 means the overlay starts one
        // full height above its place.
        assertEquals("slides in from the top", -100f, animationStart(overlay)[1], 0.1f);
        assertNotNull("home stays under the overlay", page("home"));
        APLayer popweb = page("popup").getLayers().get("popweb");
        ShadowWebView web = shadowOf(find(popweb.getView(), WebView.class));
        assertNotNull("the overlay's layers entered", web.getLastLoadDataWithBaseURL());

        // The pause and resume check that the overlay's layers register again for property
        // broadcasts. The broadcast then has to hide popweb.
        mController.pause().resume();
        Intent hide = new Intent("com.garsatro.apdk.APLAYER_CHANGE_PROPERTIES").putExtra("layerId", "popweb")
                .putExtra("visible", false);
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(hide);
        idle();
        assertEquals("the overlay's layers listen again after a pause", View.INVISIBLE, popweb.getView().getVisibility());

        // Tapping close returns to home. The exit animation starts at no offset, and the web layer
        // is blanked.
        tap(layer("popup", "close"));
        assertEquals("home", mActivity.getCurrentPageId());
        assertEquals("slides out to the top", 0f, animationStart(overlay)[1], 0.1f);
        assertEquals("the overlay's layers left", "about:blank", web.getLastLoadedUrl());
        // The overlay leaves the view tree only after its exit has run, so the clock is run on by
        // a second before the check.
        idleFor(1000);
        assertNull("the overlay is gone", find(mActivity.getWindow().getDecorView(), ProjectMasterPageOverlayLayout.class));
        assertNull("its layers are released", popweb.getView());

        go("popup");
        back("home");
        assertFalse(mActivity.isFinishing());
        idleFor(1000);
        assertNull(find(mActivity.getWindow().getDecorView(), ProjectMasterPageOverlayLayout.class));

        // A page shown from inside an overlay must stay current after the overlay's delayed
        // removal has run.
        go("popup");
        go("info");
        idleFor(1000);
        assertEquals("a page shown from an overlay stays the current page", "info", mActivity.getCurrentPageId());
    }

    @Test
    public void theRefreshMenuReloadsTheProject() throws Exception {
        String data = "accounts/" + ACCOUNT + "/projects/" + PAGES + "/wd/any.json";
        open(null);
        assertEquals("Pages", mActivity.getTitle().toString());
        String json = new String(Files.readAllBytes(new File(mData, data).toPath()), StandardCharsets.UTF_8);
        // The project's name changes only in the served data, so the title shows it only once the
        // refresh menu has reloaded the project.
        write(data, json.replace("\"name\": \"Pages\"", "\"name\": \"Pages 2\""));

        assertTrue(shadowOf(mActivity).clickMenuItem(R.id.menu_refresh));
        runUntil("the reloaded project", () -> "Pages 2".equals(mActivity.getTitle().toString()));
        shows("home");
    }
}
