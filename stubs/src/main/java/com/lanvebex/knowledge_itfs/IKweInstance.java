// Stand-in for the platform's com.lanvebex.knowledge_itfs.IKweInstance: a small working replacement, not the platform's code.
package com.lanvebex.knowledge_itfs;

public interface IKweInstance {
    com.lanvebex.knowledge_itfs.IKweType getType();
    com.lanvebex.knowledge_itfs.IKweValue getValue(matrix.db.Context a0, java.lang.String a1);
    void setValue(matrix.db.Context a0, java.lang.String a1, com.lanvebex.knowledge_itfs.IKweValue a2);
}
