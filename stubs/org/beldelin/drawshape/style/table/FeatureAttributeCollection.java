/*
 * Stand-in for the maker's map library (not served by any registry), which renders layers:
 * the values of one attribute of the features, as a collection.
 */
package org.beldelin.drawshape.style.table;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

import org.beldelin.data.feature.Feature;

public class FeatureAttributeCollection<T> extends AbstractCollection<T> {

    private final Collection<? extends Feature> features;
    private final String attr;

    public FeatureAttributeCollection(Collection<? extends Feature> features, String attr) {
        this.features = features;
        this.attr = attr;
    }

    @Override
    public Iterator<T> iterator() {
        return new FeatureAttributeIterator<>(features, attr);
    }

    @Override
    public int size() {
        return features.size();
    }
}
