/*
 * Selects which axis scale factor a measure uses; NEUTRAL stands for no single axis.
 */
package com.garsatro.apdk.views.strategies;

public enum MeasureOrientation {

    HORIZONTAL,
    VERTICAL,
    NEUTRAL
}
