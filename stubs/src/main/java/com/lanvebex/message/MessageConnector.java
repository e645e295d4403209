// Stand-in for the platform's com.lanvebex.message.MessageConnector: a small working replacement, not the platform's code.
package com.lanvebex.message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The event message service: the stand-in sends nothing; each event is logged. */
public class MessageConnector {
    private static final Logger LOG = LoggerFactory.getLogger(MessageConnector.class);

    private static void log(String event, Object subject, Object object, Object predicate) {
        LOG.info("message stand-in: event '{}' on {} not sent (object: {}, predicate: {})", event, subject, object, predicate);
    }

    private static Object idOf(matrix.db.BusinessObject bo) {
        try {
            return bo == null ? null : bo.getObjectId();
        } catch (matrix.util.MatrixException e) {
            return bo;
        }
    }

    public static void sendEventMessage(matrix.db.Context a0, java.lang.String a1, java.lang.String a2, matrix.db.BusinessObjectWithSelect a3, java.lang.String a4) { log(a1, idOf(a3), null, null); }
    public static void sendEventMessage(matrix.db.Context a0, java.lang.String a1, java.lang.String a2, com.matrixone.apps.domain.DomainObject a3, java.lang.String a4) { log(a1, idOf(a3), null, null); }
    public static void sendEventMessage(matrix.db.Context a0, java.lang.String a1, java.lang.String a2, java.lang.String a3, jakarta.json.JsonObject a4, java.lang.String a5) throws java.lang.ClassNotFoundException { log(a1, a2 + " (" + a3 + ")", a4, a5); }
    public static void sendEventMessage(matrix.db.Context a0, java.lang.String a1, java.lang.String a2, matrix.db.BusinessObjectWithSelect a3, java.lang.String a4, jakarta.json.JsonObject a5, java.lang.String a6, java.lang.String a7) { log(a1, idOf(a3), a5, a7); }
    public static void sendEventMessage(matrix.db.Context a0, java.lang.String a1, java.lang.String a2, com.matrixone.apps.domain.DomainObject a3, java.lang.String a4, java.lang.Object a5, java.lang.String a6, java.lang.String a7) { log(a1, idOf(a3), a5, a7); }
}
