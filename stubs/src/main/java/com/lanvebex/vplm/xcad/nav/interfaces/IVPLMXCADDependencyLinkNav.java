// Stand-in for the platform's com.lanvebex.vplm.xcad.nav.interfaces.IVPLMXCADDependencyLinkNav: a small working replacement, not the platform's code.
package com.lanvebex.vplm.xcad.nav.interfaces;

public interface IVPLMXCADDependencyLinkNav {
    java.util.Map<java.lang.String,java.util.Map<java.lang.String,java.util.Map<java.lang.String,java.lang.String>>> getPointedObjectsBulk(matrix.db.Context context, java.util.List physicalIds, java.lang.String cadTool, java.lang.String linkRole);
}
