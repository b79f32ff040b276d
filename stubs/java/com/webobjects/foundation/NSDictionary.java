// Stand-in for WebObjects' com.webobjects.foundation.NSDictionary: a LinkedHashMap (keys keep
// the order of the parsed file) with the NSDictionary members the Xcode project code calls.
package com.webobjects.foundation;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class NSDictionary<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    public NSDictionary() {
        super();
    }

    public NSDictionary(int capacity) {
        super(capacity);
    }

    /** A copy of the entries; the values are the same objects. */
    public HashMap<K, V> hashMap() {
        return new HashMap<K, V>(this);
    }

    public V objectForKey(Object key) {
        return get(key);
    }

    /** The keys in the dictionary's order. */
    public NSArray<K> allKeys() {
        return new NSArray<K>(keySet());
    }
}
