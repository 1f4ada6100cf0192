/*
 * Opens the SDK database, checks that its four tables start empty, and then handles one lower and
 * one higher stored version in turn. For each, it inserts a project, rewrites the file's version
 * through a raw SQLite handle and reopens the helper. Each reopening is expected to leave every
 * table empty and the version back at 5, so both the upgrade and the downgrade paths drop the old
 * data.
 */
package com.garsatro.apdk.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garsatro.apdk.models.GarsaTroProject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

/** The SDK's database is created, and rebuilt empty when an older or a newer version is found. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void theDatabaseIsCreatedAndRebuiltOnUpgradeAndDowngrade() throws SQLException {
        Context app = RuntimeEnvironment.getApplication();
        DatabaseHelper helper = new DatabaseHelper(app);
        assertEquals(Arrays.asList(0L, 0L, 0L, 0L), rows(helper));

        // 4 lies below and 6 above the version 5 asserted later, so one pass goes through the
        // upgrade path and the other through the downgrade path.
        for (int version : new int[]{4, 6}) {
            helper.getProjectDao().create(new GarsaTroProject("acc", "p" + version));
            assertEquals(1, helper.getProjectDao().countOf());
            // The helper is closed before the raw handle changes the version, so the next helper
            // reads the changed value when it opens the file.
            helper.close();
            SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("garsatro.db").getPath(), null,
                    SQLiteDatabase.OPEN_READWRITE);
            db.setVersion(version);
            db.close();

            helper = new DatabaseHelper(app);
            assertEquals("from version " + version, Arrays.asList(0L, 0L, 0L, 0L), rows(helper));
            assertEquals(5, helper.getReadableDatabase().getVersion());
        }
        helper.close();
    }

    /** The row counts of the four tables (projects, assets, local storage, geofences). */
    private static List<Long> rows(DatabaseHelper helper) throws SQLException {
        return Arrays.asList(helper.getProjectDao().countOf(), helper.getAssetDao().countOf(),
                helper.getLocalStorageDao().countOf(), helper.getGeofencesDao().countOf());
    }
}
