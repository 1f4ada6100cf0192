/*
 * Converts a layer's dp geometry into pixels by multiplying each value by the device density and
 * one uniform scale set by callers, so orientation has no effect. getLayerPosition builds all four
 * values through scaleMeasure. In fullscreen mode it also moves the top up by a fixed 24 dp.
 */
package com.garsatro.apdk.views.strategies;

import android.content.Context;
import android.util.TypedValue;

import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.networking.GarsaTroAPI;

public class LegacyLayoutStrategy implements LayoutStrategy {

    private float density;
    /**
     * Stays 0 until setScale is called, so every scaled measure is 0 before then.
     */
    private float scale;

    public LegacyLayoutStrategy() {
        density = GarsaTroAPI.getInstance().getDeviceType().getDensity();
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    @Override
    public LayerPosition getLayerPosition(Context context, LayerDataSource dataSource, boolean fullscreen) {
        LayerPosition dims = new LayerPosition();

        dims.width = scaleMeasure(dataSource.getWidth(), MeasureOrientation.HORIZONTAL);
        dims.height = scaleMeasure(dataSource.getHeight(), MeasureOrientation.VERTICAL);
        dims.left = scaleMeasure(dataSource.getX(), MeasureOrientation.HORIZONTAL);
        dims.top = scaleMeasure(dataSource.getY(), MeasureOrientation.VERTICAL);

        if (fullscreen) {
            // The 24 dp is converted with the context's display metrics, e.g. 72 px at density 3,
            // and subtracting it can make top negative.
            int statusBar = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, context.getResources().getDisplayMetrics());
            dims.top -= statusBar;
        }

        return dims;
    }

    @Override
    public int scaleMeasure(Number dpMeasure, MeasureOrientation orientation) {
        // Orientation is ignored; e.g. 10 dp at density 2 and scale 1.5 gives round(30) = 30 px.
        return Math.round(dpMeasure.floatValue() * density * scale);
    }

    public int scaleMeasure(Number dpMeasure) {
        return scaleMeasure(dpMeasure, MeasureOrientation.NEUTRAL);
    }

    @Override
    public float getScale(MeasureOrientation orientation) {
        // Returns the same value for every orientation.
        return scale;
    }
}
