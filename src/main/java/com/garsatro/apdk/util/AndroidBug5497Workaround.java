package com.garsatro.apdk.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Works around Android bug 5497: in a fullscreen window, {@code adjustResize} does not resize
 * the content for the soft keyboard. While an activity is assisted, the first child of its
 * content view is resized to the visible part of the window whenever that changes.
 */
public class AndroidBug5497Workaround {
    /**
     * One workaround per activity. assistActivity checks this map, so a second call adds no second
     * layout listener.
     */
    private static final Map<Activity, AndroidBug5497Workaround> sAssisted = new WeakHashMap<>();

    private final View mChildOfContent;
    private final ViewTreeObserver.OnGlobalLayoutListener mListener;
    /**
     * Starts at 0, so the first layout pass always applies a height.
     */
    private int mUsableHeightPrevious;

    /**
     * Starts resizing the activity's content for the soft keyboard; nothing if already started.
     * @param activity The activity, with its content view set
     */
    public static void assistActivity(Activity activity) {
        if (!sAssisted.containsKey(activity)) {
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            // Without a content child there is nothing to resize and nothing is recorded, so a
            // later call can try again.
            if (content != null && content.getChildCount() > 0) {
                sAssisted.put(activity, new AndroidBug5497Workaround(content.getChildAt(0)));
            }
        }
    }

    /**
     * Stops resizing the activity's content and gives it back its full height.
     * @param activity The activity
     */
    public static void removeActivityAssistance(Activity activity) {
        AndroidBug5497Workaround workaround = sAssisted.remove(activity);
        if (workaround != null) {
            workaround.detach();
        }
    }

    private AndroidBug5497Workaround(View childOfContent) {
        mChildOfContent = childOfContent;
        mListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        };
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(mListener);
    }

    private void possiblyResizeChildOfContent() {
        Rect visible = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(visible);
        // Height of the window area left visible by the keyboard and the system bars.
        int usableHeightNow = visible.bottom - visible.top;
        // Act only when the visible height changed. requestLayout causes another global layout
        // pass, and without this check each pass would schedule the next.
        if (usableHeightNow != mUsableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            ViewGroup.LayoutParams layoutParams = mChildOfContent.getLayoutParams();
            // The threshold is a quarter of the root height. With a 2000 px root and 1100 px
            // visible, the difference is 900 > 500, so the child gets 1100 px. A 100 px difference
            // from a status bar keeps MATCH_PARENT.
            if (heightDifference > usableHeightSansKeyboard / 4) {
                // The keyboard is probably visible
                layoutParams.height = usableHeightSansKeyboard - heightDifference;
            } else {
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            mChildOfContent.requestLayout();
            mUsableHeightPrevious = usableHeightNow;
        }
    }

    /**
     * The listener is removed before the height is reset, so it cannot set a keyboard height again
     * afterwards.
     */
    private void detach() {
        mChildOfContent.getViewTreeObserver().removeOnGlobalLayoutListener(mListener);
        mChildOfContent.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        mChildOfContent.requestLayout();
    }
}
