/*
 * Stand-in for the maker's map library (not served by any registry), which renders layers:
 * a layer made of layers, the first one drawn on top.
 */
package org.beldelin.drawshape.layer;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.awt.ShapeWriter;

public abstract class GroupLayer extends Layer {

    protected final List<Layer> layers = new ArrayList<>();

    protected GroupLayer(String name) {
        super(name);
    }

    public List<Layer> getLayers() {
        return layers;
    }

    @Override
    public Rectangle2D getBounds() {
        Rectangle2D bounds = null;
        for (Layer l : layers) {
            Rectangle2D r = l.getBounds();
            if (bounds == null)
                bounds = r;
            else if (r != null)
                bounds = bounds.createUnion(r);
        }
        return bounds;
    }

    @Override
    public void draw(Graphics2D g, ShapeWriter writer) {
        for (int i = layers.size() - 1; i >= 0; i--)
            if (layers.get(i).isVisible())
                layers.get(i).draw(g, writer);
    }
}
