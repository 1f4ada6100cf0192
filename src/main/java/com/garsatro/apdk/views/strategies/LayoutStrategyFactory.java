/*
 * Lazily creates one shared LegacyLayoutStrategy on the first request and returns that same object
 * on every later call.
 */
package com.garsatro.apdk.views.strategies;

import android.support.annotation.NonNull;

public class LayoutStrategyFactory {

    private static LayoutStrategy strategy;

    @NonNull
    public static LayoutStrategy getLayoutStrategy() {
        // This path only ever builds the legacy strategy, never StretchLayoutStrategy.
        if(strategy == null) {
            strategy = new LegacyLayoutStrategy();
        }

        return strategy;
    }
}
