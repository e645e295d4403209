// Stand-in for the platform's com.lanvebex.knowledge_itfs.IKweValueFactory: a small working replacement, not the platform's code.
package com.lanvebex.knowledge_itfs;

public interface IKweValueFactory {
    com.lanvebex.knowledge_itfs.IKweValue createBoolean(matrix.db.Context a0, boolean a1);
    com.lanvebex.knowledge_itfs.IKweValue createString(matrix.db.Context a0, java.lang.String a1);
    com.lanvebex.knowledge_itfs.IKweValue createValueFromInstance(matrix.db.Context a0, com.lanvebex.knowledge_itfs.IKweInstance a1);
}
