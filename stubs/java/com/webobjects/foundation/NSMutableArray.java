// Stand-in for WebObjects' com.webobjects.foundation.NSMutableArray: the array class that
// NSPropertyListSerialization.propertyListFromString builds.
package com.webobjects.foundation;

public class NSMutableArray<E> extends NSArray<E> {
    private static final long serialVersionUID = 1L;

    public NSMutableArray() {
        super();
    }

    public NSMutableArray(int capacity) {
        super(capacity);
    }
}
