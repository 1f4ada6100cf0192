/*
 * Binds one gesture or automatic trigger to a handler, with an optional delay. An instance is
 * built either for manual use or from a compact JSON object with keys "tr" (trigger code), "w"
 * (wait in seconds) and "h" (handler). parseActions turns a JSON array of such objects into a map
 * keyed by trigger. Entries with an unrecognised trigger or no handler are dropped, and a later
 * entry with the same trigger replaces an earlier one.
 */
package com.garsatro.apdk.models;

import android.util.Log;

import com.garsatro.apdk.data.ActionHandlerDataSource;
import com.garsatro.apdk.models.enums.ActionTrigger;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;

public class ActionDataSource {
    private static final String TAG = ActionDataSource.class.getSimpleName();
    /**
     * NONE is kept when the JSON is null, lacks "tr" or "h", or has an unknown code. parseActions
     * relies on this to discard the entry.
     */
    private ActionTrigger mTrigger = ActionTrigger.NONE;
    private ActionHandlerDataSource mHandler;
    private long mWait;
    // Manual trigger constructor
    public ActionDataSource(ActionHandlerDataSource handler) {
        mTrigger = ActionTrigger.MANUAL;
        mHandler = handler;
    }
    // JSON Trigger constructor
    public ActionDataSource(JsonObject json) {
        // Both keys are required. If either is missing, the trigger stays NONE and the handler
        // stays null.
        if (json != null && json.has("tr") && json.has("h")) {
            String trigger = json.get("tr").getAsString();
            if (trigger.equals("st")) {
                mTrigger = ActionTrigger.SINGLE_TAP;
            } else if (trigger.equals("dt")) {
                mTrigger = ActionTrigger.DOUBLE_TAP;
            } else if (trigger.equals("lp")) {
                mTrigger = ActionTrigger.LONG_PRESS;
            } else if (trigger.equals("a")) {
                mTrigger = ActionTrigger.AUTO;
            } else if (trigger.equals("su")) {
                mTrigger = ActionTrigger.SWIPE_UP;
            } else if (trigger.equals("sd")) {
                mTrigger = ActionTrigger.SWIPE_DOWN;
            } else if (trigger.equals("sl")) {
                mTrigger = ActionTrigger.SWIPE_LEFT;
            } else if (trigger.equals("sr")) {
                mTrigger = ActionTrigger.SWIPE_RIGHT;
            } else if (trigger.equals("pi")) {
                mTrigger = ActionTrigger.PINCH_IN;
            } else if (trigger.equals("po")) {
                mTrigger = ActionTrigger.PINCH_OUT;
            }
            if (json.has("w")) {
                try {
                    // Converts seconds to milliseconds and truncates. For example, "w": 1.5 gives
                    // 1500 and 0.0015 gives 1. Without "w", the wait stays 0.
                    mWait = (long)(json.get("w").getAsFloat() * 1000.0);
                } catch (NumberFormatException ex) {
                    Log.w(TAG, "Error when parsing float", ex);
                    mWait = 0L;
                }
            }
            // The handler is built even when the trigger code was not recognised. Such an object
            // is then filtered out by its NONE trigger.
            mHandler = new ActionHandlerDataSource(json.get("h"));
        }
    }
    public static HashMap<ActionTrigger, ActionDataSource> parseActions(JsonArray actionsArray) {
        HashMap<ActionTrigger, ActionDataSource> actions = new HashMap<ActionTrigger, ActionDataSource>();
        for (JsonElement actionElement : actionsArray) {
            // Every element must be a JSON object, because Gson's getAsJsonObject throws for
            // anything else.
            JsonObject actionObject = actionElement.getAsJsonObject();
            ActionDataSource action = new ActionDataSource(actionObject);
            // put overwrites, so with two entries for "st" only the last one survives.
            if (action.getTrigger() != ActionTrigger.NONE && action.getHandler() != null) {
                actions.put(action.getTrigger(), action);
            }
        }
        return actions;
    }
    public ActionTrigger getTrigger() {
        return mTrigger;
    }
    public long getWait() {
        return mWait;
    }
    public ActionHandlerDataSource getHandler() {
        return mHandler;
    }
}
