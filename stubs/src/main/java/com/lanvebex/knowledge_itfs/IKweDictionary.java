// Stand-in for the platform's com.lanvebex.knowledge_itfs.IKweDictionary: a small working replacement, not the platform's code.
package com.lanvebex.knowledge_itfs;

public interface IKweDictionary {
    com.lanvebex.knowledge_itfs.IKweType findType(matrix.db.Context context, java.lang.String typeName);
}
