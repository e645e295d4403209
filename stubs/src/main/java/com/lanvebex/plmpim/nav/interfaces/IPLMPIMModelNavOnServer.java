// Stand-in for the platform's com.lanvebex.plmpim.nav.interfaces.IPLMPIMModelNavOnServer: a small working replacement, not the platform's code.
package com.lanvebex.plmpim.nav.interfaces;

/** Navigation of simulation objects (interference simulations, metrics): the elements they hold, by kind. */
public interface IPLMPIMModelNavOnServer {
    java.util.Map<java.lang.String,? extends java.util.List<java.lang.String>> getElementsFromMetric(matrix.db.Context context, java.lang.String metricId, java.util.EnumSet kinds);
    java.util.Map<java.lang.String,? extends java.util.List<java.lang.String>> getElementsFromSimu(matrix.db.Context context, java.lang.String simulationId, java.util.EnumSet kinds);

    /**
     * The simulation types (type names "SIMITF", "METRIC") and the kinds of elements (the core type they
     * derive from).
     */
    public static enum TYPES {
        METRIC("METRIC"), SIMITF("SIMITF"), REFERENCE("PLMCoreReference"), REPRESENTATION("PLMCoreRepReference"),
        CONNECTION("PLMConnection"), PORT("PLMPort");

        private final String typeName;

        TYPES(String typeName) { this.typeName = typeName; }

        @Override
        public String toString() { return typeName; }

        public static java.util.EnumSet<com.lanvebex.plmpim.nav.interfaces.IPLMPIMModelNavOnServer.TYPES> allInterferenceRefsandReps() { return java.util.EnumSet.of(REFERENCE, REPRESENTATION); }
        public static java.util.EnumSet<com.lanvebex.plmpim.nav.interfaces.IPLMPIMModelNavOnServer.TYPES> allInterferenceRefsandRepsandCnx() { return java.util.EnumSet.of(REFERENCE, REPRESENTATION, CONNECTION); }
        public static java.util.EnumSet<com.lanvebex.plmpim.nav.interfaces.IPLMPIMModelNavOnServer.TYPES> allSimuDefintion() { return java.util.EnumSet.of(REFERENCE, REPRESENTATION, CONNECTION, PORT); }
        public static java.util.EnumSet<com.lanvebex.plmpim.nav.interfaces.IPLMPIMModelNavOnServer.TYPES> metricAggregated() { return java.util.EnumSet.of(REFERENCE, REPRESENTATION); }
        public static java.util.EnumSet<com.lanvebex.plmpim.nav.interfaces.IPLMPIMModelNavOnServer.TYPES> metricAndCnxAggregated() { return java.util.EnumSet.of(REFERENCE, REPRESENTATION, CONNECTION); }
    }
}
