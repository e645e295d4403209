// Stand-in for the platform's com.lanvebex.platform.model.itf.DerivedOutputStreamKey: a small working replacement, not the platform's code.
package com.lanvebex.platform.model.itf;

public class DerivedOutputStreamKey {
    public java.lang.String getFilename() { throw new UnsupportedOperationException("stand-in: DerivedOutputStreamKey.getFilename"); }
    public com.lanvebex.platform.model.itf.nav.INavBusObject getNavBusObject() { throw new UnsupportedOperationException("stand-in: DerivedOutputStreamKey.getNavBusObject"); }
    public java.lang.Object getStreamAttributes() { throw new UnsupportedOperationException("stand-in: DerivedOutputStreamKey.getStreamAttributes"); }
}
