/*
 * Turns touches, gestures and a timed trigger on a page element into configured actions. onTouch
 * feeds each MotionEvent to a scale detector and a gesture detector, whose callbacks map the
 * recognised gesture to an ActionTrigger, look it up in mActions and pass the result to doAction.
 * doAction dispatches on the handler type to open a URL or phone number, show another page,
 * download and open an asset, share text or an image, or run JavaScript. An AUTO trigger runs once
 * after its wait through startTimer, and image sharing needs setImageLayer to have been called
 * first.
 */
package com.garsatro.apdk.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.Application;
import com.garsatro.apdk.R;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.data.ActionHandlerDataSource;
import com.garsatro.apdk.data.AssetDao;
import com.garsatro.apdk.jsapi.APGlobalAPI;
import com.garsatro.apdk.listeners.IAssetListener;
import com.garsatro.apdk.models.ActionDataSource;
import com.garsatro.apdk.models.AnalyticsTracker;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.Asset;
import com.garsatro.apdk.models.AssetDownloadDTO;
import com.garsatro.apdk.models.enums.ActionTrigger;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.apdk.views.layers.APImageLayer;
import com.garsatro.downloadlibrary.APDL;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.Nullable;

public class ActionHelper extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {
    private static final String TAG = "ActionHelper";
    private static final String CATEGORY = "Hotspot";
    /**
     * Minimum travel in pixels along the dominant axis for onFling to count a swipe.
     */
    private static final int SWIPE_THRESHOLD = 100;
    /**
     * Minimum fling speed in pixels per second along that same axis.
     */
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    /**
     * Held weakly so this helper does not keep the layer alive; if the layer has been collected,
     * image sharing falls back to text sharing.
     */
    private WeakReference<APImageLayer> mImageLayer;
    private Context mContext;
    /**
     * Trigger-to-action table read by every gesture callback and by the timer; a trigger that is
     * not present makes that gesture fall through to default handling.
     */
    private HashMap<ActionTrigger, ActionDataSource> mActions;
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;
    /**
     * At most one pending AUTO run; replaced by startTimer and cleared by stopTimer.
     */
    private Timer mTimer;
    /**
     * Label passed to analytics events and verbose logs to tell which element acted.
     */
    private String mAnalyticsPath;

    public ActionHelper(Context context, HashMap<ActionTrigger, ActionDataSource> actions, String path, String pageId) {
        this.mContext = context;
        this.mActions = actions;
        this.mAnalyticsPath = path;

        // Passing this as the listener also registers the double-tap callbacks, because
        // SimpleOnGestureListener implements the double-tap interface; that is what makes
        // onSingleTapConfirmed and onDoubleTap fire.
        mGestureDetector = new GestureDetector(this.mContext, this);
        mScaleGestureDetector = new ScaleGestureDetector(this.mContext, this);
    }

    public void setImageLayer(APImageLayer view) {
        mImageLayer = new WeakReference<APImageLayer>(view);
    }

    /**
     * Null is ignored, which matters because the gesture callbacks pass mActions.get results that
     * are null for directions not configured; handler types outside the listed cases do nothing.
     */
    public void doAction(@Nullable ActionDataSource action) {
        if (action != null) {
            Log.v(TAG, "Do Action: " + action.getTrigger().toString());
            ActionHandlerDataSource handler = action.getHandler();
            switch (handler.getType()) {
                case ActionHandlerDataSource.TYPE_URL:
                    doBrowserAction(handler);
                    break;
                case ActionHandlerDataSource.TYPE_PAGE:
                    doPageAction(handler);
                    break;
                case ActionHandlerDataSource.TYPE_ASSET:
                    doOpenAssetAction(handler);
                    break;
                case ActionHandlerDataSource.TYPE_SOCIAL:
                    doSocialAction(handler);
                    break;
                case ActionHandlerDataSource.TYPE_JS:
                    doJavaScriptAction(handler);
                    break;
            }
        }
    }

