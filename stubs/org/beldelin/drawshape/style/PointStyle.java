/*
 * Stand-in for the maker's map library (not served by any registry), which renders layers:
 * the style of points.
 */
package org.beldelin.drawshape.style;

import java.awt.Color;

public class PointStyle extends FeatureStyle {

    public PointStyle(Color fill, float width, Color contour) {
        super(fill, contour, width);
    }
}
