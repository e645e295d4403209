// Stand-in for the platform's com.matrixone.apps.domain.util.VaultUtil: a small working replacement, not the platform's code.
package com.matrixone.apps.domain.util;

import java.util.LinkedHashSet;
import java.util.Set;

import matrix.db.Context;
import standin.Store;

public class VaultUtil {
    /** The vaults to search: the store's vault and every vault its objects are in, comma separated. */
    public static String getSearchVaultPattern(Context context) throws FrameworkException {
        Store s = Store.get();
        Set<String> vaults = new LinkedHashSet<>();
        vaults.add(s.vault);
        for (Store.Obj o : s.objects()) {
            if (o.vault != null && !o.vault.isEmpty()) {
                vaults.add(o.vault);
            }
        }
        return String.join(",", vaults);
    }
}
