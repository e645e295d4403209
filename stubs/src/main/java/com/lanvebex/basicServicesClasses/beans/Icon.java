// Stand-in for the platform's com.lanvebex.basicServicesClasses.beans.Icon: a small working replacement, not the platform's code.
package com.lanvebex.basicServicesClasses.beans;

/** The icon of a type: relative URLs of its small and large images. */
public class Icon {

    private final String small;
    private final String large;

    public Icon(String small, String large) {
        this.small = small;
        this.large = large;
    }

    public java.lang.String getSmall() {
        return small;
    }

    public java.lang.String getSmallUrl(java.lang.String baseUrl) {
        return (baseUrl == null ? "" : baseUrl) + small;
    }

    public java.lang.String getLargeUrl(java.lang.String baseUrl) {
        return (baseUrl == null ? "" : baseUrl) + large;
    }
}
