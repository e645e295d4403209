// Stand-in for the platform's com.lanvebex.platform.model.product.itf.IPrdXCADOpenServices: a small working replacement, not the platform's code.
package com.lanvebex.platform.model.product.itf;

public interface IPrdXCADOpenServices {
    java.util.List<com.lanvebex.platform.model.itf.nav.INavBusTree> createNavBusTreeListFromPidLists(matrix.db.Context context, java.util.List physicalIds);
    com.lanvebex.platform.model.itf.nav.INavBusTree expandXCADProductStructure(matrix.db.Context context, java.util.List roots, java.lang.Object filter, int depth);
    java.util.HashMap<com.lanvebex.platform.model.itf.nav.INavBusObject,java.util.HashMap<java.lang.String,java.lang.Object>> getXCADAuthoringFileMD5AndFilename(matrix.db.Context context, java.util.Map representations);
}
