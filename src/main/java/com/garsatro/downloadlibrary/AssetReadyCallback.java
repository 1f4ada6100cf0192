package com.garsatro.downloadlibrary;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

public abstract class AssetReadyCallback {
    /**
     * Must stay within 23 characters. Log.isLoggable throws on longer tags on older Android
     * releases.
     */
    private static final String TAG = "AssetReadyCallback";

    private boolean mUseSameThread = true;
    private Context mContext = null;

    public AssetReadyCallback() {
        mUseSameThread = true;
        mContext = null;
    }

    /**
     * A null context forces same-thread delivery whatever useSameThread says, because posting
     * needs a main looper.
     */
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
     * @param assetName   The unique name of the asset, as requested
     * @param fingerprint Fingerprint for the requested asset
     * @param data        The bytes loaded, or null
     * @param status      An integer representing the AssetStatus
     * @see #assetReady(int, String, int, byte[], AssetStatus, int, String)
     */
    public void _assetReady(final int queueId, final String assetName, final int fingerprint, final byte[] data, int status, int httpStatus, String contentType) {

        // Logs only when DEBUG is enabled for this tag.
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Asset '" + assetName + "' (" + fingerprint
                    + ") is ready.");
        }

        // Converted once, before dispatch, so both paths see the same status. Unknown codes arrive
        // as STATUS_FAILED.
        final AssetStatus finalStatus = AssetStatus.fromValue(status);
        if (mUseSameThread) {
            assetReady(queueId, assetName, fingerprint, data, finalStatus, httpStatus, contentType);
        } else {
            // assetReady runs later on the main thread, after _assetReady has returned. The data
            // array itself is handed over, not copied here.
            Handler mainHandler = new Handler(mContext.getMainLooper());

            Runnable myRunnable = new Runnable() {
                public void run() {
                    assetReady(queueId, assetName, fingerprint, data, finalStatus, httpStatus, contentType);
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    /**
     * Method to be implemented by users of this library.
     * Called when an asset is ready.
     *
     * @param assetName   The unique name of the asset, as requested
     * @param fingerprint The fingerprint for the asset
     * @param data        The bytes loaded, or null
     * @param status      An AssetStatus enum
     */
    public abstract void assetReady(int queueId,
                                    String assetName,
                                    int fingerprint,
                                    byte[] data,
                                    AssetStatus status, int httpStatus, String contentType);

}
