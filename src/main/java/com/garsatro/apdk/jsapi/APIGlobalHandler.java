package com.garsatro.apdk.jsapi;

import android.support.annotation.Nullable;
import android.util.Log;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.activities.ProjectActivity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

/**
 * This class is provided as a javascript interface of the
 * progressive web view in order to communicate between the
 * view itself and the app's contents
 */
public final class APIGlobalHandler extends JSSharedMethods {
    private static final String TAG = "APIGlobalHandler";
    // This class will only instantiate one object at a time
    // in order to expose more than one instance would create
    // confusion between the different scopes that may reference
    // the object methods
    private static APIGlobalHandler instance;
    /**
     * mContext and mScope are null until APGlobalAPI sets them. Stringifying data or invoking a
     * callback before that point has no context to work with.
     */
    private Context mContext;
    private Scriptable mScope;



    /**
     * The instance is created lazily. The static apiCall methods route to it, so JS and
     * APGlobalAPI share the same context and scope.
     */
    public static synchronized APIGlobalHandler getInstance() {
        if (instance == null) {
            instance = new APIGlobalHandler();
        }

        return instance;
    }



    private APIGlobalHandler() {
        super();
    }



    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Singleton class");
    }



    /**
     * Instance only: {@link #getInstance}
     *
     * Provides a way to keep track of the Rhino context in order to be able
     * to stringify() and parse() arguments json argument from JS calls whenever
     * needed.
     *
     * @param ctx  the Rhino context
     */
    public void setContext(Context ctx) {
        mContext = ctx;
    }

    /**
     * Instance only: {@link #getInstance}
     *
     * Provides a way to keep track of the Rhino scope in order to be able
     * to stringify() and parse() arguments json argument from JS calls whenever
     * needed.
     *
     * @param scope  the Rhino scope
     */
    public void setScope(Scriptable scope) {
        mScope = scope;
    }



    /**
     * Instance only: {@link #getInstance}
     *
     * Called from the JS environment, this method serves
     * to call one of the helper methods of this class that
     * will use the APDK and the phone in some way.
     *
     * @param message  The api name
     */
    public static void apiCall(String message) {
        // This call carries neither data nor a callback, so the request gets an empty JSON object.
        apiCall(message, null);
    }

    /**
     * Instance only: {@link #getInstance}
     *
     * Called from the JS environment, this method serves
     * to call one of the helper methods of this class that
     * will use the APDK and the phone in some way. The data
     * can either be passed as a data object, a function or
     * nothing.
     *
     * @param message  the api name
     * @param data  the object passed by the javascript application
     */
    public static void apiCall(String message, @Nullable Object data) {
        // A JS object becomes data and anything else is treated as the callback. Null passes the
        // cast as "no callback"; any other non-function type throws ClassCastException.
        if (data instanceof NativeObject) {
            apiCall(message, (NativeObject)data, null);
        } else {
            apiCall(message, null, (NativeFunction)data);
        }
    }

    /**
     * Instance only: {@link #getInstance}
     *
     * Called from the JS environment, this method serves
     * to call one of the helper methods of this class that
     * will use the APDK and the phone in some way. The data
     * is passed as a data object while a callback function
     * will be called when or whenever needed. A callback is
     * optional and can be null
     *
     * @param message  The name of the helper method
     * @param data  The object which would serialize into json
     * @param callback  Function called by the native environment
     */
    public static void apiCall(String message, @Nullable NativeObject data, @Nullable NativeFunction callback) {
        Log.d(TAG, "Message: " + message);
        APIGlobalHandler self = getInstance();
        String jsonStringData;
        // the json is parsed into string so it can be turned into
        // a JSONObject
        if (data != null) {
            // Data makes a round trip: Rhino's JSON stringify produces text that org.json parses
            // again. Null data becomes "{}".
            jsonStringData = NativeJSON.stringify(self.mContext, self.mScope, data, null, null).toString();
        } else {
            jsonStringData = "{}";
        }
        JSONObject json;
        try {
            // Unparseable text falls back to an empty object, so every handler below receives a
            // non-null json.
            json = new JSONObject(jsonStringData);
        } catch (JSONException ex) {
            json = new JSONObject();
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Error parsing data");
            }
        }
        // A null or empty message does nothing at all, and the callback is never invoked.
        if (message != null && !message.isEmpty()) {
            if (message.equals("echo")) {
                // simply calls the callback with the json input
                Log.i(TAG, "Echo");
                // The callback receives the parsed data back, for example {"a":1} returns {"a":1}.
                self.callback(json, callback);
            } else if (message.equals("alert")) {
                // this method shows an alert on the screen
                self.alert(json, callback);
            } else if (message.equals("httpReq")) {
                // makes an http request to a URL
                self.httpRequest(json, callback);
            } else if (message.equals("getLayout")) {
                // returns the current layout being used
                Map<String, Map<String, Serializable>> layoutMap = self.getLayout();
                // A null layout only logs an error. The JS callback is then never invoked.
                if (layoutMap != null) {
                    JSONObject jsonResponse = new JSONObject(layoutMap);
                    self.callback(jsonResponse, callback);
                } else {
                    Log.e(TAG, "Error getting the current layout");
                }
            } else if (message.equals("setLayerFrame")) {
                // sets the frame of a layer
                self.setLayerFrame(json);
            } else if (message.equals("registerRegion")) {
                // Of the region and navigation calls, only registerRegion keeps the callback. The
                // others never answer JS.
                self.registerRegion(json, callback);
            } else if (message.equals("unregisterRegion")) {
                self.unregisterRegion(json);
            } else if (message.equals("testRegion")) {
                self.testRegion(json);
            } else if (message.equals("nav")) {
                // navigates to one of the art board pages in the current project
                self.navigate(json);
            } else if (message.equals("hwBack")) {
                // simulates the press of the hardware back button
                ProjectActivity activity = APDK.getInstance().getProjectActivity();
                // Without a project activity the request is ignored silently.
                if (activity != null) {
                    activity.simulateHardwareBackButtonPressed();
                }
            } else if (message.equals("clearBackStack")) {
                // removes the activities in the current's project back stack
                ProjectActivity activity = APDK.getInstance().getProjectActivity();
                if (activity != null) {
                    activity.clearBackStack();
                }
            } else if (message.equals("getUid")) {
                self.getUid(callback);
            } else if (message.equals("setIsAuthenticated")) {
                self.setIsAuthenticated(json);
                // The empty object acknowledges the call, since setIsAuthenticated has no result.
                self.callback(new JSONObject(), callback);
            } else if (message.equals("isAuthenticated")) {
                boolean isAuth = self.isAuthenticated(json);
                try {
                    JSONObject isAuthJSON = new JSONObject();
                    isAuthJSON.put("isAuthenticated", isAuth);
                    self.callback(isAuthJSON, callback);
                } catch (JSONException ex) {
                    if (Log.isLoggable(TAG, Log.ERROR)) {
                        Log.e(TAG, "Error checking authentication", ex);
                    }
                }
            } else if (message.equals("globalStore.read")) {
                // reads data from a key in the global storage
                String value = self.globalStorageRead(json);
                // An empty stored value calls back with no argument, so JS sees undefined. "abc"
                // calls back with {"value":"abc"}.
                JSONObject response = null;
                if (!value.equals("")) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("value", value);
                    response = new JSONObject(map);
                }
                self.callback(response, callback);
            } else if (message.equals("globalStore.write")) {
                // writes a value to a key in the global storage
                Map<String, String> response = new HashMap<String, String>();
                // Success answers {} and failure answers {"error": ...}. The same shape is used
                // for delete and clear.
                if (!self.globalStorageWrite(json)) {
                    response.put("error", "Error writing data");
                }
                self.callback(new JSONObject(response), callback);
            } else if (message.equals("globalStore.delete")) {
                // deletes a value in the global storage
                Map<String, String> response = new HashMap<String, String>();
                if (!self.globalStorageDelete(json)) {
                    response.put("error", "Error deleting data for that key");
                }
                self.callback(new JSONObject(response), callback);
            } else if (message.equals("globalStore.clear")) {
                // remove data from the global storage
                Map<String, String> response = new HashMap<String, String>();
                if (!self.globalStorageClear()) {
                    response.put("error", "Error clearing data");
                }
                self.callback(new JSONObject(response), callback);
            } else if (message.equals("events.on")) {
                // adds a callback to an event
                self._addEventListener(json, callback);
            } else if (message.equals("events.off")) {
                // removes the callbacks of an event
                self.removeListenersForEvent(json);
            } else if (message.equals("events.emit")) {
                // calls the callbacks of an event
                self.callEventCallbacks(json);
            } else {
                // An unknown name only logs. The callback is never invoked.
                Log.w(TAG, "Unrecognized method call");
            }
        }
    }



    /**
     * Listeners added through this handler use the single-argument constructor, so they are always
     * global holders.
     */
    @Override
    protected APJSEventHolder addEventListener(String eventName, final Object callback) {
        // adds/saves the reference to the callback so the application's JS can be called
        // later on
        return new APJSEventHolder(callback) {
            @Override
            public void callCallback(JSONObject data) {
                APIGlobalHandler.this.callback(data, callback);
            }
        };
    }


    @Override
    public void callback(JSONObject json, Object callback) {
        // A null callback drops the result. A non-null one must be a JS function, otherwise the
        // cast throws.
        if (callback != null) {
            NativeFunction cb = (NativeFunction) callback;
            Object[] response;
            if (json != null) {
                // the json is first turned into string and then parsed
                // into a NativeObject so it can be used with JS
                String jsonString = json.toString();
                // The reviver gets (key, value) and returns args[1] unchanged, so the result
                // equals a plain JSON.parse of the text.
                Object parsedResponse = NativeJSON.parse(
                        mContext,
                        mScope,
                        jsonString,
                        new Callable() {
                            @Override
                            public Object call(
                                    Context context,
                                    Scriptable scope,
                                    Scriptable thisObj,
                                    Object[] args) {
                                return args[1];
                            }
                        }
                );
                response = new Object[] {
                    parsedResponse
                };
            } else {
                // Null json calls the function with no arguments. In both cases the function runs
                // with mScope as "this".
                response = new Object[0];
            }
            // calls the Javascript function with the parsed json as parameter
            cb.call(mContext, mScope, mScope, response);
        }
    }
}
