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

    /**
     * Unlike the platform's connector, which publishes the event, none of these overloads sends
     * anything: each only logs it at info level and ignores the context, the service URL and the
     * subject and object URLs.
     */
    public static void sendEventMessage(matrix.db.Context context, java.lang.String eventType, java.lang.String serviceUrl, matrix.db.BusinessObjectWithSelect subject, java.lang.String subjectUrl) { log(eventType, idOf(subject), null, null); }
    public static void sendEventMessage(matrix.db.Context context, java.lang.String eventType, java.lang.String serviceUrl, com.matrixone.apps.domain.DomainObject subject, java.lang.String subjectUrl) { log(eventType, idOf(subject), null, null); }
    public static void sendEventMessage(matrix.db.Context context, java.lang.String eventType, java.lang.String subjectId, java.lang.String subjectType, jakarta.json.JsonObject object, java.lang.String predicate) throws java.lang.ClassNotFoundException { log(eventType, subjectId + " (" + subjectType + ")", object, predicate); }
    public static void sendEventMessage(matrix.db.Context context, java.lang.String eventType, java.lang.String serviceUrl, matrix.db.BusinessObjectWithSelect subject, java.lang.String subjectUrl, jakarta.json.JsonObject object, java.lang.String objectUrl, java.lang.String predicate) { log(eventType, idOf(subject), object, predicate); }
    public static void sendEventMessage(matrix.db.Context context, java.lang.String eventType, java.lang.String serviceUrl, com.matrixone.apps.domain.DomainObject subject, java.lang.String subjectUrl, java.lang.Object object, java.lang.String objectUrl, java.lang.String predicate) { log(eventType, idOf(subject), object, predicate); }
}
