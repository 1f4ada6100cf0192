/*
 * Base class for URL download error listeners. It always delivers on the main thread of the given
 * Context and decodes the error code into an AssetError along the way.
 */
package com.garsatro.downloadlibrary;

import android.content.Context;
import android.os.Handler;

public abstract class DownloadErrorCallback {

    private Context mContext;

    /**
     * The context must be non-null, because _downloadError calls its getMainLooper.
     */
    public DownloadErrorCallback(final Context context) {
        this.mContext = context;
    }

    /**
     * Package-private; the error code is decoded inside the Runnable on the main thread, not
     * before posting.
     */
    void _downloadError(final byte[] data, final int error, final String errorMsg, final int httpStatus, final String content_type) {
        Handler mainHandler = new Handler(mContext.getMainLooper());

        Runnable myRunnable = new Runnable() {
            public void run() {
                downloadError(data, AssetError.fromValue(error), errorMsg, httpStatus, content_type);
            }
        };
        mainHandler.post(myRunnable);
    }

    public abstract void downloadError(byte[] data, AssetError error, String errorMsg, int httpStatus, String content_type);

}
