/*
 * Opens the launch page and checks how it is hosted: the master page layout sits under the section
 * fragment, and the page is nested inside the master's layout-layer frame. It also checks the
 * project's background, orientation and status-bar settings and the prefetch progress bar. It then
 * moves to the info and empty pages to see the fullscreen flag follow each master and the
 * missing-layout view appear. It ends by checking that a generated default master does not equal a
 * real page.
 */
package com.garsatro.apdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.R;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.ProjectPage;
import com.garsatro.apdk.views.ProjectMasterPageLayout;
import com.garsatro.apdk.views.ProjectPageLayout;
import com.garsatro.apdk.views.layers.APLayoutLayer;

import org.junit.Test;

/** A page shows in its master page's layout frame, with the project's and the master's settings. */
public class ShowPageTest extends PageTestCase {

    private boolean fullscreen() {
        // Tests only the FLAG_FULLSCREEN bit of the window flags, so other flags set on the window
        // do not affect the result.
        return (mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void launchPageShowsInsideItsMasterWithTheProjectSettings() {
        ProjectPageLayout home = open(null);

        ProjectMasterPageLayout master = find(mActivity.findViewById(R.id.section_fragment), ProjectMasterPageLayout.class);
        assertEquals("master", master.getPageId());
        assertTrue(master.getLayers().get("frame") instanceof APLayoutLayer);
        View frame = master.getLayers().get("frame").getView();
        assertTrue("home is in the layout frame", isInside(home, frame));
        assertEquals(Color.rgb(0, 128, 0), ((ColorDrawable) home.getBackground()).getColor());
        assertTrue(home.getLayers().containsKey("title"));

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, mActivity.getRequestedOrientation());
        assertFalse("the master shows the status bar", fullscreen());
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.missing_layout).getVisibility());

        ProgressBar progress = (ProgressBar) mActivity.findViewById(R.id.progressbar);
        // Polls until both prefetched items count as done; the bar then reports 2 of a maximum of
        // 2 and has been hidden.
        runUntil("the prefetch", () -> progress.getProgress() == 2);
        assertEquals(2, progress.getMax());
        assertEquals(View.INVISIBLE, progress.getVisibility());

        go("info");
        assertTrue("the crop master hides the status bar", fullscreen());

        go("empty");
        assertFalse(fullscreen());
        // On the empty page, fullscreen is off again and the missing-layout placeholder becomes
        // visible.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.missing_layout).getVisibility());

        // the default master of a page without one has no page id, and is no other page
        GarsaTroProject project = APDK.getInstance().getProject();
        ProjectPage defaultMaster = ProjectPage.createDefaultMasterPage(mActivity, project, 320, 480, 480, 320);
        assertFalse(defaultMaster.equals(project.getPageById("home")));
    }

    private static boolean isInside(View view, View ancestor) {
        // Walks up the parent chain from view. The loop stops as soon as a parent is not a View,
        // such as a view root or null, so a detached view or one on another branch yields false.
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            if (v == ancestor) {
                return true;
            }
        }
        return false;
    }
}
