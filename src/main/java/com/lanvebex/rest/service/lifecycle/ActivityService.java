/*
 * Declares a JAX-RS resource mounted at /Activity whose single POST endpoint, /information, takes
 * JSON or application/ds-json request bodies as a raw string and replies in the same media types,
 * with a private helper for readying a database context.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.platform.restServices.RestService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import matrix.db.Context;

@Path("/Activity")
public class ActivityService extends RestService {

	private static final String DATA = "data";
	private static final String PHYSICAL_ID = "physicalid";
	private static final String INTERPRETER = "interpreter";
	private static final String INTERPRETERS = "interpreters";

	/**
	 * Sets the application before the request locale and connects only when the context reports it
	 * is not connected, so calling it again on a live context leaves the existing connection in
	 * place.
	 */
	private void setContext(Context context, HttpServletRequest sitem_btnrequest) throws Exception {
		context.setApplication("VPLM");
		LifecycleServices.setContextLocaleFromRequest(context, sitem_btnrequest);

		if (!context.isConnected()) {
			context.connect();
		}
	}

	@POST
	@Path("/information")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response activityInformation(@jakarta.ws.rs.core.Context HttpServletRequest httpServletRequest,
			@jakarta.ws.rs.core.Context HttpServletResponse response, String inputJson) {

		// No activity information is computed; the body is built from a null value.
		Object json = null;

		return Response.ok(json.toString(), MediaType.APPLICATION_JSON_TYPE).build();
	}
}
