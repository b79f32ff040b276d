/*
 * Serializable name/value pair carried in an Object's attributes array. It has no setters, so
 * values come from the two-argument constructor, and the empty constructor leaves both null.
 */
package com.dalnonex.common.repository.webservice;

import java.io.Serializable;

/** A name/value attribute of a repository object. */
public class Attribute implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String value;

    public Attribute() {
    }

    public Attribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
