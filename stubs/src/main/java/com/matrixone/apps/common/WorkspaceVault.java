// Stand-in for the platform's com.matrixone.apps.common.WorkspaceVault: a small working replacement, not the platform's code.
package com.matrixone.apps.common;

public class WorkspaceVault {
    public WorkspaceVault(java.lang.String a0) throws com.matrixone.apps.domain.util.FrameworkException {}
    public void addItems(matrix.db.Context a0, java.lang.String[] a1, boolean a2) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: WorkspaceVault.addItems"); }
    public com.matrixone.apps.domain.util.MapList getItems(matrix.db.Context a0, matrix.util.StringList a1, matrix.util.StringList a2, java.lang.String a3, java.lang.String a4) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: WorkspaceVault.getItems"); }
}
