/*
 * Serializable pointer from one repository object to another, listed in an Object's references
 * array. Its four strings are set once through the four-argument constructor. There are no
 * setters, and the empty constructor leaves all of them null.
 */
package com.dalnonex.common.repository.webservice;

import java.io.Serializable;

/** A reference from one repository object to another, given by type, path, name and version. */
public class Reference implements Serializable {
    private static final long serialVersionUID = 1L;

    private String type;
    private String path;
    private String name;
    private String version;

    public Reference() {
    }

    public Reference(String type, String path, String name, String version) {
        this.type = type;
        this.path = path;
        this.name = name;
        this.version = version;
    }

    public String getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
