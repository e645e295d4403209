// Stand-in for the platform's com.lanvebex.enovia.changeaction.factory.XChangeActionFactory: a small working replacement, not the platform's code.
package com.lanvebex.enovia.changeaction.factory;

public class XChangeActionFactory {
    public static com.lanvebex.enovia.changeaction.factory.XChangeActionFactory CreateChangeActionFactory() { throw new UnsupportedOperationException("stand-in: XChangeActionFactory.CreateChangeActionFactory"); }
    public java.util.List<com.matrixone.apps.common.Approval> getApproversForTransition(matrix.db.Context a0, java.lang.String a1, java.lang.String a2, java.lang.String a3) { throw new UnsupportedOperationException("stand-in: XChangeActionFactory.getApproversForTransition"); }
}
