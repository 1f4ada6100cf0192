package com.garsatro.apdk.views.layers;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.garsatro.apdk.APDKConfig;
import com.garsatro.apdk.R;
import com.garsatro.apdk.data.IOUtils;
import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.views.strategies.LayoutStrategy;
import com.garsatro.apdk.views.strategies.MeasureOrientation;

import java.io.IOException;
import java.io.InputStream;

/**
 * This layer draws text within its frame
 */
public class APTextLayer extends APLayer {

    private static final String TAG = "APTextLayer";

    /*
     * Cache the webview template in memory for performance.
     */
    private static String htmlTemplate;

    /**
     * Construct an APTextLayer.
     *
     * @param context The activity in which the layer is contained
     * @param layerData The data for creating this layer
     * @param analyticsPath The analytics path of this layer
     * @param sourcePageId The id of the page which this layer appears on
     * @param layoutStrategy The approach to layout and scaling
     */
    public APTextLayer(Context context, LayerDataSource layerData, String analyticsPath, String sourcePageId, LayoutStrategy layoutStrategy) {
        super(context, layerData, analyticsPath, sourcePageId, layoutStrategy);

        // With no text the constructor returns before setView is called here. Empty text still
        // renders the template.
        if (layerData.getText() == null) {
            return;
        }

        // A template that cannot be loaded likewise leaves the layer without a web view.
        if (!initHtmlTemplate(context)) {
            return;
        }

        WebView webView = initWebView(context);
        setWebViewContent(webView, layerData, layoutStrategy);
        setLayerView(context, webView, layerData, layoutStrategy);
    }

    /**
     * The template is held in a static field shared by every text layer and read once per process.
     * A failed read leaves it null, so the next layer tries again. Returns false only when no read
     * has succeeded.
     */
    private boolean initHtmlTemplate(Context context) {
        if (htmlTemplate == null) {
            InputStream raw = context.getResources().openRawResource(R.raw.text_layer_template);
            try {
                // new String(byte[]) uses the platform default charset, which is UTF-8 on Android,
                // matching the encoding passed to loadDataWithBaseURL.
                htmlTemplate = new String(IOUtils.toByteArray(raw));
            } catch (IOException e) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Error loading HTML template", e);
                }
            } finally {
                try {
                    raw.close();
                } catch (IOException e) {
                    // the template was read or the error logged: nothing more to do
                }
            }
        }
        return htmlTemplate != null;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @SuppressWarnings("deprecation")
    private WebView initWebView(Context context) {

        WebView webView = new WebView(context);

        webView.getSettings().setSupportZoom(false);                // no zoom at all
        webView.getSettings().setLoadWithOverviewMode(false);       // don't zoom the loaded content
        webView.getSettings().setUseWideViewPort(false);            // no panning
        webView.getSettings().setBuiltInZoomControls(false);
        webView.setBackgroundColor(Color.TRANSPARENT);              // to allow for animated transitions from the background of the activity

        // setWebContentsDebuggingEnabled is static and affects every WebView in the app process.
        // The runtime check is what the TargetApi annotation relies on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && APDKConfig.IS_DEBUG) {
            // allow debugging via Chrome's inspection
            WebView.setWebContentsDebuggingEnabled(true);
        }

        return webView;
    }

    /**
     * Tokens are replaced in the order zoom, body, width. A "{{{width}}}" inside the layer text is
     * therefore replaced too, while "{{{zoom}}}" in the text stays as written.
     */
    private void setWebViewContent(WebView webView, LayerDataSource layerData, LayoutStrategy layoutStrategy) {

        /*
         * Compute zoom factor in percents.
         * For example, 1.5f scale is 150 zoom factor.
         */
        int zoom = Math.round(100 * layoutStrategy.getScale(MeasureOrientation.NEUTRAL));

        /*
         * Determine the width of the visible area of the web view.
         */
        int width = layoutStrategy.scaleMeasure(layerData.getWidth(), MeasureOrientation.HORIZONTAL);

        /*
         * Replace tokens with real text, width, and zoom factor values.
         */
        String data = htmlTemplate
                .replace("{{{zoom}}}", Integer.toString(zoom))
                .replace("{{{body}}}", layerData.getText())
                .replace("{{{width}}}", Integer.toString(width));

        // Relative links and resources in the text resolve against the layer's base URL.
        webView.loadDataWithBaseURL(layerData.getBaseUrl(), data, "text/html", "utf-8", null);
    }

    private void setLayerView(Context context, WebView webView, LayerDataSource layerData, LayoutStrategy layoutStrategy) {
        View layerView;

        // If view is scrollable, then wrap web view into FrameLayout with specified scrollbars.
        if (layerData.getScrollable()) {
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setScrollbarFadingEnabled(true);

            layerView = new FrameLayout(context);

            // When scrollable, the web view gets the scaled layer size and is centered in the
            // frame.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    layoutStrategy.scaleMeasure(layerData.getWidth(), MeasureOrientation.HORIZONTAL),
                    layoutStrategy.scaleMeasure(layerData.getHeight(), MeasureOrientation.VERTICAL),
                    Gravity.CENTER);

            ((FrameLayout) layerView).addView(webView, params);
        }
        // If view is not scrollable, simply disable the scrollbars and use web view as the layer view.
        else {
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);

            layerView = webView;
        }

        setView(layerView);
    }
}
