/*
 * Base class for URL download progress listeners; every report is posted to the main looper of the
 * context given at construction.
 */
package com.garsatro.downloadlibrary;

import android.content.Context;
import android.os.Handler;

public abstract class DownloadProgressCallback {
    private Context mContext;

    public DownloadProgressCallback(final Context context) {
        this.mContext = context;
    }

    /**
     * Unlike AssetProgressCallback there is no same-thread option, and a null context makes
     * getMainLooper throw.
     */
    public void _downloadProgress(final float nPercent) {
        Handler mainHandler = new Handler(mContext.getMainLooper());

        Runnable myRunnable = new Runnable() {
            public void run() {
                downloadProgress(nPercent);
            }
        };
        mainHandler.post(myRunnable);
    }

    public abstract void downloadProgress(float percentageCompleted);

}
