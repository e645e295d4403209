/*
 * Serves POST /progress/get, which reports the state of an asynchronous operation by its id. The
 * parsed body can first mark the operation as running in the background by writing metadata
 * through DefaultProgressDb. ProgressReader then reads the stored state, and the reply carries
 * progress data, an error response or the final result.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.lifecycle.asyncOperation.ProgressReader;
import com.lanvebex.lifecycle.asyncOperation.ProgressReaderData;
import com.lanvebex.lifecycle.asyncOperation.implementations.DefaultProgressDb;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.lifecycle.utils.JSONPathParser;
import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.rest.service.lifecycle.payload.getProgress;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/progress")
public class Progress extends RestService {

    public static final Marker lOGGERMARKER = MarkerFactory.getMarker("ENOLifecycleWebServices");
    private final XLogger logger = XLoggerFactory.getXLogger(this.getClass().getName());

    @POST
    @Path("/get")
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response get(@Context HttpServletRequest request, @Context HttpServletResponse response, String bodyJson) {

        // The context is closed when the method returns; any exception, including a body that
        // JSONPathParser cannot map to getProgress, is logged and turned into an error response.
        try (matrix.db.Context ctx = getAuthenticatedContext(request, true)) {
            getProgress progress = JSONPathParser.parse(bodyJson, getProgress.class);
            // job is set to run in background
            if (progress.background) {
                // A failing metadata write is only logged, so the read below still runs.
                setBackgroundFlag(ctx, progress.id);
            }
            ProgressReader reader = new ProgressReader(ctx);
            ProgressReaderData progressResult = reader.read(progress.id);
            // isProgress is checked before isError, so a read flagged as both is reported as
            // progress; when neither is set, result is returned as the finished output with status
            // 200.
            if (progressResult.isProgress) {
                return Response.ok(progressResult.progressData, MediaType.APPLICATION_JSON_TYPE).build();
            } else if (progressResult.isError) {
                return LifecycleServices.getResponseFromString(progressResult.errorMessage);
            }
            return Response.ok(progressResult.result, MediaType.APPLICATION_JSON_TYPE).build();
        } catch (Exception e) {
            logger.catching(e);
            return LifecycleServices.getResponseFromException(e);
        }
    }

    /**
     * Writes {"background": true} as the metadata of the operation with this id; a
     * FrameworkException from the write is logged and swallowed, so the caller never sees it.
     */
    private void setBackgroundFlag(matrix.db.Context ctx, String id) {
        logger.info(String.format("Switching %s to bavkground operation", id));
        DefaultProgressDb db = new DefaultProgressDb(ctx);
        try {
            db.writeMeta(id, "{\r\n"
                    + "   \"background\":true\r\n"
                    + "}");
        } catch (FrameworkException e) {
            logger.catching(e);
        }

    }
}
