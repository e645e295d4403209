// Stand-in for the platform's com.lanvebex.vplm.xcad.family.nav.interfaces.IVPLMXCADFamilyModelRepNav: a small working replacement, not the platform's code.
package com.lanvebex.vplm.xcad.family.nav.interfaces;

public interface IVPLMXCADFamilyModelRepNav {
    java.lang.String getActiveItem(matrix.db.Context a0, java.lang.String a1) throws com.lanvebex.vplm.xcad.family.nav.utility.VPLMXCADFamilyModelerException;
    java.lang.String getFamilyModel(matrix.db.Context a0, java.lang.String a1) throws com.lanvebex.vplm.xcad.family.nav.utility.VPLMXCADFamilyModelerException;
    java.util.Set<java.lang.String> getItems(matrix.db.Context a0, java.lang.String a1) throws com.lanvebex.vplm.xcad.family.nav.utility.VPLMXCADFamilyModelerException;
}
