/* Stand-in for HitBuilders of Google Play services Analytics (the served 8.4.0 does not load
 * beside play-services-location 21): the builders make the hit parameters as GA does. */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Builders of hits. */
public class HitBuilders {

    /** Builds a screen view hit. */
    public static class ScreenViewBuilder {

        /** Build the hit parameters. */
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }

    /** Builds an event hit. */
    public static class EventBuilder {

        private final Map<String, String> mHit = new HashMap<>();

        /** Start an event hit. */
        public EventBuilder() {
            mHit.put("&t", "event");
        }

        /** Set the event category. */
        public EventBuilder setCategory(String category) {
            mHit.put("&ec", category);
            return this;
        }

        /** Set the event action. */
        public EventBuilder setAction(String action) {
            mHit.put("&ea", action);
            return this;
        }

        /** Set the event label. */
        public EventBuilder setLabel(String label) {
            mHit.put("&el", label);
            return this;
        }

        /** Build the hit parameters. */
        public Map<String, String> build() {
            return new HashMap<>(mHit);
        }
    }
}
