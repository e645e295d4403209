// Stand-in for the platform's com.lanvebex.attributesmngt.rest.v1.ENOAttributesGenerator: a small working replacement, not the platform's code.
package com.lanvebex.attributesmngt.rest.v1;

public class ENOAttributesGenerator {
    public static com.lanvebex.attributesmngt.JsonObjectMaker getAttributesToDisplay(matrix.db.Context a0, java.util.ArrayList a1, java.util.ArrayList a2, java.util.List a3, com.lanvebex.attributesmngt.models.ReadAttributesOptions a4, boolean a5) { throw new UnsupportedOperationException("stand-in: ENOAttributesGenerator.getAttributesToDisplay"); }
}
