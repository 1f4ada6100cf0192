/*
 * Java facade over the native apdl download library. It loads the library once, keeps a single
 * instance per process, and turns enum arguments into the integer codes the native methods take.
 * initInstance must run before getInstance. It either creates the instance or calls restart on the
 * existing one, and restart stores the context statically and passes the external files path and
 * thread count to native init. Public request methods fill in defaults for priority, forced
 * download and prefetch, then delegate to private natives that take the callback objects. The
 * static helpers getHeapSize and getPathToSSLcert read the stored context.
 */
package com.garsatro.downloadlibrary;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public final class APDL {

    /**
     * Set by initInstance and cleared by clearInstance; getInstance never creates it.
     */
    private static APDL instance = null;
    private static final String TAG = "APDL";

    private long ptrToAPDL;

    /**
     * Static, so every restart replaces it and clearInstance nulls it; the static helpers below
     * depend on it being set.
     */
    private static Context context;

    static {
        // Runs once when the class is first loaded, before any native method can be used; if the
        // library cannot be loaded, an UnsatisfiedLinkError is thrown.
        System.loadLibrary("apdl");
    }

    /**
     * Receives the storage path and the download thread count from restart.
     */
    private native void init(String executablePath, int maxDownloadThreads);

    /**
     * clearInstance calls this before it drops the static references.
     */
    public native void cleanup();

    public native void clearCache();

    public native void clearDiskCache();

    public native void clearDiskCacheKeepingAssets(String[] assetsToKeep);

    /**
     * Throws instead of creating an instance, because creation needs a Context that only
     * initInstance receives.
     */
    public static synchronized APDL getInstance() {
        if (instance == null)
            throw new RuntimeException("initInstance has not been called");
        return instance;
    }

    /**
     * Initializes the instance
     *
     * @param context            An Android Context. It can be the Application context
     * @param maxDownloadThreads Number of download threads
     */
    public static void initInstance(Context context, int maxDownloadThreads) {
        // A second call reuses the existing object and runs native init again with the new context
        // and thread count, instead of building another object.
        if (instance != null) {
            instance.restart(context, maxDownloadThreads);
        } else {
            instance = new APDL(context, maxDownloadThreads);
        }

    }

    /**
     * Releases native resources through cleanup before dropping both static references, so a later
     * initInstance builds a new object.
     */
    public static void clearInstance() {
        Log.w(TAG, "YOU SHOULD NOT CALL THIS METHOD UNLESS YOU'RE RUNNING A TEST");
        if (instance != null) {
            instance.cleanup();
        }
        instance = null;
        context = null;
    }

    /**
     * Private, so instances come only from initInstance; construction follows the same path as
     * restart.
     */
    private APDL(Context context, int maxDownloadThreads) {
        super();
        restart(context, maxDownloadThreads);
    }

    public void restart(Context context, int maxDownloadThreads) {
        // save the context
        APDL.context = context;

        // Passing null asks for the app's external files root. It returns null when shared storage
        // is unavailable, and in that case an empty path goes to init.
        File dir = context.getExternalFilesDir(null);

        // CALL TO NATIVE INIT METHOD
        this.init(dir != null ? dir.getAbsolutePath() : "", maxDownloadThreads);
    }

    /**
     * True only when the external storage state equals MEDIA_MOUNTED; the result is logged at
     * debug level.
     */
    private static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();

        boolean available = Environment.MEDIA_MOUNTED.equals(state);
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "External Storage Available: " + available);
        return available;
    }

    /**
     * Takes the HTTP method and priority as raw integers plus the force and prefetch flags; the
     * public overloads below supply them.
     */
    private native int requestAsset(String assetName,
                                   int fingerprint,
                                   String url, int httpMethod,
                                   AssetReadyCallback arc,
                                   AssetErrorCallback eCallback,
                                   AssetProgressCallback aProgressCallback, int priorityId, boolean forceDownload, boolean isPrefetch);

    private native void requestAssetUsingCallingThread(String assetName,
                                                      int fingerprint,
                                                      String url, int httpMethod,
                                                      boolean forceDownload, AssetReadyCallback arc,
                                                      AssetErrorCallback eCallback,
                                                      AssetProgressCallback aProgressCallback);

    private native void changeAssetPriority(int queueId, int newPriorityId);

    private native void changePriorityToCurrentQueue(int fromReq, int toReq);

    private native void downloadUrl(String url,
                                   int httpMethod, String postData, String mimeType, Map<String, String> requestHeaders, DownloadReadyCallback draCallback, DownloadErrorCallback deCallback, DownloadProgressCallback dProgressCallback);

    /**
     * Returns the per-app memory class in megabytes as reported by ActivityManager, widened to
     * long; it throws NullPointerException if no context is stored.
     */
    private static long getHeapSize() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "Memory class: " + activityManager.getMemoryClass());
        return activityManager.getMemoryClass();
    }

    /**
     * Copies the bundled cacert.pem asset into the app's private data directory the first time and
     * returns that path. An existing file is returned as is, without checking its contents. The
     * result is null when no context is stored or the copy fails.
     */
    private static String getPathToSSLcert() {

        String dstPath = context == null ? null : context.getApplicationInfo().dataDir + File.separator + "cacert.pem";
        if (dstPath != null) {
            File f = new File(dstPath);
            if (!f.exists()) {
                // Open the bundled certificate asset as the input stream
                InputStream myInput = null;
                // Open the destination file as the output stream
                OutputStream myOutput = null;
                try {
                    myInput = context.getAssets().open("cacert.pem");
                    myOutput = new FileOutputStream(dstPath);
                    // transfer bytes from the input file to the output file
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = myInput.read(buffer)) > 0) {
                        myOutput.write(buffer, 0, length);
                    }
                    myOutput.flush();

                } catch (IOException io) {
                    if (Log.isLoggable(TAG, Log.ERROR))
                        Log.e(TAG, "Error getting cacert.pem");
                    // A null result tells the caller that no certificate file is available.
                    dstPath = null;
                } finally {
                    // Each stream is closed in its own try, so a failure closing the asset still
                    // lets the output file be closed.
                    if (myInput != null)
                        try {
                            myInput.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Error closing asset");
                        }
                    if (myOutput != null)
                        try {
                            myOutput.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Error closing cacert.pem dest file");
                        }


                }
            }
        }

        return dstPath;

    }

    public native String getStoredAssetPath(String assetName, int fingerprint);

    /**
     * Defaults to normal priority (5), no forced download and no prefetch, and returns the native
     * request's int result.
     */
    public int requestAsset(String assetName,
                            int fingerprint,
                            String url, HttpMethod httpMethod,
                            AssetReadyCallback arc,
                            AssetErrorCallback eCallback,
                            AssetProgressCallback aProgressCallback) {
        return requestAsset(assetName, fingerprint, url, httpMethod.getValue(), arc, eCallback, aProgressCallback, AssetPriority.PRIORITY_NORMAL.getPriorityValue(), false, false);
    }

    /**
     * Full form: the caller picks the priority and whether to force the download; it is still not
     * a prefetch.
     */
    public int requestAsset(String assetName,
                            int fingerprint,
                            String url,
                            HttpMethod httpMethod,
                            AssetPriority assetPriority,
                            boolean forceDownload,
                            AssetReadyCallback arc,
                            AssetErrorCallback eCallback,
                            AssetProgressCallback aProgressCallback) {
        return requestAsset(assetName, fingerprint, url, httpMethod.getValue(), arc, eCallback, aProgressCallback, assetPriority.getPriorityValue(), forceDownload, false);
    }

    /**
     * Same as the simplest overload, but with a priority chosen by the caller.
     */
    public int requestAsset(String assetName,
                            int fingerprint,
                            String url,
                            HttpMethod httpMethod,
                            AssetPriority assetPriority,
                            AssetReadyCallback arc,
                            AssetErrorCallback eCallback,
                            AssetProgressCallback aProgressCallback) {
        return requestAsset(assetName, fingerprint, url, httpMethod.getValue(), arc, eCallback, aProgressCallback, assetPriority.getPriorityValue(), false, false);
    }

    /**
     * Queues at the lowest priority (1) with the prefetch flag set and no progress callback; the
     * native return value is discarded.
     */
    public void prefetchAsset(String assetName,
                              int fingerprint,
                              String url,
                              HttpMethod httpMethod,
                              AssetReadyCallback arc,
                              AssetErrorCallback eCallback) {
        requestAsset(assetName, fingerprint, url, httpMethod.getValue(), arc, eCallback, null, AssetPriority.PRIORITY_LOWEST.getPriorityValue(), false, true);
    }

    /**
     * Converts the HTTP method to its integer value and forwards everything else unchanged to the
     * native calling-thread variant.
     */
    public void requestAssetUsingCallingThread(String assetName,
                                               int fingerprint,
                                               String url,
                                               HttpMethod httpMethod,
                                               boolean forceDownload,
                                               AssetReadyCallback arc,
                                               AssetErrorCallback eCallback,
                                               AssetProgressCallback aProgressCallback) {
        requestAssetUsingCallingThread(assetName, fingerprint, url, httpMethod.getValue(), forceDownload, arc, eCallback, aProgressCallback);
    }


    /**
     * Converts the enum to its 1 to 9 priority value for the native call.
     */
    public void changeAssetPriority(int queueId, AssetPriority newPriority) {
        changeAssetPriority(queueId, newPriority.getPriorityValue());
    }

    /**
     * Passes both priorities as integers, e.g. PRIORITY_LOW to PRIORITY_HIGH becomes 3 and 7.
     */
    public void changePriorityToCurrentQueue(AssetPriority currentPriority, AssetPriority newPriority) {
        changePriorityToCurrentQueue(currentPriority.getPriorityValue(), newPriority.getPriorityValue());
    }

    public void downloadUrl(String url,
                            HttpMethod method, Map<String, String> requestHeaders, DownloadReadyCallback draCallback, DownloadErrorCallback deCallback, DownloadProgressCallback dProgressCallback) {
        // No request body: post data and MIME type are passed as null.
        downloadUrl(url, method.getValue(), null, null, requestHeaders, draCallback, deCallback, dProgressCallback);
    }

    public void downloadUrlWithRequestBody(String url,
                                           HttpMethod method, String postData, String mimeType, Map<String, String> requestHeaders, DownloadReadyCallback draCallback, DownloadErrorCallback deCallback, DownloadProgressCallback dProgressCallback) {
        // Same native call as downloadUrl, but it sends a body together with its MIME type.
        downloadUrl(url, method.getValue(), postData, mimeType, requestHeaders, draCallback, deCallback, dProgressCallback);
    }

    public native void addGlobalHeader(String key, String value);

}
