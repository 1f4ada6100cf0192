/*
 * Contract for turning a layer's dp geometry into pixel positions, and for scaling single measures
 * with an orientation-dependent factor.
 */
package com.garsatro.apdk.views.strategies;

import android.content.Context;

import com.garsatro.apdk.models.LayerDataSource;

public interface LayoutStrategy {

    LayerPosition getLayerPosition(Context context, LayerDataSource dataSource, boolean fullscreen);

    int scaleMeasure(Number dpMeasure, MeasureOrientation orientation);

    int scaleMeasure(Number dpMeasure);

    float getScale(MeasureOrientation orientation);
}
