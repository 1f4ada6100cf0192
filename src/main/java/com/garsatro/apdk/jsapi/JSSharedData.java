package com.garsatro.apdk.jsapi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.APDKConfig;
import com.garsatro.apdk.Application;
import com.garsatro.apdk.R;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.DeviceType;
import com.garsatro.apdk.networking.GarsaTroAPI;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Data about the app and the event listeners shared with the JS environment
 */
public class JSSharedData {
    private static final String TAG = "JSSharedData";
    /*
     * A map of event listeners per event. If there is an eventName that is not
     * present in the events then it has no listeners
     */
    private static Map<String, List<APJSEventHolder>> mEventListeners;

    static {
        // A single static map shared by every caller. All access goes through the synchronized
        // methods below, which lock on the class.
        mEventListeners = new HashMap<String, List<APJSEventHolder>>();
    }



    /**
     * The version of the app
     *
     * @return the version of the app
     */
    public static String getAppVersion() {
        return APDK.getInstance().getAppVersion();
    }

    /**
     * A client version id used to denote the client version, read from
     * the app's resources.
     *
     * @return  a client version id used by the client to identify itself
     */
    public static String getClientVersion() {
        return Application
                .getInstance()
                .getResources()
                .getString(R.string.ap_client_version);
    }

    /**
     * Gets the account id to which this project belongs to
     *
     * @return the account id to which this project belongs to
     */
    public static String getAccountId() {
        return APDK.getInstance().getAccountId();
    }

    /**
     * Gets the project id of the current project configuration
     *
     * @return the project id of the current project configuration
     */
    public static String getProjectId() {
        return APDK.getInstance().getProjectId();
    }

    /**
     * The snapshot id is an identifier used by the GarsaTro platform
     * and it denotes a specific snapshot given an account and project.
     *
     * @return  the snapshot id is an identifier used by the GarsaTro platform
     * and it denotes a specific snapshot given an account and project.
     */
    public static String getSnapshotId() {
        return APDK.getInstance().getSnapshotId();
    }

    /**
     * Returns the name of the project
     *
     * @return the name of the project
     */
    public static String getProjectName() {
        GarsaTroProject project = APDK.getInstance().getProject();
        // With no loaded project the result is an empty string, never null.
        return project != null
                ? project.getProjectName()
                : "";
    }

    /**
     * Gets the launch page of the app
     *
     * @return the launch page of the app
     */
    public static String getLaunchPage() {
        GarsaTroProject project = APDK.getInstance().getProject();
        return project != null
                ? project.getLaunchPageId()
                : "";
    }

    /**
     * Returns the ID of the page that is currently showing
     * @return the ID of the page that is currently showing
     */
    public static String getPageId() {
        ProjectActivity activity = APDK.getInstance().getProjectActivity();
        // With no project activity the result is an empty string rather than null.
        return activity != null
                ? activity.getCurrentPageId()
                : "";
    }

    /**
     * Gets whether the project is running in landscape mode.
     *
     * @return whether the project is running in landscape mode.
     */
    public static boolean isLandscape() {
        return DeviceType.isLandscape(
                Application.getInstance()
        );
    }

    /**
     * Investigates if the client was compiled as a previewer or not.
     *
     * @return whether the client is compiled as a previewer
     */
    public static boolean isPreviewer() {
        return APDK.getInstance().isCompiledAsPreviewer();
    }

    /**
     * Gets the layout type of the current device.
     *
     * @return the layout type of the current device.
     */
    public static String getLayoutType() {
        return GarsaTroAPI.getInstance()
                .getDeviceType()
                .getDeviceType();
    }

    /**
     * The host to which the requests are sent
     *
     * @return the host to which the requests are sent
     */
    public static String getApiHost() {
        String host = GarsaTroAPI.getInstance()
                .getApiHost();
        int startIndex = host.indexOf("://") + 3;
        int endIndex = host.indexOf("/", startIndex);
        return host.substring(0, endIndex);
    }

