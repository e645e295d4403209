// Stand-in for the platform's com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreClassItf: a small working replacement, not the platform's code.
package com.lanvebex.iPLMDictionaryCoreItf;

public interface IPLMDictionaryCoreClassItf extends com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreEntityItf {
    java.lang.String getPropertyValue(matrix.db.Context context, java.lang.String property);
}
