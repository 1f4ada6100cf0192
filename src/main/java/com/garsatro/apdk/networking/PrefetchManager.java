/*
 * Downloads a list of assets ahead of use through the download library and reports start, progress
 * and completion to listeners. startPrefetching queues each asset with a success and an error
 * callback. Both callbacks count the asset as answered and call reportPrefetchProgress, which
 * notifies listeners. Once every asset has answered, it marks the manager complete and releases
 * its lists. Aborting only stops further assets from being queued, and requests already queued
 * still report.
 */
package com.garsatro.apdk.networking;

import android.support.annotation.Nullable;
import android.util.Log;

import com.garsatro.apdk.Application;
import com.garsatro.apdk.data.AssetDao;
import com.garsatro.apdk.listeners.IPrefetchListener;
import com.garsatro.apdk.models.Asset;
import com.garsatro.downloadlibrary.APDL;
import com.garsatro.downloadlibrary.AssetError;
import com.garsatro.downloadlibrary.AssetErrorCallback;
import com.garsatro.downloadlibrary.AssetReadyCallback;
import com.garsatro.downloadlibrary.AssetStatus;
import com.garsatro.downloadlibrary.HttpMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PrefetchManager {
    private static final String TAG = "PrefetchManager";

    private List<Asset> mAssets;
    private int mSize;
    private int mPrefetched;
    private boolean mInProgress;
    private boolean mCompleted;
    private boolean mAbort;
    private Set<IPrefetchListener> mProgressListeners;


    public PrefetchManager(@NotNull List<Asset> assets)
    {
        // Copied so later changes to the caller's list do not affect the count held in mSize.
        this.mAssets = new ArrayList<>(assets);
        this.mSize = mAssets.size();
        this.mPrefetched = 0;
        this.mInProgress = false;
        this.mCompleted = false;
        this.mAbort = false;

        // An empty list is complete at once, so listeners added later get onComplete immediately
        // and startPrefetching does nothing.
        if (mSize == 0) {
            mCompleted = true;
        }
    }


    public void addPrefetchProgressListener(@Nullable IPrefetchListener progressListener)
    {
        if (progressListener != null) {
            if (mCompleted && !mAbort) {
                progressListener.onComplete();
            } else {
                if (mProgressListeners == null) {
                    mProgressListeners = new HashSet<>();
                }

                mProgressListeners.add(progressListener);

                // A listener that joins mid-run is caught up with onStart and the current count,
                // for example onProgress(3, 10) after three of ten assets have answered.
                if (mInProgress) {
                    progressListener.onStart();
                    progressListener.onProgress(mPrefetched, mSize);
                }
            }
        }
    }


    public void startPrefetching()
    {
        // Nothing is queued once complete, after an abort, or for an empty list, so a second call
        // after completion does nothing.
        if (!mCompleted && !mAbort && mSize != 0) {
            mInProgress = true;
            reportPrefetchProgress();

            for (final Asset asset : mAssets) {
                // The abort flag is checked before each asset, so aborting during the loop stops
                // further queuing; the flag is cleared only when all assets have answered.
                if (!mAbort) {
                    String uri = asset.getDownloadPath();
                    String assetName = AssetDao.getUniqueAssetId(asset.getProject().getAccountId(), asset);

                    APDL.getInstance().prefetchAsset(assetName, asset.getVersion(), uri, HttpMethod.HTTP_GET,
                            new AssetReadyCallback(Application.getInstance(), false) {
                                @Override
                                public void assetReady(int assetQueueId, String assetName, int version, byte[] data,
                                                       AssetStatus status, int httpStatus, String contentType) {
                                    // Success and error both count toward mPrefetched, so
                                    // completion means every asset answered, not that every
                                    // download succeeded.
                                    mPrefetched += 1;

                                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                                        Log.v(TAG, "Pre-fetched asset: " + asset.getPath());
                                    }

                                    reportPrefetchProgress();
                                }
                            }, new AssetErrorCallback(Application.getInstance(), false) {
                        @Override
                        public void assetError(int assetQueueId, String assetName, int version, byte[] data, AssetError error,
                                               String errorMessage, int httpStatus, String contentType) {
                            if (Log.isLoggable(TAG, Log.ERROR)) {
                                Log.e(TAG, "Error prefetching asset " + asset.getPath());
                            }
                            mPrefetched += 1;
                            reportPrefetchProgress();
                        }
                    });
                } else {
                    break;
                }
            }
        }
    }


    public void abortPrefetching() {
        mAbort = true;
    }


    private void reportPrefetchProgress()
    {
        if (mProgressListeners != null) {
            // The count is zero only on the call from startPrefetching, so onStart fires there and
            // onProgress fires for each later answer.
            if (mPrefetched == 0) {
                for (IPrefetchListener listener : mProgressListeners) {
                    listener.onStart();
                }
            }

            if (mPrefetched > 0) {
                for (IPrefetchListener listener : mProgressListeners) {
                    listener.onProgress(mPrefetched, mSize);
                }
            }

            // With three assets, the third answer brings the count to 3 of 3: listeners get
            // onProgress(3, 3), then onComplete, and the listener set and asset list are released.
            if (mPrefetched == mSize) {
                mInProgress = false;
                mCompleted = true;
                mAbort = false;

                for (IPrefetchListener listener : mProgressListeners) {
                    listener.onComplete();
                }

                mProgressListeners.clear();
                mProgressListeners = null;
                mAssets.clear();
                mAssets = null;
            }
        } else if (mPrefetched == mSize) {
            // no listener to tell: the prefetch is still complete
            mInProgress = false;
            mCompleted = true;
            mAbort = false;
            mAssets.clear();
            mAssets = null;
        }
    }

}
