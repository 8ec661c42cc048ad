/*
 * Stand-in for the collection class of the maker's common library (not served by any registry):
 * a map whose values are lists.
 */
package org.beldelin.common.collection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HashMapList<K, V> extends HashMap<K, List<V>> {

    /** adds value to the list of key, creating the list when the key is new */
    public void putValue(K key, V value) {
        computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }
}
