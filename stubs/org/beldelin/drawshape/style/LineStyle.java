/*
 * Stand-in for the maker's map library (not served by any registry), which renders layers:
 * an outline with no fill.
 */
package org.beldelin.drawshape.style;

import java.awt.Color;

public class LineStyle extends FeatureStyle {

    public LineStyle(Color color) {
        this(color, 1);
    }

    public LineStyle(Color color, float width) {
        super(null, color, width);
    }
}
