package com.garsatro.apdk.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers. The streams are read to their end and left open.
 */
public class IOUtils {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Read the rest of a stream.
     * @return the bytes read
     */
    public static byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copyLarge(input, output);
        // Holds the whole rest of the stream in memory.
        return output.toByteArray();
    }

    /**
     * Copy the rest of a stream to another.
     * @return the number of bytes copied
     */
    public static long copyLarge(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        // long, so a copy past 2 GB does not overflow.
        long count = 0;
        int n;
        // Only -1 ends the loop; a read of 0 bytes just reads again.
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }
}
