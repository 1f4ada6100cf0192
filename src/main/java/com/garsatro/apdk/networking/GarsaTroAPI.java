/*
 * Builds request URLs on a configurable API base and sends JSON and asset downloads through the
 * APDL download library, saving project data and assets through the DAOs when a response succeeds.
 * One instance per process is created by init and returned by getInstance. The base path, device
 * type, user id, device id and the prefetch and font managers are its shared state. Project
 * loading branches on release status: unreleased projects fetch working data directly, while
 * released ones first fetch a snapshot id, store it on APDK, and then fetch that snapshot's data.
 * getShareLinkData turns incoming links into a map of keys, and push registration and user token
 * lookups run scripts through APGlobalAPI with numbered callbacks.
 */
package com.garsatro.apdk.networking;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.APDKConfig;
import com.garsatro.apdk.Application;
import com.garsatro.apdk.data.GarsaTroProjectDao;
import com.garsatro.apdk.data.AssetDao;
import com.garsatro.apdk.jsapi.APGlobalAPI;
import com.garsatro.apdk.listeners.IAssetListener;
import com.garsatro.apdk.listeners.IPrefetchListener;
import com.garsatro.apdk.listeners.RegisterPushListener;
import com.garsatro.apdk.listeners.TrackUserListener;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.Asset;
import com.garsatro.apdk.models.AssetDownloadDTO;
import com.garsatro.apdk.models.AuthenticationResponse;
import com.garsatro.apdk.models.DeviceType;
import com.garsatro.apdk.models.ProjectDataResponse;
import com.garsatro.apdk.models.ProjectListResponse;
import com.garsatro.apdk.util.ActionHelper;
import com.garsatro.apdk.util.URIUtils;
import com.garsatro.apdk.util.URLEncodedParameters;
import com.garsatro.downloadlibrary.APDL;
import com.garsatro.downloadlibrary.AssetError;
import com.garsatro.downloadlibrary.AssetErrorCallback;
import com.garsatro.downloadlibrary.AssetReadyCallback;
import com.garsatro.downloadlibrary.AssetStatus;
import com.garsatro.downloadlibrary.DownloadErrorCallback;
import com.garsatro.downloadlibrary.HttpMethod;
import com.rollbar.android.Rollbar;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GarsaTroAPI {
    /**
     * Each call to init replaces this with a new instance, so the user id, device id and managers
     * start over from their defaults.
     */
    protected static GarsaTroAPI sInstance;
    @NotNull
    private final DeviceType mDeviceType;
    private static final String TAG = "GarsaTroAPI";
    private static final String LOGIN_PATH = "login";
    private static final String PROJECTS_PATH = "apps";
    private static final String PARAM_EMAIL = "email";
    private static final String PARAM_PASSWORD = "pass";
    private static final String PARAM_VERSION = "version";
    private static final String VERSION_TWO = "2";
    private static final String STANDARD_API_BASE = "https://api2.app-press.com/api/2/";
    private PrefetchManager mPrefetchManager = null;
    private FontsLoaderManager mFontsLoaderManager = null;
    /**
     * Replaced in the constructor by setApiHost, so in practice it ends with "/api/2/", taken
     * either from the session host or from the standard base.
     */
    private String mApiBase = STANDARD_API_BASE;
    /**
     * Both ids start as empty strings, not null, until their setters are called.
     */
    private String mUserId;
    private String mDeviceId;

    /**
     * Reads the host from GarsaTroSession, so the session singleton must be usable before init
     * runs.
     */
    protected GarsaTroAPI(@NotNull DeviceType deviceType) {
        mDeviceType = deviceType;
        setApiHost(GarsaTroSession.getInstance().getApiHost());
        mUserId = "";
        mDeviceId = "";
    }

    /**
     * Must run before any getInstance call; the Context is needed only to build the DeviceType.
     */
    public static void init(Context context) {
        DeviceType deviceType = new DeviceType(context);
        sInstance = new GarsaTroAPI(deviceType);
    }

    /**
     * Throws rather than creating an instance lazily, because building one needs a Context that
     * only init receives.
     */
    public static GarsaTroAPI getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("GarsaTroAPI not properly initialized");
        }
        return sInstance;
    }

    public DeviceType getDeviceType() {
        return mDeviceType;
    }

    public void setApiHost(String apiHost) {
        apiHost = apiHost + "/api/2/";
        try {
            new URI(apiHost);
            mApiBase = apiHost;
        } catch (java.net.URISyntaxException e) {
            mApiBase = STANDARD_API_BASE;
        }
    }

    public String getApiHost() {
        return mApiBase;
    }

    /**
     * Credentials go into the query string built by authenticateUrl, and the parsed
     * AuthenticationResponse or an error reaches the given callbacks.
     */
    public void authenticate(String email, String password, JsonDownloadReady<AuthenticationResponse> listener, DownloadErrorCallback errorListener) {
        String uri = authenticateUrl(email, password);
        performDownload(uri, listener, errorListener);
    }

    /**
     * Two chained requests: log in with the session's stored email and password, store the
     * returned account id on the session, then fetch the list. A null login response is passed on
     * as a null list rather than sent to errorListener; transport errors from either step go to
     * errorListener.
     */
    public void getAccountAndProjectList(final JsonDownloadReady<ProjectListResponse> listener, final DownloadErrorCallback errorListener) {
        String email = GarsaTroSession.getInstance().getEmail();
        String pass = GarsaTroSession.getInstance().getPass();
        authenticate(email, pass, new JsonDownloadReady<AuthenticationResponse>() {
            @Override
            public void onResponse(@Nullable AuthenticationResponse authenticationResponse) {
                if (authenticationResponse != null) {
                    GarsaTroSession.getInstance().setAccountId(authenticationResponse.getAccountId());
                    getProjectsList(listener, errorListener);
                } else {
                    listener.onResponse(null);
                }
            }
        }, errorListener);
    }

    /**
     * Needs the account id set by a prior authentication. The assert only runs when JVM assertions
     * are enabled. The URL has the form base + account/apps/deviceType.
     */
    public void getProjectsList(JsonDownloadReady<ProjectListResponse> listener, DownloadErrorCallback errorListener) {
        assert GarsaTroSession.getInstance().getAccountId() != null;
        String uri = projectListUrl(GarsaTroSession.getInstance().getAccountId(), mDeviceType.getDeviceType());
        performDownload(uri, listener, errorListener);
    }

    /**
     * The response is delivered as a plain String snapshot id.
     */
    public void getSnapshotId(@NotNull String projectId, JsonDownloadReady<String> listener, DownloadErrorCallback errorListener) {
        String uri = snapshotUrlForProject(projectId);
        performDownload(uri, listener, errorListener);
    }

    /**
     * Project and snapshot ids are read from APDK when the call is made, so APDK.setSnapshotId
     * must come first, as getProjectData does. On success the project is stamped with the current
     * account and snapshot ids before it is saved, and its assets are saved before the listener
     * runs.
     */
    public void getSnapshotData(final JsonDownloadReady<ProjectDataResponse> listener, final DownloadErrorCallback errorListener) {
        String projectId = APDK.getInstance().getProjectId();
        final String snapshotId = APDK.getInstance().getSnapshotId();
        String uri = dataUrlForSnapshotId(projectId, snapshotId);
        JsonDownloadReady<ProjectDataResponse> snapshotListner = new JsonDownloadReady<ProjectDataResponse>() {

            @Override
            public void onResponse(@Nullable ProjectDataResponse response) {
                if(response != null && response.getSuccess()){
                    GarsaTroProject project = response.getProject();
                    project.setAccountId(APDK.getInstance().getAccountId());
                    project.setSnapshotId(snapshotId);
                    GarsaTroProjectDao.saveProject(project);
                    AssetDao.saveResources(response.getAssets());
                    listener.onResponse(response);
                } else {

                    // Reporting only happens when Rollbar was initialized; either way the caller
                    // still gets the error below.
                    if(Rollbar.isInit()){
                        Map<String, String> data = new HashMap<>();
                        data.put("accountId", APDK.getInstance().getAccountId());
                        data.put("projectId", APDK.getInstance().getProjectId());
                        data.put("snapshotId", APDK.getInstance().getSnapshotId());
                        data.put("response_json", getJson());
                        Rollbar.reportMessage("Error getting snapshot data", "warning", data);
                    }

                    // A failed or unsuccessful response is turned into BAD_REQUEST with an empty
                    // body, status 403 and text/plain, the same shape getProjectData uses.
                    errorListener.downloadError(new byte[0], AssetError.BAD_REQUEST, "Failed to download project data.", 403, "text/plain");
                }
            }
        };

        performDownload(uri, snapshotListner, errorListener);
    }

    /**
     * Returns an empty map when the string cannot be parsed as a URI. Otherwise the link formats
     * below are tried in order and the first match returns. A link that matches none gets only the
     * "error" and "errorString" keys.
     */
    public Map<String, Serializable> getShareLinkData(@NotNull String url) {
        Map<String, Serializable> bundle = new HashMap<>();

        URI link;
        try {
            link = new URI(url);
        } catch (URISyntaxException e) {
            return bundle;
        }
        String scheme = link.getScheme();
        if (scheme == null) {
            scheme = "";
        }
        // Locale.ENGLISH keeps case folding independent of the device locale, for example the
        // Turkish dotless i, so the comparisons below stay stable.
        scheme = scheme.toLowerCase(Locale.ENGLISH);
        String host = link.getHost();
        if (host == null) {
            host = "";
        }
        host = host.toLowerCase(Locale.ENGLISH);
        // Short url on app-pr.es, optionally with a projecturl parameter in debug builds
        if ((scheme.equals("http") || scheme.equals("https") || scheme.equals("app-press"))
                && host.equals("app-pr.es")) {
            // In debug builds a non-empty projecturl query parameter takes priority over the path
            // and is returned on its own under "externalprojecturi".
            if (APDKConfig.IS_DEBUG) {
                try {
                    String projectUrl = URIUtils.getQueryParameter(link, "projecturl");
                    if (!projectUrl.isEmpty()) {
                        bundle.put("externalprojecturi", projectUrl);
                        return bundle;
                    }
                } catch (UnsupportedOperationException e) {
                    // Cannot use query params
                    if (Log.isLoggable(TAG, Log.ERROR)) {
                        Log.e(TAG, "Could not read url parameters");
                    }
                }
            }

            // Long url, get single path
            List<String> pathSegments = URIUtils.getPathSegments(link);
            if (!pathSegments.isEmpty()) {
                String linkHash = pathSegments.get(0);
                String uri  = shareLinkDataUrlForLinkId(linkHash);
                bundle.put("uri", uri);
                return bundle;
            }
        }

        // Custom URL
        // ap-anytext://path or app-press://
        if (scheme.equals("app-press") || scheme.equals("ap-any") || scheme.startsWith("ap-")) {
            if (host.isEmpty()) {
                // Try the project format
                String account = null;
                String project = null;
                String page = null;
                boolean released = false;
                boolean validUrl = true;
                try {
                    account = URIUtils.getQueryParameter(link, "account");
                    project = URIUtils.getQueryParameter(link, "project");
                    page = URIUtils.getQueryParameter(link, "page");
                    // Only the exact value "true" marks the link as released; any other value or a
                    // missing one leaves it false.
                    released = "true".equals(URIUtils.getQueryParameter(link, "released"));
                } catch (UnsupportedOperationException e) {
                    // A query that cannot be read marks the link invalid, so this branch returns
                    // nothing and parsing moves on.
                    validUrl = false;
                }
                if (validUrl && !account.isEmpty() && !project.isEmpty()) {
                    bundle.put("account", account);
                    bundle.put("projectId", project);
                    bundle.put("isReleased", released);
                    // An empty page is stored as null, so "pageId" is always present in this
                    // result, possibly with a null value.
                    if (page.isEmpty()) {
                        page = null;
                    }
                    bundle.put("pageId", page);
                    return bundle;
                }
            }
        }
        if (scheme.equals("app-press") && host.equals("app")) {
            List<String> pathSegments = URIUtils.getPathSegments(link);
            if (pathSegments.size() >= 2) {
                bundle.put("account", pathSegments.get(0));
                bundle.put("projectId", pathSegments.get(1));
                bundle.put("isReleased", false);
                if (pathSegments.size() >= 3) {
                    // only "live" counts as released
                    bundle.put("isReleased", "live".equals(pathSegments.get(2)));
                }
                return bundle;
            }
        }

        // Deep URL over HTTPS(S)
        // https://custom.app-press.com/...
        // First /apps/<uuid> then /editor/<uuid>/<uuid>
        if (scheme.equals("https") && host.endsWith(".app-press.com")) {
            String accountId = APDK.getInstance().getAccountId();
            List<String> pathSegments = URIUtils.getPathSegments(link);
            if (accountId != null && !accountId.isEmpty() && pathSegments.size() >= 2) {
                if ("apps".equals(pathSegments.get(0))) {
                    bundle.put("account", accountId);
                    bundle.put("projectId", pathSegments.get(1));
                    bundle.put("isReleased", false);
                    return bundle;
                }
                if ("editor".equals(pathSegments.get(0)) && pathSegments.size() >= 3) {
                    bundle.put("account", accountId);
                    bundle.put("projectId", pathSegments.get(1));
                    bundle.put("pageId", pathSegments.get(2));
                    bundle.put("isReleased", false);
                    return bundle;
                }
            }
        }
        // Reached by every link that matched none of the formats above, including a short link
        // with an empty path.
        bundle.put("error", AssetError.BAD_REQUEST);
        bundle.put("errorString", "Unknown url format");
        return bundle;
    }

    /**
     * Wraps the icon in a new Asset with path "icon" and the caller's version, which _getAsset
     * passes to APDL as the asset version. The cache name comes from getProjectIconName and the
     * URL from getProjectIconUrl.
     */
    public void getProjectIcon( String accountId, String projectId,int iconVersion, boolean useSameThread, final IAssetListener listener){
        String iconName = getInstance().getProjectIconName(accountId, projectId);
        String url = getProjectIconUrl(accountId, projectId);
        Asset icon = new Asset();
        icon.setPath("icon");
        icon.setVersion(iconVersion);
        _getAsset(icon, iconName, url, useSameThread, listener);
    }

    public void getProjectData(final JsonDownloadReady<ProjectDataResponse> listener, final DownloadErrorCallback errorListener) {
        String projectId = APDK.getInstance().getProjectId();
        boolean released = APDK.getInstance().isReleased();
        // Unreleased projects are fetched from the working-data URL, and the saved project gets an
        // account id but no snapshot id.
        if (!released) {
            String uri = projectDataUrlForProject(projectId);
            JsonDownloadReady<ProjectDataResponse> downloadListener = new JsonDownloadReady<ProjectDataResponse>() {

                @Override
                public void onResponse(@Nullable ProjectDataResponse response) {
                    if(response != null && response.getSuccess()){
                        GarsaTroProject project = response.getProject();
                        project.setAccountId(APDK.getInstance().getAccountId());
                        GarsaTroProjectDao.saveProject(project);
                        AssetDao.saveResources(response.getAssets());
                        listener.onResponse(response);
                    }else{
                        errorListener.downloadError(new byte[0], AssetError.BAD_REQUEST, "Failed to download project data.", 403, "text/plain");
                    }
                }
            };
            performDownload(uri, downloadListener, errorListener);
        } else {
            // Released projects need two requests. The snapshot id is stored on APDK before
            // getSnapshotData runs, because that method reads it from APDK rather than taking it
            // as a parameter.
            getSnapshotId(projectId, new JsonDownloadReady<String>() {
                @Override
                public void onResponse(@Nullable String response) {
                    if(response != null){
                        APDK.getInstance().setSnapshotId(response);
                        getSnapshotData(listener, errorListener);
                    }else{

                        if(Rollbar.isInit()){
                            Map<String, String> data = new HashMap<>();
                            data.put("accountId", APDK.getInstance().getAccountId());
                            data.put("projectId", projectId);
                            data.put("projectIdAPDK", APDK.getInstance().getProjectId());

                            Rollbar.reportMessage("Error getting snapshot Id", "warning", data);
                        }

                        // A null snapshot id is reported as PARSE_ERROR with status 200, which
                        // tells it apart from the 403 used when data fails.
                        errorListener.downloadError(new byte[0], AssetError.PARSE_ERROR, "No data", 200, "text/plain");
                    }
                }
            }, errorListener);
        }
    }

    /**
     * Every JSON request is a GET with null body and headers. The download layer then invokes the
     * listener or errorListener.
     */
    protected void performDownload(String url, JsonDownloadReady<?> listener, DownloadErrorCallback errorListener) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            // The query may carry credentials, so it is left out of the log
            String loggedUrl = url;
            // Cuts the URL at the first '?', so "…/login?email=…" is logged as "…/login"; a null
            // URL is logged as-is.
            int queryStart = url != null ? url.indexOf('?') : -1;
            if (queryStart >= 0) {
                loggedUrl = url.substring(0, queryStart);
            }
            Log.v(TAG, "GET" + loggedUrl);
        }
        APDL.getInstance().downloadUrl(url, HttpMethod.HTTP_GET, null, listener, errorListener, null);
    }

    public void registerGCMIdWithServer(String gcmRegistrationId) {
        // The current time in milliseconds serves as the callback id. The listener is registered
        // before the script runs, so it is in place when the script reports back through the
        // helper's callback(id, err, data).
        long callbackId = new Date().getTime();
        String cbHelper = APGlobalAPI.getInstance().getCallbackHelperName();
        APGlobalAPI.getInstance().getCallbacksHelper().addCallback(callbackId, new RegisterPushListener());
        String script = String.format(Locale.ENGLISH, "ap.db._registerPushDevice(\"%s\", function(err,data){%s.callback(%d, err,data);});", gcmRegistrationId, cbHelper, callbackId);
        APGlobalAPI.getInstance().runScript(script);
    }

    @Nullable
    private String authenticateUrl(String email, String password) {
        // The separator is appended only when the base lacks a trailing slash, which avoids a
        // double slash after the usual "/api/2/" base.
        StringBuilder uriBuilder = new StringBuilder(mApiBase);
        if (!mApiBase.endsWith("/")) uriBuilder.append("/");
        uriBuilder.append(LOGIN_PATH);
        uriBuilder.append("?");
        // Email, password and version "2" are encoded by URLEncodedParameters and appended after
        // "?".
        URLEncodedParameters params = new URLEncodedParameters();
        params.add(PARAM_EMAIL, email);
        params.add(PARAM_PASSWORD, password);
        params.add(PARAM_VERSION, VERSION_TWO);
        uriBuilder.append(params.toUrlEncodedString());
        return uriBuilder.toString();
    }

    @Nullable
    private String projectListUrl(@NotNull String accountId, @NotNull String deviceType) {
        StringBuilder uriBuilder = new StringBuilder(mApiBase);
        if (!mApiBase.endsWith("/")) uriBuilder.append("/");
        uriBuilder.append(accountId);
        uriBuilder.append("/");
        uriBuilder.append(PROJECTS_PATH);
        uriBuilder.append("/");
        uriBuilder.append(deviceType);
        return uriBuilder.toString();
    }

    @NotNull
    protected String snapshotUrlForProject(@NotNull String projectId) {
        StringBuilder uriBuilder = new StringBuilder(mApiBase);
        if (!mApiBase.endsWith("/")) uriBuilder.append("/");
        uriBuilder.append("app/");
        uriBuilder.append(APDK.getInstance().getAccountId());
        uriBuilder.append("/");
        uriBuilder.append(projectId);
        return uriBuilder.toString();
    }

    @NotNull
    public String projectDataUrlForProject(@NotNull String projectId) {
        StringBuilder uriBuilder = new StringBuilder(mApiBase);
        if (!mApiBase.endsWith("/")) uriBuilder.append("/");
        uriBuilder.append(APDK.getInstance().getAccountId());
        uriBuilder.append("/");
        uriBuilder.append(projectId);
        uriBuilder.append("/");
        uriBuilder.append("wd");
        uriBuilder.append("/");
        uriBuilder.append(mDeviceType.getDeviceType());
        return uriBuilder.toString();
    }

    @Nullable
    protected String dataUrlForSnapshotId(@NotNull String projectId, @NotNull String snapshotId) {
        StringBuilder uriBuilder = new StringBuilder(mApiBase);
        if (!mApiBase.endsWith("/")) uriBuilder.append("/");
        uriBuilder.append("app/");
        uriBuilder.append(APDK.getInstance().getAccountId());
        uriBuilder.append("/");
        uriBuilder.append(projectId);
        uriBuilder.append("/");
        uriBuilder.append(snapshotId);
        uriBuilder.append("/");
        uriBuilder.append(mDeviceType.getDeviceType());
        return uriBuilder.toString();
    }

    @Nullable
    private String shareLinkDataUrlForLinkId(@NotNull String linkContentId) {
        StringBuilder uriBuilder = new StringBuilder(mApiBase);
        if (!mApiBase.endsWith("/")) uriBuilder.append("/");
        uriBuilder.append("shareLink/");
        uriBuilder.append(linkContentId);
        return uriBuilder.toString();
    }

    @Nullable
    public String getProjectIconUrl(@NotNull String accountId, @NotNull String projectId) {
        StringBuilder uriBuilder = new StringBuilder(mApiBase);
        if (!mApiBase.endsWith("/")) uriBuilder.append("/");
        uriBuilder.append(accountId);
        uriBuilder.append("/");
        uriBuilder.append(projectId);
        uriBuilder.append("/icon");
        return uriBuilder.toString();
    }

    public String getProjectIconName(String accountId, String projectId) {
        // A local name rather than a URL. On Android, account "A" and project "P" give "A/P/icon".
        return accountId + File.separator + projectId + File.separator + "icon";
    }

    @NotNull
    public String getAssetUrl(@NotNull String path, int version, String type) {
        float density = getInstance().getDeviceType().getDensity();
        String assetSize = "1x";

        if("Image".equalsIgnoreCase(type)){
           if(density > 1.0f){
               assetSize = "2x";
           }
        }else{
            assetSize = "2x"; // all other assets are fetched as 2x
        }
        StringBuilder uriBuilder = new StringBuilder(mApiBase);
        if (!mApiBase.endsWith("/")) {
            uriBuilder.append("/");
        }
        // Unreleased assets live under account/project/asset/<size>/<path>, and released ones
        // under app/account/project/snapshot/<size>/<path>.
        if (!APDK.getInstance().isReleased()) {
            uriBuilder.append(APDK.getInstance().getAccountId())
                      .append("/")
                      .append(APDK.getInstance().getProjectId())
                      .append("/asset/")
                      .append(assetSize)
                      .append("/")
                      .append(URLEncodedParameters.encodeString(path))
                      .append("?")
                      .append(URLEncodedParameters.urlEncodedParameter("v", Integer.toString(version)));
        } else {
            String snapshotId = APDK.getInstance().getSnapshotId();
            // An empty snapshot id is logged and, when Rollbar is set up, reported with the
            // current state; the released URL below is still assembled either way.
            if (TextUtils.isEmpty(snapshotId)) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Snapshot is null." + APDK.getInstance().getAccountId() + "/" + APDK.getInstance().getProjectId() + ".");
                }
                if(Rollbar.isInit()){

                    Map<String, String> data = new HashMap<>();
                    data.put("currentaccount", APDK.getInstance().getAccountId());
                    data.put("currentproject", APDK.getInstance().getProjectId());
                    data.put("currentsnapshot", APDK.getInstance().getSnapshotId());
                    data.put("currentisrelease", Boolean.toString( APDK.getInstance().isReleased()));
                    data.put("currentprojectjson", APDK.getInstance().getProject() != null?APDK.getInstance().getProject().getJson() : "null project");

                    Rollbar.reportMessage("Snapshot is null for asset url", "warning", data);
                }

            }
            uriBuilder.append("app/")
                    .append(APDK.getInstance().getAccountId())
                    .append("/")
                    .append(APDK.getInstance().getProjectId())
                    .append("/").append(APDK.getInstance().getSnapshotId())
                    .append("/").append(assetSize)
                    .append("/")
                    .append(URLEncodedParameters.encodeString(path))
                    .append("?")
                    .append(URLEncodedParameters.urlEncodedParameter("v", Integer.toString(version)));
        }
        return uriBuilder.toString();
    }

    /**
     * Any running prefetch is aborted first, so at most one manager from this instance is active.
     * With no connection, the field stays null and the listener is never registered.
     */
    public void prefetchAssets(@NotNull GarsaTroProject project, IPrefetchListener prefetchListener) {
        if (mPrefetchManager != null) {
            mPrefetchManager.abortPrefetching();
        }

        mPrefetchManager = null;

        if (ReachabilityManager.isConnectionAvailable(Application.getInstance())) {
            List<Asset> assets = project.getAssets();
            mPrefetchManager = new PrefetchManager(assets);
            mPrefetchManager.addPrefetchProgressListener(prefetchListener);
            mPrefetchManager.startPrefetching();
        }
    }

    public void loadProjectFonts(GarsaTroProject project) {
        // Each call replaces the previous manager; getFontsLoaderManager returns null until this
        // has run once.
        mFontsLoaderManager = new FontsLoaderManager(project);
        mFontsLoaderManager.startLoadingFonts();
    }

    public FontsLoaderManager getFontsLoaderManager() {
        return mFontsLoaderManager;
    }
    /* get Asset flows
            1. app calls api.getAsset(assetPath)
            2. api will check to see if the asset is downloaded and start download if its missing
            3. asset status should be propagated to the application
     */

    public Void getAsset(GarsaTroProject project, String assetPath, boolean useSameThread, final IAssetListener listener) {
        // An asset path missing from the project's stored assets gives the listener an error DTO
        // with no data, and nothing is downloaded. The method always returns null.
        final Asset asset = AssetDao.getAsset(assetPath, project);
        if (asset == null) {
            if(listener != null){
                AssetDownloadDTO dto = new AssetDownloadDTO();
                dto.setError(true);
                listener.onComplete(dto);
            }
        } else {
            // The cache name is built from the project's account id and the asset, and the URL
            // comes from the asset's own download path rather than getAssetUrl.
            String uniqueAssetName = AssetDao.getUniqueAssetId(project.getAccountId(), asset);
            String assetUrl = asset.getDownloadPath();
            _getAsset(asset, uniqueAssetName, assetUrl, useSameThread, listener);
        }
        return null;
    }


    private void _getAsset(final Asset asset, String uniqueAssetName, String url, boolean useSameThread, final IAssetListener listener) {
        // One DTO per request is filled in by whichever callback fires. Its asset is set before
        // either callback can run.
        final AssetDownloadDTO dto = new AssetDownloadDTO();
        // A null asset, an empty cache name or a null listener ends the call with an error DTO;
        // the listener is told only when it is not null.
        if (asset == null || TextUtils.isEmpty(uniqueAssetName) || listener == null) {
            dto.setError(true);
            if(listener != null){
                listener.onComplete(dto);
            }
        } else {
            // Worked out once from the asset path, and used when a successful response carries no
            // content type.
            final String failOverContentType = ActionHelper.getMimeType(asset.getPath());
            dto.setAsset(asset);
            AssetReadyCallback ready = new AssetReadyCallback(Application.getInstance(), useSameThread) {
                @Override
                public void assetReady(int queueId, String assetName, int version, byte[] data, AssetStatus status, int httpCode, String contentType) {
                    dto.setError(false);
                    dto.setAssetName(assetName);
                    dto.setAssetVersion(version);
                    // A null payload is replaced with an empty array, so listeners can read the
                    // data without null checks on both paths.
                    dto.setData(data == null ? new byte[0] : data);
                    dto.setContentType(TextUtils.isEmpty(contentType) ? failOverContentType : contentType);
                    dto.setHttpStatus(httpCode);
                    dto.setStatus(status);
                    listener.onComplete(dto);
                }
            };

            AssetErrorCallback error = new AssetErrorCallback(Application.getInstance(), useSameThread) {
                @Override
                public void assetError(int queueId, String assetName, int version, byte[] data, AssetError error, String errorString, int httpCode, String contentType) {
                    dto.setError(true);
                    dto.setAssetName(assetName);
                    dto.setAssetVersion(version);
                    dto.setData(data == null ? new byte[0] : data);
                    // Unlike the success path, the error path passes the content type through
                    // unchanged, with no fallback type.
                    dto.setContentType(contentType);
                    dto.setHttpStatus(httpCode);
                    dto.setAssetError(error);

                    listener.onComplete(dto);

                }
            };

            // useSameThread selects APDL's calling-thread request, and the same flag is given to
            // both callbacks' constructors.
            if(useSameThread){
                APDL.getInstance().requestAssetUsingCallingThread(uniqueAssetName, asset.getVersion(), url, HttpMethod.HTTP_GET, false, ready, error, null);
            }else {
                APDL.getInstance().requestAsset(uniqueAssetName, asset.getVersion(), url, HttpMethod.HTTP_GET, ready, error, null);
            }
        }

    }


    public void getUserData(GarsaTroProject project) {
        // Uses the same callback pattern as registerGCMIdWithServer: a time-based id and a
        // TrackUserListener registered before the token script runs.
        long callbackId = new Date().getTime();
        String cbHelper = APGlobalAPI.getInstance().getCallbackHelperName();

        // Register the listener that the script calls back with the token
        APGlobalAPI
            .getInstance()
            .getCallbacksHelper()
            .addCallback(callbackId, new TrackUserListener(project));

        APGlobalAPI
                .getInstance()
                .runScript(
                        String.format(
                                Locale.ENGLISH,
                                "ap.db.getToken(function(err, data){%s.callback(%d, err,data);});",
                                cbHelper,
                                callbackId
                        )
                );
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * Stored as given, and starts as an empty string after init.
     */
    public void setUserId(String uid) {
        mUserId = uid;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    /**
     * Stored as given, and starts as an empty string after init.
     */
    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }
}
