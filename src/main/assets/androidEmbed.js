/*
 * The app's JavaScript API in a web layer, injected after every page load inside a javascript:
 * function (so it sets window.ap and window.AP, and has no line comments). Project JavaScript
 * sends a message with ap.apiCall(message, params, callback): params is an object (or left out),
 * the callback is optional; Java answers through ap.callbacks[id].
 */
(function (w) {
    var ap = w.ap || {};
    w.ap = ap;
    w.AP = ap;
    ap.callbacks = ap.callbacks || {};
    ap._nextId = ap._nextId || 1;
    ap.__data = ap.__data || {};
    ap.data = ap.data || {};

    ap.apiCall = function (message, params, callback) {
        var id = 0;
        if (typeof params === 'function') {
            callback = params;
            params = null;
        }
        if (typeof callback === 'function') {
            id = ap._nextId++;
            ap.callbacks[id] = callback;
        }
        w.GarsaTroJSInterface.apiCall(String(message), encodeURIComponent(JSON.stringify(params || {})), id);
    };

    ap._wrap = function (fn) {
        return function () {
            return fn.apply(this, arguments);
        };
    };

    ap._apInit = function () {
        ap.data = ap.__data || {};
    };
})(window);
