// Stand-in for the platform's com.lanvebex.platform.model.Oxid: a small working replacement, not the platform's code.
package com.lanvebex.platform.model;

/** The identifier of an object or connection of the store: its physical id and its type. */
public class Oxid {

    private final String physicalid;
    private final String type;

    public Oxid(String physicalid, String type) {
        this.physicalid = physicalid;
        this.type = type;
    }

    public java.lang.String getPhysicalid() {
        return physicalid;
    }

    public java.lang.String getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Oxid && ((Oxid) o).physicalid.equals(physicalid);
    }

    @Override
    public int hashCode() {
        return physicalid.hashCode();
    }

    @Override
    public String toString() {
        return type + " " + physicalid;
    }
}
