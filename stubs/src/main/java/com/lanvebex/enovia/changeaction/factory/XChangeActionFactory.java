// Stand-in for the platform's com.lanvebex.enovia.changeaction.factory.XChangeActionFactory: a small working replacement, not the platform's code.
package com.lanvebex.enovia.changeaction.factory;

/** Change and Route: the store holds no change actions, so a transition has no approvers from it. */
public class XChangeActionFactory {

    public static com.lanvebex.enovia.changeaction.factory.XChangeActionFactory CreateChangeActionFactory() {
        return new XChangeActionFactory();
    }

    public java.util.List<com.matrixone.apps.common.Approval> getApproversForTransition(matrix.db.Context context, java.lang.String objectId, java.lang.String fromState, java.lang.String toState) {
        return new java.util.ArrayList<>();
    }
}
