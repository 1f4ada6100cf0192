package com.garsatro.apdk.views.layers;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.APDKConfig;
import com.garsatro.apdk.R;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.jsapi.APEmbedAPI;
import com.garsatro.apdk.jsapi.JSSharedData;
import com.garsatro.apdk.listeners.IAssetListener;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.AssetDownloadDTO;
import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.models.enums.LayerType;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.apdk.networking.ErrorTranslator;
import com.garsatro.apdk.util.ActionHelper;
import com.garsatro.apdk.util.Base64;
import com.garsatro.apdk.util.PhoneCallsHelper;
import com.garsatro.apdk.views.strategies.LayoutStrategy;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class APWebViewLayer extends APLayer implements ProjectActivity.ProjectActivityEventListener {
    /**
     * Height in pixels of the bands at the top and bottom of a scrollable web view; a touch that
     * starts inside either band leaves the parent free to intercept the gesture.
     */
    private static final int SNAPABLE_DISTANCE = 30;
    private static final String TAG = "APWebViewLayer";
    /**
     * Used as the base URL for HTML assets loaded by loadContentFromAssetProtocol. Requests to it
     * are intercepted and served from downloaded assets, and its host always counts as the layer's
     * own host.
     */
    private static final String ASSET_BASE_URL = "http://asset-base-url.vendor.example";
    /**
     * True for video, audio and unload-on-leave layers. Those load only through load() and are
     * blanked by unload(); when false, the content is loaded once in the constructor and
     * load/unload do nothing.
     */
    private boolean mShouldUnload;
    /**
     * Read once from the data source in the constructor and checked on every link the page
     * follows.
     */
    private boolean mOpenInBrowser;
    /**
     * Bridge object exposed to the page. It is null before enableJavascript and after doUnload, so
     * every use checks for null first.
     */
    private APEmbedAPI mAPEmbedAPI;

    /**
     * unload() acts only when mShouldUnload is set, so for other layers the content is loaded
     * again over the current page while the existing bridge stays in place.
     */
    @Override
    protected void onReloadLayer() {
        // Unload before loading again
        unload();
        loadContent(getWebView());
    }

    //
    // Constructor
    //

    public APWebViewLayer(final Context context, final LayerDataSource data, String analyticsPath, String sourcePageId, LayoutStrategy layoutStrategy) {
        super(context, data, analyticsPath, sourcePageId, layoutStrategy);

        String dataText = data.getText();
        // Returning here skips all web view setup below, including the choice between loading now
        // and deferring.
        if (dataText == null) {
            // nothing to show
            return;
        }

        // The frame is the layer's view; getWebView later finds the web view again by scanning
        // this frame's children.
        FrameLayout view = new FrameLayout(context);
        setView(view);

        final ProgressBar progressBar = new ProgressBar(context);
        progressBar.setVisibility(View.INVISIBLE);

        final WebView webView = new WebView(context);
        if (data.getScrollable()) {
            webView.setOnTouchListener(new View.OnTouchListener() {

                // Touches that start away from the top and bottom edges (by SNAPABLE_DISTANCE)
                // keep the parent from intercepting, so vertical scrolling stays in the webview.
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // The choice is made once per gesture, on the down event. With a height of
                    // 500, a touch at y 31 to 469 keeps the parent out, while y 0 to 30 or 470 and
                    // above lets it take horizontal swipes.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        final int startYPosition = Math.round(motionEvent.getY());
                        int offset_top = SNAPABLE_DISTANCE;
                        int offset_bottom = view.getHeight() - SNAPABLE_DISTANCE;

                        if (startYPosition > offset_top && startYPosition < offset_bottom) {
                            // disable snapping to horizontal scroller
                            view.getParent().requestDisallowInterceptTouchEvent(true);
                        } else {
                            // enable snapping to horizontal scroller
                            view.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                    }
                    // Returning false lets the web view still handle every touch itself; the
                    // listener only sets the parent's interception flag.
                    return false;
                }
            });
        } else {
            // webview is "fixed" and does NOT scroll
            webView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // if gesturing, return true to consume the event
                    // otherwise return false so it can bubble up the touch event tree
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // Consuming move events stops the web view from scrolling, while down and
                        // up events pass on so taps still reach the page.
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }

        // Before KitKat the web view needs an explicit database path: the external cache is used
        // when storage is mounted, otherwise the internal cache.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            File cacheDirectory;
            String storageState = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(storageState)) {
                cacheDirectory = context.getExternalCacheDir();
            } else {
                cacheDirectory = context.getCacheDir();
            }
            boolean cacheDirectoryReady = cacheDirectory != null;
            if (!cacheDirectoryReady) {
                if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, "Could not enable local storage");
            } else {
                String dbLocation =
                        cacheDirectory.getAbsolutePath() + File.separator + "ap-webview-database";
                File dbDirectory = new File(dbLocation);
                // Marks an existing directory as ready; when the directory is missing, the mkdirs
                // result decides, and the path is set only if the directory exists or was created.
                cacheDirectoryReady = true;
                if (!dbDirectory.exists()) {
                    cacheDirectoryReady = dbDirectory.mkdirs();
                    if (!cacheDirectoryReady) {
                        if (Log.isLoggable(TAG, Log.INFO)) {
                            Log.i(TAG, "Cache dir was not created");
                        }
                    }
                }
                if (cacheDirectoryReady) {
                    webView.getSettings().setDatabasePath(dbDirectory.getAbsolutePath());
                }
            }
        }
        // DOM storage is enabled on every API level, not only in the pre-KitKat branch above.
        webView.getSettings().setDomStorageEnabled(true);

        // Add Javascript bindings
        enableJavascript(webView, data.getId(), sourcePageId);

        // enable file access
        webView.getSettings().setAllowFileAccess(true);

        // We set a webchrome client to receive geolocation permission requests.
        webView.setWebChromeClient(
                new WebChromeClient() {
                    @Override
                    public void onGeolocationPermissionsShowPrompt(String origin,
                            GeolocationPermissions.Callback callback) {
                        // Location is granted only while a bridge exists and reports its location
                        // setting as enabled. The false retain flag means the answer is not
                        // remembered, so each request is decided again.
                        if (mAPEmbedAPI != null && mAPEmbedAPI.isLocationSettingsEnabled()) {
                            callback.invoke(origin, true, false);
                        } else {
                            callback.invoke(origin, false, false);
                        }
                    }

                    /*
                     * Empty custom view callbacks; fullscreen custom views are not supported.
                     */
                    @Override
                    public void onShowCustomView(View view, CustomViewCallback callback) {
                    }

                    @Override
                    public void onHideCustomView() {
                    }
                });

        // All four settings are applied together, so the page opens zoomed out to its full width
        // and can then be pinched.
        if (data.getPinchToZoom()) {
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setBuiltInZoomControls(true);
        }

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);

        // support for transparent WebViews
        webView.setBackgroundColor(Color.TRANSPARENT);

        // Fixed at construction; the link handler below reads this field on every navigation.
        mOpenInBrowser = data.shouldOpenInBrowser();

        // Append GarsaTroAndroid and version to user agent, respecting default user agent first
        String userAgent = webView.getSettings().getUserAgentString();
        // A null default is treated as empty, and trim removes the leading space in that case; for
        // example, "" becomes " GarsaTroAndroid/x" and is then stored as "GarsaTroAndroid/x".
        if (userAgent == null) {
            userAgent = "";
        }
        userAgent += " GarsaTroAndroid/";
        userAgent += context.getString(R.string.ap_client_version);
        webView.getSettings().setUserAgentString(userAgent.trim());

        webView.setWebViewClient(
                new WebViewClient() {
                    // Returning true stops the web view from loading the URL itself. In browser
                    // mode, any URL goes to an external app if one resolves; otherwise own-host or
                    // asset URLs load here and the rest are dropped. Otherwise http(s) own-host
                    // and asset URLs load here, "tel:" goes to the phone helper, and anything else
                    // goes to an external app or shows a toast.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                        boolean result;
                        if (mOpenInBrowser) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            if (intent.resolveActivity(webView.getContext().getPackageManager())
                                    != null) {
                                webView.getContext().startActivity(intent);
                                result = true;
                            } else if (isOwnHost(url) || url.startsWith("asset:")) {
                                // No application found to handle this request, so load it
                                // in the webview instead (not another site's page)
                                webView.loadUrl(url);
                                result = false;
                            } else {
                                result = true;
                            }
                        } else if (((url.startsWith("http:") || url.startsWith("https:")) && isOwnHost(url))
                                || url.startsWith("asset:")) {
                            webView.loadUrl(url);
                            result = false;
                        } else {
                            Uri uri = Uri.parse(url);
                            if (url.startsWith("tel:")) {
                                PhoneCallsHelper.makePhoneCall(APDK.getInstance().getProjectActivity(), uri,
                                        "EmbedLayerLink", mAnalyticsPath);
                            } else {
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                if (intent.resolveActivity(webView.getContext().getPackageManager())
                                        != null) {
                                    webView.getContext().startActivity(intent);
                                } else {
                                    if (Log.isLoggable(TAG, Log.WARN)) {
                                        Log.w(TAG, "No activity found for this URI");
                                    }
                                    Toast.makeText(
                                            webView.getContext(),
                                            R.string.error_message_no_app_for_url,
                                            Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                            result = true;
                        }
                        return result;
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        // Shown at each page start and hidden at finish; it starts out invisible
                        // until the first load begins.
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onPageFinished(final WebView webView, String url) {
                        super.onPageFinished(webView, url);
                        progressBar.setVisibility(View.GONE);
                        // Web page has finished loading, inject the embed script and run AP._apInit
                        Handler handler = new Handler(webView.getContext().getMainLooper());
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // The bridge is null after doUnload, so a finished
                                        // about:blank or an unloaded page gets no script.
                                        if (mAPEmbedAPI != null) {
                                            String script = APEmbedAPI.getJSEmbedScript();
                                            String jsonAPObject =
                                                    JSSharedData.getJsonWithAPData();
                                            // The shared JSON is assigned to AP.__data before
                                            // AP._apInit runs, and the embed script is placed
                                            // first so AP exists by then.
                                            String apInitScript =
                                                    String.format(
                                                            "AP.__data = %s; AP._apInit();",
                                                            jsonAPObject);
                                            script = script + "\n" + apInitScript;
                                            mAPEmbedAPI.getJSEvaluator().evaluateJavascript(script);
                                        }
                                    }
                                });
                    }

                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                        WebResourceResponse result;
                        if (url.startsWith("asset://")) {
                            String assetPath = url.substring(8);
                            if (assetPath.startsWith("/")) {
                                assetPath = assetPath.substring(1);
                            }
                            result = loadAsset(assetPath);
                        } else if (url.contains(ASSET_BASE_URL)) {
                            try {
                                URL urlObject = new URL(url);
                                String assetPath = urlObject.getPath();
                                if (assetPath.startsWith("/")) {
                                    assetPath = assetPath.substring(1);
                                }
                                result = loadAsset(assetPath);
                            } catch (MalformedURLException e) {
                                if (Log.isLoggable(TAG, Log.ERROR)) {
                                    Log.e(TAG, "Could not parse url", e);
                                }
                                // A null response makes the web view fetch the resource itself.
                                result = null;
                            }
                        } else {
                            result = super.shouldInterceptRequest(view, url);
                        }
                        return result;
                    }

                    // On Lollipop and later the request form is forwarded to the string form, so
                    // both API levels share one routing path.
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public WebResourceResponse shouldInterceptRequest(
                            WebView view, WebResourceRequest request) {
                        return shouldInterceptRequest(view, request.getUrl().toString());
                    }

                    // The one-element array lets the anonymous listener store the response. On a
                    // download error it stays null, so the web view loads the URL normally. The
                    // MIME type is derived from the asset's path, and UTF-8 is declared for every
                    // type.
                    private WebResourceResponse loadAsset(String assetName) {
                        final WebResourceResponse[] result = new WebResourceResponse[1];
                        GarsaTroAPI api = GarsaTroAPI.getInstance();
                        APDK apdk = APDK.getInstance();
                        GarsaTroProject project = apdk.getProject();

                        // Returns whatever the listener has set by the time getAsset returns
                        api.getAsset(
                                project,
                                assetName,
                                true,
                                new IAssetListener() {
                                    @Override
                                    public void onComplete(AssetDownloadDTO assetInfo) {
                                        if (assetInfo.isError()) {
                                            if (Log.isLoggable(TAG, Log.ERROR)) {
                                                String translatedErrorMessage =
                                                        ErrorTranslator.getErrorString(
                                                                assetInfo.getAssetError());
                                                String errorMessage =
                                                        "Error downloading asset "
                                                                + assetName
                                                                + "\n"
                                                                + translatedErrorMessage;
                                                Log.e(TAG, errorMessage);
                                            }
                                            result[0] = null;
                                        } else {
                                            String mime =
                                                    ActionHelper.getMimeType(
                                                            assetInfo.getAsset().getPath());
                                            result[0] =
                                                    new WebResourceResponse(
                                                            mime,
                                                            "UTF-8",
                                                            new ByteArrayInputStream(
                                                                    assetInfo.getData()));
                                        }
                                    }
                                });

                        return result[0];
                    }
                });
        // Video, audio and unload-on-leave layers wait for load() in didEnterPage; every other
        // layer starts loading immediately.
        if (data.getType() == LayerType.VIDEO || data.getType() == LayerType.AUDIO) {
            mShouldUnload = true;
        } else if (data.shouldUnloadOnLeave()) {
            mShouldUnload = true;
        } else {
            loadContent(webView);
        }
        // The web view fills the frame. The progress bar is added after it, so it draws on top in
        // the centre.
        FrameLayout.LayoutParams webViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        view.addView(webView, webViewLayoutParams);
        FrameLayout.LayoutParams progressBarLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        progressBarLayoutParams.gravity = Gravity.CENTER;
        view.addView(progressBar, progressBarLayoutParams);
    }

    /**
     * Each call creates a new bridge for the layer and registers it under the bridge's own
     * interface name. Content debugging is switched on only in debug builds on KitKat and later.
     */
    private void enableJavascript(WebView webView, String layerId, String pageId) {
        webView.getSettings().setJavaScriptEnabled(true);
        mAPEmbedAPI = new APEmbedAPI(webView, layerId);
        webView.addJavascriptInterface(mAPEmbedAPI, mAPEmbedAPI.getJSEvaluatorInterfaceName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && APDKConfig.IS_DEBUG) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Does nothing for a null web view or empty text. The length checks keep substring from
     * throwing on short text such as "ab", and the "http" prefix covers both http and https.
     */
    private void loadContent(@Nullable WebView webView) {
        if (webView != null) {
            LayerDataSource layerDataSource = getLayerDataSource();
            // an unload removed the JS interface: add it again
            if (mAPEmbedAPI == null) {
                // The page id is passed as null here, unlike the constructor's call.
                enableJavascript(webView, layerDataSource.getId(), null);
            }
            String dataText = layerDataSource.getText();
            if (!(dataText == null || dataText.isEmpty())) {
                if (dataText.length() >= 4 && dataText.substring(0, 4).equals("http")) {
                    webView.loadUrl(dataText);
                } else if (dataText.length() >= 8 && dataText.substring(0, 8).equals("asset://")) {
                    // Asset content arrives asynchronously, so this returns before anything is
                    // shown.
                    loadContentFromAssetProtocol(layerDataSource);
                } else {
                    webView.loadDataWithBaseURL(
                            layerDataSource.getBaseUrl(),
                            dataText,
                            "text/html",
                            null,
                            null);
                }
            }
        }
    }

    // Only the layer's own site (its URL, base URL or assets) loads in the web view, with the JS API;
    // a link to another site opens outside the app
    private boolean isOwnHost(String url) {
        LayerDataSource data = getLayerDataSource();
        String host = Uri.parse(url).getHost();
        return host != null && (host.equals(Uri.parse(ASSET_BASE_URL).getHost())
                || (data.getText() != null && host.equals(Uri.parse(data.getText()).getHost()))
                || (data.getBaseUrl() != null && host.equals(Uri.parse(data.getBaseUrl()).getHost())));
    }

    private void loadContentFromAssetProtocol(LayerDataSource layerDataSource) {
        GarsaTroAPI api = GarsaTroAPI.getInstance();
        APDK apdk = APDK.getInstance();
        GarsaTroProject project = apdk.getProject();
        String assetPath = layerDataSource.getText().substring(8);
        if (assetPath.startsWith("/")) {
            assetPath = assetPath.substring(1);
        }
        api.getAsset(
                project,
                assetPath,
                false,
                new IAssetListener() {
                    @Override
                    public void onComplete(AssetDownloadDTO assetInfo) {
                        // Looked up again because the download completes later, by which time the
                        // view may have no web view.
                        WebView webView = getWebView();
                        if (webView != null) {
                            if (!assetInfo.isError()) {
                                if (assetInfo.getContentType().startsWith("text/")) {
                                    // Just plain text, so load it as an HTML document.  This
                                    // allows us to pass a baseURL into the method, resolving
                                    // any relative links.
                                    webView.loadDataWithBaseURL(ASSET_BASE_URL, new String(assetInfo.getData()),
                                            assetInfo.getContentType(), null, null);
                                } else {
                                    // Not plain text, so load it base64 style
                                    String base64data = Base64.encodeBytes(assetInfo.getData());
                                    webView.loadData(
                                            base64data, assetInfo.getContentType() + ";base64",
                                            "base64");
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Called from didEnterPage; it reloads only deferred layers, whose content was never loaded in
     * the constructor.
     */
    public void load() {
        if (mShouldUnload) {
            loadContent(getWebView());
        }
    }

    public void unload() {
        if (mShouldUnload) {
            doUnload();
        }
    }

    /**
     * Removes the bridge before blanking the page, so later injection, runScript and back-button
     * handling all skip until loadContent creates a new bridge. onReleaseMemory calls this
     * whatever mShouldUnload holds.
     */
    private void doUnload() {
        WebView webView = getWebView();
        if (webView != null) {
            if (mAPEmbedAPI != null) {
                webView.removeJavascriptInterface(mAPEmbedAPI.getJSEvaluatorInterfaceName());
                mAPEmbedAPI.disableEvaluator();
                mAPEmbedAPI = null;
            }
            webView.loadUrl("about:blank");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if ("com.garsatro.apdk.APLAYER_EXECUTE_JS".equals(intent.getAction())) {
            String destinationLayerId = intent.getStringExtra("layerId");
            String code = intent.getStringExtra("code");
            if (mLayerDataSource != null && TextUtils.equals(mLayerDataSource.getId(),
                    destinationLayerId)) {
                if (!TextUtils.isEmpty(code)) {
                    runScript(code);
                }
            }
        } else if ("com.garsatro.apdk.APLAYER_ACTIVITY_PAUSED".equals(intent.getAction())) {
            WebView webView = getWebView();
            if (webView != null) {
                webView.onPause();
                webView.pauseTimers();
            }
        } else if ("com.garsatro.apdk.APLAYER_ACTIVITY_RESUMED".equals(intent.getAction())) {
            WebView webView = getWebView();
            if (webView != null) {
                webView.resumeTimers();
                webView.onResume();
            }
        }
    }

    /**
     * Does nothing while the bridge is null. For example, "return 1+1" becomes
     * "window.ap._wrap(function _apDoAction() {return 1+1})();"; because the script is a format
     * argument, a "%" inside it is kept as is.
     */
    private void runScript(String javascript) {
        if (mAPEmbedAPI != null) {
            // Wrap the code in a function to enable returning of values.
            String wrappedJavascript = "window.ap._wrap(function _apDoAction() {%s})();";
            String code = String.format(wrappedJavascript, javascript);
            mAPEmbedAPI.getJSEvaluator().evaluateJavascript(code);
        }
    }

    @Override
    public void didEnterPage() {
        load();
        ProjectActivity activity = APDK.getInstance().getProjectActivity();
        if (activity != null) {
            activity.addEventListener(this);
        }
    }

    @Override
    public void willLeavePage() {
        unload();
        ProjectActivity activity = APDK.getInstance().getProjectActivity();
        if (activity != null) {
            activity.removeEventListener(this);
        }
    }

    @Override
    public boolean onBackButtonPressed() {
        // Returns false when the embedded content overrides the back button
        boolean result = true;
        // The page's back-button callback runs on every press while a bridge exists, before the
        // override flag is read; with no bridge the result is true.
        if (mAPEmbedAPI != null) {
            mAPEmbedAPI.callCallbackForBackButton();
            if (mAPEmbedAPI.isOverridingBackButton()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onReleaseMemory() {
        doUnload();
    }

    @Nullable
    private WebView getWebView() {
        WebView webView = null;
        View view = mView;
        if (view instanceof FrameLayout) {
            for (int i = 0 ; i < ((FrameLayout) mView).getChildCount() ; i++) {
                View childView = ((FrameLayout) mView).getChildAt(i);
                if (childView instanceof WebView) {
                    webView = (WebView) childView;
                    break;
                }
            }
        }
        return webView;
    }
}
