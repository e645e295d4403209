// Stand-in for the platform's com.lanvebex.basicServicesClasses.metrics.ENOCollabTracker: a small working replacement, not the platform's code.
package com.lanvebex.basicServicesClasses.metrics;

/** Usage metrics: the stand-in sends none; each event is logged at debug level. */
public class ENOCollabTracker {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ENOCollabTracker.class);

    private static void log(String what, ENOCollabTrackerObject event, Object data) {
        if (event != null) LOG.debug("metrics {} {} user={} {}", what, event.path, event.user, data);
    }

    public static com.lanvebex.basicServicesClasses.metrics.ENOCollabTrackerObject initCAAEvent(jakarta.servlet.http.HttpServletRequest request, matrix.db.Context context) {
        return initEvent(request, context);
    }

    public static com.lanvebex.basicServicesClasses.metrics.ENOCollabTrackerObject initEvent(jakarta.servlet.http.HttpServletRequest request, matrix.db.Context context) {
        return new ENOCollabTrackerObject(request == null ? "" : request.getRequestURI(), context == null ? "" : context.getUser());
    }

    public static void setInputMessage(com.lanvebex.basicServicesClasses.metrics.ENOCollabTrackerObject event, jakarta.json.JsonObject input) {
        log("input", event, input);
    }

    public static void setInputMessage(com.lanvebex.basicServicesClasses.metrics.ENOCollabTrackerObject event, com.matrixone.json.JSONObject input) {
        log("input", event, input);
    }

    public static void finalyzeCheckSendCAAEvent(com.lanvebex.basicServicesClasses.metrics.ENOCollabTrackerObject event, com.matrixone.json.JSONObject output) {
        log("end", event, output);
    }

    public static void finalyzeCheckSendCAAEventError(com.lanvebex.basicServicesClasses.metrics.ENOCollabTrackerObject event, com.matrixone.json.JSONObject output) {
        log("error", event, output);
    }

    public static void finalyzeCheckSendCAAEventError(com.lanvebex.basicServicesClasses.metrics.ENOCollabTrackerObject event, jakarta.json.JsonObject output) {
        log("error", event, output);
    }

    public static void finalyzeCheckSendEvent(com.lanvebex.basicServicesClasses.metrics.ENOCollabTrackerObject event, jakarta.json.JsonObject output) {
        log("end", event, output);
    }

    public static void finalyzeCheckSendEvent(com.lanvebex.basicServicesClasses.metrics.ENOCollabTrackerObject event, com.matrixone.json.JSONObject output) {
        log("end", event, output);
    }

    public static void finalyzeCheckSendEventException(com.lanvebex.basicServicesClasses.metrics.ENOCollabTrackerObject event) {
        log("exception", event, "");
    }
}
