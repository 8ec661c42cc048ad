/*
 * Stand-in for the feature class of the maker's data library (not served by any registry):
 * a feature holding its id, geometry, attribute names and values.
 */
package org.beldelin.data.feature;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Geometry;

public class DefaultFeature implements Feature {

    private final Object id;
    private Geometry geometry;
    private final List<String> attrNames;
    private final List<Object> attrValues;

    /** copies the id, the geometry, the attribute names and values of f */
    public DefaultFeature(Feature f) {
        this(f.getId(), f.getGeometry(), f.getAttributeNames(), values(f));
    }

    public DefaultFeature(Object id, Geometry geom, List<String> attrNames, List<?> attrValues) {
        this.id = id;
        this.geometry = geom;
        this.attrNames = new ArrayList<>(attrNames);
        this.attrValues = new ArrayList<>(attrValues);
    }

    private static List<Object> values(Feature f) {
        List<Object> values = new ArrayList<>();
        for (String name : f.getAttributeNames())
            values.add(f.getAttribute(name));
        return values;
    }

    @Override
    public Object getId() {
        return id;
    }

    @Override
    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geom) {
        geometry = geom;
    }

    @Override
    public Object getAttribute(String name) {
        int i = attrNames.indexOf(name);
        return i < 0 ? null : attrValues.get(i);
    }

    @Override
    public List<String> getAttributeNames() {
        return attrNames;
    }
}
