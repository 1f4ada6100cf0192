/*
 * The app's JavaScript API in Rhino (ES5), evaluated once when the Application starts; at that
 * point it only defines. Java puts APRhinoHandler and console in scope, sets AP.__data and calls
 * AP._apInit() after every project load, and calls ap.db.getToken and ap.db._registerPushDevice.
 *
 * Project JavaScript sends a message with ap.apiCall(message, params, callback): params is an
 * object (or left out), the callback is optional and gets one object (or nothing).
 * Callbacks handed to Java answer null for "no error": Rhino passes undefined as "undefined".
 */
var AP = {};
var ap = AP;

AP.__data = {};
AP.data = {};

AP.apiCall = function (message, params, callback) {
    if (typeof params === 'function') {
        callback = params;
        params = null;
    }
    APRhinoHandler.apiCall(String(message), params || {}, typeof callback === 'function' ? callback : null);
};

AP._apInit = function () {
    AP.data = AP.__data || {};
};

AP._newId = function () {
    var id = '', i;
    for (i = 0; i < 32; i++) {
        id += Math.floor(Math.random() * 16).toString(16);
    }
    return id;
};

/* Reads a key of the project's global store, and makes and stores a new id when it has none. */
AP._storedId = function (key) {
    var id = null;
    AP.apiCall('globalStore.read', {key: key}, function (result) {
        id = result ? result.value : null;
    });
    if (!id) {
        id = AP._newId();
        AP.apiCall('globalStore.write', {key: key, value: id});
    }
    return id;
};

AP.db = {
    /* Answers this install's user and device ids, kept in the project's global store. */
    getToken: function (callback) {
        callback(null, {userId: AP._storedId('__ap_userId'), deviceId: AP._storedId('__ap_deviceId')});
    },
    /* Keeps the push token in the project's global store. */
    _registerPushDevice: function (token, callback) {
        AP.apiCall('globalStore.write', {key: '__ap_pushToken', value: String(token)});
        callback(null, {success: true});
    }
};
