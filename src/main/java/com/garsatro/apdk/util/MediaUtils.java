package com.garsatro.apdk.util;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.listeners.IAssetListener;
import com.garsatro.apdk.models.AssetDownloadDTO;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.downloadlibrary.APDL;

import org.jetbrains.annotations.Nullable;

/**
 * Gives media players a local file for a project media asset.
 */
public final class MediaUtils {
    private static final String TAG = "MediaUtils";

    private MediaUtils() {
    }

    /**
     * Receives the local file of a media asset.
     */
    public interface MediaUtilsCallback {
        /**
         * @param localPath The path of the local file, or null if the asset is not available
         */
        void onComplete(@Nullable String localPath);
    }

    /**
     * Fetches a media asset of the current project, if not stored yet, and hands its local file
     * to the callback. The callback runs on the main thread, and never before this method returns.
     * @param context A context of the application
     * @param assetPath The asset path in the project, without {@code asset://}
     * @param callback Receives the local file, or null
     */
    public static void getMediaAsync(Context context, final String assetPath, final MediaUtilsCallback callback) {
        // Every result, including the immediate null below, is posted to the main looper. So the
        // callback runs on the main thread and only after this method returns.
        final Handler mainHandler = new Handler(context.getMainLooper());
        GarsaTroProject project = APDK.getInstance().getProject();
        // Without a current project there is nothing to fetch; the callback still runs, with null.
        if (project == null) {
            deliver(mainHandler, callback, null);
            return;
        }

        GarsaTroAPI.getInstance().getAsset(project, assetPath, false, new IAssetListener() {
            @Override
            public void onComplete(AssetDownloadDTO assetInfo) {
                // On an error, or when the download library has no stored file for this name and
                // version, the callback gets null.
                String localPath = null;
                if (!assetInfo.isError()) {
                    localPath = APDL.getInstance().getStoredAssetPath(assetInfo.getAssetName(), assetInfo.getAssetVersion());
                }
                // An empty path is turned into null, so callers only need to check for null.
                if (TextUtils.isEmpty(localPath)) {
                    localPath = null;
                    if (Log.isLoggable(TAG, Log.WARN)) {
                        Log.w(TAG, "Media not available: " + assetPath);
                    }
                }
                deliver(mainHandler, callback, localPath);
            }
        });
    }

    private static void deliver(Handler mainHandler, final MediaUtilsCallback callback, final String localPath) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(localPath);
            }
        });
    }
}
