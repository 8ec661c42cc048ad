/*
 * Stand-in for the maker's map library (not served by any registry), which renders layers:
 * a layer of shapes drawn with one style.
 */
package org.beldelin.drawshape.layer;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.locationtech.jts.awt.ShapeWriter;
import org.locationtech.jts.geom.Envelope;
import org.beldelin.drawshape.DrawableShape;
import org.beldelin.drawshape.style.FeatureStyle;

public class DefaultLayer extends Layer {

    private final Collection<? extends DrawableShape> shapes;
    private final FeatureStyle style;

    public DefaultLayer(String name, Collection<? extends DrawableShape> shapes, FeatureStyle style) {
        super(name);
        this.shapes = shapes;
        this.style = style;
    }

    public List<? extends DrawableShape> getDrawableShapes() {
        return new ArrayList<>(shapes);
    }

    public FeatureStyle getStyle() {
        return style;
    }

    @Override
    public Rectangle2D getBounds() {
        Envelope env = new Envelope();
        for (DrawableShape s : getDrawableShapes())
            env.expandToInclude(s.getGeometry().getEnvelopeInternal());
        return toRectangle(env);
    }

    @Override
    public void draw(Graphics2D g, ShapeWriter writer) {
        for (DrawableShape s : getDrawableShapes())
            s.draw(g, writer, getStyle());
    }
}
