// Stand-in for the platform's com.lanvebex.knowledge_itfs.IKweType: a small working replacement, not the platform's code.
package com.lanvebex.knowledge_itfs;

public interface IKweType {
    java.lang.String getName();
    boolean isaKindOf(java.lang.String typeName);
}
