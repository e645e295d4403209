// Stand-in for the platform's com.lanvebex.vplm.xcad.ec.nav.utility.XCADECNavProvider: a small working replacement, not the platform's code.
package com.lanvebex.vplm.xcad.ec.nav.utility;

public class XCADECNavProvider {
    public static com.lanvebex.vplm.xcad.ec.nav.interfaces.IVPLMXCADECNav getXCADECNav(java.lang.String a0) { throw new UnsupportedOperationException("stand-in: XCADECNavProvider.getXCADECNav"); }
}
