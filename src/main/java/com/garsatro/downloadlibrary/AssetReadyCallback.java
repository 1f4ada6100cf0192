package com.garsatro.downloadlibrary;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

public abstract class AssetReadyCallback {
    private static final String TAG = "AssetReadyCallback";

    private boolean mUseSameThread = true;
    private Context mContext = null;

    public AssetReadyCallback() {
        mUseSameThread = true;
        mContext = null;
    }

    public AssetReadyCallback(final Context pContext, boolean useSameThread) {
        if (pContext == null) {
            mContext = null;
            mUseSameThread = true;
        } else {
            this.mContext = pContext;
            mUseSameThread = useSameThread;
        }
    }

    /**
     * Method called by the native library when a previously requested asset is ready.
     *
     * @param url         The url for the asset
     * @param fingerprint Fingerprint for the requested asset
     * @param data        The bytes loaded, or null
     * @param status      An integer representing the AssetStatus
     * @see #assetReady(int, String, int, byte[], AssetStatus, int, String)
     */
    public void _assetReady(final int queueId, final String url, final int fingerprint, final byte[] data, int status, int httpStatus, String content_encoding) {

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Asset '" + url + "' (" + fingerprint
                    + ") is ready.");
        }

        final AssetStatus finalStatus = AssetStatus.fromValue(status);
        if (mUseSameThread) {
            assetReady(queueId, url, fingerprint, data, finalStatus, httpStatus, content_encoding);
        } else {
            Handler mainHandler = new Handler(mContext.getMainLooper());

            Runnable myRunnable = new Runnable() {
                public void run() {
                    assetReady(queueId, url, fingerprint, data, finalStatus, httpStatus, content_encoding);
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    /**
     * Method to be implemented by users of this library.
     * Called when an asset is ready.
     *
     * @param url         The url for the asset
     * @param fingerprint The fingerprint for the asset
     * @param data        The bytes loaded, or null
     * @param status      An AssetStatus enum
     */
    public abstract void assetReady(int queueId,
                                    String url,
                                    int fingerprint,
                                    byte[] data,
                                    AssetStatus status, int httpStatus, String content_encoding);

}
