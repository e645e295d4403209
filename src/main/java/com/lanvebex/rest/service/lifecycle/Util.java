/*
 * Exposes a set of JAX-RS endpoints under /util for translation, access checks, reading and
 * writing expressions, filtering security contexts, collab space state and reloading the extension
 * loader. Each endpoint opens an authenticated matrix context in try-with-resources, so it is
 * closed whether the call succeeds or throws. On any exception those endpoints answer with a JSON
 * body built by toErrorJson, and fall back to an empty 500 only if building that JSON throws
 * MatrixException. The endpoints that change shared state, setExpression and updateExtLo, first
 * call doesUserHaveAdminRole, which runs an MQL person query and treats any failure as not admin.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.lifecycle.extensibility.loader.Loader;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.lifecycle.services.TranslationService;
import com.lanvebex.lifecycle.utils.JSONPathParser;
import com.lanvebex.lifecycle.utils.SecurityContextFilter;
import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.rest.service.lifecycle.payload.filterValidSCs;
import com.lanvebex.rest.service.lifecycle.payload.getCSStates;
import com.lanvebex.rest.service.lifecycle.payload.i18n;
import com.lanvebex.rest.service.response.CSRoleState;
import com.lanvebex.rest.service.response.SuccessWithData;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkUtil;
import com.matrixone.apps.domain.util.MessageUtil;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PropertyUtil;
import com.matrixone.apps.framework.ui.UINavigatorUtil;
import com.matrixone.json.JSONObject;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import matrix.db.BusinessObject;
import matrix.util.MatrixException;

/**
 * Keeps no mutable fields, so each request works only with the context it opens itself.
 */
@Path("/util")
/**
 * Provides access to utility services
 */
public class Util extends RestService {

	//Strings
	public static final String NLS_CATALOG = "emxENOLifecycleServicesStringResource";
	/**
	 * Resource catalog that setExpression queries with the expression name as key; the trimmed
	 * property value is compared with the requested expression.
	 */
	public static final String ALLOWED_EXPRESSION_CATALOG = "emxENOServicesAllowedLIfecycleSetExpressions";
	/**
	 * Key read from the setExpression body, and also the query parameter name for both
	 * getExpression endpoints.
	 */
	public static final String EXPRESSION = "expression";
	public static final String VALUE = "value";
	
	/**
	 * Provides access to Translation
	 */
	@POST
	@Path("/i18n")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response i18n(@Context HttpServletRequest httpRequest, String payload) 
	{
		Response response = null;
		// The second argument is true here and in the other read-only getters, false in the
		// endpoints that filter, update or reload.
		try (matrix.db.Context context = getAuthenticatedContext(httpRequest, true)) 
		{
			// Maps the body onto an i18n payload, translates it with a TranslationService bound to
			// this context and serialises the result with toJson; a parse or translation failure
			// goes to the catch below.
			response = Response.ok(new TranslationService(context).translate(JSONPathParser.<i18n> parse(payload, i18n.class))
											.toJson(), MediaType.APPLICATION_JSON_TYPE)
							   .build();
		} 
		catch (Exception ex) 
		{
			try 
			{
				// Errors still return 200 OK, so callers must look for an error key in the body
				// rather than at the status code.
				response = Response.ok(toErrorJson(ex.getMessage()), MediaType.APPLICATION_JSON_TYPE)
								   .build();
			} 
			catch (MatrixException e) 
			{
				// Reached only when toErrorJson itself throws, giving a 500 with no body.
				response = Response.serverError()
								   .build();
			}
		}
		return response;
	}
	
