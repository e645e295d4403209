// Stand-in for the platform's com.lanvebex.knowledge_itfs.IPLMKweFactoryWithBLs: a small working replacement, not the platform's code.
package com.lanvebex.knowledge_itfs;

public interface IPLMKweFactoryWithBLs {
    void initializeProxyWithBusinessLogic(matrix.db.Context context, java.util.Map values, com.lanvebex.knowledge_itfs.IKweInstance instance);
}
