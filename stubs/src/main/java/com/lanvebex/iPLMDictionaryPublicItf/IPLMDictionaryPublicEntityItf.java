// Stand-in for the platform's com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf: a small working replacement, not the platform's code.
package com.lanvebex.iPLMDictionaryPublicItf;

public interface IPLMDictionaryPublicEntityItf {
    java.lang.String getName();
    com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf getParent(matrix.db.Context context);
    java.lang.String getPublicResourceURI(matrix.db.Context context);
    boolean isOOTB(matrix.db.Context context);
}
