/*
 * Reads a file from the app's packaged assets into a string, returning an empty string when the
 * file cannot be opened or read.
 */
package com.garsatro.apdk.data;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class BundledAssetLoader {

    private static final String TAG = "BundledAssetLoader";

    public static String getBundledAssetContent(Context context, String assetPath) {

        String jsonAsString = "";
        InputStream input = null;
        try {
            input = context.getAssets().open(assetPath);
            byte[] buffer = IOUtils.toByteArray(input);
            // The bytes are decoded with the platform default charset, which is UTF-8 on Android.
            jsonAsString = new String(buffer);
        } catch (IOException e) {
            Log.e(TAG, "Error loading asset");
        } finally {
            // The stream is closed in finally, whether or not reading succeeded, and a failed
            // close is only logged.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing asset");
                }
            }
        }

        return jsonAsString;
    }
}
