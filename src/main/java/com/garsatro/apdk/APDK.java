package com.garsatro.apdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.data.GarsaTroProjectDao;
import com.garsatro.apdk.data.SecuredPreferences;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.ProjectDataResponse;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.apdk.networking.GarsaTroSession;
import com.garsatro.apdk.networking.JsonDownloadReady;
import com.garsatro.downloadlibrary.APDL;
import com.garsatro.downloadlibrary.AssetError;
import com.garsatro.downloadlibrary.DownloadErrorCallback;
import com.rollbar.android.Rollbar;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * This class is the main interface between the App Managers's SDK and the Apps.
 * <p/>
 * The APDK class is used to carry out App Manager's specific operations, such as holding the
 * current project state and downloading the project data from the cloud.
 */
public class APDK {
    private static final String TAG = "APDK";

    /**
     * Single shared instance. The first getInstance(Context) call creates it, and it lives for the
     * whole process.
     */
    private static APDK instance = null;

    private Context mContext;
    private GarsaTroProject mProject;
    private ProjectActivity mProjectActivity;
    private SharedPreferences mProjectPreferences;
    private String mAccountId;
    private String mProjectId;
    private String mCompiledAccountId;
    private String mCompiledProjectId;
    private boolean mCompiledAsPreviewer;
    private String mSnapshotId;
    private String mAppVersion;
    private boolean mIsReleased;

    /**
     *
     * @param context Used to get a reference to GarsaTroSession to acquire the account id
     */
    private APDK(Context context) {
        // Kept for the singleton's lifetime. It is used later by cancelDownloads and clearCache.
        mContext = context;
        GarsaTroSession session = GarsaTroSession.getInstance(context);
        // Read once at construction. Later session changes are not picked up unless setAccountId
        // is called.
        mAccountId = session.getAccountId();
    }

    /**
     * Returns the instance to the class.
     *
     * @param context Used to get a reference to GarsaTroSession to acquire the account id
     * @return APDK
     */
    public static synchronized APDK getInstance(Context context) {
        // Only the first caller's context is used. Contexts passed to later calls are ignored.
        if (instance == null) instance = new APDK(context);
        return instance;
    }

    /**
     * Returns the instance to the class without the need to pass in a context.
     *
     * @return APDK
     */
    public static synchronized APDK getInstance() {
        // Throws until getInstance(Context) has run, which Application.init does at startup.
        if (instance == null) throw new IllegalStateException("APDK not properly initialized");
        return instance;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Blocks copies so the process keeps a single instance.
        throw new CloneNotSupportedException();
    }

    public String getCompiledAccountId() {
        return mCompiledAccountId;
    }

    public void setCompiledAccountId(String compiledAccountId) {
        mCompiledAccountId = compiledAccountId;
    }

    public String getCompiledProjectId() {
        return mCompiledProjectId;
    }

    public void setCompiledProjectId(String compiledProjectId) {
        mCompiledProjectId = compiledProjectId;
    }

    public boolean isCompiledAsPreviewer() {
        return mCompiledAsPreviewer;
    }

