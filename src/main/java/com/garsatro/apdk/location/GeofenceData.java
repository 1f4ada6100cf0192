package com.garsatro.apdk.location;

/**
 * A geofence of a project: its short id (unique within the project), circle, action and
 * trigger options, and when it last triggered.
 */
public class GeofenceData {
    /**
     * A plain holder. Setters store values as given, with no range check on latitude, longitude or
     * radius.
     */
    private String mId;                                 //< Region id within the project
    private double mLatitude;                           //< Centre latitude
    private double mLongitude;                          //< Centre longitude
    private float mRadius;                              //< Radius in metres
    /**
     * Stays 0 until set, which the getter reads as never triggered.
     */
    private long mLastTriggered;                        //< Last trigger time, epoch ms
    /**
     * Both action and options are null until set.
     */
    private RegionAction mAction;                       //< What to do when triggered
    private RegionTriggerOptions mTriggerOptions;       //< When to trigger

    /** Get the region id within the project **/
    public String getId() {
        return mId;
    }

    /** Set the region id within the project **/
    public void setId(String id) {
        mId = id;
    }

    /** Get the centre latitude **/
    public double getLatitude() {
        return mLatitude;
    }

    /** Set the centre latitude **/
    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    /** Get the centre longitude **/
    public double getLongitude() {
        return mLongitude;
    }

    /** Set the centre longitude **/
    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    /** Get the radius in metres **/
    public float getRadius() {
        return mRadius;
    }

    /** Set the radius in metres **/
    public void setRadius(float radius) {
        mRadius = radius;
    }

    /** Get the last trigger time in epoch ms (0 if never) **/
    public long getLastTriggered() {
        return mLastTriggered;
    }

    /** Set the last trigger time in epoch ms **/
    public void setLastTriggered(long lastTriggered) {
        mLastTriggered = lastTriggered;
    }

    /** Get the action run when the region triggers **/
    public RegionAction getAction() {
        return mAction;
    }

    /** Set the action run when the region triggers **/
    public void setAction(RegionAction action) {
        mAction = action;
    }

    /** Get the trigger options **/
    public RegionTriggerOptions getTriggerOptions() {
        return mTriggerOptions;
    }

    /** Set the trigger options **/
    public void setTriggerOptions(RegionTriggerOptions triggerOptions) {
        mTriggerOptions = triggerOptions;
    }
}
