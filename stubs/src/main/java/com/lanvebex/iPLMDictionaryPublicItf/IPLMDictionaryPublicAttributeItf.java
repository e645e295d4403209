// Stand-in for the platform's com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf: a small working replacement, not the platform's code.
package com.lanvebex.iPLMDictionaryPublicItf;

public interface IPLMDictionaryPublicAttributeItf {
    java.lang.String getFullName(matrix.db.Context context) throws matrix.util.MatrixException;
    boolean isBasicAttribute();
    boolean isLocalAttribute(matrix.db.Context context) throws matrix.util.MatrixException;
}
