// Stand-in for the platform's com.lanvebex.vplm.xcad.nav.utility.XCADNavProvider: a small working replacement, not the platform's code.
package com.lanvebex.vplm.xcad.nav.utility;

public class XCADNavProvider {
    public static com.lanvebex.vplm.xcad.nav.interfaces.IVPLMXCADDependencyLinkNav getXCADDependencyLinkNav(java.lang.String a0) { throw new UnsupportedOperationException("stand-in: XCADNavProvider.getXCADDependencyLinkNav"); }
}
