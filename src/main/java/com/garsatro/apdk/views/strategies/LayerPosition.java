/*
 * Plain serializable holder for a layer's scaled pixel left, top, width and height.
 */
package com.garsatro.apdk.views.strategies;

import java.io.Serializable;

public class LayerPosition implements Serializable {

    public int left;
    public int top;
    public int width;
    public int height;

}
