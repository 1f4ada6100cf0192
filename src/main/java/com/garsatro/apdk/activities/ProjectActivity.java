/*
 * Hosts one downloaded project in a full-screen activity. It reads the account, project and start
 * page from the launching intent, downloads the project in onResume, runs the script init, and
 * shows pages as master-page fragments in a single container while keeping its own back stack of
 * page entries. Navigation goes through showPageId, which resolves special ids, section auth,
 * master pages and overlay mode, then either adds an overlay view above the content or swaps the
 * fragment through showSectionWithPage and replaceFragment. Back presses ask registered listeners
 * first, then close overlays, then pop the stack or finish. The activity registers itself with the
 * APDK singleton on create, on restart and before each fragment swap, and clears that reference on
 * stop.
 */
package com.garsatro.apdk.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.Constants;
import com.garsatro.apdk.R;
import com.garsatro.apdk.data.SecuredPreferences;
import com.garsatro.apdk.fragments.LoadingFragment;
import com.garsatro.apdk.fragments.MasterPageFragment;
import com.garsatro.apdk.jsapi.APGlobalAPI;
import com.garsatro.apdk.jsapi.APIGlobalHandler;
import com.garsatro.apdk.jsapi.JSSharedData;
import com.garsatro.apdk.listeners.IPrefetchListener;
import com.garsatro.apdk.location.EstimoteHelper;
import com.garsatro.apdk.location.LocationHelper;
import com.garsatro.apdk.models.AnalyticsTracker;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.ProjectDataResponse;
import com.garsatro.apdk.models.ProjectPage;
import com.garsatro.apdk.models.ProjectSection;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.apdk.networking.JsonDownloadReady;
import com.garsatro.apdk.networking.ReachabilityManager;
import com.garsatro.apdk.security.SecurityHelper;
import com.garsatro.apdk.util.AndroidBug5497Workaround;
import com.garsatro.apdk.util.PageStackEntry;
import com.garsatro.apdk.util.PhoneCallsHelper;
import com.garsatro.apdk.views.ProjectMasterPageLayout;
import com.garsatro.apdk.views.ProjectMasterPageOverlayLayout;
import com.garsatro.downloadlibrary.APDL;
import com.garsatro.downloadlibrary.AssetError;
import com.garsatro.downloadlibrary.DownloadErrorCallback;
import com.garsatro.downloadlibrary.HttpMethod;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectActivity extends GarsaTroActivity {
    private static final String TAG = "ProjectActivity";
    /**
     * Back-button listeners in registration order. addEventListener ignores null and duplicates,
     * and onStop clears the list, so a listener must register again after the activity is
     * restarted.
     */
    private List<ProjectActivityEventListener> mListeners = new LinkedList<>();
    /**
     * Open overlays keyed by the id of the content page they show. openOverlayPage refuses a
     * second overlay for an id already here, and an entry leaves the map only when its remove
     * animation ends.
     */
    private Map<String, ProjectMasterPageOverlayLayout> mOverlayLayouts = new HashMap<>();
    /**
     * Own page history, oldest first, whose last entry is the page on screen. showLoading appends
     * a placeholder entry that replaceFragment drops from the front once a real page is shown, and
     * replaceFragment trims the oldest entries beyond Constants.BACKSTACK_SIZE.
     */
    private List<PageStackEntry> mBackStack = new LinkedList<>();

    /**
     * Set from the pageId extra in onCreate, so loadProject opens that page instead of the launch
     * page. showPageId updates it when it shows a page as a section, and removeOverlay can set it
     * back to an overlay's previous page id.
     */
    private String mCurrentPageId;

    /**
     * Fragment in the section container: the loading fragment until the first page arrives, then
     * the last MasterPageFragment passed to replaceFragment.
     */
    @Nullable
    private Fragment mCurrentFragment;


    /**
     * True from showLoading until replaceFragment drops the loading entry. While it is true, each
     * onResume downloads the project again.
     */
    private boolean mIsLoading;
    /**
     * Used once: if the requested page id is not in the project, showPageId opens the launch page
     * instead of reporting the page as not found, then clears this flag.
     */
    private boolean mShouldGoToLaunchIfFailed;
    /**
     * Set from the isfrompush extra. The next section shown logs one push-opened analytics event
     * and clears it.
     */
    private boolean mIsFromPush;

    /**
     * Set when the intent carries externalprojecturi. The project is then downloaded from that URL
     * and the account and project ids are blanked.
     */
    private boolean externalProject;

    /**
     * Stays null for released projects, because onCreateOptionsMenu inflates no menu for them;
     * showProgress and stopProgress check for that.
     */
    private MenuItem mRefreshMenuItem;
    private ProgressBar mProgressBar;

    /**
     * Whether the current master page asks for the status bar in the current orientation.
     * showSectionWithPage sets it, and while it is true toggleActionBarVisibility leaves the
     * full-screen flag alone.
     */
    private boolean mustShowStatusBar;
    // set while hwBack goes back: the back listeners (web layers) are not asked again
    private boolean mSkipBackListeners;

    /**
     * Captured once in onCreate and copied out by getWindowVisibleDisplayFrame; later window
     * changes do not update it.
     */
    private Rect mWindowVisibleDisplayFrame;

    public String getCurrentPageId() {
        return mCurrentPageId;
    }

    public void setCurrentPageId(String currentPageId) {
        this.mCurrentPageId = currentPageId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mustShowStatusBar = false;
        // Starts full screen. checkStatusBarVisibility clears the flag later if the first master
        // page asks for the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_project);

        closeKeyboard();

    	APDK.getInstance().setProjectActivity(this);

        // Save the visible frame of the window
        mWindowVisibleDisplayFrame = new Rect();
        View container = findViewById(android.R.id.content);
        if(container != null) {
            container.getWindowVisibleDisplayFrame(mWindowVisibleDisplayFrame);
        }

        // Puts the loading fragment and its placeholder back-stack entry in place before any page
        // exists. It also sets mIsLoading, which makes onResume start the first download.
        showLoading();

        // The action bar starts hidden but with Up enabled. toggleActionBarVisibility can show it,
        // and Up then finishes the activity.
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.hide();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without extras there are no ids to load, so the activity shows an error and closes at
        // once.
        if(extras == null) {
            Toast.makeText(this, "Error loading project", Toast.LENGTH_LONG).show();
            finish();
        } else {
            String account = extras.getString("account");
            String projectId = extras.getString("projectId");
            // External projects all get the same blank ids, so they share one preferences key
            // below.
            if(extras.containsKey("externalprojecturi")) {
                externalProject = true;
                account = "";
                projectId = "";
            }

            assert account != null;
            assert projectId != null;
            boolean isReleased = extras.getBoolean("isReleased", false);
            AnalyticsTracker.getInstance().setEnableAnalytics(extras.getBoolean("enableAnalytics", false));

            if(extras.containsKey("pageId"))
                mCurrentPageId = extras.getString("pageId");
            // Defaults to false, so a missing page id normally shows the not-found toast.
            mShouldGoToLaunchIfFailed = extras.getBoolean("gotolaunch", false);
            mIsFromPush = extras.getBoolean("isfrompush", false);

            // save account and project info in APDK
            APDK apdk = APDK.getInstance();
            apdk.setAccountId(account);
            apdk.setProjectId(projectId);
            apdk.setReleased(isReleased);
            // The preferences are keyed by account plus project id, so each project keeps its own
            // stored data. showPageId passes these preferences to SecurityHelper for section auth.
            apdk.setProjectPreferences(new SecuredPreferences(
                    this,
                    getSharedPreferences("projectdata", MODE_PRIVATE),
                    account + projectId));

            // init progressbar
            mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
            // The bar stays hidden until asset prefetch reports a start.
            if (mProgressBar != null)
                mProgressBar.setVisibility(View.INVISIBLE);

            // reset tracking IDs
            AnalyticsTracker.getInstance().setTrackingIds(null);

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no menu for released projects, so they have no refresh item.
        if(APDK.getInstance().isReleased()) {
            return false;
        } else {
            getMenuInflater().inflate(R.menu.activity_project, menu);
            mRefreshMenuItem = menu.findItem(R.id.menu_refresh);
            return true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int itemId = item.getItemId();
        // Up leaves the project. Refresh downloads it again through loadProject without putting
        // the loading fragment back.
        if(itemId == android.R.id.home) {
            finish();
        } else if(itemId == R.id.menu_refresh) {
            loadProject();
        } else
            result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both helpers see each result before the superclass does, so fragments also receive it
        // afterwards.
        LocationHelper.getInstance().onActivityResult(this, requestCode, resultCode, data);
        EstimoteHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Permission results go to the location helper and the phone-call helper before the
        // superclass handles them.
        LocationHelper.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        PhoneCallsHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Downloads the project and, on success, installs it and opens the first page. A null project
     * or a download error shows a toast and finishes the activity. The same two callbacks serve
     * both the normal path and the external-URL path.
     */
    private void loadProject() {
        showProgress();

        JsonDownloadReady<GarsaTroProject> listener = new JsonDownloadReady<GarsaTroProject>(){

            @Override
            public void onResponse(@Nullable GarsaTroProject project) {

                if (project == null) {
                    Toast.makeText(ProjectActivity.this,
                            R.string.error_loading_app,
                            Toast.LENGTH_LONG).show();
                    ProjectActivity.this.finish();
                } else {
                    ActionBar actionBar = ProjectActivity.this.getSupportActionBar();
                    if (actionBar != null)
                        actionBar.hide();

                    // The project must be stored in APDK before anything below runs, because
                    // showPageId, isPortrait and getPageMasterPage read it from there.
                    APDK.getInstance().setProject(project);
                    GarsaTroAPI.getInstance().prefetchAssets(project, createPrefetchListener());
                    GarsaTroAPI.getInstance().loadProjectFonts(project);

                    String jsonAPObject = JSSharedData.getJsonWithAPData();
                    JSSharedData.clearEventListeners();
                    // String.format places the JSON text straight into the script, so AP.__data is
                    // assigned before AP._apInit runs in the same call.
                    String apInitScript = String.format("AP.__data = %s; AP._apInit();", jsonAPObject);
                    APGlobalAPI.getInstance().runScript(apInitScript);

                    ProjectActivity.this.setTitle(project.getProjectName());

                    AnalyticsTracker.getInstance().setTrackingIds(project.getTrackingIds());
                    AnalyticsTracker.getInstance().didOpenProject(project);

                    // A missing orientation counts as Both. Values other than the three known ones
                    // leave the requested orientation unchanged.
                    String orientation = project.getOrientation();
                    if (orientation == null)
                        orientation = "Both";

                    // Set the orientation of the ProjectActivity by the project settings
                    if (orientation.equals("Both")) {
                        ProjectActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    } else if (orientation.equals("Landscape")) {
                        ProjectActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else if (orientation.equals("Portrait")) {
                        ProjectActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }

                    // A page id from the intent is opened and added to the back stack. Otherwise
                    // the launch page is opened, which resets the stack.
                    if(mCurrentPageId != null)
                        showPageId(mCurrentPageId, 0, 0, true, true);
                    else
                        openLaunchPage(0, 0);

                    stopProgress();

                    // User data is requested only after the first page has been started.
                    GarsaTroAPI.getInstance().getUserData(project);
                }

            }
        };

        DownloadErrorCallback errorListener = new DownloadErrorCallback(this) {

            @Override
            public void downloadError(byte[] data, AssetError error, String errorMessage, int httpStatus, String contentType) {
                // Only a network error while no connection is available gets the no-internet
                // message; every other failure uses the generic one. Either way the activity
                // finishes.
                boolean hasActiveConnection = ReachabilityManager.isConnectionAvailable(getApplicationContext());

                int errorMessageId = R.string.error_loading_app;
                if (error.equals(AssetError.NETWORK_ERROR) && !hasActiveConnection)
                    errorMessageId = R.string.no_internet_connection;
                Toast.makeText(ProjectActivity.this, errorMessageId, Toast.LENGTH_LONG).show();
                ProjectActivity.this.finish();
            }
        };

        // Check if is external project
        if (this.externalProject) {
            // getExtras is not null here, because externalProject is only set when onCreate found
            // extras.
            String url = getIntent().getExtras().getString("externalprojecturi");
            loadProjectOverridingUrl(url, listener, errorListener);
        }
        else {
            APDK.getInstance().getCurrentProjectData(listener, errorListener);
        }

    }

    /**
     * Adapts the raw response to the shared listener. A missing or unsuccessful response becomes a
     * null project, which that listener turns into the error toast and finish.
     */
    private void loadProjectOverridingUrl(String url, final JsonDownloadReady<GarsaTroProject> listener, DownloadErrorCallback errorListener) {
        JsonDownloadReady<ProjectDataResponse> dataListener = new JsonDownloadReady<ProjectDataResponse>() {
            @Override
            public void onResponse(@Nullable ProjectDataResponse result) {
                if(result != null && result.getSuccess()) {
                    GarsaTroProject project = result.getProject();
                    listener.onResponse(project);
                } else {
                    listener.onResponse(null);
                }
            }
        };

        // Plain GET of the given URL. Network failures go to the same error callback as the normal
        // path.
        APDL.getInstance().downloadUrl(url, HttpMethod.HTTP_GET, null, dataListener, errorListener, null);
    }

    /**
     * Drives the progress bar through asset prefetch. It is indeterminate on start, shows progress
     * against max while isVisible() reports true, and hides on completion.
     */
    private IPrefetchListener createPrefetchListener() {
        return new IPrefetchListener() {

            @Override
            public void onStart() {
                if (mProgressBar != null) {
                    mProgressBar.setIndeterminate(true);
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onProgress(int progress, int max) {
                if((mProgressBar != null) && isVisible()) {
                    mProgressBar.setIndeterminate(false);
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setMax(max);
                    mProgressBar.setProgress(progress);
                }

            }

            @Override
            public void onComplete() {
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                }

            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Also runs on first start, since onCreate leaves mIsLoading true. If the activity is
        // paused and resumed before a page replaces the loading fragment, the project is
        // downloaded again.
        if(mIsLoading)
            loadProject();

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        // Removes every notification this app posted, not only the ones for this project.
        notificationManager.cancelAll();

        // Re-register the listeners of the current page's layers and of the overlays' layers
        if (mCurrentFragment instanceof  MasterPageFragment) {
            ProjectMasterPageLayout mpLayout = ((MasterPageFragment) mCurrentFragment).getProjectMasterPageLayout();
            if (mpLayout != null)
                mpLayout.triggerRegisterListenersForLayers();
        }
        for (ProjectMasterPageOverlayLayout overlay : mOverlayLayouts.values())
            overlay.triggerRegisterListenersForLayers();

        // Local broadcast, so only receivers in this app process receive it.
        Intent resumedIntent = new Intent("com.garsatro.apdk.APLAYER_ACTIVITY_RESUMED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(resumedIntent);

    }

    @Override
    protected void onPause(){
        super.onPause();

        // Trigger events on activity paused
        Intent intent = new Intent("com.garsatro.apdk.APLAYER_UNREGISTER_RECEIVER");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        Intent pausedIntent = new Intent("com.garsatro.apdk.APLAYER_ACTIVITY_PAUSED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(pausedIntent);
    }

    @Override
    protected void onStop() {

        // Pending downloads are cancelled and the APDK reference is cleared before super.onStop.
        // onRestart restores the reference but not the cleared listeners.
        APDK.getInstance().cancelDownloads();
    	APDK.getInstance().setProjectActivity(null);
        mListeners.clear();
        AndroidBug5497Workaround.removeActivityAssistance(this);
        super.onStop();
    }

    @Override
    protected void onRestart() {
        // Sets the APDK reference again before super.onRestart, undoing what onStop cleared.
        APDK.getInstance().setProjectActivity(this);

        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        // the audio that the project's JavaScript played ends with the project
        APIGlobalHandler.getInstance().releaseAudio();
        super.onDestroy();
    }

    /**
     * Each call appends another placeholder entry. Only one at index 0 is removed later by
     * replaceFragment.
     */
    public void showLoading() {
        LoadingFragment loadingFragment = LoadingFragment.newInstance();
        mBackStack.add(new PageStackEntry());
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.section_fragment, loadingFragment)
                .commitAllowingStateLoss();
        mCurrentFragment = loadingFragment;
        this.hideMissingLayout();

        mIsLoading = true;
    }

    public void addEventListener(ProjectActivityEventListener newListener) {
        // contains compares with equals, so a listener equal to one already registered is not
        // added twice.
        if(newListener == null || mListeners.contains(newListener))
            return;
        mListeners.add(newListener);
    }

    public void removeEventListener(ProjectActivityEventListener listener) {
        if(listener == null || !mListeners.contains(listener))
            return;
        mListeners.remove(listener);
    }

    @Override
    public void onBackPressed() {
        // Listeners can stop the back button from returning to the previous page
        for(ProjectActivityEventListener listener : mListeners) {
            // The first listener returning false ends the handling, and later listeners are not
            // asked. While mSkipBackListeners is set, no listener can stop it.
            if(!mSkipBackListeners && !listener.onBackButtonPressed())
                return;
        }

        // Closing overlays uses up the whole press, even when the back stack has earlier pages.
        if(removeAllOverlays()) {
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "No need to do anything else, overlays were closed");
            }
        } else if (mBackStack.size() < 2) {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "End of back stack... finish the activity");
            }
            // Finish the activity if nothing else can be removed from the back stack
            try {
                super.onBackPressed();
            } catch (Exception e) {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "Could not call super.onBackPressed()");
                }
            }
        } else {
            // Example: the stack A, B, C loses C and B is shown with addToBackStack false.
            // replaceFragment then removes B's entry and appends a fresh one for B, which leaves
            // A, B.
            PageStackEntry currentPage = mBackStack.get(mBackStack.size() - 1);
            PageStackEntry previousPage = mBackStack.get(mBackStack.size() - 2);
            mBackStack.remove(currentPage);
            showSectionWithPage(previousPage.getMasterPage(), previousPage.getContentPage(), 0, 0, false);
        }

    }

    /**
     * Full screen and the layout workaround change together: the workaround is attached only while
     * the window is full screen.
     */
    private void checkStatusBarVisibility() {
        if(mustShowStatusBar) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            AndroidBug5497Workaround.removeActivityAssistance(this);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            AndroidBug5497Workaround.assistActivity(this);
        }
    }

    /**
     * Simulates the hardware back button being pressed
     */
    public void simulateHardwareBackButtonPressed() {
        // Posted to the main looper, so it runs on the UI thread after the caller returns. The
        // flag is set only around this one call, so listeners are skipped just for it.
        new Handler(this.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mSkipBackListeners = true;
                onBackPressed();
                mSkipBackListeners = false;
            }
        });
    }

    private void showProgress() {
        // Shows an indeterminate spinner in place of the refresh item until stopProgress restores
        // it.
        if(mRefreshMenuItem != null)
            MenuItemCompat.setActionView(mRefreshMenuItem, R.layout.indeterminate_progress);
    }

    private void stopProgress() {
        if(mRefreshMenuItem != null)
            MenuItemCompat.setActionView(mRefreshMenuItem, null);
    }

    /**
     * Shows the missing layout view
     */
    public void showMissingLayout() {
        // findViewById can return null, so the view is only changed when the layout has it.
        View missing_layout = findViewById(R.id.missing_layout);
        if(missing_layout != null)
            missing_layout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the missing layout view
     */
    public void hideMissingLayout() {
        View missing_layout = findViewById(R.id.missing_layout);
        if(missing_layout != null)
            missing_layout.setVisibility(View.INVISIBLE);
    }

    public void toggleActionBarVisibility() {
        ActionBar actionBar =  getSupportActionBar();
        // The assertion is the only check for a missing action bar here; the toggle relies on the
        // theme providing one.
        assert actionBar != null;
        if(actionBar.isShowing()) {
            actionBar.hide();
            // Full screen follows the action bar only when the master page hides the status bar.
            // Otherwise the flag stays cleared.
            if(!mustShowStatusBar)
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            actionBar.show();
            if(!mustShowStatusBar)
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Resolves an id in this order: an empty id, leaving an open overlay, the ap-back and
     * ap-launch ids, then a project page. A project page may be redirected to its section's auth
     * page, gets a master page (a default one if none is set), and opens as either an overlay or a
     * section.
     */
    public void showPageId(String pageId, int animationTo, int animationFrom, boolean addToBackStack, boolean isLaunchPage) {

        // Dismiss the keyboard in case it is visible
        closeKeyboard();

        if(TextUtils.isEmpty(pageId)) {
            openPageNotFound();
        } else if(isOverlay(mCurrentPageId) && performOverlayNavigation(pageId, mCurrentPageId)) {
            Log.v(TAG, "Overlay closed");
        } else if("ap-back".equals(pageId)) {
            openPreviouslyStackedSection();
        } else if("ap-launch".equals(pageId)) {
            openLaunchPage(animationTo, animationFrom);
        } else {
            GarsaTroProject project = APDK.getInstance().getProject();

            ProjectPage page = project.getPageById(pageId);
            if (page == null) {
                // The flag is cleared after one use, so a second unknown id reports the page as
                // not found.
                if(mShouldGoToLaunchIfFailed) {
                    openLaunchPage(0, 0);
                    mShouldGoToLaunchIfFailed = false;
                } else {
                    openPageNotFound();
                }
            } else {
                ProjectSection section = page.getSection();
                // When the section has an auth key and the project preferences are not
                // authenticated for it, the auth page opens instead with the same animations and
                // stack flag. isLaunchPage becomes false, so an auth page whose master page is an
                // overlay opens as an overlay.
                if (section.getAuthKey() != null) {
                    String key = section.getAuthKey();
                    boolean authed = SecurityHelper.getInstance().isAuthenticated(
                            APDK.getInstance().getProjectPreferences(),
                            key);
                    if(!authed) {
                        if(section.getAuthPage() == null) {
                            Log.w(TAG, "Auth page not found for section");
                            Toast.makeText(this, "Auth key was provided for this section without an Auth page", Toast.LENGTH_LONG).show();
                            return;
                        } else {
                            Log.i(TAG, "Redirecting to the auth page");
                            showPageId(section.getAuthPage(), animationTo, animationFrom, addToBackStack, false);
                            return;
                        }
                    }
                }

                ProjectPage masterPage = getPageMasterPage(page);
                if (masterPage == null) {
                    // The default master page copies the content page's sizes and background
                    // colors for both orientations.
                    masterPage = ProjectPage.createDefaultMasterPage(
                            this,
                            project,
                            page.getPortraitWidth(), page.getPortraitHeight(),
                            page.getLandscapeWidth(), page.getLandscapeHeight());
                    masterPage.setLandscapeBackgroundColor(page.getLandscapeBackgroundColor());
                    masterPage.setPortraitBackgroundColor(page.getPortraitBackgroundColor());
                }

                // A launch page is never opened as an overlay, even when its master page is an
                // overlay in this orientation.
                if (isOverlay(masterPage) && !isLaunchPage) {
                    Log.d(TAG, "Opening overlay page");
                    openOverlayPage(masterPage, page, mCurrentPageId);
                } else {
                    Log.v(TAG, "Show page " + pageId);
                    // Only pages shown as sections update mCurrentPageId; overlays keep it
                    // unchanged.
                    mCurrentPageId = pageId;
                    showSectionWithPage(masterPage, page, animationTo, animationFrom, addToBackStack);

                }
            }
        }
    }

    /**
     * Sets the status-bar mode at once, but builds and swaps the fragment in a runnable posted to
     * the content view. The swap therefore runs after the current call chain, and nothing is shown
     * when there is no content view.
     */
    private void showSectionWithPage(final ProjectPage masterPage,
                                     final ProjectPage page,
                                     final int animationTo,
                                     final int animationFrom,
		                             final boolean addToBackStack) {

        // We came from push, we track analytics
        if(mIsFromPush) {
            mIsFromPush = false;
            AnalyticsTracker.getInstance().trackEvent("Push Notification Opened",
                    "Link to Page",
                    page.getAnalyticsPath());
        }

        // Check whether the master page should show the status bar
        // in the current orientation
        boolean isPortrait = isPortrait();
        // Example: in portrait with isPortraitShowStatusBar true, the value is true and the
        // full-screen flag is cleared. In landscape, only the landscape flag counts.
        mustShowStatusBar = (isPortrait && masterPage.isPortraitShowStatusBar())
                || (!isPortrait && masterPage.isLandscapeShowStatusBar());
        checkStatusBarVisibility();

        View container = findViewById(android.R.id.content);
        if(container != null) {
            container.post(new Runnable() {
                @Override
                public void run() {
                    // Set again before the fragment is built, since onStop may have cleared it in
                    // the meantime.
                    APDK.getInstance().setProjectActivity(ProjectActivity.this);
                    MasterPageFragment newFragment = MasterPageFragment.newInstance(ProjectActivity.this, masterPage, page);
                    // A null fragment leaves the back stack and the current page untouched and
                    // only shows a toast.
                    if(newFragment == null) {
                        Toast.makeText(ProjectActivity.this, R.string.error_page_not_valid, Toast.LENGTH_LONG).show();
                    } else {
                        replaceFragment(newFragment, animationTo, animationFrom, addToBackStack);
                    }
                }
            });

        }
    }

    /**
     * Replaces the current section fragment for a new one.
     */
    private boolean replaceFragment(@NotNull final MasterPageFragment fragment,
                                    final int animationTo,
                                    final int animationFrom,
                                    boolean addToBackStack) {

        // When isVisible() reports false, nothing changes and the runnable in showSectionWithPage
        // ignores the false result, so the page is not shown.
        if(!isVisible())
            return false;

        // A loading placeholder still at the front is dropped and the loading state ends, so
        // onResume no longer reloads.
        if(!mBackStack.isEmpty()) {
            PageStackEntry pageStack = mBackStack.get(0);
            if(pageStack.isLoadingPage()) {
                mBackStack.remove(0);
                mIsLoading = false;
            }
        }

        // Without stacking, the entry of the page being replaced is removed and the new page's
        // entry below takes its place.
        if(!addToBackStack) {
            Log.v(TAG, "Replacing fragment");
            if(!mBackStack.isEmpty()) {
                mBackStack.remove(mBackStack.size() - 1);
            }
        }

        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(animationTo, animationFrom)
                .replace(R.id.section_fragment, fragment)
                .commitAllowingStateLoss();

        // Only an outgoing master page fragment gets the leave and release calls; the loading
        // fragment gets none.
        if(mCurrentFragment instanceof MasterPageFragment) {
            final MasterPageFragment currentFragment = (MasterPageFragment) mCurrentFragment;
            currentFragment.willLeavePage();

            // With stacking, the outgoing entry keeps the content page its fragment ended on, so
            // going back returns to that page.
            if(addToBackStack) {
                PageStackEntry currentEntry = mBackStack.get(mBackStack.size() - 1);
                ProjectPage currentPage = currentFragment.getCurrentPage();
                if(currentPage != null)
                    currentEntry.setContentPage(currentPage);
            }

            removeAllOverlays();

            // Memory is released one second after the swap, not at once.
            Handler handler = new Handler(currentFragment.getContext().getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    currentFragment.releaseMemory();
                }
            }, 1000);


        }

        mCurrentFragment = fragment;
        mBackStack.add(new PageStackEntry(fragment.getMasterPage(), fragment.getContentPage()));
        // Runs the committed transaction now, so the new fragment is attached before didEnterPage
        // is called.
        getSupportFragmentManager().executePendingTransactions();
        fragment.didEnterPage();

        // Keep only the most recent entries in the back stack
        while(!mBackStack.isEmpty() && mBackStack.size() > Constants.BACKSTACK_SIZE)
            mBackStack.remove(0);

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Currently there are " + mBackStack.size() + " stacked pages");
        }
        return true;
    }

    /**
     * Clear the back stack of all previous sections
     */
    public synchronized void clearBackStack() {

        // Keeps only the last entry. If nothing else is stacked, the next back press finishes the
        // activity.
        if(!mBackStack.isEmpty()) {
            PageStackEntry currentPage = mBackStack.get(mBackStack.size() - 1);
            mBackStack.clear();
            mBackStack.add(currentPage);
        }
    }

    /**
     * Navigates to the previously stacked section
     */
    public void openPreviouslyStackedSection() {
        // Goes through the full back handling, including listeners and overlay closing.
        onBackPressed();
    }

    /**
     * Opens the launch page. Because it is on the root of the tree,
     * it should not have a valid back stack after calling it
     */
    public void openLaunchPage(int animationTo, int animationFrom) {
        // The kept entry is then removed by replaceFragment, because the launch page is shown
        // without stacking, which leaves only the launch page.
        clearBackStack();

        String pageId = APDK.getInstance().getProject().getLaunchPageId();
        showPageId(pageId, animationTo, animationFrom, false, true);
    }

    private void openPageNotFound(){
        Toast.makeText(this, "Page not found", Toast.LENGTH_LONG).show();
    }

    /**
     * The project setting wins over the device: Portrait gives true, any other set value other
     * than Both gives false, and only Both, no setting or no project yet follows the device
     * configuration.
     */
    private boolean isPortrait() {
        GarsaTroProject project = APDK.getInstance().getProject();

        int deviceOrientation = getResources().getConfiguration().orientation;
        boolean isPortrait;

        // if the project hasn't been loaded yet
        if(project == null) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Project is null, orientation may be wrong");
            }

            isPortrait = (deviceOrientation == Configuration.ORIENTATION_PORTRAIT);
        } else {
            String projectOrientation = project.getOrientation();
            if("Portrait".equals(projectOrientation)) {
                isPortrait = true;
            } else if(projectOrientation == null || "Both".equals(projectOrientation)) {
                isPortrait = (deviceOrientation == Configuration.ORIENTATION_PORTRAIT);
            } else {
                isPortrait = false;
            }
        }

        return isPortrait;
    }

    /**
     * The overlay flag is read for the orientation isPortrait reports.
     */
    private boolean isOverlay(ProjectPage page) {
        boolean isPortrait = isPortrait();
        return ((isPortrait && page.isPortraitOverlay()) ||
                (!isPortrait && page.isLandscapeOverlay()));
    }

    /**
     * False for an empty id, an id not in the project, or a page with no master page in this
     * orientation. The default master page that showPageId builds is not considered here.
     */
    private boolean isOverlay(String pageId) {
        boolean overlay = false;
        if(!TextUtils.isEmpty(pageId)) {
            ProjectPage page = APDK.getInstance().getProject().getPageById(pageId);

            if(page != null) {
                ProjectPage masterPage = getPageMasterPage(page);
                if(masterPage != null)
                    overlay = isOverlay(masterPage);
            }
        }
        return overlay;
    }

    /**
     * The overlay is a full-size view added on top of the content, not a fragment, so it leaves
     * the back stack alone. The previous page id is stored on it so mCurrentPageId can be restored
     * when it closes.
     */
    private void openOverlayPage(ProjectPage masterPage, ProjectPage page, String previousPageId) {
        if (masterPage == null || page == null) {
            openPageNotFound();
        } else if(mOverlayLayouts.containsKey(page.getPageId())) {
            if(Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Overlay already open");
            }
        } else {
            ProjectMasterPageOverlayLayout overlayMPLayout = new ProjectMasterPageOverlayLayout(this);
            overlayMPLayout.setPreviousPageId(previousPageId);
            overlayMPLayout.setPage(masterPage, page);

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            addContentView(overlayMPLayout, layoutParams);
            // Keyed by the content page id, the key openOverlayPage checks against to refuse a
            // duplicate.
            mOverlayLayouts.put(page.getPageId(), overlayMPLayout);
            overlayMPLayout.triggerDidEnterPage();
        }
    }

    private void removeOverlay(final String pageId, final ProjectMasterPageOverlayLayout overlay) {
        // A null page id leaves the overlay on screen and in the map.
        if (pageId != null) {
            overlay.triggerWillLeavePage();
            // the page under the overlay is the current one again, unless another page is being shown
            if (pageId.equals(mCurrentPageId))
                mCurrentPageId = overlay.getPreviousPageId();

            // we need to retrieve the animation from the overlay
            Animation animation = overlay.getRemoveAnimation();

            // get the container
            final ViewGroup container = (ViewGroup) findViewById(android.R.id.content);

            // remove overlay when animation finishes
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // remove overlay view from the container
                    if (container != null) {
                        container.removeView(overlay);
                    }


                    // remove from mOverlayLayouts
                    mOverlayLayouts.remove(pageId);
                    // Memory is released only after the view has been detached and dropped from
                    // the map.
                    overlay.triggerReleaseMemory();
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });

            // start the animation
            overlay.startAnimation(animation);
        }
    }

    /**
     * Iterates a copy of the map's values. Returns true when any overlay was open, even though the
     * overlays are still animating out when it returns.
     */
    private boolean removeAllOverlays() {
        List<ProjectMasterPageOverlayLayout> overlays = new LinkedList<>(mOverlayLayouts.values());

        for(ProjectMasterPageOverlayLayout overlayLayout : overlays) {
            removeOverlay(overlayLayout.getContentPageId(), overlayLayout);
        }

        return !overlays.isEmpty();
    }

    /**
     * Only ap-back is handled, and it removes the overlay stored under overlayId. Any other id, or
     * a missing overlay, returns false so showPageId continues.
     */
    private boolean performOverlayNavigation(String pageId, String overlayId) {
        boolean handled = false;
        ProjectMasterPageOverlayLayout overlay = mOverlayLayouts.get(overlayId);
        if (overlay == null) {
            if(Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Could not find overlay");
            }
        } else {
            if(TextUtils.equals(pageId, "ap-back")) {
                removeOverlay(overlayId, overlay);
                handled = true;
            }
        }
        return handled;
    }

    private void closeKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without a focused view there is no keyboard token to hide, so nothing happens.
        View view = getCurrentFocus();
        if (view != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Interface to implement to get notified of the back button pressed event.
     */
    public interface ProjectActivityEventListener {
        /**
         * Called whenever the back button is pressed
         * @return Whether or not to continue handling the back button
         */
        boolean onBackButtonPressed();
    }

    /**
     * Returns the coordinates of the visible window area
     * @return the visible display frame saved when the activity was created
     */
    public Rect getWindowVisibleDisplayFrame() {
        // Returns a copy, so callers cannot change the stored frame.
        return new Rect(mWindowVisibleDisplayFrame);
    }

    /**
     * Chooses the portrait or landscape master page id from isPortrait and looks it up in the
     * project. Returns null when no id is set or the id is not in the project.
     */
    @Nullable
    private ProjectPage getPageMasterPage(ProjectPage page)
    {
        String masterPageId;
        if(isPortrait())
            masterPageId = page.getPortraitMasterPageId();
        else
            masterPageId = page.getLandscapeMasterPageId();
        return (masterPageId == null) ? null : APDK.getInstance().getProject().getPageById(masterPageId);
    }
}
