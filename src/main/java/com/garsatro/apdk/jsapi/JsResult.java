/*
 * Receives, on the main thread, the string value of an expression evaluated by
 * JavascriptEvaluator.
 */
package com.garsatro.apdk.jsapi;

public interface JsResult {
    /**
     * Gets an empty string when evaluating the expression threw.
     */
    public void onResult(String result);
}
