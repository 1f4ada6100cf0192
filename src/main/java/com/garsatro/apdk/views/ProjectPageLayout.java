package com.garsatro.apdk.views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.Application;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.models.ProjectPage;
import com.garsatro.apdk.util.ActionHelper;
import com.garsatro.apdk.views.layers.APAudioLayer;
import com.garsatro.apdk.views.layers.APGoogleMapsLayer;
import com.garsatro.apdk.views.layers.APHotspotLayer;
import com.garsatro.apdk.views.layers.APImageLayer;
import com.garsatro.apdk.views.layers.APLabelLayer;
import com.garsatro.apdk.views.layers.APLayer;
import com.garsatro.apdk.views.layers.APMapboxLayer;
import com.garsatro.apdk.views.layers.APNativeTextLayer;
import com.garsatro.apdk.views.layers.APQRScannerLayer;
import com.garsatro.apdk.views.layers.APRectangleLayer;
import com.garsatro.apdk.views.layers.APTextLayer;
import com.garsatro.apdk.views.layers.APVideoLayer;
import com.garsatro.apdk.views.layers.APWebViewLayer;
import com.garsatro.apdk.views.strategies.LayerPosition;
import com.garsatro.apdk.views.strategies.LayoutStrategy;
import com.garsatro.apdk.views.strategies.LayoutStrategyFactory;
import com.garsatro.apdk.views.strategies.LegacyLayoutStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Controller for painting a page and its layers.
 */
public class ProjectPageLayout extends FrameLayout
{

    private static final String TAG = "ProjectPageLayout";

    protected ProjectPage mPage;

    /**
     * Layers are keyed by layer id. clearLayout sets this to null, so readers must check for null.
     */
    protected HashMap<String, APLayer> mLayers = new HashMap<>();
    protected LayoutStrategy mLayoutStrategy;
    /**
     * This is captured once at construction and updated only by onConfigurationChanged on a turn.
     * isPortrait and isLandscape read this field, not the live configuration.
     */
    protected int orientation = getResources().getConfiguration().orientation;
    private GarsaTroProject mProject;
    /**
     * A value of 0 means no override. Both values must be positive for onMeasure to apply them.
     */
    protected int mOverrideHeight =0;
    protected int mOverrideWidth =0;

    private ActionHelper mActionHelper;

    public ProjectPageLayout(Context context)
    {
        super(context);
    }

    /**
     * Used to override the content height and width.
     * @param width The width to use instead of the content width
     * @param height The height to use instead of the content height
     */
    public void overrideWidthHeight(int width,int height)
    {
        this.mOverrideHeight = height;
        this.mOverrideWidth = width;
}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // the overriding size (the layout frame's overflow mode) is the page's size
        if (mOverrideWidth > 0 && mOverrideHeight > 0)
        {
            // EXACTLY forces the override size whatever the parent offers. For example, a 768x1024
            // override measures as 768x1024.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mOverrideWidth, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mOverrideHeight, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * @return The page associated with this layout
     */
    @Nullable
    public ProjectPage getPage()
    {
        return mPage;
    }

    /**
     * Set the page to paint
     *
     * @param page The page to paint
     */
    public void setPage(ProjectPage page)
    {
        // Setting null clears mPage but leaves the views and layers already painted.
        mPage = page;

        if (mPage != null)
        {
            mProject = page.getProject();
            paint();
        }
    }

    /**
     * @return The id associated with this layout's page or null if no page is set
     */
    public String getPageId() {
        return mPage != null ? mPage.getPageId() : null;
    }

    /**
     * Returns the mapping of layer ids to their APLayer types
     *
     * @return Map of layer ids to layers
     */
    public HashMap<String, APLayer> getLayers()
    {
        return mLayers;
    }

    // - Page Lifecycle Methods

    /**
     * Page lifecycle method. Called if the page is about to leave the layout.
     *
     * Stops the page's action timer and delegates to the layers in the layout
     * that their parent page will leave the layout.
     */
    public void willLeavePage()
    {
        // Trace line
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Will leave page " + mPage.getName());
        }

        if (mActionHelper != null)
        {
            // The page's action timer stops before the layers hear that the page is leaving.
            mActionHelper.stopTimer();
        }

        // Trigger will leave page events for layers
        if (mLayers != null) {

            // Iterate over layers
            for (APLayer layer : mLayers.values())
            {
                // Invoke method
                layer.willLeavePage();
            }
        }
    }

