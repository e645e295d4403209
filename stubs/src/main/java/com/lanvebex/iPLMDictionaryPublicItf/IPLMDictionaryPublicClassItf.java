// Stand-in for the platform's com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf: a small working replacement, not the platform's code.
package com.lanvebex.iPLMDictionaryPublicItf;

public interface IPLMDictionaryPublicClassItf extends com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf {
    com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf getAttribute(matrix.db.Context context, java.lang.String attribute) throws matrix.util.MatrixException;
    java.lang.String getCoreType(matrix.db.Context context);
    java.lang.String getNLSValue(matrix.db.Context context);
    java.lang.String getPackageName(matrix.db.Context context);
    java.lang.String getPropertyValue(matrix.db.Context context, java.lang.String property, boolean inherited);
    boolean isKindOf(matrix.db.Context context, java.lang.String type) throws matrix.util.MatrixException;
}
