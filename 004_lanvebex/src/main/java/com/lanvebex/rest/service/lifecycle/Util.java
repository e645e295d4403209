/*
 * Exposes small REST utilities under "/util": translating strings, checking access on an object,
 * reading and writing expression values, filtering security contexts and reloading the extension
 * loader. Each method opens an authenticated context in try-with-resources, so the context is
 * closed on every path. Any exception is returned as HTTP 200 with {"error": message} built by
 * toErrorJson. Only when that JSON itself fails is a bare 500 returned.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.lifecycle.extensibility.loader.Loader;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.lifecycle.services.TranslationService;
import com.lanvebex.lifecycle.utils.JSONPathParser;
import com.lanvebex.lifecycle.utils.SecurityContextFilter;
import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.rest.service.lifecycle.payload.filterValidSCs;
import com.lanvebex.rest.service.lifecycle.payload.i18n;
import com.lanvebex.rest.service.response.SuccessWithData;
import com.matrixone.apps.domain.util.FrameworkUtil;
import com.matrixone.apps.domain.util.MessageUtil;
import com.matrixone.apps.framework.ui.UINavigatorUtil;
import com.matrixone.json.JSONObject;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import matrix.db.BusinessObject;
import matrix.util.MatrixException;

@Path("/util")
public class Util extends RestService {

	/**
	 * Resource catalog from which setExpression reads its localized error messages.
	 */
	static public final String NLS_CATALOG = "emxENOLifecycleServicesStringResource";
	/**
	 * JSON key and query parameter name shared by getExpression and setExpression.
	 */
	public static final String EXPRESSION = "expression";
	public static final String VALUE      ="value";

	@POST
	@Path("/i18n")
	@Consumes({MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response i18n(@Context HttpServletRequest request, String data) {
		try (matrix.db.Context context = getAuthenticatedContext(request, true)) {
			i18n payload = JSONPathParser.parse(data, i18n.class);
			return Response.ok(new TranslationService(context).translate(payload).toJson() ,MediaType.APPLICATION_JSON_TYPE).build();
		} catch (Exception e) {
			try {
				return Response.ok(toErrorJson(e.getMessage()) ,MediaType.APPLICATION_JSON_TYPE).build();
			} catch (MatrixException e1) {
				return Response.serverError().build();
			}
		}
	}

	@GET
	@Path("/getCEAccess")
	@Consumes({MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response getAccess(@Context HttpServletRequest request, @QueryParam("physicalid")String physicalId, @DefaultValue("all") @QueryParam("type")String type) {
		try (matrix.db.Context context = getAuthenticatedContext(request, true)) {
			LifecycleServices.setContextLocaleFromRequest(context, request);
			context.setApplication("VPLM");
			BusinessObject businessObject = new BusinessObject(physicalId);
			Boolean result = new Boolean (FrameworkUtil.hasAccess(context, businessObject, type));
			JsonObjectBuilder  json = Json.createObjectBuilder();
			json.add("result", result.toString());
			return Response.ok(json.build() ,MediaType.APPLICATION_JSON_TYPE).build();
		} catch (Exception e) {
			try {
				return Response.ok(toErrorJson(e.getMessage()) ,MediaType.APPLICATION_JSON_TYPE).build();
			} catch (MatrixException e1) {
				return Response.serverError().build();
			}
		}
	}

	@GET
	@Path("/getExpression")
	@Consumes({MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response getExpression(@Context HttpServletRequest request, @QueryParam(EXPRESSION)String expression) {
		try (matrix.db.Context context = getAuthenticatedContext(request, true)) {
			// The value read for the expression is returned under "result"; an empty string is
			// passed as the third argument.
			String result = LifecycleServices.getExpressionValue(context,expression,"");
			JsonObjectBuilder  json = Json.createObjectBuilder();

			json.add("result", result);
			return Response.ok(json.build() ,MediaType.APPLICATION_JSON_TYPE).build();
		} catch (Exception e) {
			try {
				return Response.ok(toErrorJson(e.getMessage()) ,MediaType.APPLICATION_JSON_TYPE).build();
			} catch (MatrixException e1) {
				return Response.serverError().build();
			}
		}
	}

	@POST
	@Path("/setExpression")
	@Consumes({MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response setExpression(@Context HttpServletRequest request, String data) {
		try (matrix.db.Context context = getAuthenticatedContext(request, false)) {
			// Both messages are resolved up front in the language of the context's locale, so
			// every failure branch can use them.
			String uBDI = UINavigatorUtil.getI18nString("util.util.badinputdata", NLS_CATALOG, MessageUtil.getLocale(context).getLanguage());
			String uCNS = UINavigatorUtil.getI18nString("util.util.couldnotset", NLS_CATALOG, MessageUtil.getLocale(context).getLanguage());
			String expression = "";
			String value = "";
			JSONObject output = new JSONObject();
			try {
				JSONObject input = new JSONObject(data);
				if (input.contains(EXPRESSION)) {
					expression = input.getString(EXPRESSION);
				}
				if(input.contains(VALUE)){
					value = input.getString(VALUE);
				}
			} catch (MatrixException e) {
				output.put("status", "failure");
				output.put("error", uBDI);
			}
			if (null == expression || expression.isEmpty()){
				output.put("status", "failure");
				output.put("error", uBDI);
			}
			else{
				if (true == LifecycleServices.setExpressionValue(context, expression, value)) {
					output.put("status", "success");
				}
				else {
					output.put("status", "failure");
					output.put("error", uCNS);
				}
			}
			// Convert String to JsonObject
			JsonReader jsonReader = Json.createReader(new StringReader(output.toString()));
			JsonObject json= jsonReader.readObject();
			jsonReader.close();
			return Response.ok(json.toString() ,MediaType.APPLICATION_JSON_TYPE).build();
		} catch (Exception e) {
			try {
				return Response.ok(toErrorJson(e.getMessage()) ,MediaType.APPLICATION_JSON_TYPE).build();
			} catch (MatrixException e1) {
				return Response.serverError().build();
			}
		}
	}

	@POST
	@Path("/filterValidSCs")
	@Consumes({MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response filterValidSCs(@Context HttpServletRequest request, String data) {
		try (matrix.db.Context context = getAuthenticatedContext(request, false)) {
			// The payload's secCtxs and command go to SecurityContextFilter, and its result is
			// returned wrapped in SuccessWithData.
			filterValidSCs payload = JSONPathParser.parse(data, filterValidSCs.class);
			return Response.ok(new SuccessWithData(SecurityContextFilter.filter(context, payload.secCtxs , payload.command)), MediaType.APPLICATION_JSON_TYPE).build();
		} catch (Exception e) {
			try {
				return Response.ok(toErrorJson(e.getMessage()) ,MediaType.APPLICATION_JSON_TYPE).build();
			} catch (MatrixException e1) {
				return Response.serverError().build();
			}
		}

	}

	@POST
	@Path("/updateExtLo")
	@Consumes({MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response updateExtLo(@Context HttpServletRequest request, String data) {
		try (matrix.db.Context context = getAuthenticatedContext(request, false)) {
			// Reloads the shared Loader instance. The body is not read, and the reply is the bare
			// text OK under a JSON media type.
			Loader.getInstance().reload();

			return Response.ok("OK" ,MediaType.APPLICATION_JSON_TYPE).build();
		} catch (Exception e) {
			try {
				return Response.ok(toErrorJson(e.getMessage()) ,MediaType.APPLICATION_JSON_TYPE).build();
			} catch (MatrixException e1) {
				return Response.serverError().build();
			}
		}
	}


	/**
	 * Used by every endpoint's catch block; a MatrixException thrown here is what sends those
	 * endpoints to their bare 500 fallback.
	 */
	public String toErrorJson(String message) throws MatrixException {
		JSONObject jso = new JSONObject();
		jso.put("error", message);

		return jso.toString();
	}

}
