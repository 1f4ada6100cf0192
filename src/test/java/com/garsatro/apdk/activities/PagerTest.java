/*
 * Drives the launch project's master layout through its two-page pager: it opens the home page,
 * swipes to the second page and back, and checks that the second page's web layer loads content
 * only once entered and is reset once left. A final move to the info page checks that that
 * master's frame holds no pager.
 */
package com.garsatro.apdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/** A section of several pages is a pager: swiping enters and leaves its pages. */
public class PagerTest extends PageTestCase {

    /** Swipes the pager to the left (next page) or to the right. */
    private void swipe(ViewPager pager, boolean toNext) {
        // toNext picks the start x (280 or 40) and a horizontal delta of -240 or 240; the other
        // two values, 200 and 0, stay fixed for both directions.
        swipe(pager, toNext ? 280 : 40, 200, toNext ? -240 : 240, 0);
        // Gives the swipe 1000 ms to settle, so the page enter and leave work has run before the
        // caller asserts.
        idleFor(1000);
    }

    private ShadowWebView p2web() {
        return shadowOf(find(layer("p2", "p2web"), WebView.class));
    }

    @Test
    public void swipingEntersAndLeavesThePagesOfACurlSection() {
        open(null);
        ViewPager pager = find(layer("master", "frame"), ViewPager.class);
        assertEquals(2, pager.getAdapter().getCount());
        // Null before the first swipe shows that the second page's content is loaded only when
        // that page is entered, not when the pager is built.
        assertNull("p2 is not entered yet", p2web().getLastLoadDataWithBaseURL());

        swipe(pager, true);
        shows("p2");
        assertEquals(1, pager.getCurrentItem());
        assertNotNull("p2 entered", p2web().getLastLoadDataWithBaseURL());
        assertTrue("curl: the page turning away fades", page("home").getAlpha() < 1f);

        swipe(pager, false);
        shows("home");
        assertEquals("p2 left", "about:blank", p2web().getLastLoadedUrl());

        go("info");
        assertNull("style d: one page", find(layer("crop", "frame"), ViewPager.class));
    }
}
