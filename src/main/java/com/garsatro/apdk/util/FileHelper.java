package com.garsatro.apdk.util;

import com.garsatro.apdk.data.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File operations.
 */
public class FileHelper {

    /**
     * Copy a file, creating the destination's missing parent folders and replacing the
     * destination if it exists.
     * @throws IOException if the source cannot be read or the destination written
     */
    public static void copyFileUsingStream(File source, File dest) throws IOException {
        File parent = dest.getParentFile();
        // isDirectory is checked first because mkdirs returns false when the folder already
        // exists.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create folder " + parent);
        }
        InputStream in = new FileInputStream(source);
        try {
            // Opened inside the outer try so the input is closed even if the destination cannot be
            // opened. An existing destination is truncated.
            OutputStream out = new FileOutputStream(dest);
            try {
                IOUtils.copyLarge(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
