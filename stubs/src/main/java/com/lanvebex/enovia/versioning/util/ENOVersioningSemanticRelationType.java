// Stand-in for the platform's com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType: a small working replacement, not the platform's code.
package com.lanvebex.enovia.versioning.util;

public class ENOVersioningSemanticRelationType {
    public static final com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType DERIVATIVE = new ENOVersioningSemanticRelationType();
    public static final java.lang.Object DUPLICATE = null;
    public static final com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType EVOLUTION = new ENOVersioningSemanticRelationType();
    public static final com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType FIX = new ENOVersioningSemanticRelationType();
    public static final com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType INTEGRATE = new ENOVersioningSemanticRelationType();
    public static final com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType LAST = new ENOVersioningSemanticRelationType();
    public static final com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType MINOR = new ENOVersioningSemanticRelationType();
    public static final java.lang.Object PSTUDY = null;
    public static final com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType SPINOFF = new ENOVersioningSemanticRelationType();
    public static final java.lang.Object SPLIT = null;
    public static final com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType STUDY = new ENOVersioningSemanticRelationType();
    public static java.lang.String convertSemanticVersionTypeToString(com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType a0) { throw new UnsupportedOperationException("stand-in: ENOVersioningSemanticRelationType.convertSemanticVersionTypeToString"); }
    public static com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType convertStringToSemanticVersionType(java.lang.String a0) { throw new UnsupportedOperationException("stand-in: ENOVersioningSemanticRelationType.convertStringToSemanticVersionType"); }
}
