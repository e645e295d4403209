// Stand-in for the platform's com.lanvebex.knowledge_itfs.IPLMKweFactoryWithBLs: a small working replacement, not the platform's code.
package com.lanvebex.knowledge_itfs;

public interface IPLMKweFactoryWithBLs {
    void initializeProxyWithBusinessLogic(matrix.db.Context a0, java.util.Map a1, com.lanvebex.knowledge_itfs.IKweInstance a2);
}
