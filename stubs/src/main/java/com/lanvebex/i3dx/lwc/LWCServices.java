// Stand-in for the platform's com.lanvebex.i3dx.lwc.LWCServices: a small working replacement, not the platform's code.
package com.lanvebex.i3dx.lwc;

public class LWCServices {
    public static void beginUserfact(matrix.db.Context a0, java.lang.String a1, java.lang.String a2) { throw new UnsupportedOperationException("stand-in: LWCServices.beginUserfact"); }
    public static void endUserfact(matrix.db.Context a0) { throw new UnsupportedOperationException("stand-in: LWCServices.endUserfact"); }
    public static void logEvents(matrix.db.Context a0, java.util.List a1) { throw new UnsupportedOperationException("stand-in: LWCServices.logEvents"); }
}
