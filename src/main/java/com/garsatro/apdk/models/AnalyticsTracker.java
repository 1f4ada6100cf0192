/*
 * Sends app analytics to Google Analytics trackers, Mixpanel and Rollbar person data. A
 * process-wide instance is created by getInstance(Context), and the no-argument getInstance throws
 * until that has happened. All Rollbar person data lives in one shared JSONObject, which
 * setRollbar creates. The login, logout, project and view methods add or remove keys in it and
 * then push the whole object, so setRollbar must run before any of them. mEnableAnalytics gates
 * project, view, event and error tracking but not login or logout, and Mixpanel is used only after
 * setMixpanel.
 */
package com.garsatro.apdk.models;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.APDKConfig;
import com.garsatro.apdk.Constants;
import com.garsatro.apdk.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.rollbar.android.Rollbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsTracker {
	//
	// Static Fields
	//

	private static final String TAG = "AnalyticsTracker";

	/**
	 * Created once by getInstance(Context) and reused for the rest of the process.
	 */
	private static AnalyticsTracker sInstance;

	//
	// Fields
	//

	private Context mContext;

	private MixpanelAPI mMixpanel;

    /**
     * Maps each Google Analytics tracking id to its tracker. setTrackingIds rebuilds it wholesale.
     */
    private HashMap<String, Tracker> mTrakers;

    /**
     * Null until setRollbar, which also replaces it, dropping any email or project keys set
     * earlier.
     */
    private JSONObject mRollbarData;

    /**
     * Starts false, so view, event, error and project tracking do nothing until
     * setEnableAnalytics(true) is called.
     */
    private boolean mEnableAnalytics;

	private GoogleAnalytics mGoogleAnalytics;

	//
	// Constructors
	//

	public AnalyticsTracker(Context context) {
		mContext = context;

        mGoogleAnalytics = GoogleAnalytics.getInstance(context);

        // Queued Google Analytics hits are dispatched every 20 seconds.
        mGoogleAnalytics.setLocalDispatchPeriod(20); // Seconds

        // Builds the initial tracker map from an empty list. In a previewer build this still
        // registers the previewer tracking id. The call also requires APDK.getInstance() to be
        // usable at construction time.
        setTrackingIds(null);

	}

	//
	// Static Methods
	//

	public static AnalyticsTracker getInstance(Context context) {
		// Singleton
		if (null == sInstance) {
			// The context is used only on the first call; later calls ignore their argument.
			sInstance = new AnalyticsTracker(context);
		}

		return sInstance;
	}

	public static AnalyticsTracker getInstance() {
		if (null == sInstance) {
			throw new IllegalStateException("Analytics Tracker not properly initialized");
		}

		return sInstance;
	}

	//
	// Properties
	//

    public void setEnableAnalytics(boolean enable) {
        this.mEnableAnalytics = enable;
    }

    public void setRollbar(String rollbarToken) {

        mRollbarData = new JSONObject();

        // Rollbar is started only outside debug builds. The isInit() checks below then skip every
        // Rollbar call when it was not started.
        if (!APDKConfig.IS_DEBUG)
            Rollbar.init(mContext, rollbarToken, Constants.getRollbarEnvironment());

        try {
            mRollbarData.put("ClientVersion", mContext.getString(R.string.ap_client_version));

            if (Rollbar.isInit())
                Rollbar.setPersonData(mRollbarData);

        } catch (JSONException ex) {
            if (Log.isLoggable(TAG, Log.ERROR))
                Log.e(TAG, "Error setting rollbar data", ex);

            if (Rollbar.isInit())
                Rollbar.reportException(ex);

        }
    }

    public MixpanelAPI getMixpanel() {
        return mMixpanel;
    }

    public void setMixpanel(String mixpanelToken) {
        mMixpanel = MixpanelAPI.getInstance(mContext, mixpanelToken);
    }

	/**
	 * Replaces all trackers with one per id in the list, and a null list counts as empty. In
	 * previewer builds the previewer id is appended to the caller's own list. Duplicate ids
	 * collapse to one map entry.
	 */
	public void setTrackingIds(ArrayList<String> trackingIds) {

        if (mTrakers == null)
            mTrakers = new HashMap<String, Tracker>();

        if (trackingIds == null)
            trackingIds = new ArrayList<String>();

        APDK apdk = APDK.getInstance();

        if (apdk.isCompiledAsPreviewer())
            trackingIds.add(mContext.getString(R.string.ap_previewer_tracking_id));

        // Keys are copied first because removing entries while iterating the map's own key set
        // would throw ConcurrentModificationException.
        ArrayList<String> keys = new ArrayList<String>();

        keys.addAll(mTrakers.keySet());

        for (String key : keys)
            mTrakers.remove(key);

        for (String identifier : trackingIds) {

		    Tracker tracker = mGoogleAnalytics.newTracker(identifier);

            mTrakers.put(identifier, tracker);
        }
	}

    /**
     * Not gated by mEnableAnalytics: login identity is always pushed to Rollbar and, when
     * configured, to Mixpanel.
     */
    public void didLogin(String email, String accountId, String mixpanelId) {

        try {
            mRollbarData.put("Email", email);
            mRollbarData.put("AccountId", accountId);

            if (Rollbar.isInit())
                Rollbar.setPersonData(mRollbarData);

        } catch (JSONException ex) {
            if (Log.isLoggable(TAG, Log.ERROR))
                Log.e(TAG, "Error setting Rollbar data", ex);

            if (Rollbar.isInit())
                Rollbar.reportException(ex);
        }

        if (mMixpanel != null) {

            MixpanelAPI.People people = mMixpanel.getPeople();

            people.identify(mixpanelId);

            // Registers Mixpanel push handling with the app's GCM sender id for the identified
            // user.
            people.initPushHandling(mContext.getString(R.string.gcm_id));

            mMixpanel.track("Previewer Login", null);

            people.increment("Previewer Logins", 1);

            people.increment("Android Previewer Logins", 1);

            // getPackageInfo can throw NameNotFoundException. Any exception here is only logged,
            // and the Mixpanel updates made above remain in place.
            try {
                PackageManager manager = mContext.getPackageManager();

                if (manager != null) {

                    PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);

                    people.set("Android App Version", info.versionName);
                    people.set("Android Client Version", mContext.getString(R.string.ap_client_version));
                }
            } catch (Exception ex) {
                Log.e(TAG, "Error on didLogin", ex);
            }
        }
    }

    public void didLogout() {

        // Clears the login and project keys but keeps ClientVersion and "Analytics Path", so those
        // still go to Rollbar after logout.
        mRollbarData.remove("Email");
        mRollbarData.remove("AccountId");
        mRollbarData.remove("ProjectId");
        mRollbarData.remove("SnapshotId");

        if (Rollbar.isInit())
            Rollbar.setPersonData(mRollbarData);
    }

    public void didOpenProject(GarsaTroProject project) {

        if (!mEnableAnalytics)
            return;

        APDK apdk = APDK.getInstance();

        try {
            // This is the shared object itself, not a copy, so these project keys stay in the
            // person data until didLogout removes them.
            JSONObject jsonData = mRollbarData;

            jsonData.put("AccountId", project.getAccountId());
            jsonData.put("ProjectId", project.getProjectId());
            jsonData.put("SnapshotId", project.getSnapshotId());

            if (Rollbar.isInit())
                Rollbar.setPersonData(jsonData);

        } catch (JSONException ex) {
            if (Log.isLoggable(TAG, Log.ERROR))
                Log.e(TAG, "Error setting rollbar data", ex);

            if (Rollbar.isInit())
                Rollbar.reportException(ex);
        }

        // Mixpanel project counters are recorded only in previewer builds.
        if (mMixpanel != null && apdk.isCompiledAsPreviewer()) {

            MixpanelAPI.People people = mMixpanel.getPeople();

            JSONObject args = new JSONObject();

            // Only the track call is inside this try, so the counters and "Last Previewed App"
            // below are updated even if building the event fails.
            try {
                args.put("Name", project.getName());

                mMixpanel.track("Preview App", args);

            } catch (JSONException ex) {
                Log.e(TAG, "Error on didOpenProject", ex);
            }

            people.increment("Previewed Apps", 1);
            people.increment("Android Previewed Apps", 1);
            people.set("Last Previewed App", project.getName());
        }
    }

    public void trackView(String screenName) {

        if (!mEnableAnalytics)
            return;

        try {
            // The current screen name is kept in Rollbar person data, so later reports carry the
            // last viewed screen.
            mRollbarData.put("Analytics Path", screenName);

            if (Rollbar.isInit())
                Rollbar.setPersonData(mRollbarData);
        } catch (JSONException e) {
            if (Log.isLoggable(TAG, Log.ERROR))
                Log.e(TAG, "Error setting the analytics path", e);

            if (Rollbar.isInit())
                Rollbar.reportException(e);
        }

        if (mTrakers != null) {

            // One screen-view hit is built and sent to every tracker. Each tracker's screen name
            // is set first, and it stays set on that tracker for later hits.
            Map<String, String> event = new HitBuilders.ScreenViewBuilder().build();

            for (String key : mTrakers.keySet()) {

                Tracker tracker = mTrakers.get(key);

                tracker.setScreenName(screenName);
                tracker.send(event);
            }
        }
    }

    public void trackEvent(String category, String action, String label) {

        if (!mEnableAnalytics)
            return;

        if (mTrakers != null) {

            Map<String, String> event = new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .build();

            for (String key : mTrakers.keySet()) {

                Tracker tracker = mTrakers.get(key);

                tracker.send(event);
            }
        }
    }

    public void trackError(String action, String reason) {

        if (!mEnableAnalytics)
            return;

        // trackEvent repeats both checks, so an error is recorded as an "Error" category event
        // with the reason as its label.
        if (mTrakers != null)
            trackEvent("Error", action, reason);
    }

	/**
	 * Flushes queued Mixpanel events so they are sent before the activity goes away.
	 */
	public void onActivityDestroy( Activity activity) {
        if (mMixpanel != null)
            mMixpanel.flush();
    }

}
