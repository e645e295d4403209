/*
 * Turns a failure into an operation result in the failure state, with an HTML partial-failure
 * message. The context-and-NLS constructor gathers UX messages from the client tasks and shows
 * them instead of the exception's text, under a localized heading. The other constructors use a
 * fixed Internal Error heading. GetErrorMessage picks the first non-empty text from the localized
 * message, then the plain message, then a localized fallback.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IOperationResult;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.OperationState;
import com.lanvebex.lifecycle.services.INLSService;
import com.lanvebex.lifecycle.utils.StringUtil;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import matrix.db.ClientTask;
import matrix.db.ClientTaskList;
import matrix.db.Context;
import matrix.util.MatrixException;

public class ExceptionOperationResult extends OperationResult implements IOperationResult {

    public ExceptionOperationResult(Context context, Exception e, INLSService nlsService) throws Exception {
        /*
         * Collects the UX messages posted as #FSMP# data on the client tasks; when
         * any are found they replace the given exception's message.
         */
        context.updateClientTasks();
        // The list is read after updateClientTasks, so it reflects the refreshed set of tasks.
        ClientTaskList clientTaskList = context.getClientTasks();
        String specialMessage = "";
        MatrixException specialException = null;
        for (Iterator itClientTask = clientTaskList.iterator(); itClientTask.hasNext();) {
            ClientTask clientTask = (ClientTask) itClientTask.next();
            if (clientTask != null) {
                String taskdata = clientTask.getTaskData();
                if (taskdata.contains("#FSMP#")) {
                    // Everything after the first #FSMP# marker is parsed as one JSON object.
                    // Malformed JSON or a missing type key throws out of the constructor.
                    taskdata = taskdata.substring(taskdata.indexOf("#FSMP#") + "#FSMP#".length());
                    try (JsonReader jr = Json.createReader(new ByteArrayInputStream(taskdata.getBytes(StandardCharsets.UTF_8)))) {
                        JsonObject obj = jr.readObject();
                        String type = obj.getString("type");
                        if ("UXMessage".equals(type)) {
                            JsonObject data = obj.getJsonObject("data");
                            if (data != null) {
                                // Messages are joined with <br>, so two messages A and B give
                                // "A<br>B".
                                if (!specialMessage.isEmpty()) {
                                    specialMessage += "<br>";
                                }
                                specialMessage += data.getString("message");
                            }
                        }
                    }
                }
            }
        }
        // The joined text is wrapped in a MatrixException only when at least one message was
        // collected; otherwise the given exception is reported.
        if(specialException == null && !specialMessage.isEmpty()){
            specialException = new MatrixException(specialMessage);
        }
        Exception exception = (specialException != null) ? specialException  : e;
        
        setPartialFailureMessage(String.format("<b>%s<b><br><i>%s</i>",nlsService.get("duplicate.generic.error"), GetErrorMessage(exception,nlsService)));
        setState(OperationState.failure);

    }
    /**
     * Passes no NLS service, so an exception without any text produces an empty message body.
     */
    public ExceptionOperationResult(Context context, Exception e) throws Exception {
        setPartialFailureMessage(String.format("<b>Internal Error:<b><br><i>%s</i>",GetErrorMessage(e, null)));
        setState(OperationState.failure);

    }
    
    /**
     * getMessage is used directly, so an exception without a message is shown as "null".
     */
    public ExceptionOperationResult(Exception e) {
        setPartialFailureMessage(String.format("<b>Internal Error:<b><br><i>%s</i>",e.getMessage()));
        setState(OperationState.failure);
    }
    /**
     * Also prints the throwable's canonical class name between the heading and the message.
     */
    public ExceptionOperationResult(Throwable e) {
        setPartialFailureMessage(String.format("<b>Internal Error:<b>%s<br><i>%s</i>",e.getClass().getCanonicalName(), e.getMessage()));
        setState(OperationState.failure);
    }

    /**
     * Returns an empty string when neither message is set and nlsService is null.
     */
    private String GetErrorMessage(Exception e,INLSService nlsService) {
        String error = "";
        //check for localized message and return if it exists
        error = e.getLocalizedMessage();
        if (!StringUtil.isNullOrEmpty(error)) {
            return error;
        }
        //check for message and return if it extists
        error = e.getMessage();
        if (!StringUtil.isNullOrEmpty(error)) {
            return error;
        }
        //return generic error message
        if(nlsService != null){
            error = nlsService.get("duplicate.failed.noinfo");
        }
        return error;
    }
}
