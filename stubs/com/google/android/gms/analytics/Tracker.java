/* Stand-in for Tracker of Google Play services Analytics (the served 8.4.0 does not load beside
 * play-services-location 21). Nothing is sent: the hits are kept. */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Sends hits to one property. */
public class Tracker {

    private final Map<String, String> mParams = new HashMap<>();
    private final List<Map<String, String>> mHits = new ArrayList<>();
    private static final List<Map<String, String>> sAllHits = new ArrayList<>();

    Tracker(String trackingId) {
        mParams.put("&tid", trackingId);
    }

    /** Set the screen name sent with the following hits. */
    public void setScreenName(String screenName) {
        mParams.put("&cd", screenName);
    }

    /** Send a hit made by a {@link HitBuilders} builder, with the tracker's parameters. */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(mParams);
        hit.putAll(params);
        mHits.add(hit);
        synchronized (sAllHits) {
            sAllHits.add(hit);
        }
    }

    /** Get the hits sent so far by every tracker of this process, oldest first (each has its "&tid"). */
    public static List<Map<String, String>> getAllHits() {
        synchronized (sAllHits) {
            return new ArrayList<>(sAllHits);
        }
    }
}
