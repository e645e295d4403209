// Stand-in for the platform's com.matrixone.servlet.Framework: a small working replacement, not the platform's code.
package com.matrixone.servlet;

public class Framework {
    public static java.lang.String getFullClientSideURL(jakarta.servlet.http.HttpServletRequest a0, jakarta.servlet.http.HttpServletResponse a1, java.lang.String a2) { throw new UnsupportedOperationException("stand-in: Framework.getFullClientSideURL"); }
}
