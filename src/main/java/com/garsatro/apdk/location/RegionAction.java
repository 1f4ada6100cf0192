package com.garsatro.apdk.location;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * What a region (geofence or beacon region) does when it triggers: POST to a webhook URL and/or
 * show a local notification that opens a page. Every field may be null.
 */
public class RegionAction {

    private static final String TAG = "RegionAction";

    private String mUrl;            //< Webhook URL
    private String mAccountId;      //< Account of the page to open
    private String mProjectId;      //< Project of the page to open
    private String mPageId;         //< Page to open from the notification
    private String mText;           //< Notification text
    private String mTitle;          //< Notification title

    /** Get the webhook URL **/
    public String getUrl() {
        return mUrl;
    }

    /** Set the webhook URL **/
    public void setUrl(String url) {
        mUrl = url;
    }

    /** Get the account of the page to open **/
    public String getAccountId() {
        return mAccountId;
    }

    /** Set the account of the page to open **/
    public void setAccountId(String accountId) {
        mAccountId = accountId;
    }

    /** Get the project of the page to open **/
    public String getProjectId() {
        return mProjectId;
    }

    /** Set the project of the page to open **/
    public void setProjectId(String projectId) {
        mProjectId = projectId;
    }

    /** Get the page opened from the notification **/
    public String getPageId() {
        return mPageId;
    }

    /** Set the page opened from the notification **/
    public void setPageId(String pageId) {
        mPageId = pageId;
    }

    /** Get the notification text **/
    public String getText() {
        return mText;
    }

    /** Set the notification text **/
    public void setText(String text) {
        mText = text;
    }

    /** Get the notification title **/
    public String getTitle() {
        return mTitle;
    }

    /** Set the notification title **/
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * The action as a JSON object string, read back by {@link #fromJson(String)}.
     */
    public String toJson() {
        // Null fields go in too. fromJson reads a missing key and a JSON null alike, so either way
        // they come back as null.
        Map<String, Serializable> json = new HashMap<>();
        json.put("url", mUrl);
        json.put("accountId", mAccountId);
        json.put("projectId", mProjectId);
        json.put("pageId", mPageId);
        json.put("text", mText);
        json.put("title", mTitle);

        JSONObject object = new JSONObject(json);
        return object.toString();
    }

    /**
     * Read an action written by {@link #toJson()}.
     * @return the action, or null if the JSON is null or not valid
     */
    public static RegionAction fromJson(String json) {
        // Null input gives null without logging. Malformed input gives null after a warning.
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            RegionAction action = new RegionAction();
            // optString alone gives a string even for a missing or null key. The isNull check
            // keeps those fields null, so a round trip keeps them null.
            action.mUrl = object.isNull("url") ? null : object.optString("url");
            action.mAccountId = object.isNull("accountId") ? null : object.optString("accountId");
            action.mProjectId = object.isNull("projectId") ? null : object.optString("projectId");
            action.mPageId = object.isNull("pageId") ? null : object.optString("pageId");
            action.mText = object.isNull("text") ? null : object.optString("text");
            action.mTitle = object.isNull("title") ? null : object.optString("title");
            return action;
        } catch (JSONException e) {
            // Logged only when WARN is loggable for this tag. The caller sees null just as for
            // null input.
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Could not read region action");
            }
            return null;
        }
    }
}
