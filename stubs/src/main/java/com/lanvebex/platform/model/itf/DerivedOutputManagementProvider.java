// Stand-in for the platform's com.lanvebex.platform.model.itf.DerivedOutputManagementProvider: a small working replacement, not the platform's code.
package com.lanvebex.platform.model.itf;

public class DerivedOutputManagementProvider {
    public static com.lanvebex.platform.model.itf.IDerivedOutputManagement getDerivedOutputManagement() { throw new UnsupportedOperationException("stand-in: DerivedOutputManagementProvider.getDerivedOutputManagement"); }
}
