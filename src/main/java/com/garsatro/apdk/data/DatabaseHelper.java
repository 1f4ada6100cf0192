/*
 * Opens the app's SQLite database through ORMLite and owns the schema of four entity tables:
 * projects, assets, local storage data and geofences. First creation builds all four tables. Any
 * version change, up or down, drops them and rebuilds them empty, so stored rows do not survive a
 * schema change. The typed DAO getters give other data classes, such as GeofenceDao, their access
 * to these tables, and they return null instead of throwing when a DAO cannot be made.
 */
package com.garsatro.apdk.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.util.Log;

import com.garsatro.apdk.models.APGeofence;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.Asset;
import com.garsatro.apdk.models.LocalStorageData;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.TableUtils;
import com.rollbar.android.Rollbar;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private final String TAG = "DatabaseAdapter";

    private static final String DATABASE_NAME = "garsatro.db";
    /**
     * Raising this number makes the next open run onUpgrade, and lowering it runs onDowngrade;
     * both wipe every table, so any change here discards all stored data.
     */
    private static final int DATABASE_VERSION = 5;


    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs when the database file is first created. A failure is logged, sent to Rollbar only if
     * its client is initialised, and rethrown unchecked, so the open fails rather than leaving
     * tables missing.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            createTables();
        } catch (SQLException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Can't create database", e);
            }
            if (Rollbar.isInit()) {
                Rollbar.reportException(e);
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * From and to are ignored: every upgrade ends with all four tables dropped and recreated empty
     * through onCreate, so a creation failure also surfaces here as a RuntimeException.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int from, int to) {
        try {

            /*
             * All tables are dropped and recreated on upgrade.
             */

            dropTables();

            onCreate(sqLiteDatabase, connectionSource);
        } catch (SQLException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Can't upgrade database", e);
            }
            if (Rollbar.isInit()) {
                Rollbar.reportException(e);
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * Rebuilds the tables just as on upgrade instead of refusing the lower version. ORMLite needs
     * a connection tied to this SQLiteDatabase while it works, so one is saved as the special
     * connection only when none exists, and clearSpecial makes the finally block remove only a
     * connection saved here. Unlike onCreate and onUpgrade, an SQLException here is logged and
     * reported but not rethrown.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Use the special connection if present, otherwise register one for this database
        // while the tables are rebuilt.
        ConnectionSource cs = getConnectionSource();
        DatabaseConnection conn = cs.getSpecialConnection();
        boolean clearSpecial = false;
        try {
            if (conn == null) {
                conn = new AndroidDatabaseConnection(db, true, cancelQueriesEnabled);
                cs.saveSpecialConnection(conn);
                clearSpecial = true;
            }
            dropTables(cs);
            // The inherited one-argument onCreate leads into the two-argument onCreate above, so a
            // creation failure arrives as a RuntimeException, which this catch does not handle.
            onCreate(db);
        } catch (SQLException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Cannot downgrade DB", e);
            }
            if (Rollbar.isInit()) {
                Rollbar.reportException(e);
            }
        } finally {
            if (clearSpecial) {
                cs.clearSpecialConnection(conn);
            }
        }
    }

    /**
     * Uses plain table creation rather than create-if-missing, so calling this when the tables
     * already exist fails with SQLException.
     */
    public void createTables() throws SQLException {
        TableUtils.createTable(connectionSource, GarsaTroProject.class);
        TableUtils.createTable(connectionSource, Asset.class);
        TableUtils.createTable(connectionSource, LocalStorageData.class);
        TableUtils.createTable(connectionSource, APGeofence.class);
    }

    public void dropTables() throws SQLException {
        dropTables(getConnectionSource());
    }

    /**
     * Passing true makes ORMLite ignore errors from each drop, so a table that was never created
     * does not stop the rest from being dropped.
     */
    private void dropTables(ConnectionSource connectionSource) throws SQLException {
        TableUtils.dropTable(connectionSource, GarsaTroProject.class, true);
        TableUtils.dropTable(connectionSource, Asset.class, true);
        TableUtils.dropTable(connectionSource, LocalStorageData.class, true);
        TableUtils.dropTable(connectionSource, APGeofence.class, true);
    }

    /**
     * Each getter returns the DAO from the inherited getDao, or null after logging when ORMLite
     * cannot build it, so callers must null-check the result.
     */
    @Nullable
    public Dao<GarsaTroProject, Integer> getProjectDao() {
        Dao<GarsaTroProject, Integer> projectDao = null;
        try {
            projectDao = getDao(GarsaTroProject.class);
        } catch (SQLException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Error getting project DAO", e);
            }
        }
        return projectDao;
    }

    @Nullable
    public Dao<Asset, Integer> getAssetDao() {
        Dao<Asset, Integer> assetDao = null;
        try {
            assetDao = getDao(Asset.class);
        } catch (SQLException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Error getting asset DAO", e);
            }
        }
        return assetDao;
    }

    @Nullable
    public Dao<LocalStorageData, Integer> getLocalStorageDao() {
        Dao<LocalStorageData, Integer> localStorageDao = null;
        try {
            localStorageDao = getDao(LocalStorageData.class);
        } catch (SQLException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Error getting local storage DAO", e);
            }
        }
        return localStorageDao;
    }

    @Nullable
    public Dao<APGeofence, Integer> getGeofencesDao() {
        Dao<APGeofence, Integer> geofencesDao = null;
        try {
            geofencesDao = getDao(APGeofence.class);
        } catch (SQLException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Error getting geofences DAO", e);
            }
        }
        return geofencesDao;
    }
}
