/*
 * Bridges JavaScript running in one WebView layer to the app. apiCall receives a method name, a
 * URL-encoded JSON parameter and a callback id, then dispatches to helpers mostly inherited from
 * JSSharedMethods. It answers by evaluating ap.callbacks[id](...) in the page. Replies made
 * through callback are posted to the main looper and go through the JavascriptEvaluator, so once
 * disableEvaluator clears it, replies are dropped. Most replies delete the JavaScript callback
 * after use, but the back-button override and event listeners keep theirs for repeated calls.
 * Location consent is remembered per account, project and layer in the project preferences.
 */
package com.garsatro.apdk.jsapi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.Application;
import com.garsatro.apdk.R;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.data.BundledAssetLoader;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class APEmbedAPI extends JSSharedMethods {
    public static final String TAG = "APEmbedAPI";

    /**
     * Static cache of the androidEmbed.js asset, shared by every instance and null until
     * getJSEmbedScript first loads it.
     */
    public static String mJSEmbedScript;

    /**
     * 0 means no override. isOverridingBackButton also requires a value above zero, so a negative
     * id never counts.
     */
    private long overrideBackButtonCallback;
    private JavascriptEvaluator mJSEvaluator;
    private String layerId;
    /**
     * Starts from the stored consent for this layer and becomes true once the user accepts the
     * dialog; after that requestLocationServices answers without asking.
     */
    private boolean enableLocationSettings;

    public JavascriptEvaluator getJSEvaluator() {
        return mJSEvaluator;
    }

    public String getJSEvaluatorInterfaceName() {
        return "GarsaTroJSInterface";
    }

    public APEmbedAPI(WebView webView, String layerId) {
        mJSEvaluator = new JavascriptEvaluator(webView);
        this.layerId = layerId;
        overrideBackButtonCallback = 0;
        enableLocationSettings = APDK.getInstance().getProjectPreferences().getBoolean(getEnableLocationSettingsKey(layerId), false);
    }

    private static String getEnableLocationSettingsKey(String layerId) {
        // For account "a1", project "p2" and layer "L" the key is "els_a1_p2_L", so consent is not
        // shared between layers.
        return "els_" + APDK.getInstance().getAccountId() + "_" + APDK.getInstance().getProjectId() + "_" + layerId;
    }

    public boolean isOverridingBackButton() {
        return overrideBackButtonCallback > 0;
    }

    public void callCallbackForBackButton() {
        if (isOverridingBackButton()) {
            // removeCallback is false, so the JavaScript handler survives and fires again on every
            // later back press; it receives an empty object.
            callback(new JSONObject(), overrideBackButtonCallback, false);
        }
    }

    public static String getJSEmbedScript() {
        // The asset is read only while the cache is still null.
        if (mJSEmbedScript == null) {
            mJSEmbedScript = BundledAssetLoader.getBundledAssetContent(Application.getInstance(), "androidEmbed.js");
        }

        return mJSEmbedScript;
    }

    public void disableEvaluator() {
        mJSEvaluator.disable();
        // Clearing the field makes the null check in the posted reply runnable drop any reply that
        // is still pending or comes later.
        mJSEvaluator = null;
        // the page that played audio through this API is gone
        releaseAudio();
    }

    @JavascriptInterface
    public void apiCall(String method, String param, long cbId) {
        // A null or empty method name is ignored without a log entry or a reply.
        if (method != null && !method.isEmpty()) {
            if (method.equals("echo")) {
                Log.i(TAG, "Echo");
                JSONObject jsonObject = getJsonFromString(param);
                callback(jsonObject, cbId);
            } else if (method.equals("alert")) {
                JSONObject jsonObject = getJsonFromString(param);
                alert(jsonObject, cbId);
            } else if (method.equals("httpReq")) {
                JSONObject jsonObject = getJsonFromString(param);
                httpRequest(jsonObject, cbId);
            } else if (method.equals("getLayout")) {
                Map<String, Map<String, Serializable>> json = getLayout();
                // When no layout is available, only an error is logged and the JavaScript callback
                // never fires.
                if (json != null) {
                    callback(new JSONObject(json), cbId);
                } else {
                    Log.e(TAG, "Error getting the current layout");
                }
            } else if (method.equals("setLayerFrame")) {
                JSONObject jsonObject = getJsonFromString(param);
                setLayerFrame(jsonObject);
            } else if (method.equals("registerRegion")) {
                JSONObject jsonObject = getJsonFromString(param);
                registerRegion(jsonObject, cbId);
            } else if (method.equals("unregisterRegion")) {
                JSONObject jsonObject = getJsonFromString(param);
                unregisterRegion(jsonObject);
            } else if (method.equals("testRegion")) {
                JSONObject jsonObject = getJsonFromString(param);
                testRegion(jsonObject);
            } else if (method.equals("nav")) {
                JSONObject jsonObject = getJsonFromString(param);
                navigate(jsonObject);
            } else if (method.equals("getUid")) {
                getUid(cbId);
            } else if (method.equals("reload")) {
                // Reloads this instance's own layer; param is not read.
                reload(layerId);
            } else if (method.equals("setIsAuthenticated")) {
                JSONObject jsonObject = getJsonFromString(param);
                setIsAuthenticated(jsonObject);
                // Replies with no argument, only to signal completion.
                callback(null, cbId);
            } else if (method.equals("isAuthenticated")) {
                JSONObject jsonObject = getJsonFromString(param);
                boolean isAuth = isAuthenticated(jsonObject);
                Map<String, Object> data = new HashMap<>();
                data.put("isAuthenticated", isAuth);
                callback(new JSONObject(data), cbId);
            } else if (method.equals("overrideBackButton")) {
                // Nothing is answered now. The id is kept and later fired through
                // callCallbackForBackButton, without being deleted on the JavaScript side.
                overrideBackButtonCallback = cbId;
            } else if (method.equals("hwBack")) {
                ProjectActivity activity = APDK.getInstance().getProjectActivity();
                if (activity != null) {
                    activity.simulateHardwareBackButtonPressed();
                }
            } else if (method.equals("clearBackStack")) {
                ProjectActivity activity = APDK.getInstance().getProjectActivity();
                if (activity != null) {
                    activity.clearBackStack();
                }
            } else if (method.equals("globalStore.read")) {
                JSONObject jsonObject = getJsonFromString(param);
                String readValue = globalStorageRead(jsonObject);
                JSONObject response = null;
                // An empty read result makes the reply carry no argument; otherwise the value
                // comes back under "value".
                if (!readValue.equals("")) {
                    Map<String, String> data = new HashMap<>();
                    data.put("value", readValue);
                    response = new JSONObject(data);
                }
                callback(response, cbId);
            } else if (method.equals("globalStore.write")) {
                JSONObject jsonObject = getJsonFromString(param);
                Map<String, String> data = new HashMap<>();
                boolean wasSuccess = globalStorageWrite(jsonObject);
                // Success answers with an empty object and failure with an "error" key; delete and
                // clear below follow the same pattern.
                if (!wasSuccess) {
                    data.put("error", "Error writing data");
                }
                callback(new JSONObject(data), cbId);
            } else if (method.equals("globalStore.delete")) {
                JSONObject jsonObject = getJsonFromString(param);
                boolean wasSuccess = globalStorageDelete(jsonObject);
                Map<String, String> data = new HashMap<>();
                if (!wasSuccess) {
                    data.put("error", "Error deleting data for that key");
                }
                callback(new JSONObject(data), cbId);
            } else if (method.equals("globalStore.clear")) {
                boolean wasSuccess = globalStorageClear();
                Map<String, String> data = new HashMap<>();
                if (!wasSuccess) {
                    data.put("error", "Error clearing data");
                }
                callback(new JSONObject(data), cbId);
            } else if (method.equals("events.on")) {
                JSONObject jsonObject = getJsonFromString(param);
                // The callback id becomes the event id, which addEventListener wraps so each emit
                // reaches the same JavaScript callback.
                _addEventListener(jsonObject, cbId);
            } else if (method.equals("events.off")) {
                JSONObject jsonObject = getJsonFromString(param);
                removeListenersForEvent(jsonObject);
            } else if (method.equals("events.emit")) {
                JSONObject jsonObject = getJsonFromString(param);
                callEventCallbacks(jsonObject);
            } else if (method.equals("requestLocationServices")) {
                // May show a dialog, so the reply can arrive long after this call returns.
                requestLocationServices(cbId);
            } else if (method.equals("rollbar.setPerson")) {
                JSONObject jsonObject = getJsonFromString(param);
                setRollbarPerson(jsonObject);
            } else if (method.equals("rollbar.log")) {
                JSONObject jsonObject = getJsonFromString(param);
                rollbarLog(jsonObject);
            } else if (method.equals("audioplay")) {
                JSONObject jsonObject = getJsonFromString(param);
                audioPlay(jsonObject, cbId);
            } else if (method.equals("audiopause")) {
                JSONObject jsonObject = getJsonFromString(param);
                audioPause(jsonObject);
            } else if (method.equals("audiogetcurrenttime")) {
                JSONObject jsonObject = getJsonFromString(param);
                Map<String, Serializable> response = new HashMap<>();
                response.put("time", audioGetCurrentTime(jsonObject));
                callback(new JSONObject(response), cbId);
            } else if (method.equals("audiosetcurrenttime")) {
                JSONObject jsonObject = getJsonFromString(param);
                audioSetCurrentTime(jsonObject);
            } else if (method.equals("audioisplaying")) {
                JSONObject jsonObject = getJsonFromString(param);
                Map<String, Serializable> response = new HashMap<>();
                response.put("isPlaying", audioIsPlaying(jsonObject));
                callback(new JSONObject(response), cbId);
            } else {
                // Unknown names get no reply, so the page's callback never fires.
                Log.w(TAG, "Unrecognized method call");
            }
        }
    }

    // Parameters arrive URL-encoded; an empty or invalid one yields an empty object
    private JSONObject getJsonFromString(String json) {
        // The parameter is URL-decoded before parsing, so "%7B%22k%22%3A1%7D" becomes {"k":1}.
        // URLDecoder also turns '+' into a space, which changes string values that contain a
        // literal plus sign.
        JSONObject jsonObj;

        if (TextUtils.isEmpty(json)) {
            return new JSONObject();
        }

        try {
            String modifiedJson = json;

            try {
                modifiedJson = URLDecoder.decode(json, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                Log.e(TAG, "Invalid JSON encoding", e);
                return new JSONObject();
            }

            jsonObj = new JSONObject(modifiedJson);
        } catch (JSONException e) {
            Log.e(TAG, "Invalid JSON string", e);
            jsonObj = new JSONObject();
        }

        return jsonObj;
    }

    private void callback(@Nullable final JSONObject jsonObject, final long callbackId, final boolean removeCallback) {
        // An id of 0 means the page wants no reply; many branches pass cbId straight through and
        // rely on this check.
        if (callbackId == 0) {
            return;
        }

        // JavaScript interface calls arrive on a bridge thread, so the script is evaluated on the
        // main looper instead.
        Handler mainHandler = new Handler(Application.getInstance().getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String script;

                if (jsonObject != null) {
                    // With id 7, object {"a":1} and removal requested, the script is
                    // "ap.callbacks[7]({"a":1});delete ap.callbacks[7];".
                    script = String.format(Locale.ENGLISH, "ap.callbacks[%d](%s);", callbackId, jsonObject.toString());
                } else {
                    script = String.format(Locale.ENGLISH, "ap.callbacks[%d]();", callbackId);
                }

                if (removeCallback) {
                    script += String.format(Locale.ENGLISH, "delete ap.callbacks[%d];", callbackId);
                }

                // The evaluator can be cleared between posting and running, so it is checked here
                // rather than before posting.
                if (mJSEvaluator != null) {
                    mJSEvaluator.evaluateJavascript(script);
                }
            }
        });
    }

    @Override
    public void callback(JSONObject json, Object callbackId) {
        // One-shot reply used by the shared methods: the JavaScript callback is deleted after it
        // runs. The object must be a Long at runtime for the unboxing cast to succeed.
        callback(json, (long) callbackId, true);
    }

    private void requestLocationServices(final long cbId) {
        final Map<String, Serializable> response = new HashMap<>();

        // Consent given earlier, either in this session or stored in preferences, answers at once
        // without a dialog.
        if (enableLocationSettings) {
            response.put("authorized", true);
            this.callback(new JSONObject(response), cbId);
            return;
        }

        final ProjectActivity activity = APDK.getInstance().getProjectActivity();
        // Without an activity there is no reply at all.
        if (activity == null) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Project Activity is no longer available");
            }

            return;
        }

        // show the dialog on the UI thread: this is called on the JavaBridge thread
        new Handler(Application.getInstance().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
        // The dialog is not cancelable, so Back or a touch outside it cannot dismiss it without a
        // choice, and exactly one reply is sent.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.message_enable_location_title)
                .setMessage(R.string.message_enable_location_access)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Consent is kept both in memory and in preferences; apply writes the
                        // preferences asynchronously.
                        enableLocationSettings = true;
                        SharedPreferences.Editor editor = APDK.getInstance().getProjectPreferences().edit();
                        editor.putBoolean(getEnableLocationSettingsKey(layerId), true);
                        editor.apply();

                        response.put("authorized", true);
                        APEmbedAPI.this.callback(new JSONObject(response), cbId);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // A refusal is not stored, so the next request shows the dialog again.
                        response.put("authorized", false);
                        APEmbedAPI.this.callback(new JSONObject(response), cbId);
                    }
                })
                .create()
                .show();
            }
        });
    }

    public boolean isLocationSettingsEnabled() {
        return enableLocationSettings;
    }

    @Override
    protected APJSEventHolder addEventListener(String eventName, final Object eventId) {
        // The holder calls back with removeCallback false, so the JavaScript handler stays
        // registered across many emits; eventId must be a Long.
        return new APJSEventHolder(this, eventId) {
            @Override
            public void callCallback(JSONObject object) {
                APEmbedAPI.this.callback(object, (long) eventId, false);
            }
        };
    }

    /**
     * Unlike apiCall, this expects raw, not URL-encoded, JSON. A null argument is treated as an
     * empty object, and a parse failure is only logged.
     */
    @JavascriptInterface
    public void store(String jsonStr) {
        try {
            if (jsonStr == null) {
                jsonStr = "{}";
            }

            JSONObject jsonObject = new JSONObject(jsonStr);
            globalStorageWrite(jsonObject);
        } catch (JSONException ex) {
            Log.e(TAG, "Exception when reading parameters to store", ex);
        }
    }

    @JavascriptInterface
    public String read(String jsonStr) {
        try {
            if (jsonStr == null) {
                jsonStr = "{}";
            }

            JSONObject jsonObject = new JSONObject(jsonStr);
            return globalStorageRead(jsonObject);
        } catch (JSONException ex) {
            Log.e(TAG, "Exception when reading parameters to read", ex);
        }

        return "";
    }
}
