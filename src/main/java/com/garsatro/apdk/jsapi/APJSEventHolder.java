package com.garsatro.apdk.jsapi;

import org.json.JSONObject;

/**
 * This type is used to store a JS callback associated to an event
 */
public abstract class APJSEventHolder {
    // whether the listener is global to the app or belongs to a specific
    // APEmbedAPI instance
    protected boolean isGlobal;
    // the APEmbedAPI the listener belongs to, null for global listeners
    protected APEmbedAPI mEmbedAPI;
    // the actual callback
    protected Object mCallback;



    /**
     * Creates an APJSEventHolder that is considered a global event, meaning
     * the callback does not belong to a specific instance of the APDK app.
     * @param callback  the callback to be called if the event is triggered
     */
    public APJSEventHolder(Object callback) {
        // Global holders always keep mEmbedAPI null. The emitter can tell the two kinds apart by
        // isGlobal alone.
        isGlobal = true;
        mEmbedAPI = null;
        this.mCallback = callback;
    }

    /**
     * Creates a callback that is associated to an event and the event
     * belongs to a specific instance of the APDK
     *
     * @param embedAPIObject  the APDK instance to which this callback belongs to
     * @param callback  the callback that will be called if the event associated
     *                  to the callback is emitted.
     */
    public APJSEventHolder(APEmbedAPI embedAPIObject, Object callback) {
        // This constructor binds the listener to one APEmbedAPI and marks it non-global.
        isGlobal = false;
        mEmbedAPI = embedAPIObject;
        this.mCallback = callback;
    }



    /**
     * Calls the callback for its corresponding JS eventHandler
     * or JS global eventHandler
     * @param data  the eventData
     */
    abstract public void callCallback(JSONObject data);
}
