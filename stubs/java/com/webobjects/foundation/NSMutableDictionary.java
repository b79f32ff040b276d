// Stand-in for WebObjects' com.webobjects.foundation.NSMutableDictionary: the dictionary class
// that NSPropertyListSerialization.propertyListFromString builds.
package com.webobjects.foundation;

public class NSMutableDictionary<K, V> extends NSDictionary<K, V> {
    private static final long serialVersionUID = 1L;

    public NSMutableDictionary() {
        super();
    }

    public NSMutableDictionary(int capacity) {
        super(capacity);
    }

    public void setObjectForKey(V value, K key) {
        put(key, value);
    }
}
