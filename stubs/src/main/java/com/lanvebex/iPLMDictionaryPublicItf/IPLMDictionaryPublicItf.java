// Stand-in for the platform's com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf: a small working replacement, not the platform's code.
package com.lanvebex.iPLMDictionaryPublicItf;

public interface IPLMDictionaryPublicItf {
    com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf getClass(matrix.db.Context context, java.lang.String typeName) throws matrix.util.MatrixException;
    com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf getInterface(matrix.db.Context context, java.lang.String interfaceName) throws matrix.util.MatrixException;
}
