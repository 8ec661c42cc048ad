/*
 * Stand-in for the maker's map library (not served by any registry), which renders layers:
 * how a geometry is filled, outlined and labelled, with plain colours or with colours taken from
 * a feature's attributes through colour ramps.
 */
package org.beldelin.drawshape.style;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import org.locationtech.jts.awt.ShapeWriter;
import org.locationtech.jts.geom.Geometry;
import org.beldelin.data.feature.Feature;
import org.beldelin.drawshape.style.table.ColorRamp;
import org.beldelin.drawshape.style.table.StrokeRamp;

public class FeatureStyle {

    Color fill, contour;
    float width = 1;
    String fillAttr, contourAttr, labelAttr;
    ColorRamp fillRamp, contourRamp;

    /** plain colours; a null fill is not filled */
    public FeatureStyle(Color fill, Color contour, float width) {
        this.fill = fill;
        this.contour = contour;
        this.width = width;
    }

    /** colours of each feature's attribute through the ramps */
    public FeatureStyle(String fillAttr, ColorRamp fillRamp, String contourAttr, ColorRamp contourRamp) {
        this.fillAttr = fillAttr;
        this.fillRamp = fillRamp;
        this.contourAttr = contourAttr;
        this.contourRamp = contourRamp;
    }

    /** the same, with the label attribute drawn as text; strokes keep the style's width */
    public FeatureStyle(String fillAttr, ColorRamp fillRamp, String contourAttr, ColorRamp contourRamp,
            String strokeAttr, StrokeRamp strokeRamp, String labelAttr) {
        this(fillAttr, fillRamp, contourAttr, contourRamp);
        this.labelAttr = labelAttr;
    }

    /** copies the given style */
    public void setStyle(FeatureStyle style) {
        fill = style.fill;
        contour = style.contour;
        width = style.width;
        fillAttr = style.fillAttr;
        contourAttr = style.contourAttr;
        labelAttr = style.labelAttr;
        fillRamp = style.fillRamp;
        contourRamp = style.contourRamp;
    }

    /** draws geom, with the attributes of f (null for a plain geometry) */
    public void draw(Graphics2D g, ShapeWriter writer, Geometry geom, Feature f) {
        Shape shape = writer.toShape(geom);
        Color fillColor = color(fill, fillRamp, fillAttr, f);
        if (fillColor != null && geom.getDimension() != 1) {
            g.setColor(fillColor);
            g.fill(shape);
        }
        Color contourColor = color(contour, contourRamp, contourAttr, f);
        if (contourColor != null) {
            g.setColor(contourColor);
            g.setStroke(new BasicStroke(width));
            g.draw(shape);
        }
        if (labelAttr != null && f != null && f.getAttribute(labelAttr) != null) {
            Rectangle2D r = writer.toShape(geom.getCentroid()).getBounds2D();
            g.setColor(Color.BLACK);
            g.drawString(f.getAttribute(labelAttr).toString(), (float) r.getMaxX(), (float) r.getCenterY());
        }
    }

    private static Color color(Color plain, ColorRamp ramp, String attr, Feature f) {
        if (ramp == null)
            return plain;
        return ramp.getColor(attr == null || f == null ? null : f.getAttribute(attr));
    }
}
