/*
 * Copies the file at a given path into a new temporary file and returns that copy, or null when
 * the source is missing or creating or copying fails.
 */
package com.garsatro.apdk.data;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * Copy the file at the given path to a temporary directory
     * @return the File representing the copy, or null if none copy happened
     */
    public static File copyFileToTempDir(String srcPath) {
        File src = new File(srcPath);
        if( !src.exists() ) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Source file does not exist");
            }
            return null;
        }
        File dst;
        try {
            // The copy gets an AP_ prefix and a .ttf suffix in the default temporary directory,
            // whatever the source's own name or type.
            dst = File.createTempFile("AP_", ".ttf");
        } catch (IOException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Cannot create temporary destination file", e);
            }
            return null;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            IOUtils.copyLarge(in, out);
        } catch (IOException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Error copying file", e);
            }
            return null;
        } finally {
            try {
                if( in != null ) {
                    in.close();
                }
                if( out != null ) {
                    out.close();
                }
            } catch (IOException e) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Error closing streams", e);
                }
            }
        }
        return dst;
    }

}
