/*
 * Writes one value of each preference type for the draft project and checks that the backing
 * shared-preferences file holds six entries with no plain text. It then reopens the project and
 * reads every value back through the project preferences. Opening the released project of the same
 * account must not expose the draft's entries.
 */
package com.garsatro.apdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.ProjectTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

/** The project preferences that ProjectActivity sets up: encrypted per account and project. */
public class SecuredPreferencesTest extends ProjectTestCase {

    @Test
    public void projectPreferencesAreStoredEncryptedPerProjectAndReadBackWhenTheProjectOpensAgain() throws Exception {
        open(DRAFT, false);
        // commit writes synchronously, so the backing file can be read straight after this line.
        APDK.getInstance().getProjectPreferences().edit().putString("name", "Amal").putInt("visits", 3)
                .putLong("since", 42L).putBoolean("member", true).putFloat("ratio", 0.5f)
                .putStringSet("tags", new HashSet<>(Arrays.asList("a", "b"))).commit();
        Map<String, ?> stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences("projectdata", Context.MODE_PRIVATE).getAll();
        // Six entries for six puts means one stored entry per key; the missing name text shows
        // that the values are not stored as plain text.
        assertEquals(6, stored.size());
        assertFalse(stored.toString().contains("Amal"));

        open(DRAFT, false);
        SharedPreferences prefs = APDK.getInstance().getProjectPreferences();
        assertEquals("Amal", prefs.getString("name", null));
        assertEquals(3, prefs.getInt("visits", 0));
        assertEquals(42L, prefs.getLong("since", 0));
        assertTrue(prefs.getBoolean("member", false));
        assertEquals(0.5f, prefs.getFloat("ratio", 0), 0);
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), prefs.getStringSet("tags", null));
        // A key that was never written falls back to the default the caller supplies.
        assertEquals("none", prefs.getString("absent", "none"));

        // another project of the account cannot read them
        open(RELEASED, true);
        assertNull(APDK.getInstance().getProjectPreferences().getString("name", null));
    }
}
