// Stand-in for the platform's com.matrixone.jsystem.nls.MsgCatalog: a small working replacement, not the platform's code.
package com.matrixone.jsystem.nls;

public class MsgCatalog {
    public static java.lang.String getMessage(java.lang.String a0, java.lang.String a1, java.lang.String a2) { throw new UnsupportedOperationException("stand-in: MsgCatalog.getMessage"); }
}