	/* utility query, checks access 
	 * @input
	 *  physicalid
	 *  usage = all | read | none | modify that is given to hasAccess()
	 * @output
	 * return the result of hasAccess.
	*/
	@GET
	@Path("/getCEAccess")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response getAccess(@Context HttpServletRequest httpRequest, @QueryParam("physicalid") String paPhysicalId,
			@DefaultValue("all") @QueryParam("type")String usage) 
	{
		
		Response response = null;
		
		
		try (matrix.db.Context context = getAuthenticatedContext(httpRequest, true)) 
		{
			
			// The request locale is applied before the access check, and the application is set to
			// VPLM for the hasAccess call.
			LifecycleServices.setContextLocaleFromRequest(context, httpRequest);
			context.setApplication("VPLM");
			// The physicalid query parameter is used directly as the object id; any exception from
			// the constructor or hasAccess ends in the error JSON.
			BusinessObject busInbox = new BusinessObject(paPhysicalId);
			Boolean  bAccess = (Boolean) new Boolean(FrameworkUtil.hasAccess(context,busInbox, usage) );
			
			JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder();
			// The result is sent as the string "true" or "false", not a JSON boolean, e.g.
			// {"result":"true"}.
			jsonObjectBuilder.add("result", bAccess.toString());
			JsonObject jsonobj = jsonObjectBuilder.build();
			response = Response.ok(jsonobj, MediaType.APPLICATION_JSON_TYPE).build();
		} catch (Exception ex) 
		{
			try 
			{
				response = Response.ok(toErrorJson(ex.getMessage()), MediaType.APPLICATION_JSON_TYPE).build();
			} 
			catch (MatrixException e) 
			{
				response = Response.serverError().build();
			}
		}
		
		return response;
	}
	
	
	/**
	 * Provides access to Expression value
	 */
	@GET
	@Path("/getExpression")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response getExpression(@Context HttpServletRequest httpRequest, @QueryParam(EXPRESSION) String expression) 
	{
		Response response = null;
		try (matrix.db.Context context = getAuthenticatedContext(httpRequest, true)) 
		{
			String expressionValue = LifecycleServices.getExpressionValue(context, expression, "");
			
			JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder();
			// The jakarta builder throws on a null value, which the catch turns into an error
			// JSON.
			jsonObjectBuilder.add("result", expressionValue);
			JsonObject jsonobj = jsonObjectBuilder.build();
			response = Response.ok(jsonobj, MediaType.APPLICATION_JSON_TYPE).build();
		} 
		catch (Exception ex) 
		{
			try 
			{
				response = Response.ok(toErrorJson(ex.getMessage()), MediaType.APPLICATION_JSON_TYPE).build();
			} 
			catch (MatrixException e) 
			{
				response = Response.serverError().build();
			}
		}
		return response;
	}
	
	/**
	 * Serves /getExpressionAndUser: evaluates the expression like getExpression and also returns
	 * the context user name, e.g. {"result":"...","user":"..."}.
	 */
	@GET
	@Path("/getExpressionAndUser")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response getPerformanceLevel(@Context HttpServletRequest httpRequest, @QueryParam(EXPRESSION) String expression) 
	{
		Response response = null;
		try (matrix.db.Context context = getAuthenticatedContext(httpRequest, true)) 
		{
			String expressionValue = LifecycleServices.getExpressionValue(context, expression, "");
			String user = context.getUser();
			
			JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder();
			jsonObjectBuilder.add("result", expressionValue);
			jsonObjectBuilder.add("user", user);
			JsonObject jsonobj = jsonObjectBuilder.build();
			response = Response.ok(jsonobj, MediaType.APPLICATION_JSON_TYPE).build();
		} 
		catch (Exception ex) 
		{
			try 
			{
				response = Response.ok(toErrorJson(ex.getMessage()), MediaType.APPLICATION_JSON_TYPE).build();
			} 
			catch (MatrixException e) 
			{
				response = Response.serverError().build();
			}
		}
		return response;
	}
	
