/*
 * Base class for asset progress listeners. It forwards each raw progress report to assetProgress,
 * either on the reporting thread or, when a Context is given and same-thread delivery is off,
 * posted to that context's main looper.
 */
package com.garsatro.downloadlibrary;

import android.content.Context;
import android.os.Handler;

public abstract class AssetProgressCallback {

    private boolean mUseSameThread = true;
    private Context mContext = null;

    public AssetProgressCallback() {
        mUseSameThread = true;
        mContext = null;
    }

    /**
     * Without a context, the useSameThread argument is ignored and delivery stays on the calling
     * thread.
     */
    public AssetProgressCallback(final Context pContext, boolean useSameThread) {
        if (pContext == null) {
            mContext = null;
            mUseSameThread = true;
        } else {
            this.mContext = pContext;
            mUseSameThread = useSameThread;
        }
    }

    /**
     * The percentage is passed through unchanged, with no range check.
     */
    public void _assetProgress(final int queueId, final String assetName, final int fingerprint, final float nPercent) {

        if (mUseSameThread) {
            assetProgress(queueId, assetName, fingerprint, nPercent);
        } else {
            // Each report posts its own Runnable to the same looper, so main-thread listeners
            // receive reports in the order they were posted.
            Handler mainHandler = new Handler(mContext.getMainLooper());

            Runnable myRunnable = new Runnable() {
                public void run() {
                    assetProgress(queueId, assetName, fingerprint, nPercent);
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    public abstract void assetProgress(int queueId, String assetName, int fingerprint, float percentageCompleted);

}
