package com.garsatro.apdk.views.layers;

import android.content.Context;
import android.view.View;

import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.views.strategies.LayoutStrategy;

/**
 * An invisible tappable area: the gestures on it run the layer's actions.
 */
public class APHotspotLayer extends APLayer {

    /**
     * Construct an APHotspotLayer.
     *
     * @param context The activity in which the layer is contained
     * @param layerData The data for creating this layer
     * @param analyticsPath The analytics path of this layer
     * @param sourcePageId The id of the page which this layer appears on
     * @param layoutStrategy The approach to layout and scaling
     */
    public APHotspotLayer(Context context, LayerDataSource layerData, String analyticsPath, String sourcePageId, LayoutStrategy layoutStrategy) {
        super(context, layerData, analyticsPath, sourcePageId, layoutStrategy);
        // A plain View draws nothing. setView attaches the action helper to its touches when the
        // layer has actions; with none, the hotspot does nothing.
        setView(new View(context));
    }
}
