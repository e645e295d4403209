// Stand-in for the platform's com.lanvebex.knowledge_itfs.IKweBRServices: a small working replacement, not the platform's code.
package com.lanvebex.knowledge_itfs;

public interface IKweBRServices {
    int executeComputationService(matrix.db.Context context, java.lang.String scope, com.lanvebex.knowledge_itfs.IKweInstance target, com.lanvebex.knowledge_itfs.IKweInstance ruleContext);
    com.lanvebex.knowledge_itfs.IKweInstance generateContext(matrix.db.Context context, java.lang.String operationId, java.lang.String scope, java.lang.String user, java.lang.String role, java.lang.String project, java.lang.String organization);
    com.lanvebex.knowledge_itfs.KweErrorMessage_IMPLIED getLastErrorMessage();
    int hasOpening(matrix.db.Context context, java.lang.String opening, com.lanvebex.knowledge_itfs.IKweType type, com.lanvebex.knowledge_itfs.IKweInstance ruleContext);
}
