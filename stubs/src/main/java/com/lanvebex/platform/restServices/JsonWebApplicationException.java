// Stand-in for the platform's com.lanvebex.platform.restServices.JsonWebApplicationException: a small working replacement, not the platform's code.
package com.lanvebex.platform.restServices;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/** A web application exception whose response carries a JSON body {"errorCode":..,"errorMessage":..}. */
public class JsonWebApplicationException extends WebApplicationException {

    private static final long serialVersionUID = 1L;

    public JsonWebApplicationException(Response.Status status, String message) {
        super(message, Response.status(status).type(MediaType.APPLICATION_JSON)
                .entity(jakarta.json.Json.createObjectBuilder()
                        .add("errorCode", String.valueOf(status.getStatusCode()))
                        .add("errorMessage", message == null ? "" : message).build().toString())
                .build());
    }
}
