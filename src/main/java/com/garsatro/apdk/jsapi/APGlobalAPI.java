package com.garsatro.apdk.jsapi;

import android.util.Log;

import com.garsatro.apdk.data.BundledAssetLoader;

import java.util.Date;
import java.util.Locale;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * This class is used for the 'progressive web apps' flow in which all
 * of the APDK's API is accessible through JS.
 */
public final class APGlobalAPI {
    /**
     * Only the first call's context is used to load the scripts; later calls return the existing
     * instance and ignore their argument.
     */
    private static final String TAG = "APGlobalAPI";
    // stores the single instance of APGlobalAPI
    private static APGlobalAPI instance = null;
    // Context used by Rhino engine for JS
    private Context mJsContext;
    // Scope used by Rhino engine for JS
    private Scriptable mJsScope;
    // the class used to convert java calls to JS
    private APGlobalAPICallback mCallbacksHelper;
    // the name of the JS object that will contain the callbacks
    private String mCallbacksHelperName;



    /**
     * Creates a new APGlobalAPI instance if it haven't been created,
     * and returns the only instance for the class.
     *
     * @param context  the context is used to get the scripts from the assets
     *                 folder.
     * @return the instance representing the single APGlobalAPI instance in the application
     */
    public static synchronized APGlobalAPI getInstance(android.content.Context context) {
        if (instance == null) {
            instance = new APGlobalAPI(context);
        }
        return instance;
    }

    /**
     * If the APGlobalAPI's has already been initialized then this will return
     * its instance. If not, it will just throw an exception
     *
     * @return the APGlobalAPI instance
     */
    public static synchronized APGlobalAPI getInstance() {
        // This overload never creates the instance. It throws until the context overload has run
        // once, and JSConsole.log with an object argument depends on it.
        if (instance == null) {
            throw new IllegalStateException("APGlobalAPI not properly initialized");
        }
        return instance;
    }



    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Cloning is refused so this stays the only holder of the Rhino context and scope.
        throw new CloneNotSupportedException("Singleton class");
    }

    private APGlobalAPI(android.content.Context context) {
        // Context.enter attaches the Rhino context to the calling thread. It is not exited here,
        // so it stays entered for the life of the instance.
        mJsContext = Context.enter();

        // setting the optimization level to -1 makes it act as an interpreter
        // instead of compiling the scripts to bytecode
        mJsContext.setOptimizationLevel(-1);
        // Every property added below goes into this scope, next to the standard JS globals.
        mJsScope = mJsContext.initStandardObjects();
        // puts the js console methods into the js context
        Object jsConsole = Context.javaToJS(new JSConsole(), mJsScope);
        ScriptableObject.putProperty(mJsScope, "console", jsConsole);
        // puts the public methods of the APIGlobalHandler into the js context
        APIGlobalHandler.getInstance().setContext(mJsContext);
        APIGlobalHandler.getInstance().setScope(mJsScope);
        Object apRhinoHandler = Context.javaToJS(APIGlobalHandler.getInstance(), mJsScope);
        ScriptableObject.putProperty(mJsScope, "APRhinoHandler", apRhinoHandler);
        // helper to process the callbacks to java
        mCallbacksHelper = new APGlobalAPICallback();
        // put the helper in the JS context
        Object cbHelper = Context.javaToJS(mCallbacksHelper, mJsScope);
        // the helper is named "cb_" followed by the current time in milliseconds
        // to lower the chance of a conflict with a variable of the app
        mCallbacksHelperName = String.format(Locale.ENGLISH,
                        "cb_%d",
                        new Date().getTime()
        );
        // The script is evaluated only after console, APRhinoHandler and the helper are in the
        // scope, so it can reference them while loading.
        ScriptableObject.putProperty(mJsScope, mCallbacksHelperName, cbHelper);

        // the androidGlobal script contains the API and is read from the assets
        String androidGlobalScript = BundledAssetLoader.getBundledAssetContent(
                context,
                "androidGlobal.js"
        );
        // evaluate the androidGlobal in the Rhino environment
        mJsContext.evaluateString(
                mJsScope,
                androidGlobalScript,
                "androidGlobal.js",
                1,
                null
        );
    }





    /**
     * Call this method to run a script in the Rhino environment. Scripts ran this
     * way will be able to access the global API methods.
     *
     * @param script  the script that will be evaluated
     */
    public void runScript(String script) {
        try {
            Object response = mJsContext.evaluateString(
                    mJsScope,
                    script,
                    "runScript",
                    1,
                    null
            );
            // The result is only logged, never returned. Evaluation errors are caught and logged,
            // so callers cannot tell whether the script failed.
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Response was: " + (response != null ? response.toString(): "(null)"));
            }
        } catch (Exception ex) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Error evaluating javascript", ex);
            }
        }
    }

    /**
     * Returns the JS variable name that contains the helper object that converts
     * JS callbacks to Java callbacks
     *
     * @return the JS variable name that contains the helper object that converts
     * JS callbacks to Java callbacks
     */
    public String getCallbackHelperName() {
        // The name depends on the creation time, for example "cb_12345", so JS has to read it from
        // here rather than hard-code it.
        return mCallbacksHelperName;
    }

    /**
     * Returns the object that keeps track of all of the java callbacks
     * that can be processed in JS.
     *
     * @return the object that keeps track of all of the java callbacks
     * that can be processed in JS.
     */
    public APGlobalAPICallback getCallbacksHelper() {
        return mCallbacksHelper;
    }

    /**
     * Gets the Rhino context
     *
     * @return the Rhino context
     */
    public Context getContext() {
        return mJsContext;
    }

    /**
     * Returns the Rhino scope used by the engine
     *
     * @return the Rhino scope used by the engine
     */
    public Scriptable getScope() {
        return mJsScope;
    }
}
