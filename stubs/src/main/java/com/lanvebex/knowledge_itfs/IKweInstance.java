// Stand-in for the platform's com.lanvebex.knowledge_itfs.IKweInstance: a small working replacement, not the platform's code.
package com.lanvebex.knowledge_itfs;

public interface IKweInstance {
    com.lanvebex.knowledge_itfs.IKweType getType();
    com.lanvebex.knowledge_itfs.IKweValue getValue(matrix.db.Context context, java.lang.String name);
    void setValue(matrix.db.Context context, java.lang.String name, com.lanvebex.knowledge_itfs.IKweValue value);
}
