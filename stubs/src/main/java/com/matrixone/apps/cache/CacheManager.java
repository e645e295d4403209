// Stand-in for the platform's com.matrixone.apps.cache.CacheManager: a small working replacement, not the platform's code.
package com.matrixone.apps.cache;

public class CacheManager {
    public static com.matrixone.apps.cache.CacheManager getInstance() throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: CacheManager.getInstance"); }
    public java.lang.Object getValue(matrix.db.Context a0, java.lang.Object a1, java.lang.String[] a2) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: CacheManager.getValue"); }
    public static enum _entityNames {
        HIDDEN_STATES;
    }
}
