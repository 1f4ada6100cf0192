/*
 * Lets JavaScript running in the project's web layers use native features: dialogs, HTTP requests,
 * layer layout and navigation, geofence and beacon regions, authentication flags, per-project
 * key/value storage, event listeners, Rollbar logging and audio playback. Each entry point reads a
 * JSONObject of arguments. Results go back through the abstract callback(JSONObject, Object),
 * which a subclass implements, and the callback object is passed through unchanged. The current
 * account, project and page ids and the event listener lists come from JSSharedData, so these must
 * be set before most methods give useful results. Audio players are kept in two id-keyed maps that
 * share one static id counter.
 */
package com.garsatro.apdk.jsapi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.APDKConfig;
import com.garsatro.apdk.Application;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.data.ActionHandlerDataSource;
import com.garsatro.apdk.location.EstimoteHelper;
import com.garsatro.apdk.location.GeofenceTransitionReceiver;
import com.garsatro.apdk.location.LocationHelper;
import com.garsatro.apdk.location.RegionAction;
import com.garsatro.apdk.location.RegionActionHelper;
import com.garsatro.apdk.location.RegionTriggerOptions;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.models.LocalStorageData;
import com.garsatro.apdk.models.ProjectPage;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.apdk.networking.ErrorTranslator;
import com.garsatro.apdk.security.SecurityHelper;
import com.garsatro.apdk.util.APCrypto;
import com.garsatro.apdk.util.MediaUtils;
import com.garsatro.downloadlibrary.APDL;
import com.garsatro.downloadlibrary.AssetError;
import com.garsatro.downloadlibrary.DownloadErrorCallback;
import com.garsatro.downloadlibrary.DownloadReadyCallback;
import com.garsatro.downloadlibrary.HttpMethod;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.rollbar.android.Rollbar;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses decide how a JSONObject reaches the JavaScript side (callback) and how an event
 * listener is wrapped (addEventListener); every other method here is shared.
 */
public abstract class JSSharedMethods {
    private static final String TAG = "JSSharedMethods";

    /**
     * Lookup table used by every audio method to find a player by the mediaId handed to JS;
     * entries are weak, so a lookup can come back empty and each caller checks for that.
     */
    private SparseArray<WeakReference<MediaPlayer>> mediaPlayers = new SparseArray<>();
    // keeps the players reachable while JS may still use their ids (else the GC may release a playing one)
    private final SparseArray<MediaPlayer> mPlayers = new SparseArray<>();
    /**
     * Starts at 1, so the first player gets id 1. audioPlay treats a mediaId above 0 as "resume an
     * existing player", and optInt returns 0 when the key is absent, so 0 never names a player.
     * Being static, the counter is shared by all instances.
     */
    private static int mediaId = 1;

