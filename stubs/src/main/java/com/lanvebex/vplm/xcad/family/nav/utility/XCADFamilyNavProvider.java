// Stand-in for the platform's com.lanvebex.vplm.xcad.family.nav.utility.XCADFamilyNavProvider: a small working replacement, not the platform's code.
package com.lanvebex.vplm.xcad.family.nav.utility;

public class XCADFamilyNavProvider {
    public static com.lanvebex.vplm.xcad.family.nav.interfaces.IVPLMXCADFamilyModelRepNav getXCADFamilyModelRepNav(java.lang.String a0) { throw new UnsupportedOperationException("stand-in: XCADFamilyNavProvider.getXCADFamilyModelRepNav"); }
}
