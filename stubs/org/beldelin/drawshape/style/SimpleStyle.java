/*
 * Stand-in for the maker's map library (not served by any registry), which renders layers:
 * a filled and outlined style.
 */
package org.beldelin.drawshape.style;

import java.awt.Color;

public class SimpleStyle extends FeatureStyle {

    public SimpleStyle(Color fill, float width, Color contour) {
        super(fill, contour, width);
    }
}
