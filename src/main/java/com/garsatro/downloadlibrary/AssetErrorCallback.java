/*
 * Base class for asset error listeners. _assetError decodes the raw error code into an AssetError,
 * then calls the subclass's assetError. That call happens directly on the calling thread, or, when
 * a Context was given and same-thread delivery was turned off, it is posted to that context's main
 * looper.
 */
package com.garsatro.downloadlibrary;

import android.content.Context;
import android.os.Handler;

public abstract class AssetErrorCallback {

    private boolean mUseSameThread = true;
    private Context mContext = null;

    public AssetErrorCallback() {
        mUseSameThread = true;
        mContext = null;
    }

    /**
     * A null context forces same-thread delivery, since posting needs a context's main looper.
     */
    public AssetErrorCallback(final Context pContext, boolean useSameThread) {
        if (pContext == null) {
            mContext = null;
            mUseSameThread = true;
        } else {
            this.mContext = pContext;
            mUseSameThread = useSameThread;
        }
    }

    /**
     * Receives raw values and decodes the error before any thread hop; the arguments are final or
     * effectively final, so the posted Runnable sees this call's values.
     */
    public void _assetError(final int queueId, final String assetName, final int fingerprint, final byte[] data, int error, final String errorMsg, int httpStatus, String content_type) {
        final AssetError assetError = AssetError.fromValue(error);
        if (mUseSameThread) {
            assetError(queueId, assetName, fingerprint, data, assetError, errorMsg, httpStatus, content_type);
        } else {
            // A new Handler is made for each call. Posting returns at once, so the listener runs
            // later on the main thread, after this method has returned.
            Handler mainHandler = new Handler(mContext.getMainLooper());

            Runnable myRunnable = new Runnable() {
                public void run() {
                    assetError(queueId, assetName, fingerprint, data, assetError, errorMsg, httpStatus, content_type);
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    public abstract void assetError(int queueId,
                                    String assetName,
                                    int fingerprint,
                                    byte[] data,
                                    AssetError error,
                                    String errorMsg, int httpStatus, String content_type);

}
