// Stand-in for WebObjects' com.webobjects.foundation.NSArray: an ArrayList with the
// NSArray members the Xcode project code calls.
package com.webobjects.foundation;

import java.util.ArrayList;
import java.util.Collection;

public class NSArray<E> extends ArrayList<E> {
    private static final long serialVersionUID = 1L;

    public NSArray() {
        super();
    }

    public NSArray(int capacity) {
        super(capacity);
    }

    public NSArray(Collection<? extends E> items) {
        super(items);
    }

    public int count() {
        return size();
    }
}
