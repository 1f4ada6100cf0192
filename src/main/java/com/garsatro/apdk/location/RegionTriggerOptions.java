/*
 * Holds the rules for when a region's action may fire: direction, a daily active window, allowed
 * weekdays, an activation date, a reset period in milliseconds and a one-time key shared between
 * regions. RegionActionHelper.shouldTriggerGeofenceAction reads these through the getters. The
 * setters normalise their input, so invalid values fall back to a default or to null, meaning no
 * restriction. toJson and fromJson round-trip the options as a JSON string, with weekdays stored
 * as Calendar day constants.
 */
package com.garsatro.apdk.location;

import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegionTriggerOptions {

    private static final String TAG = "RegionTriggerOptions";

    /**
     * The pattern has no zone, so dates are parsed and formatted in the device's default time
     * zone.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
    private Date activateOn;
    private int oneTimeReset;
    private String oneTimeKey;
    private Set<Integer> onlyOnDays;
    private String activeStartTime; //hh:mm
    private String activeEndTime; //hh:mm
    private String direction; //both, enter, exit

    /**
     * Defaults: the key is the region id, so a region forms its own one-key group. The reset
     * period is 30000 ms and both directions are accepted.
     */
    public RegionTriggerOptions(String id) {
        this.oneTimeKey = id;
        this.oneTimeReset = 30000;
        this.direction = "both";
    }

    public Date getActivateOn() {
        return activateOn;
    }

    /**
     * Both null and an unparseable string clear the date, which removes the activation
     * restriction.
     */
    public void setActivateOn(String dateString) {
        try {
            if (dateString == null) {
                this.activateOn = null;
            } else {
                this.activateOn = dateFormat.parse(dateString);
            }
        } catch (ParseException e) {
            this.activateOn = null;
        }
    }

    public int getOneTimeReset() {
        return this.oneTimeReset;
    }

    /**
     * Zero or negative input is ignored. Since the constructor sets 30000, the value stays
     * positive on every path this class offers.
     */
    public void setOneTimeReset(int oneTimeReset) {
        if (oneTimeReset > 0) {
            this.oneTimeReset = oneTimeReset;
        }
    }

    public String getOneTimeKey() {
        return this.oneTimeKey;
    }

    /**
     * Null or empty input keeps the current key, which starts out as the region id.
     */
    public void setOneTimeKey(String oneTimeKey) {
        if (!TextUtils.isEmpty(oneTimeKey)) {
            this.oneTimeKey = oneTimeKey;
        }
    }

    public Set<Integer> getOnlyOnDays() {
        return onlyOnDays;
    }

    /**
     * Expects a JSON array of day numbers 0 to 7, with 0 and 1 both meaning Sunday. Out-of-range
     * entries are dropped; invalid JSON or a non-numeric entry sets null, which allows all days.
     * [] gives an empty set, which allows none. Example: "[0,1,2]" gives {SUNDAY, MONDAY}.
     */
    public void setOnlyOnDays(String onlyOnDays) {
        try {
            JSONArray daysArray = new JSONArray(onlyOnDays);
            Set<Integer> days = new TreeSet<>();
            for (int i = 0; i < daysArray.length(); i++) {
                int day = daysArray.getInt(i);
                if (day >= 0 && day <= 7) {
                    days.add(parseDay(day));
                }
            }
            this.onlyOnDays = days;
        } catch (JSONException e) {
            this.onlyOnDays = null;
        }
    }

    public String getActiveStartTime() {
        return activeStartTime;
    }

    public String getActiveEndTime() {
        return activeEndTime;
    }

    /**
     * Normalises both bounds to "HH:mm", or clears both if either is invalid. Example: "8" and
     * "17:30" become "08:00" and "17:30", while "24:00" clears the pair.
     */
    public void setActiveTime(String activeStartTime, String activeEndTime) {
        if (TextUtils.isEmpty(activeStartTime) || TextUtils.isEmpty(activeEndTime)) {
            this.activeStartTime = null;
            this.activeEndTime = null;
        } else {
            String[] splittedStart = activeStartTime.split(":");
            String[] splittedEnd = activeEndTime.split(":");

            // A zero length happens for input such as ":", because split drops trailing empty
            // strings; "8:30:00" has too many parts.
            if (splittedStart.length <= 0 || splittedStart.length > 2 || splittedEnd.length <= 0 || splittedEnd.length > 2) {
                this.activeStartTime = null;
                this.activeEndTime = null;
            } else {
                int startTimeHour = -1;
                int startTimeMin = -1;

                int endTimeHour = -1;
                int endTimeMin = -1;

                try {
                    startTimeHour = Integer.parseInt(splittedStart[0]);
                    if (splittedStart.length > 1) {
                        startTimeMin = Integer.parseInt(splittedStart[1]);
                    } else {
                        startTimeMin = 0;
                    }

                    endTimeHour = Integer.parseInt(splittedEnd[0]);
                    if (splittedEnd.length > 1) {
                        endTimeMin = Integer.parseInt(splittedEnd[1]);
                    } else {
                        endTimeMin = 0;
                    }

                } catch (NumberFormatException ex) {
                    if (Log.isLoggable(TAG, Log.WARN)) {
                        Log.w(TAG, "Error parsing active time", ex);
                    }
                }

                // A part that failed to parse is still -1 here, so it falls into these range
                // checks and clears both bounds.
                if (startTimeHour < 0 || startTimeHour > 23 || startTimeMin < 0 || startTimeMin > 59) {
                    this.activeStartTime = null;
                    this.activeEndTime = null;
                } else if (endTimeHour < 0 || endTimeHour > 23 || endTimeMin < 0 || endTimeMin > 59) {
                    this.activeStartTime = null;
                    this.activeEndTime = null;
                } else {
                    this.activeStartTime = String.format(Locale.ENGLISH, "%02d:%02d", startTimeHour, startTimeMin);
                    this.activeEndTime = String.format(Locale.ENGLISH, "%02d:%02d", endTimeHour, endTimeMin);
                }
            }
        }
    }

    /**
     * Inputs 1 to 7 map to the equal Calendar constants, from SUNDAY=1 to SATURDAY=7, and 0 is an
     * extra alias for Sunday. That is why stored values read back unchanged in fromJson.
     */
    private static int parseDay(int day) {
        switch (day) {
            case 0:
            case 1:
                return Calendar.SUNDAY;
            case 2:
                return Calendar.MONDAY;
            case 3:
                return Calendar.TUESDAY;
            case 4:
                return Calendar.WEDNESDAY;
            case 5:
                return Calendar.THURSDAY;
            case 6:
                return Calendar.FRIDAY;
            case 7:
                return Calendar.SATURDAY;
            default:
                throw new IllegalArgumentException("Invalid day number");
        }
    }

    public String getDirection() {
        return direction;
    }

    /**
     * Any value other than "both", "enter" or "exit", null included, becomes "both".
     */
    public void setDirection(String direction) {
        if (!"both".equals(direction)
                && !"enter".equals(direction)
                && !"exit".equals(direction)) {
            this.direction = "both";
        } else {
            this.direction = direction;
        }
    }

    /**
     * The weekday set is written as its Calendar constants 1 to 7, and the date uses the same
     * pattern that setActivateOn parses.
     */
    public String toJson() {
        Map<String, Serializable> json = new HashMap<>();
        json.put("activateOn", activateOn != null ? dateFormat.format(activateOn) : null);
        json.put("oneTimeReset", oneTimeReset);
        json.put("oneTimeKey", oneTimeKey);
        json.put("onlyOnDays", onlyOnDays != null ? onlyOnDays.toArray() : null);
        json.put("activeStartTime", activeStartTime);
        json.put("activeEndTime", activeEndTime);
        json.put("direction", direction);

        JSONObject object = new JSONObject(json);
        return object.toString();
    }

    /**
     * Starts from the constructor defaults, so absent fields keep them. A malformed JSON string is
     * logged and returns the options as filled so far, not null.
     */
    public static RegionTriggerOptions fromJson(String id, String json) {
        RegionTriggerOptions options = new RegionTriggerOptions(id);
        try {
            JSONObject object = new JSONObject(json);
            options.setActivateOn(object.isNull("activateOn") ? null : object.optString("activateOn"));
            options.setOneTimeReset(object.optInt("oneTimeReset", 0));
            options.setOneTimeKey(object.isNull("oneTimeKey") ? null : object.optString("oneTimeKey"));
            // The times are assigned directly, without setActiveTime's validation; values written
            // by toJson are already in "HH:mm" form.
            options.activeStartTime = object.isNull("activeStartTime") ? null : object.optString("activeStartTime");
            options.activeEndTime = object.isNull("activeEndTime") ? null : object.optString("activeEndTime");
            // A missing direction gives null, which setDirection turns into "both".
            options.setDirection(object.optString("direction", null));
            JSONArray days = object.optJSONArray("onlyOnDays");
            if (days != null) {
                options.onlyOnDays = new TreeSet<Integer>();
                for (int i = 0; i < days.length(); i++) {
                    // optInt yields 0, which means Sunday, for a non-numeric entry. parseDay
                    // throws IllegalArgumentException above 7 or below 0, and the JSONException
                    // handler does not catch it.
                    int day = days.optInt(i);
                    options.onlyOnDays.add(parseDay(day));
                }
            }
        } catch (JSONException e) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Could not read region triggering options");
            }
        }

        return options;
    }
}
