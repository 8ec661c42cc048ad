/*
 * Stand-in for the maker's map library (not served by any registry), which renders layers:
 * a point drawn with its own style.
 */
package org.beldelin.drawshape;

import java.awt.Color;
import java.awt.Graphics2D;

import org.locationtech.jts.awt.ShapeWriter;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.beldelin.drawshape.style.FeatureStyle;
import org.beldelin.drawshape.style.PointStyle;

public class PointShape extends GeometryDrawableShape {

    private final PointStyle style = new PointStyle(Color.BLACK, 1, Color.BLACK);

    public PointShape(double x, double y) {
        super(new GeometryFactory().createPoint(new Coordinate(x, y)));
    }

    public PointStyle getStyle() {
        return style;
    }

    @Override
    public void draw(Graphics2D g, ShapeWriter writer, FeatureStyle layerStyle) {
        super.draw(g, writer, style);
    }
}
