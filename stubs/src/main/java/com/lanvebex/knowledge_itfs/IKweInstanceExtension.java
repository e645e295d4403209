// Stand-in for the platform's com.lanvebex.knowledge_itfs.IKweInstanceExtension: a small working replacement, not the platform's code.
package com.lanvebex.knowledge_itfs;

public interface IKweInstanceExtension {
    com.lanvebex.knowledge_itfs.IKweValue getValue(java.lang.Object object, java.lang.String attributeName);
    com.lanvebex.knowledge_itfs.IKweType[] listSupportedTypes();
}
