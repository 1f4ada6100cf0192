package com.garsatro.apdk.views;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.models.ProjectPage;
import com.garsatro.apdk.models.enums.HorizontalPosition;
import com.garsatro.apdk.models.enums.LayerType;
import com.garsatro.apdk.models.enums.VerticalPosition;
import com.garsatro.apdk.views.layers.APLayer;
import com.garsatro.apdk.views.layers.APLayoutLayer;
import com.garsatro.apdk.views.strategies.LayoutStrategy;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Layout for a master page. LAYOUT layers become APLayoutLayer views that host the content page.
 * All other layer types are built by the base class.
 */
public class ProjectMasterPageLayout extends ProjectPageLayout
{
    private static final String TAG = "ProjectMasterPageLayout";

    protected ProjectPage mContentPage;

    public ProjectMasterPageLayout(Context context)
    {
        super(context);
    }

    /**
     * Sets the master page to paint and the content page to display under its layout.
     *
     * @param page The master page for this layout
     * @param contentPage The actual content page to display under the layout
     */
    public void setPage(ProjectPage page, ProjectPage contentPage)
    {
        // A non-master page sets nothing and paints nothing; the call only logs a warning. Any
        // earlier page and content page stay in place.
        if (page.isMasterPage())
        {
            // This must be assigned before super.setPage. That call paints the page, and
            // createLayer passes mContentPage to each layout layer.
            mContentPage = contentPage;
            super.setPage(page);
        }
        else
        {
            if (Log.isLoggable(TAG, Log.WARN))
            {
                Log.w(TAG, "Cannot create an instance of a master page layout with a non-masterpage");
            }
        }
    }

    @Override
    protected APLayer createLayer(Context context, LayerDataSource layer)
    {
        APLayer apLayer = null;

        // A null layer or a missing type yields null, and paint skips null layers.
        if (layer != null && layer.getType() != null)
        {
            String analyticsPath = getAnalyticsPath(layer);

            // Handle layout
            if (layer.getType() == com.garsatro.apdk.models.enums.LayerType.LAYOUT)
            {
                // Each layout layer gets the content page stored by setPage, or null if none was
                // given.
                apLayer = new APLayoutLayer(context, layer, analyticsPath, mPage.getPageId(), mLayoutStrategy, mContentPage);
            }
            else
            {
                apLayer = super.createLayer(context, layer);
            }
        }

        return apLayer;
    }

    /**
     * Calculate and return the correct gravity for
     * layout layer positioning
     *
     * @param layoutFrame The layer data source holding the layout position
     * @return Gravity constant
     */
    private int getLayoutGravity(LayerDataSource layoutFrame)
    {
        HorizontalPosition hp = layoutFrame.getHorizontalPosition();
        VerticalPosition vp = layoutFrame.getVerticalPosition();

        // CENTER already covers both axes, so it is kept only if no horizontal case matches. Any
        // vertical bits are then OR'd onto it.
        int gravity = Gravity.CENTER;

        switch (hp)
        {
            case LEFT:
                gravity = Gravity.START;
                break;
            case CENTER:
                gravity = Gravity.CENTER_HORIZONTAL;
                break;
            case RIGHT:
                gravity = Gravity.END;
                break;
        }

        switch (vp)
        {
            case TOP:
                // The vertical bits are OR'd onto the horizontal choice, so LEFT with BOTTOM gives
                // START | BOTTOM.
                gravity |= Gravity.TOP;
                break;
            case MIDDLE:
                gravity |= Gravity.CENTER_VERTICAL;
                break;
            case BOTTOM:
                gravity |= Gravity.BOTTOM;
                break;
        }

        return gravity;
    }

    @NotNull
    @Override
    protected FrameLayout.LayoutParams getLayerLayoutParams(@NotNull LayoutStrategy strategy,
                                                            @NotNull LayerDataSource layer)
    {
        FrameLayout.LayoutParams layoutParams = super.getLayerLayoutParams(strategy, layer);

        // Handle layout
        if (layer.getType() == com.garsatro.apdk.models.enums.LayerType.LAYOUT)
        {
            // Only layout layers get a gravity. The strategy's top and left margins still apply
            // relative to that gravity.
            layoutParams.gravity = getLayoutGravity(layer);
        }

        return layoutParams;
    }

    /**
     * Triggers a will leave page event to all of the layers
     */
    public void triggerWillLeavePage()
    {
        if (mLayers != null)
        {
            Set<String> keys = mLayers.keySet();

            for (String key : keys)
            {
                APLayer layer = mLayers.get(key);
                // This is never null, because paint registers only non-null layers.
                layer.willLeavePage();
            }
        }
    }

    /**
     * Lets the layers know they can cleanup any retained
     * views, memory or objects.
     */
    public void triggerReleaseMemory()
    {
        if (mLayers != null)
        {
            Set<String> keys = mLayers.keySet();

            for (String key : keys)
            {
                APLayer layer = mLayers.get(key);
                layer.releaseMemory();
            }

            // Once mLayers is null, every trigger method and getCurrentPage return early.
            mLayers.clear();
            mLayers = null;
            mContentPage = null;
        }
    }

    /**
     * Triggers a did enter page event to all of the layers
     */
    public void triggerDidEnterPage()
    {
        if (mLayers != null)
        {
            Set<String> keys = mLayers.keySet();

            for (String key : keys)
            {
                APLayer layer = mLayers.get(key);
                layer.didEnterPage();
            }
        }
    }

    /**
     * Triggers registerListeners to all of the layers
     */
    public void triggerRegisterListenersForLayers()
    {
        if (mLayers != null)
        {
            Set<String> keys = mLayers.keySet();

            for (String key : keys)
            {
                APLayer layer = mLayers.get(key);
                layer.registerListener(getContext());
            }
        }
    }

    /**
     * @return the current content page being displayed in any layout layers or null
     */
    @Nullable
    public ProjectPage getCurrentPage()
    {
        ProjectPage ret = null;

        if (mLayers != null)
        {
            Set<String> keys = mLayers.keySet();

            for (String key : keys)
            {
                // HashMap iteration order is not defined. With several layout layers, which one
                // answers is unspecified.
                APLayer layer = mLayers.get(key);
                if (layer instanceof APLayoutLayer)
                {
                    ret = ((APLayoutLayer) layer).getCurrentPage();
                    break;
                }
            }
        }

        return ret;
    }

    @Override
    protected boolean isFullscreenLayout()
    {
        // True when the current orientation shows the status bar. An orientation that is neither
        // portrait nor landscape gives false.
        return ((isLandscape() && mPage.isLandscapeShowStatusBar())
                || (isPortrait() && mPage.isPortraitShowStatusBar()));
    }

}
