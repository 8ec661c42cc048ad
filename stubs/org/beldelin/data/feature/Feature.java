/*
 * Stand-in for the feature interface of the maker's data library (not served by any registry):
 * a spatial unit with an id, a geometry and named attributes.
 */
package org.beldelin.data.feature;

import java.util.List;

import org.locationtech.jts.geom.Geometry;

public interface Feature {

    Object getId();

    Geometry getGeometry();

    /** the value of the attribute, or null when the feature has no such attribute */
    Object getAttribute(String name);

    List<String> getAttributeNames();
}
