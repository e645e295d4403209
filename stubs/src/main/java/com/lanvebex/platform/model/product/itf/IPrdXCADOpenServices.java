// Stand-in for the platform's com.lanvebex.platform.model.product.itf.IPrdXCADOpenServices: a small working replacement, not the platform's code.
package com.lanvebex.platform.model.product.itf;

public interface IPrdXCADOpenServices {
    java.util.List<com.lanvebex.platform.model.itf.nav.INavBusTree> createNavBusTreeListFromPidLists(matrix.db.Context a0, java.util.List a1);
    com.lanvebex.platform.model.itf.nav.INavBusTree expandXCADProductStructure(matrix.db.Context a0, java.util.List a1, java.lang.Object a2, int a3);
    java.util.HashMap<com.lanvebex.platform.model.itf.nav.INavBusObject,java.util.HashMap<java.lang.String,java.lang.Object>> getXCADAuthoringFileMD5AndFilename(matrix.db.Context a0, java.util.Map a1);
}
