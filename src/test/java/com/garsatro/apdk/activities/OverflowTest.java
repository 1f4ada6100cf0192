/*
 * Tests how each overflow mode sizes a page inside its layout frame. It moves through pages whose
 * masters use different modes and compares each page layout with the frame's width w and height h.
 */
package com.garsatro.apdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.garsatro.apdk.views.ProjectPageLayout;

import org.junit.Test;

/** The overflow mode of the layout frame sizes the page in it. */
public class OverflowTest extends PageTestCase {

    @Test
    public void thePageTakesTheSizeOfTheOverflowMode() {
        open(null);
        ProjectPageLayout page = go("login");
        View frame = layer("master", "frame");
        int w = frame.getWidth();
        int h = frame.getHeight();
        assertTrue(w > 0 && h > 0);
        assertEquals("fit: the frame's size", w, page.getWidth());
        assertEquals(h, page.getHeight());

        page = go("tall");
        assertEquals("crop: full width, the page's ratio", w, page.getWidth());
        // crop keeps the page's ratio at full width. The expected height of 3 × w means the tall
        // page is three times as high as it is wide, while the crop master's frame stays h high.
        assertEquals(3 * w, page.getHeight());
        assertEquals("cropped", h, layer("crop", "frame").getHeight());

        page = go("small");
        View r = layer("small", "r");
        // With no scale, the page takes layer r's own size, which is narrower than the frame.
        assertEquals("no scale: the page's own size", r.getWidth(), page.getWidth());
        assertEquals(r.getHeight(), page.getHeight());
        assertTrue(page.getWidth() < w);

        page = go("scroll");
        assertEquals("scroll vertical", w, page.getWidth());
        assertEquals(3 * w, page.getHeight());
        // The page sits in a ScrollView that can still scroll down.
        assertTrue(((ScrollView) page.getParent()).canScrollVertically(1));

        page = go("wide");
        assertEquals("scroll horizontal", h, page.getHeight());
        // The wide page keeps the frame's height and is twice as wide, inside a
        // HorizontalScrollView.
        assertEquals(2 * h, page.getWidth());
        assertTrue(((HorizontalScrollView) page.getParent()).canScrollHorizontally(1));
    }
}
