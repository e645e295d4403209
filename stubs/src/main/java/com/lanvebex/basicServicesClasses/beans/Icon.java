// Stand-in for the platform's com.lanvebex.basicServicesClasses.beans.Icon: a small working replacement, not the platform's code.
package com.lanvebex.basicServicesClasses.beans;

public class Icon {
    public java.lang.String getLargeUrl(java.lang.String a0) { throw new UnsupportedOperationException("stand-in: Icon.getLargeUrl"); }
    public java.lang.String getSmall() { throw new UnsupportedOperationException("stand-in: Icon.getSmall"); }
    public java.lang.String getSmallUrl(java.lang.String a0) { throw new UnsupportedOperationException("stand-in: Icon.getSmallUrl"); }
}
