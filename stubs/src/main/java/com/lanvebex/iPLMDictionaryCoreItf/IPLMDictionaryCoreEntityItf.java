// Stand-in for the platform's com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreEntityItf: a small working replacement, not the platform's code.
package com.lanvebex.iPLMDictionaryCoreItf;

public interface IPLMDictionaryCoreEntityItf {
    java.lang.String getName();
    com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreEntityItf getParent(matrix.db.Context context);
    boolean isKindOf(matrix.db.Context context, java.lang.String type);
}
