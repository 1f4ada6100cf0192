/* Stand-in for GoogleAnalytics of Google Play services Analytics (the served 8.4.0 does not load
 * beside play-services-location 21). Nothing is sent: trackers keep their hits. */
package com.google.android.gms.analytics;

import android.content.Context;

/** Makes trackers. */
public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private int mLocalDispatchPeriod;

    private GoogleAnalytics() {
    }

    /** Get the instance of this app. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /** Set how often, in seconds, kept hits would be dispatched. */
    public void setLocalDispatchPeriod(int seconds) {
        // Only stored here: this stub never dispatches hits, unlike Google Analytics.
        mLocalDispatchPeriod = seconds;
    }

    /** Make a tracker for a property, e.g. "UA-00000000-1". */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
