/*
 * Callbacks for custom font loading: one reports a single named Typeface, the other the finished
 * name-to-Typeface map.
 */
package com.garsatro.apdk.listeners;

import android.graphics.Typeface;

import java.util.EventListener;
import java.util.Map;

/**
 * Interface used when loading custom fonts
 */
public interface IProjectFontsListener extends EventListener {
    public void onFontLoaded(String name, Typeface tf);

    public void onFontsLoadingComplete(Map<String, Typeface> fontsMap);
}
