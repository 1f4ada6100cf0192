package com.garsatro.apdk.views.layers;

import android.content.Context;
import android.util.Log;

import com.garsatro.apdk.data.ActionHandlerDataSource;
import com.garsatro.apdk.models.ActionDataSource;
import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.util.ActionHelper;
import com.garsatro.apdk.views.strategies.LayoutStrategy;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import eu.livotov.labs.android.camview.ScannerLiveView;

import java.util.HashMap;
import java.util.Map;

/**
 * A layer that presents a simple barcode/qr code reader
 */
public class APQRScannerLayer extends APLayer implements ScannerLiveView.ScannerViewEventListener {

    private static final String TAG = "APQRScannerLayer";

    /**
     * Keys are the exact scanned strings, and only codes whose value is a JSON object get an
     * entry. When the text does not parse or has no "codes" object, the map stays empty and every
     * scan is ignored.
     */
    private Map<String, ActionDataSource> mActions;
    private ActionHelper mActionHelper;

    private boolean mIsScannerStarted;

    /**
     * Construct an APQRScannerLayer.
     *
     * @param context The activity in which the layer is contained
     * @param layerData The data for creating this layer
     * @param analyticsPath The analytics path of this layer
     * @param sourcePageId The id of the page which this layer appears on
     * @param layoutStrategy The approach to layout and scaling
     */
    public APQRScannerLayer(Context context, LayerDataSource layerData, String analyticsPath, String sourcePageId, LayoutStrategy layoutStrategy) {
        super(context, layerData, analyticsPath, sourcePageId, layoutStrategy);
        // these should be specified as an object mapping string values to ActionHandlerDataSource objects
        String json = layerData.getText();

        mActions = new HashMap<String, ActionDataSource>();
        mActionHelper = new ActionHelper(context, null, analyticsPath, sourcePageId);
        ScannerLiveView scannerViewLive = new ScannerLiveView(context);
        scannerViewLive.setScannerViewEventListener(this);
        mIsScannerStarted = false;
        // didEnterPage and willLeavePage cast mView to ScannerLiveView, so the view installed here
        // must stay a ScannerLiveView.
        setViewWithoutListeners(scannerViewLive);

        JsonElement jsonElement = null;
        try {
            jsonElement = (new JsonParser()).parse(json);
        } catch (JsonParseException ex) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Could not parse json data for scanner", ex);
            }
        }
        // count on exceptions being thrown rather than checking for null values in the chain
        // in order to avoid NullPointerExceptions
        if (jsonElement != null) {
            JsonObject codes = null;
            // Gson's getAsJsonObject throws IllegalStateException when the element is not an
            // object. A missing "codes" key is raised as the same exception, so both cases end in
            // one warning and leave codes null.
            try {
                JsonElement codesElement = jsonElement.getAsJsonObject().get("codes");
                if (codesElement == null) {
                    throw new IllegalStateException("No codes specified");
                } else {
                    codes = codesElement.getAsJsonObject();
                }
            } catch (IllegalStateException ex) {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "Not valid JSON data for this layer", ex);
                }
            }
            if (codes != null) {
                for (Map.Entry<String, JsonElement> entry: codes.entrySet()) {
                    // a code mapped to anything but a handler object has no action
                    if (!entry.getValue().isJsonObject()) {
                        continue;
                    }
                    ActionHandlerDataSource actionHandlerData = new ActionHandlerDataSource(entry.getValue().getAsJsonObject());
                    ActionDataSource mapping = new ActionDataSource(actionHandlerData);
                    mActions.put(entry.getKey(), mapping);
                }
            }
        }
    }

    /**
     * A callback called when a scanner view is started
     *
     * @param scannerLiveView The view that has been started
     */
    @Override
    public void onScannerStarted(ScannerLiveView scannerLiveView) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onScannerStarted");
        }
    }

    /**
     * A callback called when a scanner view is stopped
     *
     * @param scannerLiveView The scanner view that has been stopped
     */
    @Override
    public void onScannerStopped(ScannerLiveView scannerLiveView) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onScannerStopped");
        }
    }

    /**
     * A callback called when an error occurs in the scanner view
     *
     * @param t The Throwable instance describing the error that has occurred
     */
    @Override
    public void onScannerError(Throwable t) {
        if (Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, "onScannerError", t);
        }
    }

    /**
     * A callback called when a QR/barcode is scanned.  Based on parameter information setup in the
     * json for the layer perform an action.
     *
     * @param code The string scanned from the qr/barcode
     */
    @Override
    public void onCodeScanned(final String code) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Scanned code: " + code);
        }
        // Matching is exact and case-sensitive. A null code or a code with no mapping does
        // nothing.
        if (code != null && mActions.containsKey(code)) {
            mActionHelper.doAction(mActions.get(code));
        }
    }

    /**
     * A callback called when a page containing this layer is entered
     */
    @Override
    public void didEnterPage() {
        // The flag keeps startScanner and stopScanner paired, so entering the page twice without
        // leaving starts the scanner only once.
        if (!mIsScannerStarted) {
            ((ScannerLiveView)mView).startScanner();
            mIsScannerStarted = true;
        }
    }

    /**
     * A callback called when the page containing this layer is left
     */
    @Override
    public void willLeavePage() {
        if (mIsScannerStarted) {
            ((ScannerLiveView)mView).stopScanner();
            mIsScannerStarted = false;
        }
    }

    /**
     * Called when the app is low on memory
     */
    @Override
    protected void onReleaseMemory() {
        // Only the action helper is dropped; the code mappings and the scanner view are kept.
        mActionHelper = null;
    }
}
