/*
 * Stand-in for the maker's map library (not served by any registry), which renders layers:
 * what a layer hands the view to draw.
 */
package org.beldelin.drawshape;

import java.awt.Graphics2D;

import org.locationtech.jts.awt.ShapeWriter;
import org.locationtech.jts.geom.Geometry;
import org.beldelin.drawshape.style.FeatureStyle;

public interface DrawableShape {

    Geometry getGeometry();

    /** draws the shape, with the style of its layer */
    void draw(Graphics2D g, ShapeWriter writer, FeatureStyle style);
}
