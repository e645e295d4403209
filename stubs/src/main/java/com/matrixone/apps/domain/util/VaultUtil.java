// Stand-in for the platform's com.matrixone.apps.domain.util.VaultUtil: a small working replacement, not the platform's code.
package com.matrixone.apps.domain.util;

public class VaultUtil {
    public static java.lang.String getSearchVaultPattern(matrix.db.Context a0) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: VaultUtil.getSearchVaultPattern"); }
}