	/**
	 * Provides access to Set Expression value
	 */
	@POST
	@Path("/setExpression")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response setExpression(@Context HttpServletRequest httpRequest, String inputJSON) 
	{
		Response response = null;
	
		try (matrix.db.Context context = getAuthenticatedContext(httpRequest, false)) 
		{
			// Both messages are looked up in the context locale's language before the admin check,
			// so every failure branch can use them.
			String badInput = (String)UINavigatorUtil.getI18nString("util.util.badinputdata", NLS_CATALOG, MessageUtil.getLocale(context).getLanguage());
			String couldNotSet = (String)UINavigatorUtil.getI18nString("util.util.couldnotset", NLS_CATALOG, MessageUtil.getLocale(context).getLanguage());
			String expression = "";
			String expressionValue = "";
			
			// Callers without the admin role skip the whole block below and receive this object
			// empty, i.e. {} with status 200.
			JSONObject out = new JSONObject();
			// only users with the VPLMAdmin role may set expressions
			if(true == doesUserHaveAdminRole(context)) { 
				
				try
				{
					// A body that fails to parse throws MatrixException, recorded as failure;
					// expression then stays empty, so the next check writes the same failure
					// again.
					JSONObject in = new JSONObject(inputJSON);
					if(in.contains(EXPRESSION))
					{
						expression = in.getString(EXPRESSION);
					}
					if(in.contains(VALUE))
					{
						expressionValue = in.getString(VALUE);
					}
				}
				catch(MatrixException me)
				{
					out.put("status", "failure");
					out.put("error", badInput);
				}
				
				// A body without the expression key leaves it as the empty string, so it ends here
				// with badInput.
				if(null == expression || expression.isEmpty())
				{
					out.put("status", "failure");
					out.put("error", badInput);
				}
				else
				{
					//get list of allowed set expressions
					String allowedSetExpressions = EnoviaResourceBundle.getProperty(context, ALLOWED_EXPRESSION_CATALOG, context.getLocale(), expression).trim();
					//check if we allow this expression to be updated
					if(expression.equals(allowedSetExpressions)) {
						// Taken when the catalog property for the key equals the key itself; the
						// value is then not written and couldNotSet is returned.
						out.put("status", "failure");
						out.put("error", couldNotSet);
					}
					else {
						// The write runs between pushContext and popContext on the same context
						// object.
						ContextUtil.pushContext(context);
						boolean result = LifecycleServices.setExpressionValue(context, expression, expressionValue);
						ContextUtil.popContext(context);
						if(true == result)
							out.put("status", "success");
						else
						{
							out.put("status", "failure");
							out.put("error", couldNotSet);
						}
					}
				}
			
			}
			//send the JSON
			JsonReader jsonReader = Json.createReader(new StringReader(out.toString()));
			// The com.matrixone JSONObject is serialised, re-parsed with jakarta.json and sent in
			// its string form.
			JsonObject jsonObject = jsonReader.readObject();
			jsonReader.close();
			response = Response.ok(jsonObject.toString(), MediaType.APPLICATION_JSON_TYPE).build();
		} 
		catch (Exception ex) 
		{
			try 
			{
				response = Response.ok(toErrorJson(ex.getMessage()), MediaType.APPLICATION_JSON_TYPE).build();
			} 
			catch (MatrixException e) 
			{
				response = Response.serverError().build();
			}
		}
		return response;
	}
	
	/**
	 * check if a user has an admin role
	 */
	public boolean doesUserHaveAdminRole(matrix.db.Context context) 
	{
		boolean isAdminSupervisor = false;
		
			
		try {
			List<String> selectVector = new ArrayList<String>();

			selectVector.add(context.getUser());
			// Resolves the symbolic name role_VPLMAdmin to the role name defined in the schema
			// properties.
			String role_vplmadmin = PropertyUtil.getSchemaProperty(context,"role_VPLMAdmin");
			// The two selects look for the role among role assignments and among plain
			// assignments, with the two trailing parts matched by wildcards.
			selectVector.add("assignment.roleassignment[ctx::" + role_vplmadmin + ".*.*]");
			selectVector.add("assignment[ctx::" + role_vplmadmin + ".*.*]");

			StringBuilder mqlCommand = new StringBuilder("print person $1 select");
			// With three entries (user and two selects) the loop appends $2 $3, then dump $4 is
			// added and the comma becomes the fourth argument: print person $1 select $2 $3 dump
			// $4.
			for (int idx = 2; idx < selectVector.size() + 1; ++idx) {
				mqlCommand.append(" $").append(idx);
			}
			mqlCommand.append(" dump $").append(selectVector.size() + 1);
			selectVector.add(",");

			String result = MqlUtil.mqlCommand(context, mqlCommand.toString(), true, selectVector);

			// Any TRUE in the dumped output grants admin, so either select matching is enough.
			if (result.indexOf("TRUE") == -1)
			{
				isAdminSupervisor = false;
			} else{
				isAdminSupervisor = true;
			}

		}
		catch (Exception e)
		{
			// Any exception, such as a failed MQL call, is treated as not admin.
			isAdminSupervisor=false;
		}
		
		
		return isAdminSupervisor;
	}
	
