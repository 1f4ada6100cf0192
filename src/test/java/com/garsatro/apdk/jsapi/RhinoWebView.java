package com.garsatro.apdk.jsapi;

import android.net.Uri;
import android.webkit.WebView;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * A WebView that runs its page's JavaScript in Rhino, as Robolectric's runs none: javascript: URLs
 * run in the page as a browser runs them, the page's global object being {@code window}, which holds
 * the WebView's GarsaTroJSInterface.
 * Loading a page (anything else) starts a new window.
 */
@Implements(WebView.class)
public class RhinoWebView extends ShadowWebView {
    /**
     * volatile, as it is set on the thread that loads and read on the JavaBridge thread used by
     * runOnBridgeThread.
     */
    private volatile ScriptableObject mWindow;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // Called first so that ShadowWebView still records the URL for its getters.
        super.loadUrl(url);
        if (url.startsWith("javascript:")) {
            // as a URL parser does, tabs and newlines go before the percent-decoding
            run(Uri.decode(url.substring("javascript:".length()).replaceAll("[\t\n\r]", "")));
        } else {
            // Any other URL is a new page: the next run starts a fresh window without the old
            // globals.
            mWindow = null;
        }
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        // Loaded data is also a new page, so the embed script must be injected again
        // (finishPageLoad does this).
        mWindow = null;
    }

    /** Runs a script in the page and answers its value as a string. */
    public String run(String script) {
        Context cx = Context.enter();
        try {
            if (mWindow == null) {
                mWindow = cx.initStandardObjects();
                mWindow.put("window", mWindow, mWindow);
            }
            Object bridge = getJavascriptInterface("GarsaTroJSInterface");
            // Put again on every run, so an interface replaced after a reload is the one the page
            // sees. When none is added it is undefined.
            mWindow.put("GarsaTroJSInterface", mWindow, bridge == null ? Undefined.instance : Context.javaToJS(bridge, mWindow));
            return Context.toString(cx.evaluateString(mWindow, script, "page", 1, null));
        } finally {
            // Every Context.enter on a thread is paired with an exit on the same thread.
            Context.exit();
        }
    }

    /** Runs a script in the page from a thread of its own, as page JavaScript calls Java on the JavaBridge thread. */
    public String runOnBridgeThread(final String script) throws InterruptedException {
        // One-element arrays, because the Runnable can only capture effectively final locals.
        final String[] result = new String[1];
        final RuntimeException[] error = new RuntimeException[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = RhinoWebView.this.run(script);
                } catch (RuntimeException e) {
                    error[0] = e;
                }
            }
        }, "JavaBridge");
        thread.start();
        // join makes the call synchronous and makes result and error visible to this thread. Only
        // a RuntimeException is handed back; an Error ends the thread, and null is answered.
        thread.join();
        if (error[0] != null) {
            throw error[0];
        }
        return result[0];
    }
}
