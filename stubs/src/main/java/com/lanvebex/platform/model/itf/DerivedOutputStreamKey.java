// Stand-in for the platform's com.lanvebex.platform.model.itf.DerivedOutputStreamKey: a small working replacement, not the platform's code.
package com.lanvebex.platform.model.itf;

/** The key of a derived output stream: its object, file name and attributes. */
public class DerivedOutputStreamKey {

    private final com.lanvebex.platform.model.itf.nav.INavBusObject navBusObject;
    private final String filename;
    private final java.util.Set<DerivedOutputAttribute> attributes;

    public DerivedOutputStreamKey(com.lanvebex.platform.model.itf.nav.INavBusObject navBusObject, String filename, java.util.Set<DerivedOutputAttribute> attributes) {
        this.navBusObject = navBusObject;
        this.filename = filename;
        this.attributes = attributes;
    }

    public java.lang.String getFilename() {
        return filename;
    }

    public com.lanvebex.platform.model.itf.nav.INavBusObject getNavBusObject() {
        return navBusObject;
    }

    public java.lang.Object getStreamAttributes() {
        return attributes;
    }
}