    private void doJavaScriptAction(ActionHandlerDataSource handler) {
        String javaScript = handler.getJavaScript();
        if (!TextUtils.isEmpty(javaScript)) {
            String context = handler.getContext();
            // A layer id that is empty or the literal text undefined means the script has no
            // target layer.
            if (!TextUtils.isEmpty(context) && !"undefined".equals(context)) {
                Intent intent = new Intent("com.garsatro.apdk.APLAYER_EXECUTE_JS");
                intent.putExtra("layerId", context);
                intent.putExtra("code", handler.getJavaScript());

                // Delivered in-process to whichever receiver handles the execute action; the layer
                // id selects the target and the script is sent as text.
                LocalBroadcastManager.getInstance(Application.getInstance()).sendBroadcast(intent);
            } else {
                //If we do not have context or it is undefined, run the script as global code
                APGlobalAPI.getInstance().runScript(javaScript);
            }
        }
    }

    private void doBrowserAction(ActionHandlerDataSource handler) {
        String url = handler.getLink();
        Uri uri = Uri.parse(url);
        // Phone links go to the call helper with the current project activity instead of a view
        // intent.
        if ("tel".equals(uri.getScheme())) {
            ProjectActivity current = APDK.getInstance().getProjectActivity();
            PhoneCallsHelper.makePhoneCall(current, uri, CATEGORY, mAnalyticsPath);
        } else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
            // Resolving first avoids ActivityNotFoundException when no app can show the URI; the
            // user gets a toast and an error is tracked instead.
            if (browserIntent.resolveActivity(mContext.getPackageManager()) != null) {
                mContext.startActivity(browserIntent);
                AnalyticsTracker.getInstance().trackEvent(CATEGORY, "Open URL in browser", mAnalyticsPath);
            } else {
                Toast.makeText(mContext, R.string.error_message_no_app_for_url, Toast.LENGTH_SHORT).show();
                AnalyticsTracker.getInstance().trackError("Failed to open browser", "Cannot resolve activity");
            }
        }
    }

    private void doPageAction(ActionHandlerDataSource handler) {
        ProjectActivity current = APDK.getInstance().getProjectActivity();
        // With no project activity showing there is nowhere to navigate, so the action is skipped
        // without feedback.
        if (current != null) {
            String link = handler.getLink();
            // The link holds the target page id and the handler supplies the transition
            // animations.
            current.showPageId(link, handler.getAnimationTo(), handler.getAnimationFrom(), true, false);
            AnalyticsTracker.getInstance().trackEvent(CATEGORY, "Link to Page", mAnalyticsPath);
        }
    }

    private void doOpenAssetAction(ActionHandlerDataSource handler) {
        // Blank or whitespace-only asset paths are ignored before any toast or network call.
        if (handler != null && handler.getAssetPath() != null && !handler.getAssetPath().trim().isEmpty()) {
            String assetPath = handler.getAssetPath();
            GarsaTroProject project = APDK.getInstance().getProject();
            Toast.makeText(Application.getInstance(), R.string.opening_asset, Toast.LENGTH_SHORT).show();

            // Completion arrives through the listener; the stored file is looked up by the asset
            // name and version it returns, not by assetPath.
            GarsaTroAPI.getInstance().getAsset(project, assetPath, false, new IAssetListener() {
                @Override
                public void onComplete(AssetDownloadDTO assetInfo) {
                    if (assetInfo.isError()) {
                        Toast.makeText(mContext, R.string.error_message_asset_not_available, Toast.LENGTH_SHORT).show();
                    } else {
                        String assetName = assetInfo.getAssetName();
                        String uri = APDL.getInstance().getStoredAssetPath(assetName, assetInfo.getAssetVersion());
                        // An empty stored path means the asset cannot be read locally, so the user
                        // sees the not-available toast.
                        if (TextUtils.isEmpty(uri)) {
                            Log.w(TAG, "Cannot access the asset, probably SD card is not available");
                            Toast.makeText(mContext, R.string.error_message_asset_not_available, Toast.LENGTH_SHORT).show();
                        } else {
                            File sourceFile = new File(uri);
                            // Copying into the external cache under assetPath gives the receiving
                            // app a file name with the right extension; if the copy fails, uri
                            // keeps the stored path.
                            File destFile = new File(mContext.getExternalCacheDir() + File.separator + assetPath);
                            try {
                                FileHelper.copyFileUsingStream(sourceFile, destFile);
                                uri = destFile.getAbsolutePath();
                            } catch (IOException e) {
                                if (Log.isLoggable(TAG, Log.WARN)) {
                                    Log.w(TAG, "Could not copy the asset to its right filename, will try to open with default name");
                                }
                            }

                            // Made into a file URI so the view intent carries a scheme along with
                            // the MIME type derived from assetPath.
                            uri = "file://" + uri;
                            Uri urlObject = Uri.parse(uri);

                            String mimeType = getMimeType(assetPath);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(urlObject, mimeType);

                            // Same resolve-first check as for URLs, with an asset-specific toast
                            // when no app can open it.
                            if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                                mContext.startActivity(intent);
                            } else {
                                Toast.makeText(mContext, R.string.error_message_no_app_for_asset, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });
        }
    }

    @Nullable
    public static String getMimeType(String filename) {
        String mimeType = null;
        if (!TextUtils.isEmpty(filename)) {
            int extensionIndex = filename.lastIndexOf(".");
            if (extensionIndex != -1) {
                String extension = filename.substring(extensionIndex);
                if (extension.length() > 1)
                    extension = extension.substring(1);
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (mimeType == null) {
                    //Try by converting it to lowercase

                    extension = extension.toLowerCase(Locale.ENGLISH);
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                }
            }
        }
        return mimeType;
    }

    private void doSocialAction(ActionHandlerDataSource handler) {
        // Image sharing needs both the handler flag and a layer set through setImageLayer;
        // otherwise text is shared.
        if (handler.isImageShare() && mImageLayer != null) {
            APImageLayer layer = mImageLayer.get();
            if (layer == null) {
                //Share text if we could not get the weak reference
                doTextShare(handler);
            } else {
                Asset asset = layer.getImage();
                if (asset == null) {
                    if (Log.isLoggable(TAG, Log.ERROR)) {
                        Log.e(TAG, "Image layer does not have the asset set");
                    }
                } else {
                    //Check to see if the asset is stored locally
                    String uniqueAssetName = AssetDao.getUniqueAssetId(APDK.getInstance().getAccountId(), asset);
                    String fileName = APDL.getInstance().getStoredAssetPath(uniqueAssetName, asset.getVersion());
                    final String imageName = asset.getPath();

                    // An empty path means no local copy, so the asset is downloaded first and
                    // shared from the callback; a download error shares nothing.
                    if (TextUtils.isEmpty(fileName)) {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "File not stored, downloading...");
                        }
                        //Download the file
                        GarsaTroAPI.getInstance().getAsset(APDK.getInstance().getProject(), asset.getPath(), false, new IAssetListener() {
                            @Override
                            public void onComplete(AssetDownloadDTO assetInfo) {
                                if (!assetInfo.isError()) {
                                    String fileName = APDL.getInstance().getStoredAssetPath(assetInfo.getAssetName(), assetInfo.getAssetVersion());
                                    if (TextUtils.isEmpty(fileName)) {
                                        Toast.makeText(mContext, mContext.getString(R.string.error_sharing_image), Toast.LENGTH_SHORT).show();
                                    } else {
                                        doImageShare(fileName, imageName, handler);
                                    }
                                }
                            }
                        });
                    } else {
                        doImageShare(fileName, imageName, handler);
                    }
                }
            }
        } else {
            doTextShare(handler);
        }
    }

    private void doImageShare(String fileName, String imageName, ActionHandlerDataSource handler) {
        // fileName is the stored asset path; the copy under imageName in the external cache gives
        // the shared file a readable name and extension.
        File sourceFile = new File(fileName);
        File destFile = new File(mContext.getExternalCacheDir() + File.separator + imageName);

        try {
            FileHelper.copyFileUsingStream(sourceFile, destFile);
        } catch (IOException e) {
            Toast.makeText(mContext, mContext.getString(R.string.error_sharing_image), Toast.LENGTH_SHORT).show();
            AnalyticsTracker.getInstance().trackError("Failed to share content", e.getMessage());
            // A failed copy stops here so no share intent is sent for a file that was not written.
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        Uri uri = Uri.fromFile(destFile);
        // The wildcard image type lets any image-capable target appear in the chooser.
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra("isChildPage", true);
        intent.putExtra(Intent.EXTRA_SUBJECT, handler.getSubject());
        intent.putExtra(Intent.EXTRA_TEXT, handler.getBody());
        // A recipient is added only when one is configured, wrapped in a one-element array because
        // EXTRA_EMAIL expects a String array.
        if (!TextUtils.isEmpty(handler.getTo())) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{handler.getTo()});
        }

        try {
            // Analytics is recorded only when the chooser starts without
            // ActivityNotFoundException.
            mContext.startActivity(Intent.createChooser(intent, mContext.getString(R.string.share_with)));
            AnalyticsTracker.getInstance().trackEvent(CATEGORY, "Share content", mAnalyticsPath);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mContext, mContext.getString(R.string.error_sharing_image), Toast.LENGTH_SHORT).show();
            AnalyticsTracker.getInstance().trackError("Failed to share content", e.getMessage());
        }
    }

    /**
     * Builds the same intent as doImageShare but as plain text with no attachment, used when there
     * is no image flag or no live layer.
     */
    private void doTextShare(ActionHandlerDataSource handler) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra("isChildPage", true);
        intent.putExtra(Intent.EXTRA_SUBJECT, handler.getSubject());
        intent.putExtra(Intent.EXTRA_TEXT, handler.getBody());
        if (!TextUtils.isEmpty(handler.getTo())) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{handler.getTo()});
        }
        try {
            mContext.startActivity(Intent.createChooser(intent, mContext.getString(R.string.share_with)));
            AnalyticsTracker.getInstance().trackEvent(CATEGORY, "Share content", mAnalyticsPath);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mContext, mContext.getString(R.string.error_sharing_text), Toast.LENGTH_SHORT).show();
            AnalyticsTracker.getInstance().trackError("Failed to share content", e.getMessage());
        }
    }

    /**
     * Schedules the AUTO action to run once after its wait in milliseconds. stopTimer runs first
     * so repeated calls leave a single pending run. The Handler binds to the calling thread's
     * Looper, so this must be called on a thread that has one, such as the main thread; the Timer
     * thread only posts back to it, so doAction runs on that thread.
     */
    public void startTimer() {
        stopTimer();

        if (mActions != null && mActions.containsKey(ActionTrigger.AUTO)) {
            ActionDataSource action = mActions.get(ActionTrigger.AUTO);
            final Handler handler = new Handler();
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            doAction(action);
                        }
                    });
                }
            }, action.getWait());
        }
    }

    /**
     * Cancelling discards the pending run; with no timer this does nothing.
     */
    public void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onDown " + mAnalyticsPath);
        }
        // Returning true claims the gesture; without it the view would stop delivering the rest of
        // the touch stream and no tap, fling or double tap would be seen.
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onSingleTapUp " + mAnalyticsPath);
        }
        boolean result = false;
        // When a double tap is configured the single tap is left to onSingleTapConfirmed, which
        // the detector calls only after the double-tap timeout passes, so a double tap does not
        // also fire the single tap action. Otherwise a single tap acts at once here, and with
        // neither configured a previewer build toggles the action bar.
        if (mActions != null && mActions.containsKey(ActionTrigger.DOUBLE_TAP)) {
            result = super.onSingleTapUp(e);
        } else if (mActions != null && mActions.containsKey(ActionTrigger.SINGLE_TAP)) {
            doAction(mActions.get(ActionTrigger.SINGLE_TAP));
            result = true;
        } else {
            if (APDK.getInstance().isCompiledAsPreviewer()) {
                ProjectActivity projectActivity = APDK.getInstance().getProjectActivity();
                if (projectActivity != null) {
                    projectActivity.toggleActionBarVisibility();
                }
                result = true;
            } else {
                result = super.onSingleTapUp(e);
            }
        }
        return result;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onSingleTapConfirmed " + mAnalyticsPath);
        }
        boolean result = false;
        // Mirrors onSingleTapUp: only when a double tap is configured is the single tap handled
        // here, either as the configured single tap or, in a previewer build, as an action bar
        // toggle. Without a double tap, onSingleTapUp has already acted, so this defers to the
        // default.
        if (mActions != null && mActions.containsKey(ActionTrigger.DOUBLE_TAP)) {
            if (!mActions.containsKey(ActionTrigger.SINGLE_TAP)) {
                if (APDK.getInstance().isCompiledAsPreviewer()) {
                    ProjectActivity projectActivity = APDK.getInstance().getProjectActivity();
                    if (projectActivity != null) {
                        projectActivity.toggleActionBarVisibility();
                    }
                    result = true;
                } else {
                    result = super.onSingleTapConfirmed(e);
                }
            } else {
                doAction(mActions.get(ActionTrigger.SINGLE_TAP));
                result = true;
            }
        } else {
            result = super.onSingleTapConfirmed(e);
        }
        return result;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onLongPress " + mAnalyticsPath);
        }
        // The long press action runs after the default handling; the callback returns nothing, so
        // it does not change the touch result.
        super.onLongPress(e);
        if (mActions != null && mActions.containsKey(ActionTrigger.LONG_PRESS)) {
            doAction(mActions.get(ActionTrigger.LONG_PRESS));
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onFling " + mAnalyticsPath);
        }
        boolean result = false;
        // Runs only if some swipe trigger is configured, and then claims the fling even when it
        // was too short or too slow. The larger axis wins: from (100,200) to (300,230) at
        // velocityX 800, diffX 200 beats diffY 30, passes both thresholds and is positive, so
        // SWIPE_RIGHT runs; if that direction is not configured, doAction gets null and does
        // nothing.
        if (mActions != null && (mActions.containsKey(ActionTrigger.SWIPE_DOWN) || mActions.containsKey(ActionTrigger.SWIPE_UP) || mActions.containsKey(ActionTrigger.SWIPE_LEFT) || mActions.containsKey(ActionTrigger.SWIPE_RIGHT))) {
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        doAction(mActions.get(ActionTrigger.SWIPE_RIGHT));
                    } else {
                        doAction(mActions.get(ActionTrigger.SWIPE_LEFT));
                    }
                }
            } else {
                if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    // Screen y grows downward, so a positive diffY is a downward swipe.
                    if (diffY > 0) {
                        doAction(mActions.get(ActionTrigger.SWIPE_DOWN));
                    } else {
                        doAction(mActions.get(ActionTrigger.SWIPE_UP));
                    }
                }
            }
            result = true;
        } else {
            result = super.onFling(e1, e2, velocityX, velocityY);
        }
        return result;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onDoubleTap " + mAnalyticsPath);
        }
        boolean result = false;
        // Called on the second tap, so the configured double tap action runs without waiting for
        // the tap to finish.
        if (mActions != null && mActions.containsKey(ActionTrigger.DOUBLE_TAP)) {
            doAction(mActions.get(ActionTrigger.DOUBLE_TAP));
            result = true;
        } else {
            result = super.onDoubleTap(e);
        }
        return result;
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onScale " + mAnalyticsPath + " " + scaleGestureDetector.getScaleFactor());
        }
        boolean result = false;
        // The factor is relative to the last handled event: returning false lets the detector keep
        // accumulating, so a slow spread still crosses a threshold, while returning true after an
        // action resets the base. A span growing from 200 to 260 pixels gives 1.3, above 1.25, so
        // PINCH_OUT runs; 200 to 140 gives 0.7, below 0.75, so PINCH_IN runs.
        if (scaleGestureDetector.getScaleFactor() > 1.25) {
            if (mActions != null && mActions.containsKey(ActionTrigger.PINCH_OUT)) {
                doAction(mActions.get(ActionTrigger.PINCH_OUT));
                result = true;
            }
        } else if (scaleGestureDetector.getScaleFactor() < 0.75) {
            if (mActions != null && mActions.containsKey(ActionTrigger.PINCH_IN)) {
                doAction(mActions.get(ActionTrigger.PINCH_IN));
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onScaleBegin " + mAnalyticsPath + " " + scaleGestureDetector.getScaleFactor());
        }
        // True lets the detector go on to deliver onScale for this gesture.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onScaleEnd " + mAnalyticsPath + " " + scaleGestureDetector.getScaleFactor());
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Both detectors see every event, the scale detector first, and the view treats the touch
        // as handled if either one claims it.
        boolean result = mScaleGestureDetector != null && mScaleGestureDetector.onTouchEvent(event);

        if (mGestureDetector != null) {
            // The detector call sits on the left of the or, so it is never skipped when the scale
            // detector already returned true.
            result = mGestureDetector.onTouchEvent(event) || result;
        }
        return result;
    }
}
