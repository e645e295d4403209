// Stand-in for the platform's com.lanvebex.knowledge_itfs.IKweBRServices: a small working replacement, not the platform's code.
package com.lanvebex.knowledge_itfs;

public interface IKweBRServices {
    int executeComputationService(matrix.db.Context a0, java.lang.String a1, com.lanvebex.knowledge_itfs.IKweInstance a2, com.lanvebex.knowledge_itfs.IKweInstance a3);
    com.lanvebex.knowledge_itfs.IKweInstance generateContext(matrix.db.Context a0, java.lang.String a1, java.lang.String a2, java.lang.String a3, java.lang.String a4, java.lang.String a5, java.lang.String a6);
    com.lanvebex.knowledge_itfs.KweErrorMessage_IMPLIED getLastErrorMessage();
    int hasOpening(matrix.db.Context a0, java.lang.String a1, com.lanvebex.knowledge_itfs.IKweType a2, com.lanvebex.knowledge_itfs.IKweInstance a3);
}
