/*
 * Stand-in for the maker's map library (not served by any registry), which renders layers:
 * a layer of one geometry, one shape per component.
 */
package org.beldelin.drawshape.layer;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Geometry;
import org.beldelin.drawshape.GeometryDrawableShape;
import org.beldelin.drawshape.style.FeatureStyle;

public class GeometryLayer extends DefaultLayer {

    public GeometryLayer(String name, Geometry geom, FeatureStyle style) {
        super(name, components(geom), style);
    }

    private static List<GeometryDrawableShape> components(Geometry geom) {
        List<GeometryDrawableShape> shapes = new ArrayList<>();
        for (int i = 0; i < geom.getNumGeometries(); i++)
            shapes.add(new GeometryDrawableShape(geom.getGeometryN(i)));
        return shapes;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<GeometryDrawableShape> getDrawableShapes() {
        return (List<GeometryDrawableShape>) super.getDrawableShapes();
    }
}
