// Stand-in for the platform's com.lanvebex.knowledge_itfs.IKweValueFactory: a small working replacement, not the platform's code.
package com.lanvebex.knowledge_itfs;

public interface IKweValueFactory {
    com.lanvebex.knowledge_itfs.IKweValue createBoolean(matrix.db.Context context, boolean value);
    com.lanvebex.knowledge_itfs.IKweValue createString(matrix.db.Context context, java.lang.String value);
    com.lanvebex.knowledge_itfs.IKweValue createValueFromInstance(matrix.db.Context context, com.lanvebex.knowledge_itfs.IKweInstance instance);
}
