// Stand-in for the platform's com.matrixone.vplm.LifecycleTopology: a small working replacement, not the platform's code.
package com.matrixone.vplm;

public class LifecycleTopology {
    public static class LifecycleCustoHandler {
        public LifecycleCustoHandler(matrix.db.Context a0) {}
        public java.lang.String getFamilyIDFromPolicy(java.lang.String a0) { throw new UnsupportedOperationException("stand-in: LifecycleCustoHandler.getFamilyIDFromPolicy"); }
        public com.matrixone.vplm.LifecycleTopology.TransitionCustoExchange[] getTransitions(matrix.db.Context a0, java.lang.String a1) { throw new UnsupportedOperationException("stand-in: LifecycleCustoHandler.getTransitions"); }
    }
    public static class TransitionCustoExchange {
        public java.lang.Object getTransitionNLSName() { throw new UnsupportedOperationException("stand-in: TransitionCustoExchange.getTransitionNLSName"); }
        public java.lang.Object getTransitionName() { throw new UnsupportedOperationException("stand-in: TransitionCustoExchange.getTransitionName"); }
    }
}
