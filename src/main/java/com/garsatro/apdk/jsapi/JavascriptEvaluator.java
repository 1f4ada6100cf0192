package com.garsatro.apdk.jsapi;

import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Evaluates JS in a WebView and converts the JS results into Java
 * values.
 */
public class JavascriptEvaluator {
    private static final String TAG = "JavascriptEvaluator";
    // the name of the global javascript interface
    public static final String INTERFACE_NAME = "GarsaTroJSInterface";
    // keeps a reference to the js evaluator's callback
    private JsResult mCallback;
    // used to post the results back onto the main thread
    protected Handler mHandler;
    // keeps a reference to the current webView object
    protected WebView mWebView;



    public JavascriptEvaluator(WebView webView) {
        mWebView = webView;
        // Results are delivered on the main looper of the WebView's context.
        mHandler = new Handler(webView.getContext().getMainLooper());
    }



    /**
     * Evaluates a JS expression and gets the response or 'result' of the expression.
     * The result will be sent to the callback after the expression has been
     * evaluated in the WebView's JS environment. A new expression can only be evaluated
     * once it has gone through the roundtrip of getting a value.
     *
     * @param expression  the expression to be evaluated and whose value will be sent
     *                    back to the caller.
     * @param callback  the {@link JsResult} object that will receive the expression's
     *                  result value
     */
    public void evaluateJavascript(String expression, JsResult callback) {
        // Only one expression can be in flight. A call while one is pending, or after disable(),
        // is dropped with a warning and its callback never runs.
        if (mCallback != null || mWebView == null) {
            Log.w(TAG, "Cannot evaluate javascript at this moment");
        } else {
            mCallback = callback;
            // the expression is wrapped in a try/catch so an empty string
            // is sent back if evaluating it throws
            String uri = "javascript:window." + INTERFACE_NAME +
                    ".setAPReturnValue((function(){try{return " + expression + "+'';}" +
                    "catch(js_eval_err){return '';}})());";
            // The result returns only if this object is exposed on the page as
            // window.GarsaTroJSInterface.
            mWebView.loadUrl(uri);
        }
    }

    /**
     * Called from JS with the value of the evaluated expression
     * so that the Java side can use the value.
     *
     * @param result  the result of the JS expression that was evaluated
     */
    @JavascriptInterface
    public void setAPReturnValue(String result) {
        // disable() may have dropped the handler meanwhile: then the value is dropped too
        Handler handler = mHandler;
        // This runs off the UI thread. mCallback is cleared only inside the posted runnable, so no
        // new expression starts before the result is delivered.
        if (mCallback != null && handler != null) {
            // this is not called from the UI thread, so the value
            // is posted back to it
            final String valueToReturn = result;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onResult(valueToReturn);
                    // now that the message has been sent back
                    // the webView can be used again by other expressions
                    mCallback = null;
                }
            });
        }
    }

    /**
     * Executes a javascript without checking for a response.
     *
     * @param script  the javascript to be executed
     */
    public void evaluateJavascript(String script) {
        if (script != null && !script.isEmpty() && mWebView != null) {
            // "a()" becomes "a();". Errors thrown by the script are swallowed and nothing is
            // reported back.
            if (!script.endsWith(";")) {
                script += ';';
            }
            String uri = "javascript:(function(){try{ " +
                    script +
                    " } catch (js_eval_err){}})();";
            mWebView.loadUrl(uri);
        }
    }

    /**
     * After this both evaluate methods do nothing, and a pending result is never delivered.
     */
    public void disable() {
        mWebView = null;
        mHandler = null;
    }
}
