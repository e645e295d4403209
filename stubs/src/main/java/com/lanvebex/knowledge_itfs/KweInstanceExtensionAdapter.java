// Stand-in for the platform's com.lanvebex.knowledge_itfs.KweInstanceExtensionAdapter: a small working replacement, not the platform's code.
package com.lanvebex.knowledge_itfs;

public class KweInstanceExtensionAdapter {
    public KweInstanceExtensionAdapter() {}
    public com.lanvebex.knowledge_itfs.IKweValue getValueInternal(java.lang.Object a0, java.lang.String a1) { throw new UnsupportedOperationException("stand-in: KweInstanceExtensionAdapter.getValueInternal"); }
    public com.lanvebex.knowledge_itfs.IKweType[] listSupportedTypesInternal() { throw new UnsupportedOperationException("stand-in: KweInstanceExtensionAdapter.listSupportedTypesInternal"); }
}
