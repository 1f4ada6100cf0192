package com.garsatro.apdk.views.layers;

import android.content.Context;
import android.widget.TextView;

import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.views.strategies.LayoutStrategy;

/**
 * A layer showing its text as plain text in the layer's text colour.
 */
public class APLabelLayer extends APLayer {

    /**
     * Construct an APLabelLayer.
     *
     * @param context The activity in which the layer is contained
     * @param layerData The data for creating this layer
     * @param analyticsPath The analytics path of this layer
     * @param sourcePageId The id of the page which this layer appears on
     * @param layoutStrategy The approach to layout and scaling
     */
    public APLabelLayer(Context context, LayerDataSource layerData, String analyticsPath, String sourcePageId, LayoutStrategy layoutStrategy) {
        super(context, layerData, analyticsPath, sourcePageId, layoutStrategy);
        TextView textView = new TextView(context);
        // The text is shown as given, not parsed.
        textView.setText(layerData.getText());
        textView.setTextColor(layerData.getTextColor());
        // setView comes last, so the visibility and any action touch listener apply to the
        // finished view.
        setView(textView);
    }
}
