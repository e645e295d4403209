// Stand-in for the platform's com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreItf: a small working replacement, not the platform's code.
package com.lanvebex.iPLMDictionaryCoreItf;

public interface IPLMDictionaryCoreItf {
    com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreClassItf getClass(matrix.db.Context context, java.lang.String typeName);
}
