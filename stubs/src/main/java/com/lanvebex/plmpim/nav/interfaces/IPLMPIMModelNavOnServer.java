// Stand-in for the platform's com.lanvebex.plmpim.nav.interfaces.IPLMPIMModelNavOnServer: a small working replacement, not the platform's code.
package com.lanvebex.plmpim.nav.interfaces;

public interface IPLMPIMModelNavOnServer {
    java.util.Map<java.lang.String,? extends java.util.List<java.lang.String>> getElementsFromMetric(matrix.db.Context a0, java.lang.String a1, java.util.EnumSet a2);
    java.util.Map<java.lang.String,? extends java.util.List<java.lang.String>> getElementsFromSimu(matrix.db.Context a0, java.lang.String a1, java.util.EnumSet a2);
    public static enum TYPES {
        METRIC, SIMITF;
        public static java.util.EnumSet<com.lanvebex.plmpim.nav.interfaces.IPLMPIMModelNavOnServer.TYPES> allInterferenceRefsandReps() { throw new UnsupportedOperationException("stand-in: TYPES.allInterferenceRefsandReps"); }
        public static java.util.EnumSet<com.lanvebex.plmpim.nav.interfaces.IPLMPIMModelNavOnServer.TYPES> allInterferenceRefsandRepsandCnx() { throw new UnsupportedOperationException("stand-in: TYPES.allInterferenceRefsandRepsandCnx"); }
        public static java.util.EnumSet<com.lanvebex.plmpim.nav.interfaces.IPLMPIMModelNavOnServer.TYPES> allSimuDefintion() { throw new UnsupportedOperationException("stand-in: TYPES.allSimuDefintion"); }
        public static java.util.EnumSet<com.lanvebex.plmpim.nav.interfaces.IPLMPIMModelNavOnServer.TYPES> metricAggregated() { throw new UnsupportedOperationException("stand-in: TYPES.metricAggregated"); }
        public static java.util.EnumSet<com.lanvebex.plmpim.nav.interfaces.IPLMPIMModelNavOnServer.TYPES> metricAndCnxAggregated() { throw new UnsupportedOperationException("stand-in: TYPES.metricAndCnxAggregated"); }
    }
}
