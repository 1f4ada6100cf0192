package com.garsatro.apdk.jsapi;

import android.annotation.SuppressLint;
import android.util.Log;

import com.garsatro.apdk.listeners.IAPGlobalAPICallback;
import com.rollbar.android.Rollbar;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to handle converting the Java callbacks into JS
 * callbacks to be used at the JS global api.
 */
public class APGlobalAPICallback {
    private static final String TAG = "APGlobalAPICallback";
    // keeps a reference to the callbacks for later execution
    private Map<Long, IAPGlobalAPICallback> mCallbacks;

    @SuppressLint("UseSparseArrays")
    public APGlobalAPICallback() {
        // Keys are caller-chosen IDs. Adding an ID that is already present replaces the earlier
        // callback.
        mCallbacks = new HashMap<Long, IAPGlobalAPICallback>();
    }

    /**
     * Adds a callback to the collection of callbacks that will be called
     * later on if the engine processes it. The unique identifier is later
     * passed to {@link #callback} to select which callback to use.
     *
     * @param id  the unique identifier of the callback
     * @param callback  the callback that will be called with the arguments
     *                  when {@link #callback} is called with that same ID.
     */
    public void addCallback(long id, IAPGlobalAPICallback callback) {
        mCallbacks.put(id, callback);
    }

    /**
     * Calls the callback specified by the given ID and removes it afterwards.
     *
     * @param id  the ID of the callback to execute
     * @param objects  the arguments that will be used to call the callback.
     */
    public void callback(long id, Object...objects) {
        // gets the callback with the given ID from the map storage
        IAPGlobalAPICallback cb = mCallbacks.get(id);
        // An unknown or already-consumed ID only logs a warning. Nothing is thrown back to JS.
        if (cb == null) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Could not find callback with ID " + id);
            }
        } else {
            // Each callback runs at most once: the finally block removes it whether it returns or
            // throws, so a repeated ID then hits the warning branch.
            try {
                // calls the callback if its not null. The objects parameter gets
                // passed on here.
                cb.callback(objects);
            } catch (Exception ex) {
                // Exceptions from the callback stay here, logged and reported to Rollbar when it
                // is initialized. They never propagate to the JS caller.
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Error calling callback", ex);
                }
                // if rollbar is initialized then the exception gets reported
                if (Rollbar.isInit()) {
                    Rollbar.reportException(ex);
                }
            } finally {
                // lets the garbage collector get rid of the java callback
                // reference
                mCallbacks.remove(id);
            }
        }
    }
}
