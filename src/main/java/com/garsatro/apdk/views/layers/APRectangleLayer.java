package com.garsatro.apdk.views.layers;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.views.strategies.LayoutStrategy;
import com.garsatro.apdk.views.strategies.MeasureOrientation;

/**
 * This layer creates a basic rectangle (or rounded rectangle) which is painted with a solid
 * color.  In addition it can be painted with a border and there may be a title on top of the shape.
 * This can be used to segment different parts of a page.  It also can be used to provide a 'race
 * track' for layers such as video layers.
 */
public class APRectangleLayer extends APLayer {

    /**
     * Construct an APRectangleLayer.
     *
     * @param context The activity in which the layer is contained
     * @param layerData The data for creating this layer
     * @param analyticsPath The analytics path of this layer
     * @param sourcePageId The id of the page which this layer appears on
     * @param layoutStrategy The approach to layout and scaling
     */
    public APRectangleLayer(Context context, LayerDataSource layerData, String analyticsPath, String sourcePageId, LayoutStrategy layoutStrategy) {
        super(context, layerData, analyticsPath, sourcePageId, layoutStrategy);
        LinearLayout layout = new LinearLayout(context);
        setView(layout);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(layerData.getBackgroundColor());
        // The border width is scaled as a horizontal measure, and that one stroke width is used on
        // all four sides.
        gradientDrawable.setStroke(layoutStrategy.scaleMeasure(layerData.getBorderWidth(),
                MeasureOrientation.HORIZONTAL), layerData.getBorderColor());
        gradientDrawable.setCornerRadius(layoutStrategy.scaleMeasure(layerData.getCornerRadius()));
        layout.setBackground(gradientDrawable);

        // Text that is null or only whitespace adds no label and leaves the layout's default
        // gravity. Text that is shown is trimmed first.
        if (layerData.getText() != null && !layerData.getText().trim().isEmpty()) {
            TextView textView = new TextView(context);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(layoutParams);
            textView.setText(layerData.getText().trim());
            textView.setTextColor(layerData.getTextColor());
            textView.setGravity(Gravity.CENTER);
            // Both gravities are set so the wrap-content label sits in the middle of the rectangle
            // and its lines are centered within it.
            layout.setGravity(Gravity.CENTER);
            layout.addView(textView);
        }
    }
}
