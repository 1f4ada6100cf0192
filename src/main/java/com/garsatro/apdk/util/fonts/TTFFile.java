package com.garsatro.apdk.util.fonts;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * A TrueType font, read for its PostScript name: record 6 of the {@code name} table, taken from
 * a Unicode or Windows record (UTF-16BE) or else from a Macintosh Roman record.
 */
public class TTFFile {

    private static final int NAME_ID_POSTSCRIPT = 6;
    private static final int PLATFORM_UNICODE = 0;
    private static final int PLATFORM_MACINTOSH = 1;
    private static final int PLATFORM_WINDOWS = 3;

    private final String mPostScriptName;

    /**
     * Parse the font in data.
     * @throws IOException if data is not a font with a PostScript name
     */
    TTFFile(byte[] data) throws IOException {
        try {
            mPostScriptName = readPostScriptName(data);
        } catch (IndexOutOfBoundsException e) {
            throw new IOException("Not a valid TrueType font", e);
        }
        if (mPostScriptName == null || mPostScriptName.isEmpty()) {
            throw new IOException("The font has no PostScript name");
        }
    }

    /**
     * @return the PostScript name of the font
     */
    public String getPostScriptName() {
        return mPostScriptName;
    }

    private static String readPostScriptName(byte[] data) throws IOException {
        ByteBuffer font = ByteBuffer.wrap(data);
        // Offset table: sfnt version, numTables, then three search fields; 16-byte table records
        int numTables = font.getShort(4) & 0xFFFF;
        int nameTable = -1;
        for (int i = 0; i < numTables; i++) {
            // Table records start after the 12-byte offset table. Each record is tag, checksum,
            // offset and length, 4 bytes apiece.
            int record = 12 + 16 * i;
            // The tag is compared as a big-endian int, which is ByteBuffer's default order and the
            // font's byte order.
            if (font.getInt(record) == 0x6E616D65) { // "name"
                // The table offset comes 8 bytes in, after the tag and checksum.
                nameTable = font.getInt(record + 8);
                break;
            }
        }
        if (nameTable < 0) {
            throw new IOException("The font has no name table");
        }
        // Name table: format, count, stringOffset, then 12-byte name records
        int count = font.getShort(nameTable + 2) & 0xFFFF;
        // stringOffset is relative to the start of the name table.
        int strings = nameTable + (font.getShort(nameTable + 4) & 0xFFFF);
        String macName = null;
        for (int i = 0; i < count; i++) {
            // Records start 6 bytes in, after format, count and stringOffset. Each record is
            // platform, encoding, language, nameID, length and offset, 2 bytes apiece.
            int record = nameTable + 6 + 12 * i;
            int platform = font.getShort(record) & 0xFFFF;
            int nameId = font.getShort(record + 6) & 0xFFFF;
            if (nameId != NAME_ID_POSTSCRIPT) {
                continue;
            }
            byte[] bytes = new byte[font.getShort(record + 8) & 0xFFFF];
            System.arraycopy(data, strings + (font.getShort(record + 10) & 0xFFFF), bytes, 0, bytes.length);
            // A Unicode or Windows record is returned at once. A Macintosh record is only kept as
            // a fallback, so a later Windows record still wins.
            if (platform == PLATFORM_UNICODE || platform == PLATFORM_WINDOWS) {
                return new String(bytes, Charset.forName("UTF-16BE")).trim();
            } else if (platform == PLATFORM_MACINTOSH && macName == null) {
                // ISO-8859-1 matches Mac Roman for ASCII, which covers PostScript names.
                macName = new String(bytes, Charset.forName("ISO-8859-1")).trim();
            }
        }
        // Null when no record 6 is found; the constructor turns that into an IOException.
        return macName;
    }
}
