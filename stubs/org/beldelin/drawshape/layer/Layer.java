/*
 * Stand-in for the maker's map library (not served by any registry), which renders layers:
 * a named layer of the map, shown or hidden, with its context menu.
 */
package org.beldelin.drawshape.layer;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JPopupMenu;

import org.locationtech.jts.awt.ShapeWriter;
import org.locationtech.jts.geom.Envelope;

public abstract class Layer {

    private final String name;
    private boolean visible = true;

    protected Layer(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** the menu shown by a right click on the layer in the layer list */
    public JPopupMenu getContextMenu() {
        return new JPopupMenu(name);
    }

    /** the extent of the layer in map coordinates, null when it is empty */
    public abstract Rectangle2D getBounds();

    public abstract void draw(Graphics2D g, ShapeWriter writer);

    static Rectangle2D toRectangle(Envelope env) {
        return env.isNull() ? null : new Rectangle2D.Double(env.getMinX(), env.getMinY(), env.getWidth(), env.getHeight());
    }
}
