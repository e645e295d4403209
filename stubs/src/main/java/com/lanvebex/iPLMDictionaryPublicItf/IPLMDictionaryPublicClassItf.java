// Stand-in for the platform's com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf: a small working replacement, not the platform's code.
package com.lanvebex.iPLMDictionaryPublicItf;

public interface IPLMDictionaryPublicClassItf extends com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf {
    com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf getAttribute(matrix.db.Context a0, java.lang.String a1) throws matrix.util.MatrixException;
    java.lang.String getCoreType(matrix.db.Context a0);
    java.lang.String getNLSValue(matrix.db.Context a0);
    java.lang.String getPackageName(matrix.db.Context a0);
    java.lang.String getPropertyValue(matrix.db.Context a0, java.lang.String a1, boolean a2);
    boolean isKindOf(matrix.db.Context a0, java.lang.String a1) throws matrix.util.MatrixException;
}
