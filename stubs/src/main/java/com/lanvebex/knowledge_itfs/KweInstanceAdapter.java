// Stand-in for the platform's com.lanvebex.knowledge_itfs.KweInstanceAdapter: a small working replacement, not the platform's code.
package com.lanvebex.knowledge_itfs;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the knowledge instances: each public call hands on to the protected *Internal method that a
 * sub class implements. The defaults answer what an instance without data answers (no type, no value).
 */
public abstract class KweInstanceAdapter implements com.lanvebex.knowledge_itfs.IKweInstance {
    public KweInstanceAdapter() {}

    public com.lanvebex.knowledge_itfs.IKweType getType() { return getTypeInternal(); }

    public com.lanvebex.knowledge_itfs.IKweValue getValue(matrix.db.Context context, java.lang.String attributeName) { return getValueInternal(getRealObject(), attributeName); }

    public com.lanvebex.knowledge_itfs.IKweValue getValue(java.lang.Object realObject, java.lang.String attributeName) { return getValueInternal(realObject, attributeName); }

    public void setValue(matrix.db.Context context, java.lang.String attributeName, com.lanvebex.knowledge_itfs.IKweValue value) { setValueInternal(getRealObject(), attributeName, value); }

    public java.util.List<com.lanvebex.knowledge_itfs.IKweInstanceExtension> getExtensions() {
        List<IKweInstanceExtension> l = getExtensionsInternal();
        return l == null ? new ArrayList<>() : l;
    }

    public java.lang.Object getRealObject() { return null; }

    public boolean isSupportingType(com.lanvebex.knowledge_itfs.IKweType type) { return isSupportingTypeInternal(type); }

    public com.lanvebex.knowledge_itfs.IKweType[] listSupportedTypes() {
        IKweType[] a = listSupportedTypesInternal();
        return a == null ? new IKweType[0] : a;
    }

    protected java.util.List<com.lanvebex.knowledge_itfs.IKweInstanceExtension> getExtensionsInternal() { return new ArrayList<>(); }

    protected com.lanvebex.knowledge_itfs.IKweType getTypeInternal() { return null; }

    /** The value from the first extension that has one, else none. */
    protected com.lanvebex.knowledge_itfs.IKweValue getValueInternal(java.lang.Object realObject, java.lang.String attributeName) {
        for (IKweInstanceExtension e : getExtensions()) {
            IKweValue v = e == null ? null : e.getValue(realObject, attributeName);
            if (v != null) return v;
        }
        return null;
    }

    /** Nothing to store the value in: answers -1 (not set). */
    protected int setValueInternal(java.lang.Object realObject, java.lang.String attributeName, com.lanvebex.knowledge_itfs.IKweValue value) { return -1; }

    protected boolean isSupportingTypeInternal(com.lanvebex.knowledge_itfs.IKweType type) {
        if (type == null) return false;
        for (IKweType t : listSupportedTypes()) if (t != null && t.isaKindOf(type.getName())) return true;
        return false;
    }

    protected com.lanvebex.knowledge_itfs.IKweType[] listSupportedTypesInternal() {
        IKweType t = getType();
        return t == null ? new IKweType[0] : new IKweType[] { t };
    }
}
