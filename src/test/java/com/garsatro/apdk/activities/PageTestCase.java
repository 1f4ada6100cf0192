package com.garsatro.apdk.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.garsatro.apdk.ProjectTestCase;
import com.garsatro.apdk.views.ProjectPageLayout;
import com.garsatro.apdk.views.layers.APLayer;
import com.garsatro.start.AppStart;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Runs the app on the page-engine test project, the working draft {@link #PAGES} of
 * src/test/resources/pages served beside the other test projects. Masters: "master" (status bar,
 * layout frame "frame" scaled to fit), "crop", "noscale", "vscroll", "hscroll" (one overflow mode each,
 * no status bar) and the overlay master "sheet". Section "book" (curl pager): "home", "p2" (web layer
 * "p2web" unloaded on leave). Section "leaves" (single pages): "info", "empty", the overflow pages "tall",
 * "small", "scroll" and "wide", "gestures" (hotspot "pad", a JS action per gesture), "actions" (a hotspot
 * per handler, image "pic", web layer "web"), "auto" (moves in to "info"), the overlay "popup" and "login".
 */
public abstract class PageTestCase extends ProjectTestCase {
    protected static final String PAGES = "pages";

    protected ActivityController<ProjectActivity> mController;
    protected ProjectActivity mActivity;

    @Before
    public void addPagesProject() throws IOException {
        // JUnit runs the superclass's @Before first, so mData already holds the served data when
        // the pages project joins it.
        copy(new File("src/test/resources/pages"), mData);
    }

    /** Opens the project at a page (null: the launch page) and waits for the page to show. */
    protected ProjectPageLayout open(String pageId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProjectActivity.class)
                .putExtra("account", ACCOUNT).putExtra("projectId", PAGES).putExtra("isReleased", false);
        if (pageId != null) {
            intent.putExtra("pageId", pageId);
        }
        mController = Robolectric.buildActivity(ProjectActivity.class, intent).setup();
        mActivity = mController.get();
        // Without a page id the activity starts at the launch page, "home".
        return shows(pageId != null ? pageId : "home");
    }

    /** Shows a page as a page link does (added to the back stack), waits for it and answers its layout. */
    protected ProjectPageLayout go(String pageId) {
        mActivity.showPageId(pageId, 0, 0, true, false);
        ProjectPageLayout page = shows(pageId);
        // 100 ms of looper time lets work delayed just after the switch run before the test acts.
        idleFor(100);
        return page;
    }

    /** Waits until the page is the current one and on screen, and answers its layout. */
    protected ProjectPageLayout shows(final String pageId) {
        // Both are checked, so the wait ends only with the layout on screen, not on the id alone.
        runUntil("page " + pageId, () -> pageId.equals(mActivity.getCurrentPageId()) && page(pageId) != null);
        return page(pageId);
    }

    /** The layout of a page on screen, or null. */
    protected ProjectPageLayout page(String pageId) {
        return AppStart.findPage(mActivity.getWindow().getDecorView(), pageId);
    }

    /** The view of a layer of a page on screen. */
    protected View layer(String pageId, String layerId) {
        ProjectPageLayout page = page(pageId);
        assertNotNull("page " + pageId, page);
        APLayer layer = page.getLayers().get(layerId);
        assertNotNull("layer " + layerId, layer);
        return layer.getView();
    }

    /** Taps a view, as a finger would. */
    protected static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Both events share down time t; (10, 10) is in the view's own coordinates, near its
        // top-left corner.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
    }

    /** Swipes over a view from (x, y) by (dx, dy) in 20 ms. */
    protected static void swipe(View view, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The move lies halfway, 10 ms in; the up event ends the swipe at 20 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle();
    }

    /** Where the last animation of a view starts: its {x, y} offset, in % of the view's size. */
    protected static float[] animationStart(View view) {
        List<Animation> animations = shadowOf(view).getAnimations();
        assertFalse("animated", animations.isEmpty());
        Animation animation = animations.get(animations.size() - 1);
        // With a 100 × 100 view and parent, a relative translation reads directly as a percentage:
        // -100 is one full size away.
        animation.initialize(100, 100, 100, 100);
        animation.setStartTime(0);
        Transformation transformation = new Transformation();
        // Time 0 with start time 0 gives the animation's first frame.
        animation.getTransformation(0, transformation);
        float[] matrix = new float[9];
        transformation.getMatrix().getValues(matrix);
        return new float[]{matrix[Matrix.MTRANS_X], matrix[Matrix.MTRANS_Y]};
    }

    /** Finds the first view of a class in a view tree. */
    protected static <T extends View> T find(View view, Class<T> type) {
        // Depth first, the view before its children; null when none matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on by this many milliseconds. */
    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the main looper, letting its clock run on so that delayed work and animations end, until the
     * condition holds (10 s at most).
     */
    protected static void runUntil(String what, Callable<Boolean> condition) {
        // The deadline is wall time; each pass moves the looper clock 50 ms but sleeps only 5 ms,
        // so looper time runs far ahead.
        long deadline = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > deadline) {
                    fail("waited 10 s for " + what);
                }
                idleFor(50);
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
