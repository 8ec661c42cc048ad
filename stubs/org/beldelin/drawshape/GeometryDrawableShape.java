/*
 * Stand-in for the maker's map library (not served by any registry), which renders layers:
 * a geometry to draw.
 */
package org.beldelin.drawshape;

import java.awt.Graphics2D;

import org.locationtech.jts.awt.ShapeWriter;
import org.locationtech.jts.geom.Geometry;
import org.beldelin.drawshape.style.FeatureStyle;

public class GeometryDrawableShape implements DrawableShape {

    private final Geometry geometry;

    public GeometryDrawableShape(Geometry geometry) {
        this.geometry = geometry;
    }

    @Override
    public Geometry getGeometry() {
        return geometry;
    }

    @Override
    public void draw(Graphics2D g, ShapeWriter writer, FeatureStyle style) {
        style.draw(g, writer, geometry, null);
    }
}
