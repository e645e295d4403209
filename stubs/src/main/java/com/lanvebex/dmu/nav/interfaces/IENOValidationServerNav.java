// Stand-in for the platform's com.lanvebex.dmu.nav.interfaces.IENOValidationServerNav: a small working replacement, not the platform's code.
package com.lanvebex.dmu.nav.interfaces;

/** Navigation of a validation (review, highlight): the elements it holds, by kind. */
public interface IENOValidationServerNav {
    java.util.Map<java.lang.String,java.util.List<java.lang.String>> getElementsFromReview(matrix.db.Context context, java.lang.String reviewId, java.util.EnumSet types);

    /** The validation types (their type names) and the kinds of elements (the core type they derive from). */
    public static enum TYPES {
        HIGHLIGHT("Highlight"), REVIEW("Review"), REFERENCE("PLMCoreReference"), REPRESENTATION("PLMCoreRepReference"),
        CONNECTION("PLMConnection"), PORT("PLMPort");

        private final String typeName;

        TYPES(String typeName) { this.typeName = typeName; }

        @Override
        public String toString() { return typeName; }

        public static java.util.EnumSet<com.lanvebex.dmu.nav.interfaces.IENOValidationServerNav.TYPES> allReviewCnxs() { return java.util.EnumSet.of(CONNECTION); }
        public static java.util.EnumSet<com.lanvebex.dmu.nav.interfaces.IENOValidationServerNav.TYPES> allReviewRefs() { return java.util.EnumSet.of(REFERENCE); }
        public static java.util.EnumSet<com.lanvebex.dmu.nav.interfaces.IENOValidationServerNav.TYPES> allReviewRefsandReps() { return java.util.EnumSet.of(REFERENCE, REPRESENTATION); }
        public static java.util.EnumSet<com.lanvebex.dmu.nav.interfaces.IENOValidationServerNav.TYPES> allReviewRefsandRepsandCnxandPorts() { return java.util.EnumSet.of(REFERENCE, REPRESENTATION, CONNECTION, PORT); }
    }
}
