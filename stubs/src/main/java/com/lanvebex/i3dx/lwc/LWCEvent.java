// Stand-in for the platform's com.lanvebex.i3dx.lwc.LWCEvent: a small working replacement, not the platform's code.
package com.lanvebex.i3dx.lwc;

public class LWCEvent {
    public LWCEvent(java.lang.String a0, boolean a1, java.lang.String a2, java.lang.String a3) {}
    public LWCEvent(java.lang.String a0, java.lang.String a1, java.lang.String a2, java.lang.String a3, boolean a4, java.lang.String a5, java.lang.String a6) {}
    public void setDerivedFromId(java.lang.String a0) { throw new UnsupportedOperationException("stand-in: LWCEvent.setDerivedFromId"); }
    public void setOperationData(java.util.Map a0) { throw new UnsupportedOperationException("stand-in: LWCEvent.setOperationData"); }
}
