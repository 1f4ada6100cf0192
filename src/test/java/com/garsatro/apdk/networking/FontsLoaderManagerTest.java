package com.garsatro.apdk.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.ProjectTestCase;
import com.garsatro.apdk.listeners.IProjectFontsListener;
import com.garsatro.apdk.models.GarsaTroProject;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The project's fonts are loaded (GarsaTroAPI.loadProjectFonts, as ProjectActivity calls it). */
public class FontsLoaderManagerTest extends ProjectTestCase {

    /** Records what a font listener learns. */
    private static class Recorder implements IProjectFontsListener {
        final Map<String, Typeface> mLoaded = new HashMap<>();
        final List<Map<String, Typeface>> mCompleted = new ArrayList<>();

        @Override
        public void onFontLoaded(String name, Typeface tf) {
            mLoaded.put(name, tf);
        }

        @Override
        public void onFontsLoadingComplete(Map<String, Typeface> fontsMap) {
            mCompleted.add(fontsMap);
        }
    }

    @Test
    public void eachTtfBecomesATypefaceUnderItsPostScriptNameAndCompletionComesOnceAllWereTried() throws Exception {
        // This overwrites the draft's good.ttf with a real, parsable font file.
        write("accounts/branenor/projects/draft/wd/assets/2x/fonts/good.ttf", ttf("GoodFont-Regular"));
        open(DRAFT, false);
        final Recorder recorder = new Recorder();

        // good.ttf loads; broken.ttf is not a font and missing.ttf is not served; notes.txt is no font
        GarsaTroAPI.getInstance().loadProjectFonts(APDK.getInstance().getProject());
        // The listener is added after loading has started. It must still get every result, whether
        // loading has already ended or not.
        GarsaTroAPI.getInstance().getFontsLoaderManager().addFontListener(recorder);
        waitFor("fonts loaded", () -> !recorder.mCompleted.isEmpty());

        // broken.ttf, missing.ttf and notes.txt leave no entry. Only the good font is loaded.
        assertEquals(Collections.singleton("GoodFont-Regular"), recorder.mLoaded.keySet());
        assertNotNull(recorder.mLoaded.get("GoodFont-Regular"));
        // Completion comes exactly once, with the same map the single font loads built up.
        assertEquals(Collections.singletonList(recorder.mLoaded), recorder.mCompleted);
        // a listener added later learns it at once
        Recorder late = new Recorder();
        GarsaTroAPI.getInstance().getFontsLoaderManager().addFontListener(late);
        // The late listener is told during addFontListener itself, with no wait.
        assertEquals(recorder.mCompleted, late.mCompleted);

        // a project without fonts completes at once
        FontsLoaderManager manager = new FontsLoaderManager(new GarsaTroProject());
        manager.startLoadingFonts();
        manager.addFontListener(late);
        // The second completion comes from the manager with no fonts, and its map is empty.
        assertEquals(2, late.mCompleted.size());
        assertTrue(late.mCompleted.get(1).isEmpty());
    }

    /** A minimal TrueType file: its table directory and a name table with a Windows PostScript name. */
    private static byte[] ttf(String postScriptName) {
        byte[] name = postScriptName.getBytes(StandardCharsets.UTF_16BE);
        // The size is 12 bytes of offset table, 16 of one table record, and 18 of name table
        // header (6) plus one name record (12), followed by the string. For example,
        // "GoodFont-Regular" is 32 bytes in UTF-16BE, for 78 in all.
        ByteBuffer font = ByteBuffer.allocate(12 + 16 + 18 + name.length);
        font.putInt(0x00010000).putShort((short) 1).putShort((short) 16).putShort((short) 0).putShort((short) 0);
        // The name table starts at 28 = 12 + 16, right after the table directory.
        font.putInt(0x6E616D65).putInt(0).putInt(28).putInt(18 + name.length); // "name": checksum, offset, length
        // The string offset of 18 counts from the start of the name table, so the string follows
        // the one record directly.
        font.putShort((short) 0).putShort((short) 1).putShort((short) 18);     // format, count, string offset
        font.putShort((short) 3).putShort((short) 1).putShort((short) 0x409)   // Windows, Unicode BMP, en-US
                .putShort((short) 6).putShort((short) name.length).putShort((short) 0); // PostScript name
        return font.put(name).array();
    }
}
