/*
 * Stores and reads geofences for an account and project as APGeofence rows, through the geofence
 * DAO from the application's database helper. Each row carries a composite key built by
 * getGeofenceId, and every single-row lookup, delete and update matches on account, project and
 * that key together. Reads return either Play services Geofence objects, whose request id is the
 * composite key, or GeofenceData, whose id is the caller's short id, with the action and trigger
 * options parsed back from stored JSON. A null DAO or an SQLException is logged and becomes null,
 * an empty list, zero or no change; SQLExceptions never reach callers.
 */
package com.garsatro.apdk.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.garsatro.apdk.Application;
import com.garsatro.apdk.location.GeofenceData;
import com.garsatro.apdk.location.RegionAction;
import com.garsatro.apdk.location.RegionTriggerOptions;
import com.garsatro.apdk.models.APGeofence;
import com.google.android.gms.location.Geofence;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class GeofenceDao {

    private static final String TAG = "GeofenceDao";

    /**
     * Builds the key stored in the geofenceId column: account acc1, project p2 and geofence g3
     * give acc1/p2/g3. A null part is formatted as the text null. Slashes inside a part are kept
     * as they are, while getGeofences splits the key on slashes and expects exactly three parts.
     */
    private static String getGeofenceId(String ownerAccountId, String ownerProjectId,
                                        String geofenceId) {
        return String.format(Locale.ENGLISH,"%s/%s/%s", ownerAccountId, ownerProjectId, geofenceId);
    }

    /**
     * Goes through the application singleton on every call and is null when the helper could not
     * build the DAO; every caller below checks for that.
     */
    @Nullable
    private static Dao<APGeofence, Integer> getGeofenceDao() {
        return Application.getInstance().getDatabase().getGeofencesDao();
    }

    /**
     * Inserts a new row on each call and does not look for an existing row with the same key, so
     * storing one geofence twice depends on the constraints APGeofence declares. lastTriggered
     * starts at 0 until updateLastTriggered records a time. With no DAO, nothing is stored and
     * nothing is logged.
     */
    public static void storeGeofence(String ownerAccountId, String ownerProjectId,
                                     GeofenceData geofenceData) {
        String uniqueGeofenceId = getGeofenceId(ownerAccountId, ownerProjectId,
                geofenceData.getId());

        APGeofence geofence = new APGeofence();
        geofence.setOwnerAccountId(ownerAccountId);
        geofence.setOwnerProjectId(ownerProjectId);
        geofence.setGeofenceId(uniqueGeofenceId);
        geofence.setLatitude(geofenceData.getLatitude());
        geofence.setLongitude(geofenceData.getLongitude());
        geofence.setRadius(geofenceData.getRadius());
        // The action and trigger options must be non-null, since toJson is called on them
        // directly; both are saved as JSON text.
        geofence.setAction(geofenceData.getAction().toJson());
        geofence.setTriggerConditions(geofenceData.getTriggerOptions().toJson());
        geofence.setLastTriggered(0L);

        Dao<APGeofence, Integer> geofencesDao = getGeofenceDao();
        if( geofencesDao != null ) {
            try {
                geofencesDao.create(geofence);
            } catch (SQLException e) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Error storing geofence", e);
                }
            }
        }
    }

    @Nullable
    public static Geofence readGeofence(String ownerAccountId, String ownerProjectId,
                                        String geofenceId) {
        Geofence geofence = null;
        String uniqueGeofenceId = getGeofenceId(ownerAccountId, ownerProjectId, geofenceId);
        Dao<APGeofence, Integer> geofencesDao = getGeofenceDao();
        if( geofencesDao != null ) {
            try {
                // ORMLite matches these strings against APGeofence's column names, so renaming a
                // column there means changing every query in this class.
                PreparedQuery<APGeofence> query = geofencesDao.queryBuilder().where()
                        .eq("accountId", ownerAccountId)
                        .and().eq("projectId", ownerProjectId)
                        .and().eq("geofenceId", uniqueGeofenceId)
                        .prepare();
                // queryForFirst gives the first matching row or null, so a missing row and a row
                // the builder rejects both return null.
                APGeofence apGeofence = geofencesDao.queryForFirst(query);
                if( apGeofence != null ) {
                    geofence = buildGeofence(apGeofence);
                }
            } catch (SQLException e) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Error while reading geofence", e);
                }
            }
        }
        return geofence;
    }

    /**
     * Turns a row into a Play services geofence that fires on both entering and leaving the
     * circle, never expires, and whose alerts may arrive up to 60000 ms late. The request id is
     * the full composite key, so geofence events report that form and not the short id. Stored
     * values the builder rejects throw IllegalArgumentException, which is logged and becomes null.
     */
    @Nullable
    private static Geofence buildGeofence(@NonNull APGeofence apGeofence){
        Geofence geofence = null;
        try {
            geofence = new Geofence.Builder()
                    .setRequestId(apGeofence.getGeofenceId())
                    .setCircularRegion(apGeofence.getLatitude(), apGeofence.getLongitude(),
                            apGeofence.getRadius())
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER
                            | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setNotificationResponsiveness(60000)   // 60s
                    .build();
        } catch(IllegalArgumentException iae){
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Could not build geofence", iae);
            }
        }
        return geofence;
    }

    /**
     * Removes every row that matches all three values, not only the first. A geofence that is not
     * stored deletes nothing and is not reported.
     */
    public static void deleteGeofence(String ownerAccountId, String ownerProjectId,
                                      String geofenceId) {
        String uniqueGeofenceId = getGeofenceId(ownerAccountId, ownerProjectId, geofenceId);
        Dao<APGeofence, Integer> geofencesDao = getGeofenceDao();
        if( geofencesDao != null ) {
            try {
                DeleteBuilder<APGeofence, Integer> dbuilder = geofencesDao.deleteBuilder();
                dbuilder.where()
                        .eq("accountId", ownerAccountId)
                        .and().eq("projectId", ownerProjectId)
                        .and().eq("geofenceId", uniqueGeofenceId);
                dbuilder.delete();
            } catch (SQLException e) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Error while deleting geofence");
                }
            }
        }
    }

    /**
     * Reads only rows of the given account and project. Rows that buildGeofence rejects are left
     * out, so the list can be shorter than the matching row count. On success the result is a new
     * ArrayList. A missing DAO or an SQL error gives the immutable Collections.emptyList, so
     * callers should not add to the result.
     */
    public static List<Geofence> getGeofencesList(String ownerAccountId, String ownerProjectId) {
        List<Geofence> geofences;
        try {
            Dao<APGeofence, Integer> geofencesDao = getGeofenceDao();
            if( geofencesDao == null ) {
                geofences = Collections.emptyList();
            } else {
                PreparedQuery<APGeofence> query = geofencesDao.queryBuilder().where()
                        .eq("accountId", ownerAccountId)
                        .and().eq("projectId", ownerProjectId)
                        .prepare();
                List<APGeofence> apGeofences = geofencesDao.query(query);
                if( apGeofences == null ) {
                    geofences = Collections.emptyList();
                } else {
                    geofences = new ArrayList<>(apGeofences.size());
                    for( APGeofence apGeofence : apGeofences ) {
                        Geofence geofence = buildGeofence(apGeofence);
                        if( geofence != null ) {
                            geofences.add(geofence);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Error while reading stored geocfences", e);
            }
            geofences = Collections.emptyList();
        }
        return geofences;
    }

    /**
     * Performs the same conversion as the overload above, but over every stored row whatever its
     * account or project.
     */
    @NonNull
    public static List<Geofence> getGeofencesList() {
        List<Geofence> geofences;
        try {
            Dao<APGeofence, Integer> geofencesDao = getGeofenceDao();
            if( geofencesDao == null ) {
                geofences = Collections.emptyList();
            } else {
                List<APGeofence> apGeofences = geofencesDao.queryForAll();
                if( apGeofences == null ) {
                    geofences = Collections.emptyList();
                } else {
                    geofences = new ArrayList<>(apGeofences.size());
                    for( APGeofence apGeofence : apGeofences ) {
                        Geofence geofence = buildGeofence(apGeofence);
                        if( geofence != null ) {
                            geofences.add(geofence);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Error while reading stored geocfences", e);
            }
            geofences = Collections.emptyList();
        }
        return geofences;
    }

    /**
     * Counts every row, including rows buildGeofence would reject: with one invalid row out of
     * five this returns 5 while getGeofencesList() holds 4. Zero also stands for a missing DAO or
     * an SQL error.
     */
    public static long getGeofencesCount() {
        long count = 0L;
        try {
            Dao<APGeofence, Integer> geofencesDao = getGeofenceDao();
            if (geofencesDao != null) {
                count = geofencesDao.countOf();
            }
        } catch(SQLException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Error getting geofences count", e);
            }
        }
        return count;
    }

    public static long getGeofencesCount(String ownerAccountId, String ownerProjectId) {
        long count = 0L;
        try {
            Dao<APGeofence, Integer> geofencesDao = getGeofenceDao();
            if (geofencesDao != null) {
                QueryBuilder<APGeofence, Integer> qbuilder = geofencesDao.queryBuilder();
                // countOf with a prepared query only accepts a count query, which is why
                // setCountOf(true) is set before the conditions.
                qbuilder.setCountOf(true)
                        .where()
                        .eq("accountId", ownerAccountId)
                        .and().eq("projectId", ownerProjectId);
                count = geofencesDao.countOf(qbuilder.prepare());
            }
        } catch(SQLException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Error getting geofences count", e);
            }
        }
        return count;
    }

    /**
     * Looks up one row by the three values and returns it as GeofenceData, or null when there is
     * no DAO, no row or an SQL error. The caller's short geofenceId, not the stored key, becomes
     * the data's id.
     */
    @Nullable
    public static GeofenceData getGeofenceData(String ownerAccountId, String ownerProjectId,
                                        String geofenceId) {
        GeofenceData geofenceData = null;
        String uniqueGeofenceId = getGeofenceId(ownerAccountId, ownerProjectId, geofenceId);
        try {

            Dao<APGeofence, Integer> geofenceDao = getGeofenceDao();
            if (geofenceDao != null) {
                PreparedQuery<APGeofence> query = geofenceDao.queryBuilder().where()
                        .eq("accountId", ownerAccountId)
                        .and().eq("projectId", ownerProjectId)
                        .and().eq("geofenceId", uniqueGeofenceId)
                        .prepare();

                APGeofence geofence = geofenceDao.queryForFirst(query);
                if( geofence != null ) {
                    geofenceData = buildGeofenceData(geofenceId, geofence);
                }
            }

        } catch(SQLException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Error while reading geofence data", e);
            }
        }

        return geofenceData;
    }

    /**
     * Copies the row's position, radius and lastTriggered, then parses the JSON written by
     * storeGeofence back into a RegionAction and RegionTriggerOptions; the trigger options also
     * receive the short id.
     */
    @NonNull
    private static GeofenceData buildGeofenceData(String geofenceId, APGeofence geofence) {
        GeofenceData geofenceData = new GeofenceData();

        // NOTE: Geofence uniqueId <accountId>/<projectId>/<uniqueId>
        geofenceData.setId(geofenceId);
        geofenceData.setLongitude(geofence.getLongitude());
        geofenceData.setLatitude(geofence.getLatitude());
        geofenceData.setRadius(geofence.getRadius());
        geofenceData.setLastTriggered(geofence.getLastTriggered());

        RegionAction action = RegionAction.fromJson(geofence.getAction());
        geofenceData.setAction(action);

        RegionTriggerOptions triggerOptions =
                RegionTriggerOptions.fromJson(geofenceId, geofence.getTriggerConditions());
        geofenceData.setTriggerOptions(triggerOptions);

        return geofenceData;
    }

    /**
     * Get all the stored geofences as GeofenceData
     * @param ownerAccountId Owner account id
     * @param ownerProjectId Owner project id
     * @return List of stored geofences
     */
    @NonNull
    public static List<GeofenceData> getGeofences(String ownerAccountId, String ownerProjectId) {
        List<GeofenceData> geofencesList;
        try {

            Dao<APGeofence, Integer> geofenceDao = getGeofenceDao();
            if (geofenceDao == null) {
                geofencesList = Collections.emptyList();
            } else {
                PreparedQuery<APGeofence> geofencesQuery = geofenceDao.queryBuilder().where()
                        .eq("accountId", ownerAccountId)
                        .and().eq("projectId", ownerProjectId)
                        .prepare();

                List<APGeofence> apGeofences = geofenceDao.query(geofencesQuery);
                if (apGeofences == null) {
                    geofencesList = Collections.emptyList();
                } else {
                    geofencesList = new ArrayList<>(apGeofences.size());
                    for (APGeofence geofence : apGeofences) {
                        // Recovers the short id from the stored key: acc1/p2/g3 splits into three
                        // parts and gives g3. A key with a slash inside a part, such as
                        // acc1/p2/zone/a, gives four parts. A key ending in an empty part, such as
                        // acc1/p2/, gives two, because split drops trailing empty strings. Either
                        // such row is skipped without a log.
                        String[] splitIds = geofence.getGeofenceId().split("/");
                        if (splitIds.length == 3) {
                            String geofenceId = splitIds[2]; // NOTE: Geofence uniqueId <accountId>/<projectId>/<uniqueId>
                            GeofenceData data = buildGeofenceData(geofenceId, geofence);
                            geofencesList.add(data);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Could not read the stored geofences", e);
            }
            geofencesList = Collections.emptyList();
        }
        return geofencesList;
    }

    /**
     * Finds the first row matching the three values, sets its lastTriggered and writes the whole
     * row back with update, which ORMLite matches by the row's Integer id. A geofence that is not
     * stored is left alone without a log, and a failed query or update is logged at WARN.
     */
    public static void updateLastTriggered(String ownerAccountId, String ownerProjectId,
                                           String geofenceId, long lastTriggered) {
        String uniqueGeofenceId = getGeofenceId(ownerAccountId, ownerProjectId, geofenceId);
        try {

            Dao<APGeofence, Integer> geofencesDao = getGeofenceDao();
            if (geofencesDao != null) {
                PreparedQuery<APGeofence> query = geofencesDao.queryBuilder().where()
                        .eq("accountId", ownerAccountId)
                        .and().eq("projectId", ownerProjectId)
                        .and().eq("geofenceId", uniqueGeofenceId)
                        .prepare();
                APGeofence apGeofence = geofencesDao.queryForFirst(query);
                if (apGeofence != null) {
                    apGeofence.setLastTriggered(lastTriggered);
                    geofencesDao.update(apGeofence);
                }
            }

        } catch(SQLException e) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Could not update last triggered time on geofence", e);
            }
        }
    }
}
