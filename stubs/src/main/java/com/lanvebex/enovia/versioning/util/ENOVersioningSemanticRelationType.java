// Stand-in for the platform's com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType: a small working replacement, not the platform's code.
package com.lanvebex.enovia.versioning.util;

import java.util.List;

/** The meaning of a link from a version to one of its ancestors; its code is the string form. */
public final class ENOVersioningSemanticRelationType {

    public static final ENOVersioningSemanticRelationType EVOLUTION = new ENOVersioningSemanticRelationType("E");
    public static final ENOVersioningSemanticRelationType LAST = new ENOVersioningSemanticRelationType("LAST");
    public static final ENOVersioningSemanticRelationType MINOR = new ENOVersioningSemanticRelationType("MINOR");
    public static final ENOVersioningSemanticRelationType STUDY = new ENOVersioningSemanticRelationType("S");
    public static final ENOVersioningSemanticRelationType FIX = new ENOVersioningSemanticRelationType("F");
    public static final ENOVersioningSemanticRelationType DERIVATIVE = new ENOVersioningSemanticRelationType("D");
    public static final ENOVersioningSemanticRelationType INTEGRATE = new ENOVersioningSemanticRelationType("I");
    public static final ENOVersioningSemanticRelationType SPINOFF = new ENOVersioningSemanticRelationType("SPINOFF");
    public static final ENOVersioningSemanticRelationType DUPLICATE = new ENOVersioningSemanticRelationType("DUPLICATE");
    public static final ENOVersioningSemanticRelationType PSTUDY = new ENOVersioningSemanticRelationType("PSTUDY");
    public static final ENOVersioningSemanticRelationType SPLIT = new ENOVersioningSemanticRelationType("SPLIT");

    private static final List<ENOVersioningSemanticRelationType> ALL =
            List.of(EVOLUTION, LAST, MINOR, STUDY, FIX, DERIVATIVE, INTEGRATE, SPINOFF, DUPLICATE, PSTUDY, SPLIT);

    private final String code;

    private ENOVersioningSemanticRelationType(String code) {
        this.code = code;
    }

    public static java.lang.String convertSemanticVersionTypeToString(com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType type) {
        return type == null ? "" : type.code;
    }

    /** The type of a code; null for an unknown code. */
    public static com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType convertStringToSemanticVersionType(java.lang.String code) {
        for (ENOVersioningSemanticRelationType t : ALL) if (t.code.equalsIgnoreCase(code)) return t;
        return null;
    }

    @Override
    public String toString() {
        return code;
    }
}