	/**
	 * Filters the given security contexts for the given command
	 */
	@POST
	@Path("/filterValidSCs")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response filterValidSCs(@Context HttpServletRequest httpRequest, String payload) 
	{
		Response response = null;
		try (matrix.db.Context context = getAuthenticatedContext(httpRequest, false)) 
		{
			filterValidSCs req = JSONPathParser.<filterValidSCs> parse(payload, filterValidSCs.class);
			// extraInfo selects filter2, which returns a list, instead of filter, which returns an
			// array; both are wrapped in SuccessWithData.
			if(req.extraInfo) {
				List<?> securityContexts = SecurityContextFilter.filter2(context, req.secCtxs, req.command);
				response = Response.ok(new SuccessWithData(securityContexts), MediaType.APPLICATION_JSON_TYPE).build();
			}
			else {
				String[] securityContexts = SecurityContextFilter.filter(context, req.secCtxs, req.command);
				response = Response.ok(new SuccessWithData(securityContexts), MediaType.APPLICATION_JSON_TYPE).build();
			}
		} 
		catch (Exception ex) 
		{
			try 
			{
				response = Response.ok(toErrorJson(ex.getMessage()), MediaType.APPLICATION_JSON_TYPE).build();
			} 
			catch (MatrixException e) 
			{
				response = Response.serverError().build();
			}
		}
		return response;
	}
	
	/**
	 * Tells for each collab space whether it is private
	 */
	@POST
	@Path("/getCSState")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response getCSState(@Context HttpServletRequest httpRequest, String payload) 
	{
		Response response = null;
		try (matrix.db.Context context = getAuthenticatedContext(httpRequest, false)) 
		{
			getCSStates req = JSONPathParser.<getCSStates> parse(payload, getCSStates.class);
			List <CSRoleState> out = new ArrayList <CSRoleState>();
			// Each collab space is checked on its own; a failure becomes an entry carrying its
			// message instead of aborting the rest, while a null list throws into the outer catch.
			for(String cs: req.collabSpaces) {
				try {
					boolean isPrivate = SecurityContextFilter.isPrivate(context, cs);
					out.add(new CSRoleState(cs, isPrivate));
				}
				catch(Exception ex) {
					out.add(new CSRoleState(cs,ex.getMessage()));
				}
			}
			response = Response.ok(new SuccessWithData(out), MediaType.APPLICATION_JSON_TYPE).build();
			
		} 
		catch (Exception ex) 
		{
			try 
			{
				response = Response.ok(toErrorJson(ex.getMessage()), MediaType.APPLICATION_JSON_TYPE).build();
			} 
			catch (MatrixException e) 
			{
				response = Response.serverError().build();
			}
		}
		return response;
	}
	
	/**
	 * Reloads the extension loader
	 */
	@POST
	@Path("/updateExtLo")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response updateExtLo(@Context HttpServletRequest httpRequest, String payload) 
	{
		Response response = null;
		try (matrix.db.Context context = getAuthenticatedContext(httpRequest, false)) 
		{
			// only users with the VPLMAdmin role may reload the extension loader
			if (doesUserHaveAdminRole(context)) {
				// Reloads the shared instance returned by Loader.getInstance(), not a per-request
				// copy.
				Loader.getInstance().reload();
				response = Response.ok("OK", MediaType.APPLICATION_JSON_TYPE)
					   .build();
			}
			else {
				// Callers without the admin role get 403 with no body, unlike setExpression, which
				// answers an empty object.
				response = Response.status(Response.Status.FORBIDDEN).build();
			}
		} 
		catch (Exception ex) 
		{
			try 
			{
				response = Response.ok(toErrorJson(ex.getMessage()), MediaType.APPLICATION_JSON_TYPE).build();
			} 
			catch (MatrixException e) 
			{
				response = Response.serverError().build();
			}
		}
		return response;
	}

	/**
	 * Provides access to Progress
	 */
	@POST
	@Path("/progress")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response progress(@Context HttpServletRequest httpRequest, String payload) 
	{
		// Ignores the payload and answers OK without opening a context, so this endpoint never
		// reaches an error path.
		Response response = Response.ok("OK", MediaType.APPLICATION_JSON_TYPE)
			   .build();
		return response;
	}
	
	/**
	 * creates an application JSON string for error message
	 *
	 * @return the error JSON string
	 * @throws MatrixException
	 */
	public String toErrorJson(String message) throws MatrixException {
		// Wraps the message as {"error": message}; a MatrixException from JSONObject goes to the
		// caller, which then answers 500.
		JSONObject json = new JSONObject();
		json.put("error", message);
		return json.toString();
	}

	
	
}
