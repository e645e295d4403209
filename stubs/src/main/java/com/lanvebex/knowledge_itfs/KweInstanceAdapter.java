// Stand-in for the platform's com.lanvebex.knowledge_itfs.KweInstanceAdapter: a small working replacement, not the platform's code.
package com.lanvebex.knowledge_itfs;

public abstract class KweInstanceAdapter implements com.lanvebex.knowledge_itfs.IKweInstance {
    public KweInstanceAdapter() {}
    public com.lanvebex.knowledge_itfs.IKweType getType() { return getTypeInternal(); }
    public com.lanvebex.knowledge_itfs.IKweValue getValue(matrix.db.Context a0, java.lang.String a1) { return getValueInternal(getRealObject(), a1); }
    public void setValue(matrix.db.Context a0, java.lang.String a1, com.lanvebex.knowledge_itfs.IKweValue a2) { throw new UnsupportedOperationException("stand-in: KweInstanceAdapter.setValue"); }
    public java.util.List<com.lanvebex.knowledge_itfs.IKweInstanceExtension> getExtensions() { throw new UnsupportedOperationException("stand-in: KweInstanceAdapter.getExtensions"); }
    public java.util.List<com.lanvebex.knowledge_itfs.IKweInstanceExtension> getExtensionsInternal() { throw new UnsupportedOperationException("stand-in: KweInstanceAdapter.getExtensionsInternal"); }
    public java.lang.Object getRealObject() { throw new UnsupportedOperationException("stand-in: KweInstanceAdapter.getRealObject"); }
    public com.lanvebex.knowledge_itfs.IKweType getTypeInternal() { throw new UnsupportedOperationException("stand-in: KweInstanceAdapter.getTypeInternal"); }
    public com.lanvebex.knowledge_itfs.IKweValue getValueInternal(java.lang.Object a0, java.lang.String a1) { throw new UnsupportedOperationException("stand-in: KweInstanceAdapter.getValueInternal"); }
    public boolean isSupportingType(com.lanvebex.knowledge_itfs.IKweType a0) { throw new UnsupportedOperationException("stand-in: KweInstanceAdapter.isSupportingType"); }
    public boolean isSupportingTypeInternal(com.lanvebex.knowledge_itfs.IKweType a0) { throw new UnsupportedOperationException("stand-in: KweInstanceAdapter.isSupportingTypeInternal"); }
    public com.lanvebex.knowledge_itfs.IKweType[] listSupportedTypes() { throw new UnsupportedOperationException("stand-in: KweInstanceAdapter.listSupportedTypes"); }
    public com.lanvebex.knowledge_itfs.IKweType[] listSupportedTypesInternal() { throw new UnsupportedOperationException("stand-in: KweInstanceAdapter.listSupportedTypesInternal"); }
}
