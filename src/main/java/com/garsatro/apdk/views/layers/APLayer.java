package com.garsatro.apdk.views.layers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;

import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.util.ActionHelper;
import com.garsatro.apdk.views.ProjectPageLayout;
import com.garsatro.apdk.views.strategies.LayoutStrategy;

/**
 * Base of every layer: holds the layer's data and view, and receives the local broadcasts
 * for layers ({@code com.garsatro.apdk.APLAYER_*}). It handles CHANGE_PROPERTIES (move, resize,
 * show or hide the layer), RELOAD ({@link #onReloadLayer()}) and UNREGISTER_RECEIVER itself;
 * subclasses overriding {@link #onReceive(Context, Intent)} also get ACTIVITY_PAUSED,
 * ACTIVITY_RESUMED and EXECUTE_JS. The layer registers itself when it is created.
 */
public abstract class APLayer extends BroadcastReceiver {
    private static final String TAG = "APLayer";

    private static final String ACTION_CHANGE_PROPERTIES = "com.garsatro.apdk.APLAYER_CHANGE_PROPERTIES";
    private static final String ACTION_RELOAD = "com.garsatro.apdk.APLAYER_RELOAD";
    private static final String ACTION_UNREGISTER_RECEIVER = "com.garsatro.apdk.APLAYER_UNREGISTER_RECEIVER";
    /**
     * Every action a subclass may handle must be listed here. An action left out reaches no layer
     * at all.
     */
    private static final String[] ACTIONS = {
            ACTION_CHANGE_PROPERTIES,
            ACTION_RELOAD,
            ACTION_UNREGISTER_RECEIVER,
            "com.garsatro.apdk.APLAYER_ACTIVITY_PAUSED",
            "com.garsatro.apdk.APLAYER_ACTIVITY_RESUMED",
            "com.garsatro.apdk.APLAYER_EXECUTE_JS"
    };

    protected View mView;
    protected LayerDataSource mLayerDataSource;
    protected LayoutStrategy mLayoutStrategy;
    protected String mAnalyticsPath;

    private final String mSourcePageId;
    private Context mRegisteredContext;
    private ActionHelper mActionHelper;

    /**
     * @param context The activity in which the layer is contained
     * @param layerDataSource The data of the layer
     * @param analyticsPath The analytics path of the layer
     * @param sourcePageId The id of the page the layer is on
     * @param layoutStrategy The approach to layout and scaling
     */
    public APLayer(Context context, LayerDataSource layerDataSource, String analyticsPath, String sourcePageId,
                   LayoutStrategy layoutStrategy) {
        mLayerDataSource = layerDataSource;
        mAnalyticsPath = analyticsPath;
        mSourcePageId = sourcePageId;
        mLayoutStrategy = layoutStrategy;
        // Registration happens before a subclass has set its view, so receivers must allow for a
        // null mView.
        registerListener(context);
    }

    /**
     * Sets the layer's view; the layer's actions, if it has any, run on its gestures.
     * @param view The view of the layer
     */
    protected void setView(View view) {
        setViewWithoutListeners(view);
        // getActions must not return null. With no actions, no helper is created and
        // getActionHelper returns null.
        if (view != null && !mLayerDataSource.getActions().isEmpty()) {
            mActionHelper = new ActionHelper(view.getContext(), mLayerDataSource.getActions(), mAnalyticsPath, mSourcePageId);
            view.setOnTouchListener(mActionHelper);
        }
    }

