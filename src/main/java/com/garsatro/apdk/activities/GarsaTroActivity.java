package com.garsatro.apdk.activities;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's activities: an AppCompat activity that knows whether it is visible.
 */
public abstract class GarsaTroActivity extends AppCompatActivity {
    private boolean mIsVisible;

    @Override
    protected void onResume() {
        super.onResume();
        mIsVisible = true;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause and set after super.onResume, so isVisible is false during
        // both super calls.
        mIsVisible = false;
        super.onPause();
    }

    /**
     * @return Whether the activity is in the foreground (between onResume and onPause)
     */
    public boolean isVisible() {
        return mIsVisible;
    }
}
