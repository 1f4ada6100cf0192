/*
 * Base class for URL download completion listeners. _downloadReady posts the body bytes, HTTP
 * status and content type to the given Context's main thread and calls downloadReady there.
 */
package com.garsatro.downloadlibrary;

import android.content.Context;
import android.os.Handler;

public abstract class DownloadReadyCallback {

    private Context mContext;

    /**
     * Kept only for its main looper; a null context fails only when a result arrives.
     */
    public DownloadReadyCallback(final Context context) {
        this.mContext = context;
    }

    public void _downloadReady(final byte[] data, final int httpStatus, final String content_type) {

        Handler mainHandler = new Handler(mContext.getMainLooper());

        Runnable myRunnable = new Runnable() {
            public void run() {
                downloadReady(data, httpStatus, content_type);
            }
        };
        // Returns right away; downloadReady runs later on the main thread.
        mainHandler.post(myRunnable);
    }

    public abstract void downloadReady(byte[] data, int httpStatus, String content_type);

}
