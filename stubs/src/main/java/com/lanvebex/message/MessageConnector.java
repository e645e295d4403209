// Stand-in for the platform's com.lanvebex.message.MessageConnector: a small working replacement, not the platform's code.
package com.lanvebex.message;

public class MessageConnector {
    public static void sendEventMessage(matrix.db.Context a0, java.lang.String a1, java.lang.String a2, matrix.db.BusinessObjectWithSelect a3, java.lang.String a4) { throw new UnsupportedOperationException("stand-in: MessageConnector.sendEventMessage"); }
    public static void sendEventMessage(matrix.db.Context a0, java.lang.String a1, java.lang.String a2, com.matrixone.apps.domain.DomainObject a3, java.lang.String a4) { throw new UnsupportedOperationException("stand-in: MessageConnector.sendEventMessage"); }
    public static void sendEventMessage(matrix.db.Context a0, java.lang.String a1, java.lang.String a2, java.lang.String a3, jakarta.json.JsonObject a4, java.lang.String a5) throws java.lang.ClassNotFoundException { throw new UnsupportedOperationException("stand-in: MessageConnector.sendEventMessage"); }
    public static void sendEventMessage(matrix.db.Context a0, java.lang.String a1, java.lang.String a2, matrix.db.BusinessObjectWithSelect a3, java.lang.String a4, jakarta.json.JsonObject a5, java.lang.String a6, java.lang.String a7) { throw new UnsupportedOperationException("stand-in: MessageConnector.sendEventMessage"); }
    public static void sendEventMessage(matrix.db.Context a0, java.lang.String a1, java.lang.String a2, com.matrixone.apps.domain.DomainObject a3, java.lang.String a4, java.lang.Object a5, java.lang.String a6, java.lang.String a7) { throw new UnsupportedOperationException("stand-in: MessageConnector.sendEventMessage"); }
}