    // ============================================ Phone Interface Methods ===========================================
    protected void alert(JSONObject args, final Object callback) {
        // Shows a native dialog with one to three buttons and reports the pressed button to JS as
        // {"buttonIndex": n}, with n counting from 0 in the order the buttons were given. With no
        // activity, or with both title and msg empty, it returns without calling the callback, so
        // the JS callback never fires.
        final ProjectActivity projectActivity = APDK.getInstance().getProjectActivity();
        if (projectActivity == null) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Project activity is no longer available");
            }
            return;
        }
        // optString with a "" fallback makes a missing key and an empty string behave the same in
        // the emptiness check below.
        String alertTitle = args.optString("title", "");
        String alertText = args.optString("msg", "");
        if (TextUtils.isEmpty(alertTitle) && TextUtils.isEmpty(alertText)) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Alert without title or text");
            }
            return;
        }

        List<String> buttonTexts = new LinkedList<>();
        JSONArray buttons = args.optJSONArray("buttons");
        if (buttons == null) {
            buttons = new JSONArray();
        }
        int buttonCount = buttons.length();
        // AlertDialog only has positive, negative and neutral slots, so any entries past the third
        // are dropped.
        if (buttonCount > 3) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Too many buttons found");
            }
            buttonCount = 3;
        }

        // Per-position fallback labels, used when optString yields nothing for the entry at that
        // index.
        String[] buttonTextDefault = {
                projectActivity.getString(android.R.string.ok),
                projectActivity.getString(android.R.string.cancel),
                "Default"
        };

        for (int i = 0; i < buttonCount; i++) {
            buttonTexts.add(buttons.optString(i, buttonTextDefault[i]));
        }
        // make sure there is at least one button
        if (buttonTexts.isEmpty()) {
            // With no "buttons" array at all, the dialog still gets an OK positive button, so the
            // user can dismiss it and JS receives buttonIndex 0.
            buttonTexts.add(buttonTextDefault[0]);
        }

        DialogInterface.OnClickListener alertButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int buttonPressed;
                // Turns the dialog's button constant back into the position it had in the JS
                // array: positive is the first entry, negative the second and neutral the third.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        buttonPressed = 0;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        buttonPressed = 1;
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        buttonPressed = 2;
                        break;
                    default:
                        buttonPressed = 0;
                        break;
                }
                if (Log.isLoggable(TAG, Log.INFO)) {
                    Log.i(TAG, "Alert dialog button "+buttonPressed+" was pressed");
                }
                try {
                    JSONObject response = new JSONObject();
                    response.put("buttonIndex", buttonPressed);
                    // Runs in the click listener, after the user has acted, so the JS callback
                    // fires once per dismissal through a button.
                    callback(response, callback);
                } catch (JSONException e) {
                    if (Log.isLoggable(TAG, Log.ERROR)) {
                        Log.e(TAG, "Error creating JSON response");
                    }
                }
            }
        };

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(projectActivity)
                .setTitle(alertTitle)
                .setMessage(alertText)
                .setPositiveButton(buttonTexts.get(0), alertButtonListener);

        // Example: buttons ["Yes","No"] give a positive "Yes" and a negative "No" with no neutral
        // button; a click on "No" reports buttonIndex 1.
        if (buttonTexts.size() >= 2) {
            dialogBuilder.setNegativeButton(buttonTexts.get(1), alertButtonListener);
        }
        if (buttonTexts.size() >= 3) {
            dialogBuilder.setNeutralButton(buttonTexts.get(2), alertButtonListener);
        }
        // show the dialog on the UI thread: web layers call in on the JavaBridge thread
        new Handler(Application.getInstance().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dialogBuilder.create().show();
            }
        });
    }

    /**
     * Builds a request from url, method, data, headers and options, sends it through APDL and
     * reports to JS either {"response": ...} on success or {"error": status, "response": ...} on
     * failure.
     */
    protected void httpRequest(JSONObject args, final Object callback) {
        String url = args.optString("url");
        // Without a URL nothing is sent and the callback is never invoked; only a log line and, if
        // Rollbar is set up, a warning are produced.
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "No URL specified");
            if (Rollbar.isInit()) {
                Rollbar.reportMessage("No URL specified", "warning");
            }
            return;
        }
        // Method names are matched case-insensitively by getHttpMethod, and anything it does not
        // recognise becomes GET.
        String stringMethod = args.optString("method", "GET");
        final HttpMethod method = getHttpMethod(stringMethod);

        String data;
        boolean binary = false;
        if (method == HttpMethod.HTTP_GET || method == HttpMethod.HTTP_DELETE) {
            data = encodeJsonData(args.optString("data"));
            if (!data.isEmpty()) {
                if (!url.endsWith("?")) {
                    url = url + "?";
                }
                url = url + data;
            }
        } else {
            // For POST and PUT the data string is sent unchanged as the request body.
            data = args.optString("data");
            binary = (data != null);
        }

        Map<String, String> headersMap = new HashMap<>();
        JSONObject headers = args.optJSONObject("headers");
        if (headers != null) {
            Iterator<String> iterator = headers.keys();
            while (iterator.hasNext()) {
                String headerName = iterator.next();
                String headerValue = headers.optString(headerName, "");
                headersMap.put(headerName, headerValue);
            }
        }
        // When options carries both hashSecret and hashHeader, a keyed hash of the data is added
        // under that header name. For GET and DELETE the hashed data is the encoded query string;
        // for POST and PUT it is the raw body.
        JSONObject options = args.optJSONObject("options");
        if (options != null) {
            String hashSecret = options.optString("hashSecret");
            String hashHeaderName = options.optString("hashHeader");
            if (!TextUtils.isEmpty(hashSecret) && !TextUtils.isEmpty(hashHeaderName)) {
                String hash = APCrypto.getHashWithKey(hashSecret, data);
                headersMap.put(hashHeaderName, hash);
            }
        }
        // An empty header map is replaced by null, and reportHttpError checks for that null before
        // copying headers.
        if (headersMap.isEmpty()) {
            headersMap = null;
        }

        // Final copies so the anonymous callbacks below can capture the request details for error
        // reporting.
        final String finalURL = url;
        final Map<String, String> finalHeadersMap = headersMap;
        final String finalPostData = data;
        final boolean hasBody = binary;

        // Shapes every failure the same way for JS: "error" holds the HTTP status and "response"
        // holds the body as a parsed object, raw text or the error description.
        final DownloadErrorCallback errorCallback = new DownloadErrorCallback(Application.getInstance()) {
            @Override
            public void downloadError(byte[] data, AssetError error, String errorInfo, int status, String contentType) {
                Map<String, Object> dataReturn = new HashMap<>();

                // A status of 0 is reported as -1, and reportHttpError skips status -1, so
                // failures without an HTTP status reach JS but are not sent to Rollbar.
                if (status == 0) {
                    status = -1;
                }
                dataReturn.put("error", status);

                // A JSON error body is parsed into an object. An empty body becomes {}, and a body
                // that fails to parse is passed on as its raw text.
                if (contentType != null && contentType.toLowerCase(Locale.ENGLISH).contains("application/json")) {
                    String json;
                    if (data == null || data.length <= 0) {
                        json = "{}";
                    } else {
                        json = new String(data);
                    }
                    try {
                        JSONObject jsonReturn = new JSONObject(json);
                        dataReturn.put("response", jsonReturn);
                    } catch (JSONException e) {
                        dataReturn.put("response", json);
                    }
                } else {
                    // For a non-JSON error, the body text is preferred; the error description is
                    // used only when there is no body.
                    String errorReturn = data != null ? new String(data) : errorInfo;
                    dataReturn.put("response", errorReturn);
                }

                JSONObject dataReturnJson = new JSONObject(dataReturn);
                // JS is answered first, and the Rollbar report comes after, using the same object
                // that JS received.
                callback(dataReturnJson, callback);
                reportHttpError(status, error, errorInfo, finalURL, method, finalHeadersMap, hasBody,
                        finalPostData, contentType, dataReturnJson);
            }
        };

        // A null body and a JSON body that fails to parse are both routed to errorCallback as
        // PARSE_ERROR, so JS then gets the error shape with the original status.
        DownloadReadyCallback readyCallback = new DownloadReadyCallback(Application.getInstance()) {
            @Override
            public void downloadReady(byte[] data, int status, String contentType) {
                if (data == null) {
                    errorCallback.downloadError(null, AssetError.PARSE_ERROR, "No data returned", status, contentType);
                    return;
                }
                String dataString = new String(data);
                JSONObject dataReturn = new JSONObject();
                try {
                    if (contentType != null && contentType.toLowerCase(Locale.ENGLISH).contains("application/json")) {
                        JSONObject jsonReturn = new JSONObject(dataString);
                        dataReturn.put("response", jsonReturn);
                    } else {
                        // In org.json, putting a null value removes the key, so a successful
                        // non-JSON response carries only "response" and no "error" key.
                        dataReturn.put("error", null);
                        dataReturn.put("response", dataString);
                    }
                    callback(dataReturn, callback);
                } catch (JSONException ex) {
                    if (Log.isLoggable(TAG, Log.ERROR)) {
                        Log.e(TAG, "Error creating return object", ex);
                    }
                    errorCallback.downloadError(data, AssetError.PARSE_ERROR,
                            ErrorTranslator.getErrorString(AssetError.PARSE_ERROR), status, contentType);
                }
            }
        };

        // binary decides whether data is sent as a request body labelled application/json, or
        // whether the URL alone (with any query string) is requested.
        if (binary) {
            APDL.getInstance().downloadUrlWithRequestBody(url, method, data, "application/json",
                    headersMap, readyCallback, errorCallback, null);
        } else {
            APDL.getInstance().downloadUrl(url, method, headersMap, readyCallback, errorCallback, null);
        }
    }

    public abstract void callback(JSONObject data, Object callback);

    /**
     * Case-insensitive mapping from a method name to HttpMethod. Empty or unknown names fall back
     * to GET: "post" gives HTTP_POST, while "PATCH" gives HTTP_GET.
     */
    private HttpMethod getHttpMethod(String stringMethod) {
        if (TextUtils.isEmpty(stringMethod)) {
            return HttpMethod.HTTP_GET;
        } else if ("GET".equalsIgnoreCase(stringMethod)) {
            return HttpMethod.HTTP_GET;
        } else if ("POST".equalsIgnoreCase(stringMethod)) {
            return HttpMethod.HTTP_POST;
        } else if ("PUT".equalsIgnoreCase(stringMethod)) {
            return HttpMethod.HTTP_PUT;
        } else if ("DELETE".equalsIgnoreCase(stringMethod)) {
            return HttpMethod.HTTP_DELETE;
        }
        return HttpMethod.HTTP_GET;
    }

    /**
     * Encodes a JSON object's key/values into url parameters.
     * E.g.: {"name":"value"} would encode to name=value
     * @param jsonData  The JSON data that will be encoded into a query string for a
     *                  GET or DELETE http method.
     * @return  A valid query string.
     */
    @NotNull
    private String encodeJsonData(String jsonData) {
        // Empty input and input that is not a JSON object both yield "", so the caller appends
        // nothing to the URL. Pairs are joined with "&" and no "&" is left at the end.
        if (TextUtils.isEmpty(jsonData)) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // optString renders numbers, booleans and nested values as text before encoding,
                // so {"n":5,"f":true} becomes "n=5&f=true".
                String value = jsonObject.optString(key);
                stringBuilder.append(URLEncoder.encode(key, "UTF-8"));
                stringBuilder.append("=");
                stringBuilder.append(URLEncoder.encode(value, "UTF-8"));
                if (iterator.hasNext()) {
                    stringBuilder.append("&");
                }
            }
        } catch (JSONException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Could not parse json data");
            }
            return "";
        } catch (UnsupportedEncodingException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Could not encode parameter");
            }
            return "";
        }
        return stringBuilder.toString();
    }

    /**
     * Sends a Rollbar message only when Rollbar is initialised, the request was not aborted and
     * the status is not -1. The report includes the URL, method, every request header, the body
     * when there is one, and the JSON that was returned to JS.
     */
    private void reportHttpError(int status, AssetError assetError, String errorInfo, String url,
                                 HttpMethod method, Map<String, String> headersMap, boolean hasBody,
                                 String postData, String contentType, JSONObject dataForCallback) {
        if (!Rollbar.isInit()) {
            return;
        }
        if (assetError == AssetError.ABORTED) {
            return;
        }
        if (status == -1) {
            return;
        }
        Map<String, String> rollbarData = new HashMap<>();
        rollbarData.put("url", url);
        rollbarData.put("method", method.toString());
        if (headersMap != null) {
            for (String key : headersMap.keySet()) {
                rollbarData.put("request_header_" + key, headersMap.get(key));
            }
        }
        if (hasBody) {
            rollbarData.put("postdata", postData);
        }
        rollbarData.put("dataforcallback", dataForCallback.toString());
        rollbarData.put("errorenum", assetError.toString());
        rollbarData.put("errormessage", errorInfo);
        rollbarData.put("httpstatus", Integer.toString(status));
        rollbarData.put("responsecontenttype", contentType);
        Rollbar.reportMessage("HTTP Error "+status, "error", rollbarData);
    }

    // ======================== Layout methods ================================
    protected Map<String, Map<String, Serializable>> getLayout() {
        // Maps each layer id of the current page, in the current orientation, to that layer's
        // property map. The result is null whenever getPageLayers cannot resolve the page. If two
        // layers share an id, the later one in the list wins.
        Map<String, Map<String, Serializable>> data = null;
        // get layers of current page
        List<LayerDataSource> layers = getPageLayers();
        if (layers == null) {
            return null;
        }

        // create the map of properties for each layer
        data = new HashMap<>();
        for (LayerDataSource layer : layers) {
            data.put(layer.getId(), layer.toMap());
        }
        return data;
    }

    /**
     * Sends an APLAYER_CHANGE_PROPERTIES local broadcast naming the layer and carrying only the
     * properties present in the arguments. The keys "w" and "h" are renamed to the extras "width"
     * and "height".
     */
    protected void setLayerFrame(JSONObject jsonParams) {
        // get layers of current page
        List<LayerDataSource> layers = getPageLayers();
        // The layer list is used only to confirm that a current page can be resolved; the
        // requested id is not checked against it.
        if (layers == null) {
            Log.e(TAG, "Cannot get current layout");
            return;
        }

        String layerId = null;
        try {
            if (jsonParams.has("id")) {
                layerId = jsonParams.getString("id");
            }
            // Throwing here sends a missing id through the same warning path as an id that cannot
            // be read.
            if (layerId == null) {
                throw new JSONException("No such field");
            }
        } catch (JSONException e) {
            Log.w(TAG, "Cannot get layer ID from arguments");
            return;
        }

        // everything is ok: get other properties and broadcast them
        Intent intent = new Intent("com.garsatro.apdk.APLAYER_CHANGE_PROPERTIES");
        intent.putExtra("layerId", layerId);
        // A key that is present but cannot be read as an int, or as a boolean for "visible",
        // throws and aborts the whole broadcast, so none of the other properties are sent either.
        try {
            if (jsonParams.has("x")) {
                int x = jsonParams.getInt("x");
                intent.putExtra("x", x);
            }
            if (jsonParams.has("y")) {
                int y = jsonParams.getInt("y");
                intent.putExtra("y", y);
            }
            if (jsonParams.has("w")) {
                int width = jsonParams.getInt("w");
                intent.putExtra("width", width);
            }
            if (jsonParams.has("h")) {
                int height = jsonParams.getInt("h");
                intent.putExtra("height", height);
            }
            if (jsonParams.has("visible")) {
                boolean isVisible = jsonParams.getBoolean("visible");
                intent.putExtra("visible", isVisible);
            }
            LocalBroadcastManager.getInstance(Application.getInstance()).sendBroadcast(intent);
        } catch (JSONException ex) {
            Log.e(TAG, "Error getting the value", ex);
        }
    }

    /**
     * Walks activity, then page id, then project, then page, and returns null at the first missing
     * link. Portrait orientation uses the portrait layers; any other orientation value uses the
     * landscape layers.
     */
    private List<LayerDataSource> getPageLayers() {
        List<LayerDataSource> layers = null;
        ProjectActivity activity = APDK.getInstance().getProjectActivity();
        if (activity != null) {
            // get the current page ID
            String currentPageId = JSSharedData.getPageId();
            if (currentPageId != null) {
                // get the current project
                GarsaTroProject project = APDK.getInstance().getProject();
                if (project != null) {
                    // get the current page
                    ProjectPage page = project.getPageById(currentPageId);
                    if (page != null) {
                        Configuration configuration = activity.getResources().getConfiguration();
                        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                            layers = page.getPortraitLayers();
                        } else {
                            layers = page.getLandscapeLayers();
                        }
                    }
                }
            }
        }
        return layers;
    }

    // =============================  Geofencing and beacon related methods ===========================================
    protected void registerRegion(JSONObject params, Object callback) {
        // The presence of "uuid" alone decides the region kind: with it the region is a beacon
        // region, without it a geofence.
        if (params.has("uuid")) {
            registerBeaconRegion(params, callback);
        } else {
            registerGeofence(params, callback);
        }
    }

    /**
     * Validates the request and collects every problem before answering. It then makes sure the
     * Google API client is connected, calling itself again once connected, and finally stores the
     * geofence and re-registers the account/project's geofences. The callback receives
     * {"isAvailable": bool} and, on failure, "err".
     */
    private void registerGeofence(final JSONObject params, final Object callback) {
        String error = "";
        // The defaults -91 and -181 lie outside the valid ranges, so a missing coordinate fails
        // validation instead of meaning 0.
        double latitude = params.optDouble("latitude", -91);
        double longitude = params.optDouble("longitude", -181);

        // Errors are appended rather than returned one at a time, so JS sees all of them together;
        // each log line shows the text collected so far.
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
            error += "Invalid location; ";
            Log.w(TAG, error);
        }
        // optInt returns 0 when "radius" is missing, so a missing radius fails the check in the
        // same way as 0 or a negative value.
        int radius = params.optInt("radius");
        if (radius <= 0) {
            error += "Invalid radius; ";
            Log.w(TAG, error);
        }

        final String geofenceId = params.optString("id");
        if (TextUtils.isEmpty(geofenceId)) {
            error += "Invalid geofence ID; ";
            Log.w(TAG, error);
        }
        final String url = params.optString("url");
        final JSONObject localNotification = params.optJSONObject("localNotification");
        if (TextUtils.isEmpty(url) && localNotification == null) {
            error += "Invalid geofence action. No URL or local notification specified; ";
            Log.w(TAG, error);
        }

        // Example: a request missing both radius and id gets err "Invalid radius; Invalid geofence
        // ID;", because trim removes only the trailing space.
        if (!TextUtils.isEmpty(error)) {
            Map<String, Object> errorReturn = new HashMap<>();
            errorReturn.put("isAvailable", false);
            errorReturn.put("err", error.trim());
            callback(new JSONObject(errorReturn), callback);
            return;
        }

        // The client is built before its connection state is checked.
        LocationHelper.getInstance().buildGoogleApiClient();
        if (!LocationHelper.getInstance().isGoogleClientConnected()) {
            ProjectActivity activity = APDK.getInstance().getProjectActivity();
            if (activity == null) {
                Map<String, Object> errorReturn = new HashMap<>();
                errorReturn.put("isAvailable", false);
                errorReturn.put("err", "No activity available to connect to Google Play Services to register " +
                        "a geofence");
                callback(new JSONObject(errorReturn), callback);
            } else {
                // Once connected, the whole method runs again with the same arguments,
                // revalidating them and taking the connected path, so the callback is answered
                // exactly once by whichever path completes.
                LocationHelper.getInstance().connect(activity, new LocationHelper.GoogleClientConnectionListener() {
                    @Override
                    public void onConnected() {
                        registerGeofence(params, callback);
                    }

                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        Map<String, Object> errorReturn = new HashMap<>();
                        errorReturn.put("isAvailable", false);
                        errorReturn.put("err", GoogleApiAvailability.getInstance().getErrorString(result.getErrorCode()));
                        callback(new JSONObject(errorReturn), callback);
                    }
                });
            }
            // Stops here so that registration happens only in the retry started by onConnected.
            return;
        }

        final String accountId = JSSharedData.getAccountId();
        final String projectId = JSSharedData.getProjectId();
        RegionAction action = new RegionAction();
        action.setUrl(url);
        // Notification fields fall back to the current account and project. The title is always
        // the project name and cannot be set from JS.
        if (localNotification != null) {
            action.setAccountId(localNotification.optString("accountId", accountId));
            action.setProjectId(localNotification.optString("projectId", projectId));
            action.setPageId(localNotification.optString("pageId", null));
            action.setText(localNotification.optString("text", null));
            action.setTitle(JSSharedData.getProjectName());
        }
        // Trigger options are keyed by the geofence id, and only keys present in the arguments
        // override the object's defaults.
        RegionTriggerOptions options = new RegionTriggerOptions(geofenceId);
        if (params.has("activateOn")) {
            options.setActivateOn(params.optString("activateOn"));
        }
        if (params.has("oneTimeReset")) {
            options.setOneTimeReset(params.optInt("oneTimeReset"));
        }
        if (params.has("oneTimeKey")) {
            options.setOneTimeKey(params.optString("oneTimeKey"));
        }
        if (params.has("onlyOnDays")) {
            options.setOnlyOnDays(params.optString("onlyOnDays"));
        }
        if (params.has("direction")) {
            options.setDirection(params.optString("direction", null));
        }
        // A half-given time window is completed: a start alone runs until "23:59" and an end alone
        // starts at "0:00".
        if (params.has("activeStartTime") && params.has("activeEndTime")) {
            options.setActiveTime(params.optString("activeStartTime"), params.optString("activeEndTime"));
        } else if (params.has("activeStartTime")) {
            options.setActiveTime(params.optString("activeStartTime"), "23:59");
        } else if (params.has("activeEndTime")) {
            options.setActiveTime("0:00", params.optString("activeEndTime"));
        }

        // The new geofence is added to the stored set before registerGeofences runs, so the set of
        // the account and project that gets registered includes it.
        LocationHelper.getInstance().addGeofence(accountId, projectId, geofenceId, latitude, longitude, radius,
                action, options);
        LocationHelper.getInstance().registerGeofences(accountId, projectId, new LocationHelper.GeofenceStatusListener() {
            @Override
            public void registerStatus(boolean success, @Nullable Status status) {
                Map<String, Object> objectReturn = new HashMap<>();
                if (success) {
                    // In debug builds, a successful registration also starts periodic location
                    // updates, unless they are already running.
                    if (APDKConfig.IS_DEBUG && !LocationHelper.getInstance().isRequestingLocationUpdates()) {
                        LocationHelper.getInstance().createLocationRequest(LocationHelper.LOCATION_UPDATES_INTERVAL, LocationHelper.LOCATION_UPDATES_INTERVAL);
                        LocationHelper.getInstance().startLocationUpdates();
                    }
                    objectReturn.put("isAvailable", true);
                } else {
                    objectReturn.put("isAvailable", false);
                    // On failure the geofence added above is removed again, so the stored set does
                    // not keep an entry that failed to register. The ids are read again from
                    // JSSharedData at the time of the callback.
                    String accountId = JSSharedData.getAccountId();
                    String projectId = JSSharedData.getProjectId();
                    LocationHelper.getInstance().removeGeofence(accountId, projectId, geofenceId);
                    if (status != null) {
                        objectReturn.put("err", status.getStatusMessage());
                    }
                    if (Log.isLoggable(TAG, Log.ERROR)) {
                        Log.e(TAG, "Error registering geofence " +
                                (status != null ? status.getStatusMessage() : "No status available to log"));
                    }
                }
                callback(new JSONObject(objectReturn), callback);
            }
        });
    }

    /**
     * Registers a beacon region: it creates the beacon manager, checks that an action is given and
     * then that the ids are given, builds the action and options, connects and starts monitoring.
     * The callback receives {"isAvailable": ...} with the value returned by startMonitoring.
     */
    private void registerBeaconRegion(final JSONObject params, final Object callback) {

        EstimoteHelper.getInstance().createBeaconManager(Application.getInstance());
        final String regionId = params.optString("id");
        final String uuid = params.optString("uuid");
        // major and minor stay null when absent, so a missing value is kept apart from an explicit
        // 0.
        final Integer major = params.has("major") ? params.optInt("major") : null;
        final Integer minor = params.has("minor") ? params.optInt("minor") : null;
        final int scanTime = params.optInt("scanTime", EstimoteHelper.DEFAULT_BEACON_SCAN_PERIOD);
        final int waitTime = params.optInt("waitTime", EstimoteHelper.DEFAULT_BEACON_WAIT_PERIOD);

        final String url = params.optString("url");
        final JSONObject localNotification = params.optJSONObject("localNotification");
        if (TextUtils.isEmpty(url) && localNotification == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Cannot complete beacon region registration: No action defined");
            }
            Map<String, Object> errorReturn = new HashMap<>();
            errorReturn.put("isAvailable", false);
            errorReturn.put("err", "Cannot complete beacon region registration: No action defined");
            callback(new JSONObject(errorReturn), callback);
            return;
        }
        if (TextUtils.isEmpty(regionId) || TextUtils.isEmpty(uuid)) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Cannot complete beacon region registration: Missing beacons data");
            }
            Map<String, Object> errorReturn = new HashMap<>();
            errorReturn.put("isAvailable", false);
            errorReturn.put("err", "Cannot complete beacon region registration: Missing beacons data");
            callback(new JSONObject(errorReturn), callback);
            return;
        }

        final String accountId = JSSharedData.getAccountId();
        final String projectId = JSSharedData.getProjectId();
        final RegionAction action = new RegionAction();
        action.setUrl(url);
        if (localNotification != null) {
            action.setAccountId(localNotification.optString("accountId", accountId));
            action.setProjectId(localNotification.optString("projectId", projectId));
            action.setPageId(localNotification.optString("pageId", null));
            action.setText(localNotification.optString("text", null));
            action.setTitle(JSSharedData.getProjectName());
        }
        // Beacon regions take only the direction trigger option; the day, time and one-time
        // options read for geofences are not read here.
        final RegionTriggerOptions triggerOptions = new RegionTriggerOptions(regionId);
        triggerOptions.setDirection(params.optString("direction", null));

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Attepting to connect to Estimote");
        }

        EstimoteHelper.getInstance().connect(new EstimoteHelper.EstimoteServiceCallback() {
            @Override
            public void onServiceReady() {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Estimote onServiceReady");
                }
                // Enter and exit events both go to RegionActionHelper with the captured regionId,
                // action and options; the id that the monitor passes in is not used.
                boolean available = EstimoteHelper.getInstance().startMonitoring(regionId, uuid, major, minor,
                        scanTime, waitTime, new EstimoteHelper.EstimoteBeaconMonitor() {
                            @Override
                            public void onEnteredRegion(String id) {
                                performAction("enter");
                            }

                            @Override
                            public void onExitedRegion(String id) {
                                performAction("exit");
                            }

                            private void performAction(String direction) {
                                RegionActionHelper.triggerRegionAction(accountId, projectId, regionId, action,
                                        triggerOptions, direction, 0);
                            }
                        });

                Map<String, Object> objectReturn = new HashMap<>();
                objectReturn.put("isAvailable", available);
                callback(new JSONObject(objectReturn), callback);
            }
        });
    }

    /**
     * Unregisters a region by "regionId", which is not the "id" key used when registering. Beacon
     * ids go to unregisterBeaconRegion and anything else is treated as a geofence. When the client
     * is not connected and no activity is available, nothing is removed.
     */
    protected void unregisterRegion(final JSONObject params) {
        final String regionId = params.optString("regionId", null);
        if (TextUtils.isEmpty(regionId)) {
            if (Log.isLoggable(TAG, Log.WARN))
                Log.w(TAG, "Region ID not entered");
            return;
        }

        if (EstimoteHelper.getInstance().isIdBeaconRegion(regionId)) {
            unregisterBeaconRegion(regionId);
        } else {
            LocationHelper.getInstance().buildGoogleApiClient();
            if (!LocationHelper.getInstance().isGoogleClientConnected()) {
                ProjectActivity activity = APDK.getInstance().getProjectActivity();
                if (activity != null) {
                    // After connecting, the whole call is repeated. If the connection fails, the
                    // geofence is still removed from the stored set through unregisterGeofence.
                    LocationHelper.getInstance().connect(activity,
                            new LocationHelper.GoogleClientConnectionListener() {
                                @Override
                                public void onConnected() {
                                    unregisterRegion(params);
                                }

                                @Override
                                public void onConnectionFailed(ConnectionResult result) {
                                    unregisterGeofence(regionId);
                                }
                            });
                }
            } else {
                unregisterGeofence(regionId);
            }
        }
    }

    /**
     * Simulates a region transition for both kinds with the same id. The geofence key is built as
     * account/project/id, so account "a", project "p" and id "r" give "a/p/r". For the geofence,
     * any direction other than "enter" counts as an exit, while the beacon side receives the
     * direction string unchanged.
     */
    protected void testRegion(final JSONObject params) {
        final String id = params.optString("id");
        final String direction = params.optString("direction", "enter");
        int transition = direction.equals("enter") ?
                Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;

        GeofenceTransitionReceiver.testGeofence(JSSharedData.getAccountId() + "/" + JSSharedData.getProjectId() + "/" + id, transition);
        EstimoteHelper.getInstance().testBeacon(id, direction);
    }

    /**
     * Stops monitoring one beacon region and closes the connection once no beacon regions remain.
     */
    private void unregisterBeaconRegion(String id) {
        EstimoteHelper.getInstance().stopMonitoring(id);
        // if there are no more regions, destroy the bluetooth connection
        if (EstimoteHelper.getInstance().getRegionsCount() == 0) {
            EstimoteHelper.getInstance().disconnect();
        }
    }

    /**
     * Removes the geofence from the stored set. When none are left, it unregisters everything and
     * disconnects; otherwise it registers the remaining set again without a listener.
     */
    private void unregisterGeofence(String id) {
        String accountId = JSSharedData.getAccountId();
        String projectId = JSSharedData.getProjectId();
        LocationHelper.getInstance().removeGeofence(accountId, projectId, id);

        if (LocationHelper.getInstance().geofencesCount() == 0) {
            LocationHelper.getInstance().unregisterGeofences(new LocationHelper.GeofenceStatusListener() {
                @Override
                public void registerStatus(boolean success, @Nullable Status status) {
                    if (success) {
                        // The count is read again because geofences may be added between the
                        // unregister request and this callback; in that case the client stays
                        // connected.
                        if (LocationHelper.getInstance().geofencesCount() == 0) {
                            if (APDKConfig.IS_DEBUG) {
                                LocationHelper.getInstance().stopLocationUpdates();
                            }
                            LocationHelper.getInstance().disconnect();
                        }
                    }
                }
            });
        } else {
            LocationHelper.getInstance().registerGeofences(accountId, projectId, null);
        }
    }

    // ====================================== Navigation methods ===================================
    protected void navigate(JSONObject params) {
        // Reads "page", "type", "direction" and "addToBackStack", converts the animation names
        // through ActionHandlerDataSource, and asks the activity to show the page on the main
        // thread. Without "page", or when a value cannot be read, it logs and does nothing.
        String pageId = null;
        int animationTo;
        int animationFrom;
        boolean addToBackStack;

        try {
            if (params.has("page")) {
                pageId = params.getString("page");
            }
            String animationType = null;
            if (params.has("type")) {
                animationType = params.getString("type");
            }
            String animationDirection = null;
            if (params.has("direction")) {
                animationDirection = params.getString("direction");
            }

            // The type is turned into an animation value first, because the direction lookup and
            // both enter/exit animations depend on it.
            int animationValue = ActionHandlerDataSource.getAnimationFromValue(animationType);
            int direction = ActionHandlerDataSource.getAnimationDirectionFromValue(animationValue, animationDirection);
            animationTo = ActionHandlerDataSource.getAnimationTo(animationValue, direction);
            animationFrom = ActionHandlerDataSource.getAnimationFrom(animationValue, direction);

            // Pages go on the back stack by default; only an explicit false turns that off, and a
            // value that is not a boolean aborts navigation.
            addToBackStack = true;
            if (params.has("addToBackStack")) {
                boolean isAddToBackStackBool = params.getBoolean("addToBackStack");
                if (!isAddToBackStackBool) {
                    addToBackStack = false;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Cannot get page id to navigate to");
            return;
        }

        if (pageId == null) {
            Log.e(TAG, "Cannot get page id to navigate to");
            return;
        }

        // navigate on UI thread
        Handler mainHandler = new Handler(Application.getInstance().getMainLooper());
        final String finalPageId = pageId;
        final boolean finalBackStack = addToBackStack;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The activity is looked up when the posted task runs, since it may have gone away
                // after the post.
                ProjectActivity activity = APDK.getInstance().getProjectActivity();
                if (activity != null) {
                    activity.showPageId(finalPageId, animationTo, animationFrom, finalBackStack, false);
                }
            }
        });
    }

    /**
     * Sends an APLAYER_RELOAD local broadcast for the given layer id; the id is not checked.
     */
    protected void reload(String layerId) {
        Intent intent = new Intent("com.garsatro.apdk.APLAYER_RELOAD");
        intent.putExtra("layerId", layerId);
        LocalBroadcastManager.getInstance(Application.getInstance()).sendBroadcast(intent);
    }

    // ======================================= User/account information methods ====================================
    protected void getUid(Object callback) {
        // Answers {"uid": id}. If the id is null, org.json drops the key and JS receives {}.
        JSONObject dataReturn = new JSONObject();
        try {
            dataReturn.put("uid", GarsaTroAPI.getInstance().getUserId());
            callback(dataReturn, callback);
        } catch (JSONException ex) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Error getting the uid", ex);
            }
        }
    }

    /**
     * Stores an authentication flag under "key" in the project preferences. "value" defaults to
     * false and "expires" to 0, and without a key nothing is stored.
     */
    protected void setIsAuthenticated(JSONObject args) {
        String key = args.optString("key", null);
        if (key != null) {
            boolean value = args.optBoolean("value", false);
            int expiration = args.optInt("expires");
            SecurityHelper.getInstance().setIsAuthenticated(APDK.getInstance().getProjectPreferences(),
                    key, value, expiration);
        }
    }

    /**
     * Returns false without consulting SecurityHelper when no key is given.
     */
    protected boolean isAuthenticated(JSONObject args) {
        String key = args.optString("key", null);
        if (key == null) {
            return false;
        }
        return SecurityHelper.getInstance().isAuthenticated(APDK.getInstance().getProjectPreferences(), key);
    }

    /*
     * =============================== Local storage methods =======================================
     */
    public boolean globalStorageWrite(JSONObject args) {
        // Upserts one value for the current account, project and key: it updates the first
        // matching row, or creates one when none exists. The value defaults to "". It returns true
        // only when the DAO exists and no SQLException occurs; null arguments or a missing key
        // return false.
        boolean success = false;
        if (args != null) {
            String key = args.optString("key", null);
            if (key == null) {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "Key cannot be null. Value will not be stored");
                }
                return success;
            }
            String value = args.optString("value", "");

            String accountId = JSSharedData.getAccountId();
            String projectId = JSSharedData.getProjectId();
            // SelectArg binds the values as query parameters instead of writing them into the SQL
            // text.
            SelectArg whereAccountId = new SelectArg(accountId);
            SelectArg whereProjectId = new SelectArg(projectId);
            SelectArg whereKey = new SelectArg(key);

            try {
                Dao<LocalStorageData, Integer> dao = Application.getInstance().getDatabase().getLocalStorageDao();
                if (dao != null) {
                    List<LocalStorageData> localStorageData = dao.query(dao.queryBuilder().where().
                            eq("accountId", whereAccountId).and().
                            eq("projectId", whereProjectId).and().
                            eq("key", whereKey).prepare());
                    LocalStorageData data;
                    // When several rows match, only the first one is updated.
                    if (localStorageData != null && !localStorageData.isEmpty()) {
                        data = localStorageData.get(0);
                    } else {
                        data = new LocalStorageData();
                    }
                    data.setAccountId(accountId);
                    data.setProjectId(projectId);
                    data.setKey(key);
                    data.setValue(value);
                    // createOrUpdate inserts the new object or updates the row that already exists
                    // with the same id.
                    dao.createOrUpdate(data);
                    success = true;
                }
            } catch (SQLException ex) {
                Log.e(TAG, "Exception caught when storing value", ex);
            }
        }
        return success;
    }

    /**
     * Reads the value stored for "key" under the current account and project. It returns "" for a
     * missing key, a missing row, a missing DAO or an SQL error, so JS cannot tell an absent value
     * from an empty one.
     */
    public String globalStorageRead(JSONObject args) {
        String value = "";
        String key = args.optString("key", null);
        if (key == null) {
            return value;
        }
        String accountId = JSSharedData.getAccountId();
        String projectId = JSSharedData.getProjectId();
        SelectArg whereAccountId = new SelectArg(accountId);
        SelectArg whereProjectId = new SelectArg(projectId);
        SelectArg whereKey = new SelectArg(key);

        try {
            Dao<LocalStorageData, Integer> dao = Application.getInstance().getDatabase().getLocalStorageDao();
            if (dao == null) {
                return value;
            }
            List<LocalStorageData> localStorageData = dao.query(dao.queryBuilder().where().
                    eq("accountId", whereAccountId).and().
                    eq("projectId", whereProjectId).and().
                    eq("key", whereKey).prepare());
            if (localStorageData != null && !localStorageData.isEmpty()) {
                value = localStorageData.get(0).getValue();
            }
        } catch (SQLException ex) {
            Log.e(TAG, "Exception caught when querying", ex);
        }
        return value;
    }

    /**
     * Deletes every row matching the current account, project and key. It returns true even when
     * no row matched, and false only for a missing key, a missing DAO or an SQL error.
     */
    public boolean globalStorageDelete(JSONObject args) {
        boolean success = false;
        String key = args.optString("key", null);
        if (key == null) {
            return success;
        }
        String accountId = JSSharedData.getAccountId();
        String projectId = JSSharedData.getProjectId();
        SelectArg whereAccountId = new SelectArg(accountId);
        SelectArg whereProjectId = new SelectArg(projectId);
        SelectArg whereKey = new SelectArg(key);

        try {
            Dao<LocalStorageData, Integer> dao = Application.getInstance().getDatabase().getLocalStorageDao();
            if (dao != null) {
                DeleteBuilder<LocalStorageData, Integer> deleteBuilder = dao.deleteBuilder();
                deleteBuilder.where().
                        eq("accountId", whereAccountId).and().
                        eq("projectId", whereProjectId).and().
                        eq("key", whereKey);
                dao.delete(deleteBuilder.prepare());
                success = true;
            }
        } catch (SQLException ex) {
            Log.e(TAG, "Exception caught when querying", ex);
        }
        return success;
    }

    /**
     * Removes all keys of the current account and project and leaves other projects' rows alone.
     * An empty set still counts as success.
     */
    public boolean globalStorageClear() {
        boolean success = false;
        String accountId = JSSharedData.getAccountId();
        String projectId = JSSharedData.getProjectId();
        SelectArg whereAccountId = new SelectArg(accountId);
        SelectArg whereProjectId = new SelectArg(projectId);

        try {
            Dao<LocalStorageData, Integer> dao = Application.getInstance().getDatabase().getLocalStorageDao();
            if (dao != null) {
                DeleteBuilder<LocalStorageData, Integer> deleteBuilder = dao.deleteBuilder();
                deleteBuilder.where().
                        eq("accountId", whereAccountId).and().
                        eq("projectId", whereProjectId);
                dao.delete(deleteBuilder.prepare());
                success = true;
            }
        } catch (SQLException ex) {
            Log.e(TAG, "Exception caught when querying", ex);
        }
        return success;
    }

    /*
     * ===============================================  Event listeners ======================================
     */
    protected void _addEventListener(JSONObject args, final Object callback) {
        // The subclass wraps the callback in a holder, which is then stored in JSSharedData under
        // the event name. A missing "event" key registers under "".
        final String eventName = args.optString("event");
        APJSEventHolder holder = addEventListener(eventName, callback);
        JSSharedData.addEventListener(eventName, holder);
    }

    protected abstract APJSEventHolder addEventListener(String eventName, Object callback);

    /**
     * Removes every listener stored for the event name.
     */
    public void removeListenersForEvent(JSONObject data) {
        String eventName = data.optString("event");
        JSSharedData.removeListenersForEvent(eventName);
    }

    /**
     * Dispatches an event to every listener stored for it, on the main thread. Listeners receive
     * {"event": name} plus "value" only when "value" is a JSON object; other value types are not
     * forwarded.
     */
    public void callEventCallbacks(JSONObject args) {
        final String eventName = args.optString("event");
        List<APJSEventHolder> eventCallbacks = JSSharedData.getListenersForEvent(eventName);
        if (!eventCallbacks.isEmpty()) {
            // The listeners are copied before posting, so changes to the shared list before the
            // posted task runs do not affect this dispatch.
            final List<APJSEventHolder> threadSafeAppEventCallbacks = new LinkedList<>();
            threadSafeAppEventCallbacks.addAll(eventCallbacks);
            try {
                final JSONObject eventArgs = new JSONObject();
                eventArgs.put("event", eventName);
                JSONObject arguments = args.optJSONObject("value");
                if (arguments != null) {
                    eventArgs.put("value", arguments);
                }

                Handler handler = new Handler(Application.getInstance().getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (APJSEventHolder holder : threadSafeAppEventCallbacks) {
                            holder.callCallback(eventArgs);
                        }
                    }
                });
            } catch (JSONException e) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Error creating callback response");
                }
            }
        }
    }

    /**
     * Sets Rollbar person data, using "" for any missing field. It does nothing when Rollbar is
     * not initialised or the arguments are null.
     */
    protected void setRollbarPerson(JSONObject args) {
        if (!Rollbar.isInit() || args == null) {
            return;
        }
        String id = args.optString("id", "");
        String username = args.optString("user", "");
        String email = args.optString("email", "");
        Rollbar.setPersonData(id, username, email);
    }

    /**
     * Empty or missing fields default to level "info" and message "No message", so every call that
     * gets past the init check sends something.
     */
    protected void rollbarLog(JSONObject args) {
        if (!Rollbar.isInit() || args == null) {
            return;
        }
        String level = args.optString("level");
        String message = args.optString("message");
        if (TextUtils.isEmpty(level)) {
            level = "info";
        }
        if (TextUtils.isEmpty(message)) {
            message = "No message";
        }
        Rollbar.reportMessage(message, level);
    }

    /**
     * Works in two modes. A positive "mediaId" resumes that player and answers with the same id.
     * Otherwise the asset is resolved asynchronously, a new player is created and the new id is
     * returned. With neither key, the callback gets null.
     */
    protected void audioPlay(JSONObject data, final Object cb) {
        if (data == null || (!data.has("asset") && !data.has("mediaId"))) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "No asset specified for audio playing");
            }
            callback(null, cb);
            return;
        }

        final int prevMediaId = data.optInt("mediaId");
        if (prevMediaId > 0) {
            // If the player has gone, only a warning is logged and the callback is not called.
            WeakReference<MediaPlayer> refMP = mediaPlayers.get(data.optInt("mediaId"));
            if (refMP == null || refMP.get() == null) {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "That media player is no longer available");
                }
            } else {
                MediaPlayer mp = refMP.get();
                mp.start();

                Map<String, Serializable> response = new HashMap<>();
                response.put("mediaId", prevMediaId);
                callback(new JSONObject(response), cb);
            }
            return;
        }

        // Reached when mediaId is 0 or missing. An empty asset returns without a callback, unlike
        // the check at the top.
        String asset = data.optString("asset");
        if (TextUtils.isEmpty(asset)) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "No source file for this media layer");
            }
            return;
        }
        if (asset.startsWith("asset://")) {
            asset = asset.substring("asset://".length());
        }
        if (asset.startsWith("/")) {
            asset = asset.substring(1);
        }
        final boolean loop = data.optBoolean("loop", false);

        MediaUtils.getMediaAsync(Application.getInstance(), asset, new MediaUtils.MediaUtilsCallback() {
            @Override
            public void onComplete(String mediaPath) {
                // If the media cannot be resolved, nothing is created and the JS callback is not
                // called.
                if (mediaPath == null) {
                    if (Log.isLoggable(TAG, Log.WARN)) {
                        Log.w(TAG, "Cannot access media");
                    }
                    return;
                }
                int media;
                // The increment is guarded so that two completions running at the same time cannot
                // receive the same id.
                synchronized (JSSharedMethods.this) {
                    media = mediaId++;
                }
                MediaPlayer mp = new MediaPlayer();
                // The player is stored in both maps before preparing, so the id is reserved; the
                // IOException path below removes it again.
                mediaPlayers.put(media, new WeakReference<MediaPlayer>(mp));
                mPlayers.put(media, mp);
                try {
                    mp.setDataSource(mediaPath);
                    mp.prepare();
                    // The prepared listener starts playback and holds the callback that reports
                    // the new mediaId to JS.
                    mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            Map<String, Serializable> response = new HashMap<>();
                            response.put("mediaId", media);
                            mp.start();

                            callback(new JSONObject(response), cb);
                        }
                    });
                    // Looping restarts the player each time it completes instead of setting a loop
                    // flag on it.
                    if (loop) {
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                mediaPlayer.start();
                            }
                        });
                    }
                } catch (IOException ex) {
                    // On an I/O failure, the id is taken out of both maps and the player is
                    // released, so that id never resolves to a player.
                    if (Log.isLoggable(TAG, Log.ERROR)) {
                        Log.e(TAG, "I/O exception accessing media", ex);
                    }
                    mediaPlayers.remove(media);
                    mPlayers.remove(media);
                    mp.release();
                }
            }
        });
    }

    /**
     * Releases the media players that JavaScript started through this API; their ids are no longer available.
     */
    public void releaseAudio() {
        // Releases every player through the strong map and then empties both maps, so later calls
        // with an old id log "no longer available". The id counter is not reset, so new players
        // continue from the last id.
        for (int i = 0; i < mPlayers.size(); i++) {
            mPlayers.valueAt(i).release();
        }
        mPlayers.clear();
        mediaPlayers.clear();
    }

    /**
     * A paused player keeps its id, and audioPlay called with that mediaId resumes it.
     */
    protected void audioPause(JSONObject data) {
        if (data == null || !data.has("mediaId")) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "No media ID specified");
            }
            return;
        }
        WeakReference<MediaPlayer> refMP = mediaPlayers.get(data.optInt("mediaId"));
        if (refMP == null || refMP.get() == null) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "That media player is no longer available");
            }
        } else {
            MediaPlayer mp = refMP.get();
            mp.pause();
        }
    }

    /**
     * Returns false for a missing id and for a player that has gone, the same answer as for a
     * paused player.
     */
    protected boolean audioIsPlaying(JSONObject data) {
        if (data == null || !data.has("mediaId")) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "No media ID specified");
            }
            return false;
        }
        WeakReference<MediaPlayer> refMP = mediaPlayers.get(data.optInt("mediaId"));
        if (refMP == null || refMP.get() == null) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "That media player is no longer available");
            }
            return false;
        } else {
            return refMP.get().isPlaying();
        }
    }

    /**
     * Returns the playback position as reported by MediaPlayer, in milliseconds, or 0 when the id
     * is missing or the player has gone.
     */
    protected int audioGetCurrentTime(JSONObject data) {
        if (data == null || !data.has("mediaId")) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "No media ID specified");
            }
            return 0;
        }
        WeakReference<MediaPlayer> refMP = mediaPlayers.get(data.optInt("mediaId"));
        if (refMP == null || refMP.get() == null) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "That media player is no longer available");
            }
            return 0;
        } else {
            return refMP.get().getCurrentPosition();
        }
    }

    /**
     * "time" must be present and not negative and is passed to seekTo as milliseconds. Because
     * optInt turns an unreadable value into 0, such a time seeks to the start.
     */
    protected void audioSetCurrentTime(JSONObject data) {
        if (data == null || !data.has("mediaId") || !data.has("time") || data.optInt("time") < 0) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "No valid params");
            }
            return;
        }
        WeakReference<MediaPlayer> refMP = mediaPlayers.get(data.optInt("mediaId"));
        if (refMP == null || refMP.get() == null) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "That media player is no longer available");
            }
        } else {
            refMP.get().seekTo(data.optInt("time"));
        }
    }

}
