/*
 * Holds a caller's name and number, reports changes to property listeners, and orders callers by
 * name and number joined into one string.
 */
package com.evleren.panel.lib.pbx.model;

import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import org.codehaus.jackson.annotate.JsonIgnore;

public class CallerId extends ModelObject implements Comparable<CallerId> {

    private String name;

    private String number;

    @JsonIgnore
    private CallSegment parent;

    private static final long serialVersionUID = 1L;

    public CallerId() {
    }

    /**
     * Both values are turned from null into ""; the no-arg constructor leaves them null, which is
     * why compareTo still guards against null.
     */
    public CallerId(String name, String number) {
        this.name = (name == null ? "" : name);
        this.number = (number == null ? "" : number);
    }

    public String getName() {
        return name;
    }

    /**
     * The parameter is normalized first; because arguments are evaluated left to right, the old
     * value is read before the assignment stores the new one.
     */
    public void setName(String name) {
        name = (name == null ? "" : name);
        getPropertyChangeSupport().firePropertyChange("name",
                this.name,
                this.name = name);
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        number = (number == null ? "" : number);
        getPropertyChangeSupport().firePropertyChange("number",
                this.number,
                this.number = number);
    }

    public CallSegment getParent() {
        return parent;
    }

    public void setParent(CallSegment parent) {
        getPropertyChangeSupport().firePropertyChange("parent",
                this.parent,
                this.parent = parent);
    }

    @Override
    public String toString() {
        return "CallerId [name=" + name + ", number=" + number + "]";
    }

    /**
     * Joins name and number with no separator, so ("Al","12") and ("A","l12") both give "Al12" and
     * compare equal.
     */
    @Override
    public int compareTo(CallerId o) {
        String firstKey = (getName() == null ? "" : getName())
                + (getNumber() == null ? "" : getNumber());
        String secondKey = (o.getName() == null ? "" : o.getName())
                + (o.getNumber() == null ? "" : o.getNumber());
        return firstKey.compareTo(secondKey);
    }

}
