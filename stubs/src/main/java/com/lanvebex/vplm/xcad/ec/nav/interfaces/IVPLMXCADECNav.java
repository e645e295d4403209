// Stand-in for the platform's com.lanvebex.vplm.xcad.ec.nav.interfaces.IVPLMXCADECNav: a small working replacement, not the platform's code.
package com.lanvebex.vplm.xcad.ec.nav.interfaces;

public interface IVPLMXCADECNav {
    java.util.Map<java.lang.String,java.util.List<java.lang.String>> GetECsFromProducts(matrix.db.Context context, java.util.List<java.lang.String> productIds) throws com.lanvebex.vplm.xcad.ec.nav.utility.VPLMXCADECException;
    java.util.Map<java.lang.String,java.util.List<java.lang.String>> GetProductsFromECs(matrix.db.Context context, java.util.List<java.lang.String> ecIds) throws com.lanvebex.vplm.xcad.ec.nav.utility.VPLMXCADECException;
    java.util.Map<java.lang.String,java.lang.Boolean> isEC(matrix.db.Context context, java.util.List<java.lang.String> connectorIds) throws com.lanvebex.vplm.xcad.ec.nav.utility.VPLMXCADECException;
}
