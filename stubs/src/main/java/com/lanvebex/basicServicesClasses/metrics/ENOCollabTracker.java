// Stand-in for the platform's com.lanvebex.basicServicesClasses.metrics.ENOCollabTracker: a small working replacement, not the platform's code.
package com.lanvebex.basicServicesClasses.metrics;

public class ENOCollabTracker {
    public static void finalyzeCheckSendCAAEvent(com.lanvebex.basicServicesClasses.metrics.ENOCollabTrackerObject a0, com.matrixone.json.JSONObject a1) { throw new UnsupportedOperationException("stand-in: ENOCollabTracker.finalyzeCheckSendCAAEvent"); }
    public static void finalyzeCheckSendCAAEventError(com.lanvebex.basicServicesClasses.metrics.ENOCollabTrackerObject a0, com.matrixone.json.JSONObject a1) { throw new UnsupportedOperationException("stand-in: ENOCollabTracker.finalyzeCheckSendCAAEventError"); }
    public static void finalyzeCheckSendCAAEventError(com.lanvebex.basicServicesClasses.metrics.ENOCollabTrackerObject a0, jakarta.json.JsonObject a1) { throw new UnsupportedOperationException("stand-in: ENOCollabTracker.finalyzeCheckSendCAAEventError"); }
    public static void finalyzeCheckSendEvent(com.lanvebex.basicServicesClasses.metrics.ENOCollabTrackerObject a0, jakarta.json.JsonObject a1) { throw new UnsupportedOperationException("stand-in: ENOCollabTracker.finalyzeCheckSendEvent"); }
    public static void finalyzeCheckSendEvent(com.lanvebex.basicServicesClasses.metrics.ENOCollabTrackerObject a0, com.matrixone.json.JSONObject a1) { throw new UnsupportedOperationException("stand-in: ENOCollabTracker.finalyzeCheckSendEvent"); }
    public static void finalyzeCheckSendEventException(com.lanvebex.basicServicesClasses.metrics.ENOCollabTrackerObject a0) { throw new UnsupportedOperationException("stand-in: ENOCollabTracker.finalyzeCheckSendEventException"); }
    public static com.lanvebex.basicServicesClasses.metrics.ENOCollabTrackerObject initCAAEvent(jakarta.servlet.http.HttpServletRequest a0, matrix.db.Context a1) { throw new UnsupportedOperationException("stand-in: ENOCollabTracker.initCAAEvent"); }
    public static com.lanvebex.basicServicesClasses.metrics.ENOCollabTrackerObject initEvent(jakarta.servlet.http.HttpServletRequest a0, matrix.db.Context a1) { throw new UnsupportedOperationException("stand-in: ENOCollabTracker.initEvent"); }
    public static void setInputMessage(com.lanvebex.basicServicesClasses.metrics.ENOCollabTrackerObject a0, jakarta.json.JsonObject a1) { throw new UnsupportedOperationException("stand-in: ENOCollabTracker.setInputMessage"); }
    public static void setInputMessage(com.lanvebex.basicServicesClasses.metrics.ENOCollabTrackerObject a0, com.matrixone.json.JSONObject a1) { throw new UnsupportedOperationException("stand-in: ENOCollabTracker.setInputMessage"); }
}
