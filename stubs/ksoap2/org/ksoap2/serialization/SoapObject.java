/*
 * Stand-in for the part of the ksoap2 library that Mporaba calls; no registry here serves the
 * library. See README.md.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;

/**
 * An XML element with a namespace and name, whose properties are its child elements in order:
 * a nested SoapObject, or the text of a leaf element.
 */
public class SoapObject {
    final String namespace;
    final String name;
    final ArrayList<String> names = new ArrayList<String>();
    final ArrayList<Object> values = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }

    /** The first property of that name, or null when there is none. */
    public Object getProperty(String name) {
        int i = names.indexOf(name);
        // An unknown name gives null in this stub, unlike ksoap2, whose getProperty throws a
        // RuntimeException.
        return i < 0 ? null : values.get(i);
    }

    public Object getProperty(int index) {
        return values.get(index);
    }

    public int getPropertyCount() {
        return values.size();
    }
}
