package com.garsatro.apdk.util.fonts;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.garsatro.apdk.data.IOUtils;

/**
 * Reads font files.
 */
public class FontFileReader {

    /**
     * Read a TrueType (or OpenType) font file.
     * @param path path of the file
     * @return the font
     * @throws IOException if the file cannot be read or is not a valid font
     */
    public static TTFFile readTTF(String path) throws IOException {
        InputStream in = new FileInputStream(new File(path));
        try {
            // The whole file is read into memory because the parser reads tables at arbitrary
            // offsets. The stream is closed in every case.
            return new TTFFile(IOUtils.toByteArray(in));
        } finally {
            in.close();
        }
    }
}
