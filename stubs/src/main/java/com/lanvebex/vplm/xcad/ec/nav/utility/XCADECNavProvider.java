// Stand-in for the platform's com.lanvebex.vplm.xcad.ec.nav.utility.XCADECNavProvider: a small working replacement, not the platform's code.
package com.lanvebex.vplm.xcad.ec.nav.utility;

import com.lanvebex.vplm.xcad.ec.nav.interfaces.IVPLMXCADECNav;

/** Hands out the navigation implementation of a version ("v1": the product's class, loaded by name). */
public class XCADECNavProvider {

    static final String V1 = "com.lanvebex.vplm.xcad.ec.nav.impl.v1.VPLMXCADECNav";

    public static com.lanvebex.vplm.xcad.ec.nav.interfaces.IVPLMXCADECNav getXCADECNav(java.lang.String version) {
        if (!"v1".equalsIgnoreCase(version)) throw new IllegalArgumentException("No XCAD EC navigation " + version);
        try {
            return (IVPLMXCADECNav) Class.forName(V1).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("XCAD EC navigation " + V1 + " not loadable", e);
        }
    }
}