    public void setCompiledAsPreviewer(boolean compiledAsPreviewer) {
        mCompiledAsPreviewer = compiledAsPreviewer;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public void setAccountId(String accountId) {
        mAccountId = accountId;
    }

    public String getProjectId() {
        return mProjectId;
    }

    /**
     * @param projectId projectId for the project
     */
    public void setProjectId(String projectId) {
        mProjectId = projectId;
    }

    public GarsaTroProject getProject() {
        return mProject;
    }

    public void setProject(GarsaTroProject project) {
        mProject = project;
    }

    public SharedPreferences getProjectPreferences() {
        return mProjectPreferences;
    }

    public void setProjectPreferences(SharedPreferences projectPreferences) {
        mProjectPreferences = projectPreferences;
    }

    public String getSnapshotId() {
        return mSnapshotId;
    }

    public void setSnapshotId(String snapshotId) {
        mSnapshotId = snapshotId;
    }

    public boolean isReleased() {
        return mIsReleased;
    }

    public void setReleased(boolean released) {
        mIsReleased = released;
    }

    /**
     *  @param appVersion App version
     */
    public void setAppVersion(String appVersion) {
        mAppVersion = appVersion;
    }

    /**
     * Get the application version string
     *
     * @return String the version of the app
     */
    public String getAppVersion() {
        return mAppVersion;
    }

    @Nullable
    public ProjectActivity getProjectActivity() {
        return mProjectActivity;
    }

    public void setProjectActivity(ProjectActivity projectActivity) {
        mProjectActivity = projectActivity;
    }

    /**
     * Gets the GarsaTroProject data for the current projectId and project type. Will always
     * attempt to load fresh data from the server with the local cached data serving as a fallback in case
     * of failure to download fresh data.
     *
     * @param listener   Callback notified upon receiving project data
     * @param errorListener Callback notified when error occurs
     */
    public void getCurrentProjectData(final JsonDownloadReady<GarsaTroProject> listener,
                                      final DownloadErrorCallback errorListener) {

        // A null or empty project id fails at once with BAD_REQUEST and status 403, and no request
        // is made. Nothing is reported when errorListener is null.
        if (TextUtils.isEmpty(mProjectId)) {
            if (errorListener != null)
                errorListener.downloadError(new byte[0], AssetError.BAD_REQUEST, "Error getting project data: Project ID is empty", 403, "text/plain");
            return;
        }
        // The cache is keyed by remote id and released flag, so released and unreleased copies of
        // one project are separate rows.
        GarsaTroProject readProject = GarsaTroProjectDao.getProjectByRemoteId(mProjectId, mIsReleased);
        //We do this to overcome Java's limitations on accessing non-final variables in anonymous classes
        final GarsaTroProject currentProject;
        if (readProject != null) currentProject = readProject;
        else {
            // Saves a placeholder for this account, project and released flag so a row exists for
            // the pair before any download finishes.
            currentProject = new GarsaTroProject();
            currentProject.setAccountId(mAccountId);
            currentProject.setProjectId(mProjectId);
            currentProject.setReleased(mIsReleased);
            GarsaTroProjectDao.saveProject(currentProject);
        }

        //Attempt to get fresh data from the server first and fallback to cached data if failed
        JsonDownloadReady<ProjectDataResponse> apiListener = new JsonDownloadReady<ProjectDataResponse>() {
            @Override
            public void onResponse(@Nullable ProjectDataResponse response) {
                // listener is not null-checked, unlike errorListener, so callers must supply one.
                if(response != null) {
                    GarsaTroProject resProject = response.getProject();
                    // A fresh response replaces the stored copy before the listener sees it.
                    GarsaTroProjectDao.saveProject(resProject);
                    listener.onResponse(resProject);
                } else if(currentProject.isLoaded()) {
                    GarsaTroProject cachedProject = (GarsaTroProject.loadFromCache(currentProject.getProjectId(), currentProject.isReleased()));
                    listener.onResponse(cachedProject);
                } else {
                    if(Rollbar.isInit()) {
                        Map<String,String> data = new HashMap<>();
                        data.put("projectId", APDK.getInstance().getProjectId());
                        data.put("accountId", APDK.getInstance().getAccountId());
                        data.put("released", Boolean.toString(APDK.getInstance().isReleased()));
                        // "success" marks that the download itself worked but produced no project.
                        // The failure path sends "failure".
                        data.put("apdl", "success");
                        data.put("data", "{null}");
                        data.put("json", getJson());
                        // The snapshot id is only attached for released projects.
                        if (mIsReleased) data.put("snapshotId", APDK.getInstance().getSnapshotId());
                        Rollbar.reportMessage("Error getting project data", "warning", data);
                    }
                    if (errorListener != null)
                        errorListener.downloadError(new byte[0], AssetError.PARSE_ERROR, "No data", 200, "text/plain");
                }
            }
        };

        DownloadErrorCallback apiErrorListener = new DownloadErrorCallback(Application.getInstance()) {
            @Override
            public void downloadError(byte[] data, AssetError error, String errorMessage, int httpStatus, String contentType) {

                // On download failure the cached copy is served if one was loaded. Only this path
                // also copies the cached snapshot id into the singleton.
                if(currentProject.isLoaded()) {
                    GarsaTroProject cachedProject = (GarsaTroProject.loadFromCache(currentProject.getProjectId(), currentProject.isReleased()));
                    APDK.getInstance().setSnapshotId(cachedProject.getSnapshotId());
                    listener.onResponse(cachedProject);
                } else {
                    if(Rollbar.isInit()) {
                        Map<String, String> dataRB = new HashMap<>();
                        dataRB.put("projectId", APDK.getInstance().getProjectId());
                        dataRB.put("accountId", APDK.getInstance().getAccountId());
                        dataRB.put("released", Boolean.toString(APDK.getInstance().isReleased()));
                        dataRB.put("apdl", "failure");
                        // Converts the bytes with the platform default charset.
                        dataRB.put("data", data != null ? new String(data) : "{null}");
                        dataRB.put(Constants.ERROR, error.name());
                        dataRB.put(Constants.ERROR_STRING, errorMessage);
                        dataRB.put("httpcode", "" + httpStatus);
                        dataRB.put("contentType", contentType);
                        if (mIsReleased) dataRB.put("snapshotId", APDK.getInstance().getSnapshotId());
                        Rollbar.reportMessage("Error getting project data", "warning", dataRB);
                    }
                    if (errorListener != null)
                        errorListener.downloadError(data, error, errorMessage, httpStatus, contentType);
                }
            }
        };
        GarsaTroAPI.getInstance().getProjectData(apiListener, apiErrorListener);
    }

    /**
     * Cancels all downloads and removes them from the queue
     */
    public void cancelDownloads() {
        //Clear downloads
        APDL.getInstance().cleanup();
        // Restarts straight after cleanup so the download queue keeps working with
        // DOWNLOAD_THREADS threads.
        APDL.getInstance().restart(mContext, Constants.DOWNLOAD_THREADS);
    }

    /**
     * Logs out of GarsaTro app and clears credentials and relevant cache
     */
    public void logout() {
        GarsaTroSession session = GarsaTroSession.getInstance();
        // Credentials are removed first, so the cache is cleared with no session in place.
        session.removeCredentials();
        clearCache();
    }

    /**
     * Clears all resources downloaded by the App Manager SDK
     */
    public void clearCache() {
        //Clear downloads
        cancelDownloads();

        //Clear memory/disk cache
        APDL.getInstance().clearCache();
        // The memory cache is cleared first, then the disk cache.
        APDL.getInstance().clearDiskCache();

        //Clear project data
        SecuredPreferences.clearAllProjectDataSharedPreferences(mContext);
        try {
            // Dropping and recreating leaves an empty schema in place. If dropTables throws,
            // createTables is skipped.
            Application.getInstance().getDatabase().dropTables();
            Application.getInstance().getDatabase().createTables();
        } catch (SQLException e) {
            // Failures are only logged, and the caller is never told.
            Log.e(TAG, "SQLException caught when clearing cache", e);
        }
    }
}
