// Stand-in for the platform's com.lanvebex.knowledge_itfs.IKweValue: a small working replacement, not the platform's code.
package com.lanvebex.knowledge_itfs;

public interface IKweValue {
    boolean booleanValue();
    java.util.Date dateValue();
    com.lanvebex.knowledge_itfs.IKweType getType();
    java.lang.Object instanceValue();
    int intValue();
    boolean isNull();
    double realValue();
    java.lang.String stringValue() throws com.lanvebex.knowledge_itfs.KweValueException;
}
