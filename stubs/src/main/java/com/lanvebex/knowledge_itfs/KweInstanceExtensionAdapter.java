// Stand-in for the platform's com.lanvebex.knowledge_itfs.KweInstanceExtensionAdapter: a small working replacement, not the platform's code.
package com.lanvebex.knowledge_itfs;

/** Base of the instance extensions: the public calls hand on to the protected *Internal methods. */
public class KweInstanceExtensionAdapter implements com.lanvebex.knowledge_itfs.IKweInstanceExtension {
    public KweInstanceExtensionAdapter() {}

    public com.lanvebex.knowledge_itfs.IKweValue getValue(java.lang.Object realObject, java.lang.String attributeName) { return getValueInternal(realObject, attributeName); }

    public com.lanvebex.knowledge_itfs.IKweType[] listSupportedTypes() {
        IKweType[] a = listSupportedTypesInternal();
        return a == null ? new IKweType[0] : a;
    }

    protected com.lanvebex.knowledge_itfs.IKweValue getValueInternal(java.lang.Object realObject, java.lang.String attributeName) { return null; }

    protected com.lanvebex.knowledge_itfs.IKweType[] listSupportedTypesInternal() { return new IKweType[0]; }
}