    /**
     * Page lifecycle method. Called when the page enters the layout.
     */
    public void didEnterPage()
    {
        // Trace line
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Did enter page " + mPage.getName());
        }

        if (mActionHelper != null)
        {
            mActionHelper.startTimer();
        }

        // Trigger did enter page events for layers
        if (mLayers != null) {

            // Iterate over layers
            for (APLayer layer : mLayers.values())
            {
                // Invoke method
                layer.didEnterPage();
            }
        }

        // This runs after the layers have entered, so the missing-layout placeholder reflects the
        // painted children.
        checkForMissingLayout();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        final ProjectActivity activity = APDK.getInstance().getProjectActivity();
        // only a turn repaints the page (in the new orientation); other changes, e.g. of the window's size
        // when the status bar shows or hides, keep it
        if (activity != null && newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            paint();
            // The placeholder is shown or hidden only when this layout's page is the activity's
            // current page.
            if (activity.getCurrentPageId().equals(mPage.getPageId())) {
                checkForMissingLayout();
            }
            super.onConfigurationChanged(newConfig);
        }
    }

    private void checkForMissingLayout() {
        final ProjectActivity activity = APDK.getInstance().getProjectActivity();
        if (activity != null) {
            // No children means no layer produced a view, either because the page has no layers or
            // because none could be created.
            if( this.getChildCount() == 0) {
                activity.showMissingLayout();
            } else {
                activity.hideMissingLayout();
            }
        }
    }

    // - Touch Handling

    @Override
    public boolean onTouchEvent(@NotNull MotionEvent event)
    {
        // See if there is an action helper for this page
        if (mActionHelper != null)
        {
            // Delegate touch handling to the action helper
            return mActionHelper.onTouch(this, event);
        }
        else
        {
            // Call parent method
            return super.onTouchEvent(event);
        }
    }

    // - Layout Methods

    /**
     * Paints the page after looking up the layers
     * and creating the corresponding APLayer objects.
     */
    private void paint()
    {
        // Trace line
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Paint page " + mPage.getPageId());
        }

        // Get current activity
        ProjectActivity activity = APDK.getInstance().getProjectActivity();

        // Without an activity, nothing is painted and the earlier layers and views stay as they
        // were.
        if (activity != null) {
            // release the layers of an earlier paint (a turn repaints the page), then clear the view
            // and layers list as we are ready to paint anew
            for (APLayer oldLayer : mLayers.values()) {
                oldLayer.releaseMemory();
            }
            mLayers.clear();
            this.removeAllViews();

            ArrayList<LayerDataSource> layers;

            // Any orientation other than portrait uses the landscape layers, colour and actions.
            if (isPortrait()) {
                layers = mPage.getPortraitLayers();
                setPageBackgroundColor(mPage.getPortraitBackgroundColor());
                mActionHelper = new ActionHelper(activity, mPage.getPortraitActions(), mPage.getAnalyticsPath(), mPage.getPageId());
            } else {
                layers = mPage.getLandscapeLayers();
                setPageBackgroundColor(mPage.getLandscapeBackgroundColor());
                mActionHelper = new ActionHelper(activity, mPage.getLandscapeActions(), mPage.getAnalyticsPath(), mPage.getPageId());
            }

            float scale = getPageScale();
            // The factory's strategy must be a LegacyLayoutStrategy, or the cast throws
            // ClassCastException. The scale is set before any layer is created, since every layer
            // receives this strategy.
            mLayoutStrategy = LayoutStrategyFactory.getLayoutStrategy();
            ((LegacyLayoutStrategy) mLayoutStrategy).setScale(scale);

            if (layers == null || layers.size() == 0) {
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "No layout");
                }
            } else {
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "Found " + layers.size() + " layers.");
                }
                mLayers.clear();
                for (LayerDataSource layerData : layers) {
                    // The project is attached before creation so the new layer can reach it.
                    layerData.setProject(mProject);
                    APLayer layer = createLayer(activity, layerData);
                    // Layers without an id are dropped. A layer with no view is still registered
                    // and gets lifecycle calls. With a duplicate id, the later layer replaces the
                    // earlier one here while both views stay added.
                    if (layer != null && layerData.getId() != null) {
                        paintLayer(layer);
                        mLayers.put(layerData.getId(), layer);
                    }
                }

            }
        }
    }

    protected String getAnalyticsPath(LayerDataSource layer) {
        // A page path "home" and a layer named "Logo" give "home/Logo".
        return mPage.getAnalyticsPath() + "/" + layer.getName();
    }

    /**
     * Returns a new APLayer based on the type described by the layer.  Subclasses should
     * override if they wish to control layer creation.
     *
     * @param activity The ProjectActivity for this layout
     * @param layerData The data source to use for creating the layer
     * @return The new layer, or null if the layer type is missing or unknown
     */
    @Nullable
    protected APLayer createLayer(Context activity, LayerDataSource layerData)
    {
        APLayer ret = null;

        if (layerData != null && layerData.getType() != null) {
            String analyticsPath = getAnalyticsPath(layerData);
            ret = null;
            switch (layerData.getType())
            {
                case IMAGE:
                    ret = new APImageLayer(activity, layerData, analyticsPath, mPage.getPageId(), mLayoutStrategy);
                    break;
                case HOTSPOT:
                    ret = new APHotspotLayer(activity, layerData, analyticsPath, mPage.getPageId(), mLayoutStrategy);
                    break;
                case TEXT:
                    ret = new APTextLayer(activity, layerData, analyticsPath, mPage.getPageId(), mLayoutStrategy);
                    break;
                case RECTANGLE:
                    ret = new APRectangleLayer(activity, layerData, analyticsPath, mPage.getPageId(), mLayoutStrategy);
                    break;
                case MAPBOX:
                    ret = new APMapboxLayer(activity, layerData, analyticsPath, mPage.getPageId(), mLayoutStrategy);
                    break;
                case GOOGLEMAPS:
                    ret = new APGoogleMapsLayer(activity, layerData, analyticsPath, mPage.getPageId(), mLayoutStrategy);
                    break;
                case AUDIO:
                // AUDIO and VIDEO turn scrolling off and then deliberately fall through to EMBED,
                // since both are shown in a web view.
                case VIDEO:
                    layerData.setScrollable(false);
                    // Audio and video are shown in a web view as well
                case EMBED:
                    ret = new APWebViewLayer(activity, layerData, analyticsPath, mPage.getPageId(), mLayoutStrategy);
                    break;

                case NATIVETEXT:
                    ret = new APNativeTextLayer(activity, layerData, analyticsPath, mPage.getPageId(), mLayoutStrategy);
                    break;
                case LABEL:
                    ret = new APLabelLayer(activity, layerData, analyticsPath, mPage.getPageId(), mLayoutStrategy);
                    break;
                case BARCODE:
                    ret = new APQRScannerLayer(activity, layerData, analyticsPath, mPage.getPageId(), mLayoutStrategy);
                    break;

                case ASSETVIDEO:
                    ret = new APVideoLayer(activity, layerData, analyticsPath, mPage.getPageId(), mLayoutStrategy);
                    break;

                case ASSETAUDIO:
                    ret = new APAudioLayer(activity, layerData, analyticsPath, mPage.getPageId(), mLayoutStrategy);
                    break;

                // An unknown type returns null, and paint then skips the layer.
                default:

                    if (Log.isLoggable(TAG, Log.INFO)) {
                        Log.i(TAG, "Unknown layer type " + layerData.getType());
                    }

                    break;
            }
        }

        return ret;
    }

    /**
     * Adds the view of the given APLayer to this layout.
     * @param layer The layer logic that corresponds to the view being painted
     * @return The painted layer, or null if the layer has no view
     */
    @Nullable
    private APLayer paintLayer(@NotNull APLayer layer)
    {
        APLayer ret = null;
        View view = layer.getView();

        if (view == null)
        {
            if (Log.isLoggable(TAG, Log.DEBUG))
            {
                Log.d(TAG, "Layer with no view");
            }
        }
        else
        {
            FrameLayout.LayoutParams layoutParams = getLayerLayoutParams(mLayoutStrategy, layer.getLayerDataSource());
            // Index 0 puts each new view beneath the ones already added. The first layer in the
            // list therefore ends up drawn on top.
            this.addView(view, 0, layoutParams);
            ret = layer;
        }

        return ret;
    }

    /**
     * Returns layout parameters for the layer
     *
     * @param strategy The layout strategy to use in determining layer position
     * @param layer The layer we are returning layout params for
     * @return the layout parameters
     */
    @NotNull
    protected FrameLayout.LayoutParams getLayerLayoutParams(@NotNull LayoutStrategy strategy,
                                                          @NotNull LayerDataSource layer)
    {
        // The fullscreen flag lets the strategy place the layer under the status bar.
        LayerPosition position = strategy.getLayerPosition(Application.getInstance(), layer, isFullscreenLayout());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(position.width, position.height);
        // Only the top and left margins are set, so layers are placed from the top-left unless a
        // subclass adds a gravity.
        layoutParams.topMargin = position.top;
        layoutParams.leftMargin = position.left;
        return layoutParams;
    }

    /**
     * Reapplies layout params to a view to cause it to be re-painted
     * during a layer position change.
     * @param layerId The id of the layer to move
     */
    public void moveChild(String layerId)
    {
        APLayer layer = mLayers != null ? mLayers.get(layerId) : null;
        if (layer != null)
        {
            View view = layer.getView();
            if (view != null)
            {
                FrameLayout.LayoutParams layoutParams = getLayerLayoutParams(mLayoutStrategy, layer.getLayerDataSource());
                view.setLayoutParams(layoutParams);
                // New params alone may not move an attached view until the next layout pass, so
                // one is requested.
                view.requestLayout();
            }
        }
    }

    /**
     * Applies a change in visibility state for a layer view
     * @param layerId The id of the layer changing visibility
     */
    public void changeChildVisibility(String layerId)
    {
        APLayer layer = mLayers != null ? mLayers.get(layerId) : null;
        if (layer != null)
        {
            View view = layer.getView();
            if (view != null)
            {
                // A hidden layer is made INVISIBLE rather than GONE, so it keeps its place in the
                // layout.
                view.setVisibility(layer.getLayerDataSource().isVisible() ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Eliminate memory consumption for layers we don't need anymore
     */
    public void clearLayout()
    {
        // Release memory for layer view controllers
        if (mLayers != null)
        {
            Set<String> keys = mLayers.keySet();

            for (String key : keys)
            {
                APLayer layer = mLayers.get(key);
                layer.releaseMemory();
            }

            // Destroy layer registry
            mLayers.clear();
        }

        // Set layers to null (potentially release memory)
        mLayers = null;

        // Clear view
        removeAllViews();
        mActionHelper = null;
        mPage = null;
        mLayoutStrategy = null;
        this.mProject = null;
    }

    // - Getters

    /**
     * Gets the scale factor based on device orientation that should be used
     * to determine layer size and position
     * @return The factor to scale layer positions and sizes by
     */
    protected float getPageScale()
    {
        // Any orientation other than landscape uses the portrait scale.
        return (isLandscape() ? mPage.getLandscapeScale(): mPage.getPortraitScale());
    }


    /**
     * @return Is the device currently in portrait orientation?
     */
    protected boolean isPortrait()
    {
        return orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * @return Is the device currently in landscape orientation?
     */
    protected boolean isLandscape()
    {
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Applies the page background color
     * @param color The background color of the page
     */
    protected void setPageBackgroundColor(int color)
    {
        //subclasses are able to override setting the background color if needed
        this.setBackgroundColor(color);
    }

    /**
     * Determines if this view is fullscreen and allowed to place itself under the status bar
     * @return true if the layout is fullscreen
     */
    protected boolean isFullscreenLayout()
    {
        // By default layers never go under the status bar. ProjectMasterPageLayout overrides this.
        return false;
    }


    // - Display and Debug Methods

    /**
     * Display this view and view id
     * @return printable version of this view
     */
    @Override
    public String toString()
    {
        // Return full display string for this page layout
        return getClass().getSimpleName() +
                "{ " +
                Integer.toHexString(System.identityHashCode(this)) +
                "}" +
                (mPage != null ? " Page: " +  mPage.getPageId() : " No page set");
    }

}
