// Stand-in for the platform's com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf: a small working replacement, not the platform's code.
package com.lanvebex.iPLMDictionaryPublicItf;

public interface IPLMDictionaryPublicInterfaceItf extends com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf {
    com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf getAttribute(matrix.db.Context context, java.lang.String attributeName) throws matrix.util.MatrixException;
    java.lang.String getPackageName(matrix.db.Context context);
}