    /**
     * The bundle id of the application for android
     *
     * @return the bundle id of the application for android
     */
    public static String getBundleId() {
        Context context = Application.getInstance();
        try {
            PackageManager manager = context.getPackageManager();
            // A null manager or a NameNotFoundException both fall through to an empty string.
            if (manager != null) {
                // general information about the app
                PackageInfo info =
                        manager
                        .getPackageInfo(
                                context.getPackageName(),
                                0
                        );
                // Flags of 0 request only the basic package info, which is enough for packageName.
                return info.packageName;
            }
        } catch (PackageManager.NameNotFoundException ex) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Error getting package info", ex);
            }
        }
        return "";
    }



    /**
     * Returns a JSON string version of the APData information
     *
     * @return a JSON string version of the APData information
     */
    public static String getJsonWithAPData() {
        // These keys are what the JS side reads. Every getter runs on each call, so pageId and
        // isLandscape reflect the current state.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("appVersion", JSSharedData.getAppVersion());
        map.put("clientVersion", JSSharedData.getClientVersion());
        map.put("bundleId", JSSharedData.getBundleId());
        map.put("accountId", JSSharedData.getAccountId());
        map.put("projectId", JSSharedData.getProjectId());
        map.put("projectName", JSSharedData.getProjectName());
        map.put("launchPage", JSSharedData.getLaunchPage());
        map.put("pageId", JSSharedData.getPageId());
        map.put("snapshotId", JSSharedData.getSnapshotId());
        map.put("isLandscape", JSSharedData.isLandscape());
        map.put("isPreviewer", JSSharedData.isPreviewer());
        map.put("layoutType", JSSharedData.getLayoutType());
        map.put("apiHost", JSSharedData.getApiHost());
        map.put("osVersion", DeviceType.getOSVersion());
        map.put("deviceType", DeviceType.getDeviceModel());
        map.put("isDevelopmentBuild", APDKConfig.IS_DEBUG);
        JSONObject json = new JSONObject(map);
        return json.toString();
    }



    /**
     * Adds a listener to an event name. When the event is emitted, then the callback
     * will be called.
     *
     * @param eventName  the name of the event
     * @param eventCallback  the {@link APJSEventHolder} containing the listeners together
     *                       with information about its type.
     */
    public static synchronized void addEventListener(String eventName, APJSEventHolder eventCallback) {
        // An empty or null name, or a null holder, is logged and ignored.
        if (TextUtils.isEmpty(eventName)) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Cannot add callbacks for that event");
            }
        } else if (eventCallback == null) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Cannot add a null callback for the event");
            }
        } else {
            // if the event does not exist yet within the top level
            // map then it is initialized
            if (!mEventListeners.containsKey(eventName)) {
                // A list is created only on the first listener. The same holder can be added twice
                // and then fires twice.
                mEventListeners.put(eventName, new LinkedList<APJSEventHolder>());
            }
            // adds the listener to that eventName's list of callbacks
            mEventListeners.get(eventName).add(eventCallback);
        }
    }

    /**
     * Removes all listeners (global and local) of an event
     *
     * @param eventName  the name of the event
     */
    public static synchronized void removeListenersForEvent(final String eventName) {
        if (TextUtils.isEmpty(eventName)) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Cannot remove callbacks for that event");
            }
        } else {
            // This removes global and instance-bound listeners alike. Unknown names are a no-op.
            mEventListeners.remove(eventName);
        }
    }

    /**
     * Gets a list of listeners for a particular eventName.
     *
     * @param eventName  the name of the event
     */
    public static synchronized List<APJSEventHolder> getListenersForEvent(String eventName) {
        // A copy is returned so callers can iterate without holding the lock, even while listeners
        // change. The empty list is immutable, so callers must not add to it.
        List<APJSEventHolder> callbacks = mEventListeners.get(eventName);
        // if the event has no listeners then returns
        // an empty list, else a copy of its list
        if (callbacks == null) {
            callbacks = Collections.emptyList();
        } else {
            callbacks = new LinkedList<>(callbacks);
        }

        return callbacks;
    }

    /**
     * Remove all attached event listeners
     */
    public static synchronized void clearEventListeners() {
        // This drops every listener of every event, global and instance-bound.
        mEventListeners.clear();
    }
}
