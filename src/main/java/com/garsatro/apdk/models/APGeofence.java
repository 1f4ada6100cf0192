/*
 * ORMLite entity for the "geofences" table. Each row holds a circular region (centre latitude and
 * longitude plus a radius), the geofence id, the account and project that own it, when it last
 * fired, and free-form action and trigger-condition text. The class has only plain getters and
 * setters and does no validation, so any value set is stored as given.
 */
package com.garsatro.apdk.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * <p/>
 * Geofence format:
 * <p/>
 * Geofence:
 * - lat
 * - lng
 * - rad
 * <p/>
 * Action1:
 * - "action"
 * - conditions
 */
@DatabaseTable(tableName = "geofences")
public class APGeofence {
    /**
     * Column names are public so that queries elsewhere can filter by these indexed columns
     * without repeating the literal strings.
     */
    public static final String COLUMN_FENCE_ID = "geofenceId";
    public static final String COLUMN_PROJECT = "projectId";
    public static final String COLUMN_ACCOUNT = "accountId";
    public static final String COLUMN_ID = "_id";

    /**
     * ORMLite assigns this local key on insert, so it stays 0 on a new object until the row is
     * created.
     */
    @DatabaseField(columnName = COLUMN_ID, generatedId = true)
    private int id;

    /**
     * Indexed, together with account and project, because rows are looked up by these string ids
     * rather than by the local key.
     */
    @DatabaseField(columnName = COLUMN_FENCE_ID, index = true)
    private String geofenceId;

    @DatabaseField(columnName = COLUMN_ACCOUNT, index = true)
    private String ownerAccountId;

    @DatabaseField(columnName = COLUMN_PROJECT, index = true)
    private String ownerProjectId;

    @DatabaseField
    private double latitude;

    @DatabaseField
    private double longitude;

    @DatabaseField
    private float radius;

    /**
     * Defaults to 0 until a setter stores a trigger time; its unit is whatever the caller passes
     * in.
     */
    @DatabaseField
    private long lastTriggered;

    /**
     * LONG_STRING maps to a long text column, so the action and condition text is not cut to the
     * default VARCHAR width.
     */
    @DatabaseField(dataType = DataType.LONG_STRING)
    private String action;

    @DatabaseField(dataType = DataType.LONG_STRING)
    private String triggerConditions;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getOwnerAccountId() {
        return ownerAccountId;
    }

    public void setOwnerAccountId(String ownerAccountId) {
        this.ownerAccountId = ownerAccountId;
    }

    public String getOwnerProjectId() {
        return ownerProjectId;
    }

    public void setOwnerProjectId(String ownerProjectId) {
        this.ownerProjectId = ownerProjectId;
    }

    public String getGeofenceId() {
        return geofenceId;
    }

    public void setGeofenceId(String geofenceId) {
        this.geofenceId = geofenceId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public long getLastTriggered() {
        return lastTriggered;
    }

    public void setLastTriggered(long lastTriggered) {
        this.lastTriggered = lastTriggered;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getTriggerConditions() {
        return triggerConditions;
    }

    public void setTriggerConditions(String conditions) {
        this.triggerConditions = conditions;
    }

}
