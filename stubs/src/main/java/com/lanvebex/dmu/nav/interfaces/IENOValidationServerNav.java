// Stand-in for the platform's com.lanvebex.dmu.nav.interfaces.IENOValidationServerNav: a small working replacement, not the platform's code.
package com.lanvebex.dmu.nav.interfaces;

public interface IENOValidationServerNav {
    java.util.Map<java.lang.String,java.util.List<java.lang.String>> getElementsFromReview(matrix.db.Context a0, java.lang.String a1, java.util.EnumSet a2);
    public static enum TYPES {
        HIGHLIGHT, REVIEW;
        public static java.util.EnumSet<com.lanvebex.dmu.nav.interfaces.IENOValidationServerNav.TYPES> allReviewCnxs() { throw new UnsupportedOperationException("stand-in: TYPES.allReviewCnxs"); }
        public static java.util.EnumSet<com.lanvebex.dmu.nav.interfaces.IENOValidationServerNav.TYPES> allReviewRefs() { throw new UnsupportedOperationException("stand-in: TYPES.allReviewRefs"); }
        public static java.util.EnumSet<com.lanvebex.dmu.nav.interfaces.IENOValidationServerNav.TYPES> allReviewRefsandReps() { throw new UnsupportedOperationException("stand-in: TYPES.allReviewRefsandReps"); }
        public static java.util.EnumSet<com.lanvebex.dmu.nav.interfaces.IENOValidationServerNav.TYPES> allReviewRefsandRepsandCnxandPorts() { throw new UnsupportedOperationException("stand-in: TYPES.allReviewRefsandRepsandCnxandPorts"); }
    }
}
