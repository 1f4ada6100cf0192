package com.garsatro.apdk.jsapi;

import android.text.TextUtils;
import android.util.Log;

import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;

/**
 * This class is used for the JS environment and enables the 'console'
 * object commonly used in web environments
 */
public class JSConsole {
    private static final String TAG = "RhinoConsole";



    /**
     * Logs a text string message at info level
     *
     * @param text  The message to be logged
     */
    public void log(String text) {
        Log.i(TAG, text);
    }

    /**
     * Logs a string message along a list of objects at info level.
     * Only JS objects are appended, each one stringified on its own line.
     *
     * @param text  The source message to be logged
     * @param object  The list of items to be logged
     */
    public void log(String text, Object...object) {
        // Only JS objects are appended, one stringified object per line. Strings, numbers and
        // other arguments are dropped. Example: ("user", {a:1}) logs "user\n{"a":1}".
        if (object != null) {
            for (Object arg : object) {
                if (arg instanceof NativeObject) {
                    // APGlobalAPI.getInstance() throws until the APGlobalAPI instance exists.
                    String jsonArg =
                            NativeJSON
                            .stringify(
                                APGlobalAPI.getInstance().getContext(),
                                APGlobalAPI.getInstance().getScope(),
                                arg,
                                null,
                                null
                            )
                            .toString();
                    if (!TextUtils.isEmpty(jsonArg)) {
                        text += '\n' + jsonArg;
                    }
                }
            }
        }
        // The whole message goes out as one info entry under the RhinoConsole tag.
        this.log(text);
    }
}
