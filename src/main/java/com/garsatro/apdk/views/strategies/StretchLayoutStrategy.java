/*
 * Scales layer geometry by separate horizontal and vertical ratios of the device size to a
 * reference device size, times the display density, so layouts stretch to fit screens of another
 * aspect ratio. The ratios and the density are fixed once, in the constructor. getLayerPosition
 * sends x and width through the horizontal factor and y and height through the vertical one.
 * Unlike the legacy strategy, it ignores the fullscreen flag.
 */
package com.garsatro.apdk.views.strategies;

import android.content.Context;

import com.garsatro.apdk.Application;
import com.garsatro.apdk.models.DeviceType;
import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.networking.GarsaTroAPI;

public class StretchLayoutStrategy implements LayoutStrategy {

    private float scaleX;
    private float scaleY;
    private float density;

    public StretchLayoutStrategy() {
        DeviceType deviceType = GarsaTroAPI.getInstance().getDeviceType();
        // Float division, e.g. a 1080 device width against a 720 reference gives 1.5; a zero
        // reference width gives infinity, or NaN if both are zero.
        scaleX = (float) deviceType.getDeviceWidth() / (float) deviceType.getRefDeviceWidth();
        scaleY = (float) deviceType.getDeviceHeight() / (float) deviceType.getRefDeviceHeight();
        // Density comes from the application's own display metrics, not from the device type.
        density = Application.getInstance().getResources().getDisplayMetrics().density;
    }

    @Override
    public LayerPosition getLayerPosition(Context context, LayerDataSource dataSource, boolean fullscreen) {
        LayerPosition dims = new LayerPosition();

        dims.left = scaleMeasure(dataSource.getX(), MeasureOrientation.HORIZONTAL);
        dims.top = scaleMeasure(dataSource.getY(), MeasureOrientation.VERTICAL);

        dims.width = scaleMeasure(dataSource.getWidth(), MeasureOrientation.HORIZONTAL);
        dims.height = scaleMeasure(dataSource.getHeight(), MeasureOrientation.VERTICAL);

        return dims;
    }

    public int scaleMeasure(Number measure, MeasureOrientation orientation) {
        // Example: 20 dp at density 2 with a scaleX of 1.5, measured horizontally, gives round(60)
        // = 60 px.
        return Math.round(measure.floatValue() * density * getScale(orientation));
    }

    public int scaleMeasure(Number dpMeasure) {
        return scaleMeasure(dpMeasure, MeasureOrientation.NEUTRAL);
    }

    public float getScale(MeasureOrientation orientation) {
        if(orientation == MeasureOrientation.HORIZONTAL) {
            return scaleX;
        } else if(orientation == MeasureOrientation.VERTICAL) {
            return scaleY;
        } else {
            // NEUTRAL averages both axes, e.g. scaleX 1.5 and scaleY 1.25 give 1.375.
            return (scaleX + scaleY) / 2.0f;
        }
    }
}
