/*
 * Loads the project's TrueType font assets into Typeface objects keyed by each font's PostScript
 * name, fetching each through the project API and reading the stored file from the download
 * library. The constructor counts .ttf paths up front. startLoadingFonts then issues one asset
 * request per font, and each callback bumps a tried counter, adds the typeface on success and
 * checks for completion. Listeners get each font as it loads and then the full map once every font
 * has been tried, while a listener added after completion gets the map at once.
 */
package com.garsatro.apdk.networking;

import android.graphics.Typeface;
import android.util.Log;

import com.garsatro.apdk.listeners.IAssetListener;
import com.garsatro.apdk.listeners.IProjectFontsListener;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.Asset;
import com.garsatro.apdk.models.AssetDownloadDTO;
import com.garsatro.apdk.util.fonts.FontFileReader;
import com.garsatro.apdk.util.fonts.TTFFile;
import com.garsatro.downloadlibrary.APDL;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads the TTF fonts of a project and notifies listeners as they become available.
 *
 */
@SuppressWarnings("all")
public class FontsLoaderManager {
    private static final String TAG = "FontsLoaderManager";

    private List<Asset> mAssets;
    /**
     * Count of assets whose path ends in .ttf, compared case-insensitively; loading is complete
     * when mTried reaches it.
     */
    private int mSize;
    private int mTried;
    private boolean mCompleted;
    private Set<IProjectFontsListener> mListeners;
    private Map<String, Typeface> mResult;


    public FontsLoaderManager(GarsaTroProject project) {
        // Copying the list means later changes to the project's list do not alter which fonts are
        // counted or requested; a null list gives zero fonts.
        this.mAssets = project.getAssets() != null ? new ArrayList<>(project.getAssets()) : new LinkedList<>();
        for (Asset asset : mAssets) {
            if (asset.getPath() != null && asset.getPath().toLowerCase().endsWith(".ttf")) mSize++;
        }
        this.mTried = 0;
        this.mCompleted = false;
    }


    public void addFontListener(IProjectFontsListener listener) {
        if (listener != null) {
            if (mCompleted) {
                listener.onFontsLoadingComplete(mResult);
            } else {
                if (mListeners == null) {
                    mListeners = new HashSet<>();
                }
                mListeners.add(listener);
            }
        }
    }


    public void startLoadingFonts() {
        // The map is created here, so onFontLoaded and late listeners depend on this call having
        // run first.
        mResult = new HashMap<>();
        for (Asset asset : mAssets) {
            if (asset.getPath() != null && asset.getPath().toLowerCase().endsWith(".ttf")) {
                GarsaTroAPI.getInstance().getAsset(asset.getProject(), asset.getPath(), false, new IAssetListener() {
                    @Override
                    public void onComplete(AssetDownloadDTO assetInfo) {
                        // Counted before the outcome is checked, so failures and empty stored
                        // paths still move loading toward completion.
                        mTried = mTried + 1;

                        if (!assetInfo.isError()) {
                            final String path = APDL.getInstance().getStoredAssetPath(assetInfo.getAssetName(), assetInfo.getAssetVersion());
                            if (path != null && !path.isEmpty()) {
                                try {
                                    TTFFile ttf = FontFileReader.readTTF(path);
                                    Typeface typeface = Typeface.createFromFile(path);
                                    if (typeface != null) {
                                        onFontLoaded(ttf.getPostScriptName(), typeface);
                                    }
                                } catch (IOException ioe) {
                                    if (Log.isLoggable(TAG, Log.ERROR)) {
                                        Log.e(TAG, "Error loading font asset " + assetInfo.getAsset().getPath());
                                    }
                                }
                            }
                        }
                        onFontTried();
                    }
                });
            }
        }
        // This final check covers a project with no fonts: mSize and mTried are both zero, so
        // completion happens here without any callback.
        onFontTried();
    }


    private void onFontLoaded(String fontName, Typeface typeFace) {
        mResult.put(fontName, typeFace);

        if (mListeners != null) {
            for (IProjectFontsListener listener : mListeners) {
                listener.onFontLoaded(fontName, typeFace);
            }
        }
    }

    /** Completes the loading once every font has been tried, loaded or not. */
    private void onFontTried() {
        // Completion can be seen both by the last callback and by the call after the loop; because
        // listeners are cleared on the first notification, the second finds none and notifies no
        // one.
        if (mTried == mSize) {
            mCompleted = true;
        }

        if (mListeners != null) {
            if (mCompleted) {
                for (IProjectFontsListener listener : mListeners) {
                    listener.onFontsLoadingComplete(mResult);
                }

                mListeners.clear();
                mListeners = null;
                mAssets.clear();
                mAssets = null;
            }
        }
    }

}
