/*
 * Holds the array that RepositoryService.getListWithAuthentication returns, stored and returned as
 * given; the empty constructor leaves it null.
 */
package com.dalnonex.common.repository.webservice;

import java.io.Serializable;

/** The result of a list call. */
public class ObjectSet implements Serializable {
    private static final long serialVersionUID = 1L;

    private Object[] objects;

    public ObjectSet() {
    }

    public ObjectSet(Object[] objects) {
        this.objects = objects;
    }

    public Object[] getObjects() {
        return objects;
    }
}
