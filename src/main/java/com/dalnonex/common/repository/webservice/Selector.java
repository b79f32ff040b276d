/*
 * Filter passed to RepositoryService.getListWithAuthentication, where each field starts null and
 * null matches anything. Set only the fields to match on: a selector with only objectType set
 * picks every object of that type.
 */
package com.dalnonex.common.repository.webservice;

import java.io.Serializable;

/** Chooses repository objects for a list call; a null field matches anything. */
public class Selector implements Serializable {
    private static final long serialVersionUID = 1L;

    private String objectType;
    private String objectName;
    private String path;

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