    /**
     * Sets the layer's view, which handles its touches itself.
     * @param view The view of the layer
     */
    protected void setViewWithoutListeners(View view) {
        mView = view;
        if (view != null) {
            // INVISIBLE rather than GONE, so a hidden layer is not drawn but keeps its place in
            // layout.
            view.setVisibility(mLayerDataSource.isVisible() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * @return The helper running the layer's actions, or null when the layer has none
     */
    protected ActionHelper getActionHelper() {
        return mActionHelper;
    }

    /**
     * @return The view of the layer, or null if it has none
     */
    public View getView() {
        return mView;
    }

    /**
     * @return The data of the layer
     */
    public LayerDataSource getLayerDataSource() {
        return mLayerDataSource;
    }

    /**
     * Page lifecycle: the page holding the layer has entered the screen. Nothing by default.
     */
    public void didEnterPage() {
    }

    /**
     * Page lifecycle: the page holding the layer is about to leave the screen. Nothing by default.
     */
    public void willLeavePage() {
    }

    /**
     * Releases the layer: {@link #onReleaseMemory()}, then stops receiving broadcasts and drops the view.
     */
    public void releaseMemory() {
        // Runs first so subclasses still see mView; the map layer casts it here.
        onReleaseMemory();
        unregisterListener();
        if (mView != null) {
            // Clearing the listener stops the view keeping the dropped helper alive.
            mView.setOnTouchListener(null);
        }
        mActionHelper = null;
        mView = null;
    }

    /**
     * Called by {@link #releaseMemory()} while the view is still set, to release what the subclass holds.
     */
    protected void onReleaseMemory() {
    }

    /**
     * Starts receiving the layer broadcasts, unless already receiving them.
     * @param context A context of the application
     */
    public void registerListener(Context context) {
        // mRegisteredContext is both the "registered" flag and the context to unregister with. A
        // null context registers nothing, and releaseMemory clears the flag so the layer can
        // register again.
        if (mRegisteredContext == null && context != null) {
            IntentFilter filter = new IntentFilter();
            for (String action : ACTIONS) {
                filter.addAction(action);
            }
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
            mRegisteredContext = context;
        }
    }

    private void unregisterListener() {
        if (mRegisteredContext != null) {
            LocalBroadcastManager.getInstance(mRegisteredContext).unregisterReceiver(this);
            mRegisteredContext = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Applies to every layer, whatever its layerId.
        if (ACTION_UNREGISTER_RECEIVER.equals(action)) {
            unregisterListener();
        } else if (mLayerDataSource != null
                && TextUtils.equals(mLayerDataSource.getId(), intent.getStringExtra("layerId"))) {
            if (ACTION_CHANGE_PROPERTIES.equals(action)) {
                changeProperties(intent);
            } else if (ACTION_RELOAD.equals(action)) {
                onReloadLayer();
            }
        }
    }

    private void changeProperties(Intent intent) {
        // Only the extras present are applied; absent ones keep their current values.
        boolean moved = false;
        if (intent.hasExtra("x")) {
            mLayerDataSource.setX(intent.getIntExtra("x", 0));
            moved = true;
        }
        if (intent.hasExtra("y")) {
            mLayerDataSource.setY(intent.getIntExtra("y", 0));
            moved = true;
        }
        if (intent.hasExtra("width")) {
            mLayerDataSource.setWidth(intent.getIntExtra("width", 0));
            moved = true;
        }
        if (intent.hasExtra("height")) {
            mLayerDataSource.setHeight(intent.getIntExtra("height", 0));
            moved = true;
        }
        boolean visibilityChanged = intent.hasExtra("visible");
        if (visibilityChanged) {
            // A "visible" extra that is present but not a boolean reads as true.
            mLayerDataSource.setVisible(intent.getBooleanExtra("visible", true));
        }

        // The data source is updated even when the layer is not on a page. moveChild and
        // changeChildVisibility take only the id, so the page reads the new values from the data
        // source, which must be set first.
        ViewParent parent = mView != null ? mView.getParent() : null;
        if (parent instanceof ProjectPageLayout) {
            ProjectPageLayout pageLayout = (ProjectPageLayout) parent;
            if (moved) {
                pageLayout.moveChild(mLayerDataSource.getId());
            }
            if (visibilityChanged) {
                pageLayout.changeChildVisibility(mLayerDataSource.getId());
            }
        } else if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Layer " + mLayerDataSource.getId() + " is not on a page");
        }
    }

    /**
     * Called when the JS API asks to reload the layer. Nothing by default.
     */
    protected void onReloadLayer() {
    }
}
