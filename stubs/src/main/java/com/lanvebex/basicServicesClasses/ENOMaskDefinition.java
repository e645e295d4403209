// Stand-in for the platform's com.lanvebex.basicServicesClasses.ENOMaskDefinition: a small working replacement, not the platform's code.
package com.lanvebex.basicServicesClasses;

public class ENOMaskDefinition {
    public ENOMaskDefinition(matrix.db.Context a0) {}
    public void addDescription(matrix.db.Context a0, java.lang.String a1, java.lang.String a2, java.lang.Object a3, com.lanvebex.basicServicesClasses.ENOMaskOptions a4) { throw new UnsupportedOperationException("stand-in: ENOMaskDefinition.addDescription"); }
}
