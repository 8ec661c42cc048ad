/*
 * Stand-in for the maker's map library (not served by any registry), which renders layers:
 * a group layer that layers are added to.
 */
package org.beldelin.drawshape.layer;

public class DefaultGroupLayer extends GroupLayer {

    public DefaultGroupLayer(String name) {
        super(name);
    }

    /** the flag of the map library (how the group shows in its list) is not used by the stand-in */
    public DefaultGroupLayer(String name, boolean flag) {
        this(name);
    }

    /** adds the layer on top */
    public void addLayerFirst(Layer layer) {
        layers.add(0, layer);
    }

    /** adds the layer below the others */
    public void addLayerLast(Layer layer) {
        layers.add(layer);
    }
}
