// Stand-in for the platform's com.lanvebex.vplm.xcad.family.nav.utility.XCADFamilyNavProvider: a small working replacement, not the platform's code.
package com.lanvebex.vplm.xcad.family.nav.utility;

import com.lanvebex.vplm.xcad.family.nav.interfaces.IVPLMXCADFamilyModelRepNav;

/** Hands out the family navigation implementation of a version ("v1": the product's class, loaded by name). */
public class XCADFamilyNavProvider {

    static final String V1 = "com.lanvebex.vplm.xcad.family.nav.impl.v1.VPLMXCADFamilyModelRepNav";

    public static com.lanvebex.vplm.xcad.family.nav.interfaces.IVPLMXCADFamilyModelRepNav getXCADFamilyModelRepNav(java.lang.String version) {
        if (!"v1".equalsIgnoreCase(version)) throw new IllegalArgumentException("No XCAD family navigation " + version);
        try {
            return (IVPLMXCADFamilyModelRepNav) Class.forName(V1).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("XCAD family navigation " + V1 + " not loadable", e);
        }
    }
}
