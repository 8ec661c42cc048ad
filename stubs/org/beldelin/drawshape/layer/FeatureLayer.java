/*
 * Stand-in for the maker's map library (not served by any registry), which renders layers:
 * a layer of features drawn with a style that may read their attributes.
 */
package org.beldelin.drawshape.layer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;

import org.locationtech.jts.awt.ShapeWriter;
import org.locationtech.jts.geom.Envelope;
import org.beldelin.data.feature.Feature;
import org.beldelin.drawshape.style.FeatureStyle;

public class FeatureLayer extends Layer {

    private final Collection<? extends Feature> features;
    private final FeatureStyle style;

    public FeatureLayer(String name, Collection<? extends Feature> features) {
        this(name, features, new FeatureStyle(Color.ORANGE, Color.BLACK, 1));
    }

    public FeatureLayer(String name, Collection<? extends Feature> features, FeatureStyle style) {
        super(name);
        this.features = features;
        this.style = style;
    }

    public Collection<? extends Feature> getFeatures() {
        return features;
    }

    /** the stand-in's view draws no legend of a layer's style, so there is nothing to switch */
    public void setDrawLegend(boolean drawLegend) {
    }

    @Override
    public Rectangle2D getBounds() {
        Envelope env = new Envelope();
        for (Feature f : features)
            env.expandToInclude(f.getGeometry().getEnvelopeInternal());
        return toRectangle(env);
    }

    @Override
    public void draw(Graphics2D g, ShapeWriter writer) {
        for (Feature f : features)
            style.draw(g, writer, f.getGeometry(), f);
    }
}
