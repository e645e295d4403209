// Stand-in for the platform's com.lanvebex.vplm.xcad.family.nav.interfaces.IVPLMXCADFamilyModelRepNav: a small working replacement, not the platform's code.
package com.lanvebex.vplm.xcad.family.nav.interfaces;

public interface IVPLMXCADFamilyModelRepNav {
    java.lang.String getActiveItem(matrix.db.Context context, java.lang.String objectPid) throws com.lanvebex.vplm.xcad.family.nav.utility.VPLMXCADFamilyModelerException;
    java.lang.String getFamilyModel(matrix.db.Context context, java.lang.String objectPid) throws com.lanvebex.vplm.xcad.family.nav.utility.VPLMXCADFamilyModelerException;
    java.util.Set<java.lang.String> getItems(matrix.db.Context context, java.lang.String objectPid) throws com.lanvebex.vplm.xcad.family.nav.utility.VPLMXCADFamilyModelerException;
}
