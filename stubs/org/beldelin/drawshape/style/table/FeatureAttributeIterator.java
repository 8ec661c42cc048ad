/*
 * Stand-in for the maker's map library (not served by any registry), which renders layers:
 * the values of one attribute of the features.
 */
package org.beldelin.drawshape.style.table;

import java.util.Collection;
import java.util.Iterator;

import org.beldelin.data.feature.Feature;

public class FeatureAttributeIterator<T> implements Iterator<T> {

    private final Iterator<? extends Feature> features;
    private final String attr;

    public FeatureAttributeIterator(Collection<? extends Feature> features, String attr) {
        this.features = features.iterator();
        this.attr = attr;
    }

    @Override
    public boolean hasNext() {
        return features.hasNext();
    }

    @Override
    @SuppressWarnings("unchecked")
    public T next() {
        return (T) features.next().getAttribute(attr);
    }
}
