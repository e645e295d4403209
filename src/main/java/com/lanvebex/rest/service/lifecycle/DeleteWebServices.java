/*
 * Exposes REST endpoints under /Delete that delete objects, report whether the user may delete
 * them, and list the delete options each implementation offers. The /structure call runs
 * deleteObjects in stages: it validates the input, expands it into a scope, reads attributes and
 * removes rejected objects through business-logic checks, completion preprocessing, parent checks
 * and a simulated delete, then runs the implementation deletes in two batches and postprocesses.
 * The helpers share the mutable maps pidToAttributes and pidToIds and the ids list, which is
 * rebuilt from pidToAttributes after each removal. Instance fields hold localized messages that
 * deleteObjects loads first and later helpers read.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.enovia.versioning.factory.VersioningFactory;
import com.lanvebex.enovia.versioning.interfaces.IRequestAddVersion;
import com.lanvebex.enovia.versioning.interfaces.IVersioningServices;
import com.lanvebex.enovia.versioning.util.ENOVersioningException;
import com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType;
import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.i3dx.lwc.LWCServices;
import com.lanvebex.lifecycle.implementations.LifecycleServices_Delete_Base;
import com.lanvebex.lifecycle.itf.CompletionData;
import com.lanvebex.lifecycle.itf.CompletionObject;
import com.lanvebex.lifecycle.itf.ENOLifecycleDeleteItf;
import com.lanvebex.lifecycle.itf.LifecycleExtensionServices;
import com.lanvebex.lifecycle.performance.LifecyclePerfAndInfo;
import com.lanvebex.lifecycle.performance.LifecyclePerfAndInfoSection;
import com.lanvebex.lifecycle.services.BLInput;
import com.lanvebex.lifecycle.services.BusinessLogic;
import com.lanvebex.lifecycle.services.ClientTaskListMsgs;
import com.lanvebex.lifecycle.services.DurationChecker;
import com.lanvebex.lifecycle.services.LifecycleAttributes;
import com.lanvebex.lifecycle.services.LifecycleCommandManager;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.lifecycle.services.NotificationServices;
import com.lanvebex.message.MessageConnector;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.MessageUtil;
import com.matrixone.apps.framework.ui.UINavigatorUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.ClientTask;
import matrix.db.ExpansionWithSelect;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectItr;
import matrix.db.RelationshipWithSelectList;
import matrix.db.TransactionParameters;
import matrix.util.ErrorMessage;
import matrix.util.MQLExecWithBindParams;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/Delete")
public class DeleteWebServices extends RestService {

	private static final JsonBuilderFactory JSON_BUILDER_FACTORY = Json.createBuilderFactory(null);
	/**
	 * Business-logic engine, created lazily by getBusinessLogic from the first context it sees and
	 * then reused for every precheck made on this instance.
	 */
	private BusinessLogic _BusinessLogic = null;

	private final XLogger _logger = XLoggerFactory.getXLogger(this.getClass().getName());

	static final private String DATA = "data";
	static final private String DEFAULT = "default";
	static final private String DELETE = "Delete";

	static final private String FAILURE = "failure";
	static final private String IMPLEMENTATION = "implementation";
	static final private String LOGICALDELETE = "logicalDelete";
	static final private String OBJECTS = "objects";
	static final private String OPTIONS = "options";
	static final private String PHYSICAL_ID = "physicalid";
	static final private String REPORT = "report";
	static final private String RESULTS = "results";
	static final private String STATUS = "status";
	static final private String SUCCESS = "success";

	static final private String BRANCH = "branch";
	static final private String BRANCH_UUID = "branch.uuid";


	static final private String CONTENTURL = "contenturl";
	static final private String SYSTEMMODELTITLE =  "attribute[SystemModel.Title]";
	static final private String V_NAME = "attribute[PLMEntity.V_Name]";
	static final private String NAME = "name";
	static final private String ERROR_MESSAGE = "errormessage";
	static final private String MESSAGE = "message";
	static final private String DEBUG = "debug";

	static final private String OBJECTID = "OBJECTID";

	/**
	 * Localized message templates loaded in the context's language at the start of each
	 * deleteObjects call. removeUsedObjectsFromScope reads them to explain why an object left the
	 * scope, so they must be loaded before scope filtering runs. singleParentNotInScopeString is
	 * used as a MessageFormat pattern with the parent title as argument {0}.
	 */
	private String parentsNotInScopeString = "", singleParentNotInScopeString ="",singleUnknownParentNotInScopeString = "", commandNotForThisData = "";
	/**
	 * Generic delete-failure text, loaded at the start of deleteObjects. When committing the first
	 * batch fails it is extended with trigger or precheck details and becomes the response's
	 * errormessage. defaultDeleteFailure uses it as the fallback message when an exception carries
	 * no text.
	 */
	private String localizedMessage = "";


	protected static final String _DEFAULT = "_default";
	protected static final String _NOPREPROCESS = "_nopreprocess";

	protected static final String TYPE = "type";

	protected static final String PHYSICALID = "physicalid";
	protected static final String PHYSICALID_PLURAL = "physicalids";
	protected static final String ERROR = "error";
	protected static final String DOPREPROCESSING = "doPreprocessing";
	public static final String NLS_CATALOG = "emxENOLifecycleServicesStringResource";
	public static final String STRUCTURE_STRATEGIES = "emxENOServicesIncludeStructureStrategies";
	private static final String RESULT = "result";
	static SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd@HH:mm:ss:z");
	static String deletedBehaviorObjectPID = "";

	/**
	 * Keys of the /Delete payload (data[].objectId and the two restore options) and the error and
	 * notification codes that Operation writes into each per-object result.
	 */
	static final private String OBJECT_ID = "objectId";
	static final private String NEW_OBJECT_ID = "newObjectId";
	static final private String ERROR_NO_ACCESS = "error_no_access";
	static final private String ERROR_INCORRECT_STATE = "error_incorrect_state";
	static final private String ERROR_INCORRECT_OBJECT_ID = "error_incorrect_object_id";
	static final private String ERROR_NOT_IMPLEMENTED = "error_not_implemented";
	static final private String ERROR_BRANCH_NAME_CONFLICT = "error_branch_name_conflict";
	static final private String NOTIFICATION = "notification";
	static final private String RESTORE_AS_NEW_BRANCH_IF_NAME_CONFLICT = "restore_as_new_branch_if_name_conflict";
	static final private String NEW_BRANCH_NAME = "new_branch_name";

	/**
	 * Physical-delete endpoint for branch ids. It authenticates, sets the VPLM application and the
	 * request locale, connects if needed, parses the payload and delegates to
	 * physicalDeleteOperation. Any transaction still active afterwards is aborted, on success and
	 * on failure alike. Any exception becomes a response through
	 * LifecycleServices.getResponseFromException, and the context is closed by try-with-resources.
	 */
	@POST
	@Path("/Delete")
	@Consumes({"application/json","application/ds-json"})
	@Produces({"application/json","application/ds-json"})
	public Response Delete(@Context HttpServletRequest request, @Context HttpServletResponse response,
			String payload) throws Exception {
		_logger.debug("Physical Delete WebService begin");
		_logger.debug("payload:" + payload);
				JsonObject outputJson = Json.createObjectBuilder().build();
				try (matrix.db.Context context = getAuthenticatedContext(request,true))
				{
					context.setApplication("VPLM");
					LifecycleServices.setContextLocaleFromRequest(context, request);
					if (!context.isConnected()) {
						context.connect();
					}

					try {
						JsonReader reader = Json.createReader(new StringReader(payload));
						JsonObject inputJson = reader.readObject();
						outputJson = physicalDeleteOperation(context, inputJson);
					} catch (Exception e) {
						// Abort before rethrowing, so the outer handler that builds the error
						// response never sees an open transaction.
						if (context.isTransactionActive()) {
							context.abort();
						}
						throw e;
					}
					// Reached only on success. The operation's result is already built, and
					// whatever is still pending in an open transaction is discarded rather than
					// committed.
					if (context.isTransactionActive()) {
						context.abort();
					}

				} catch (Exception e) {
					_logger.debug("Physical Delete WebService Exception " + e.toString());
					Response response1 = LifecycleServices.getResponseFromException(e);
					e.printStackTrace(); 
					return response1;
				}

				String answer = outputJson.toString();
				_logger.debug("Physical Delete WebService answer " + answer);

				return Response.ok(outputJson.toString(), MediaType.APPLICATION_JSON_TYPE).build(); 
	}

	/**
	 * Selects what Operation does with a branch. PhysicalDelete deletes deactivated branches, and
	 * LogicalDelete answers every accessible branch with failure and error_incorrect_state.
	 */
	enum OperationType {
		LogicalDelete,
		PhysicalDelete,
		Restore
	}

	/**
	 * State of a branch as derived by getBranchState from its deactivatedby value. NotAccessible
	 * means the branch could not be printed at all.
	 */
	enum BranchState {
		Activated,
		Deactivated,
		NotAccessible
	}

	/**
	 * Outcome for one branch, cached in Operation's branchResult so that a branch named by several
	 * input ids is processed only once and every id gets the same answer. Null error and
	 * notification fields are left out of the result entry.
	 */
	public class OperationResult {
		public String status = null;
		public String error  = null;
		public String notification = null;
	}

	/**
	 * Runs the MQL command "print branch $1" with the branch id as a bind argument and selects
	 * deactivatedby. A null or empty value gives Activated and any other value gives Deactivated.
	 * Any exception, for example a branch the user cannot see, is swallowed and leaves the default
	 * NotAccessible.
	 */
	private BranchState getBranchState(matrix.db.Context context, String branchId)
	{
		BranchState branchState = BranchState.NotAccessible;
		try
		{
			String deactivatedby = (String)((MQLExecWithBindParams)((MQLExecWithBindParams)((MQLExecWithBindParams)MQLExecWithBindParams.getParams()).setCmd("print branch $1")).setArgs(new String[] { branchId }))
		            .setSelects(new String[] { "deactivatedby" }).exec(context).get("deactivatedby");

		    branchState = null == deactivatedby || deactivatedby.isEmpty() ? BranchState.Activated : BranchState.Deactivated;
		}
		catch (Exception exception)
		{
		}

		return branchState;
	}

	/**
	 * Asks the versioning service which version code a FIX version added on the given branch would
	 * receive, and returns that code. On ENOVersioningException the trace is printed and null is
	 * returned.
	 */
	private String getNewBranchNameFromVersionGraph(matrix.db.Context context, String branchId)
	{
		_logger.debug("getNewBranchNameFromVersionGraph from branch " + branchId);
		String newBranchName = null;
		try
		{
			IVersioningServices VersioningService = VersioningFactory.getVersioningServices();

			Map<String, IRequestAddVersion> addRequests = new HashMap<String, IRequestAddVersion>();
			Map<String, ENOVersioningSemanticRelationType> branchToRelService = new HashMap<String, ENOVersioningSemanticRelationType>();
			// The branch maps to the FIX semantic relation type, so the computed code is the one
			// for a fix on that branch.
			branchToRelService.put(branchId, ENOVersioningSemanticRelationType.FIX);

			addRequests.put(branchId, VersioningService.newRequestAddVersion(null, branchToRelService));
			// computeVersionNumbers fills in the request stored under the branch key; the code is
			// read back from that same request object below.
			VersioningService.computeVersionNumbers(context, null, addRequests, true);

			newBranchName = addRequests.get(branchId).getNewVersionCode();
		}
		catch (ENOVersioningException e)
		{
			_logger.debug("ENOVersioningException exception");
			e.printStackTrace();
		}

		_logger.debug("Propposed New branch name: " + newBranchName);
		return newBranchName;
	}

	/**
	 * Entry used by the /Delete endpoint, fixed to the physical-delete operation type.
	 */
	public JsonObject physicalDeleteOperation(matrix.db.Context context, JsonObject inputJson) throws Exception {
		return Operation(context, inputJson, OperationType.PhysicalDelete);
	}

	/**
	 * Reads data[].objectId into ids and then handles each id in input order, writing exactly one
	 * result entry per id. An id is accepted only when splitting on '/' gives exactly two parts
	 * and the second contains "branch:"; that second part is the branch id. For example,
	 * "x/branch:7" gives branch "branch:7", while "x" or "a/b/c" gives failure with
	 * error_incorrect_object_id.
	 */
	public JsonObject Operation(matrix.db.Context context, JsonObject inputJson, OperationType type) throws Exception {

		_logger.debug("Operation Begin");
		_logger.debug("payload:" + inputJson.toString());

		JsonObject outputJson = null;
		IVersioningServices versioningService = VersioningFactory.getVersioningServices();

		JsonObjectBuilder response = Json.createObjectBuilder();
		JsonArrayBuilder resultArray = Json.createArrayBuilder();

		String overallStatus = SUCCESS;

		String branchId = null;
		boolean restoreAsNewBranchIfNameConflict = false;

		String newBranchName = null;

		Map<String, OperationResult> branchResult = new HashMap<String, OperationResult>();
		StringList ids = new StringList();

		// Without a data key the id list stays empty, and the response carries the success status
		// with an empty results array.
		if (inputJson.containsKey(DATA)) {
			JsonArray dataArray = inputJson.getJsonArray(DATA);
			int num = dataArray.size();
			for (int i = 0; i < num; i++) {
				JsonObject objectJson = dataArray.getJsonObject(i);
				String objectId = objectJson.getString(OBJECT_ID);
				ids.add(objectId);
			}

			// The option is enabled only by the string "true". jakarta.json getString throws
			// ClassCastException if the value is a JSON boolean, so the request fails in that
			// case.
			if (inputJson.containsKey(RESTORE_AS_NEW_BRANCH_IF_NAME_CONFLICT) && inputJson.getString(RESTORE_AS_NEW_BRANCH_IF_NAME_CONFLICT).equals("true")) {
				_logger.debug("Restore as new branch if name conflict is requested");
				restoreAsNewBranchIfNameConflict = true;
			}

			if (inputJson.containsKey(NEW_BRANCH_NAME))
			{
				newBranchName = inputJson.getString(NEW_BRANCH_NAME);
				_logger.debug("New branch name input: " + newBranchName);
			}
		}

		int numIds = ids.size();

		// Collects client-task messages raised on this context, such as trigger output. They are
		// merged into delete errors below to give the user the trigger's own explanation.
		ClientTaskListMsgs eklMsgs =  new ClientTaskListMsgs(context);

		// The counter is 1-based only for the debug log; the id is read at index i - 1.
		for (int i = 1; i <= numIds; ++i) {

			branchId = null;
			String id = (String) ids.get(i - 1);
			String[] tab = id.split("/");

			if (tab.length == 2)
			{
				if (tab[1].contains("branch:") )
				{
					branchId = tab[1];
				}
			}

			_logger.debug("object " + i + ": " + id);

			OperationResult rc = null;

			JsonObjectBuilder result = Json.createObjectBuilder();
			result.add(OBJECT_ID, id);

			if ( null != branchId) {

				// A branch already handled returns its cached result. No second delete is
				// attempted, and the cached status and error are repeated.
				rc = branchResult.get(branchId);

				if (null == rc)
				{
					_logger.debug("Processing branch: " + branchId);

					rc = new OperationResult();
					try {

						BranchState branchState = getBranchState(context, branchId);

						// An unreadable branch is reported as error_no_access whatever the
						// requested operation.
						if (branchState == BranchState.NotAccessible ) {
							rc.status = FAILURE;
							rc.error = ERROR_NO_ACCESS;
						} else {
							switch (type) {
								case LogicalDelete:
									rc.status = FAILURE;
									rc.error = ERROR_INCORRECT_STATE;
								break;
								case PhysicalDelete:
									// A physical delete is allowed only on a deactivated branch;
									// an activated branch gets error_incorrect_state.
									if (branchState != BranchState.Deactivated) {
										rc.status = FAILURE;
										rc.error = ERROR_INCORRECT_STATE;
									} else {
										try {
											versioningService.deleteVersion(context, branchId, false);
											rc.status = SUCCESS;
										} catch (Exception e) {
											rc.status = FAILURE;
											rc.error = e.getMessage();
											// Merges trigger messages into the error. If the
											// exception text contains "Check trigger blocked
											// event" it is replaced by the trigger text; otherwise
											// the trigger text is appended. Example: error "Delete
											// failed" with trigger text "Part is released" becomes
											// "Delete failed: Part is released".
											if ( eklMsgs.hasMessages())
											{
												String eklMsg = eklMsgs.getMessages().trim();
												if ( eklMsg.length() > 0)
												{
													if ( rc.error.contains("Check trigger blocked event"))
													{
														rc.error = eklMsg;
													}
													else {
														rc.error = rc.error.concat(": ").concat(eklMsg);
													}
												}
											}
										}
									}
								break;
								default:
								break;
							}
						}
					} catch (Exception e) {
						// A failure outside the delete itself marks the branch failed. rc.error
						// keeps whatever was already set, possibly null, in which case the result
						// has no error field.
						e.printStackTrace();
						rc.status = FAILURE;
					}

					// Cached even on failure, so repeated ids for the branch reuse this outcome.
					branchResult.put(branchId, rc);
				}
				else
				{
					_logger.debug("Branch " + branchId + " already processed");
				}

				result.add(STATUS, rc.status);
				if ( null != rc.error )
				{
					result.add(ERROR, rc.error);
				}
				if ( null != rc.notification )
				{
					result.add(NOTIFICATION, rc.notification);
				}

				resultArray.add(result);
			}
			else
			{
				_logger.debug("Object " + id + " has an incorrect Id");
				result.add(STATUS, FAILURE);
				result.add(ERROR, ERROR_INCORRECT_OBJECT_ID);

				resultArray.add(result);
			}
		}

		response.add(STATUS, overallStatus);
		response.add(RESULTS, resultArray);
		outputJson = response.build();

	    _logger.debug("Operation End");
		return outputJson;
	}

	/**
	 * Prepares the request context the same way the /Delete endpoint does: VPLM application,
	 * request locale, and a connection if none is open. It must run before any query is made on
	 * the context.
	 */
	private void setContextForDelete(matrix.db.Context context, HttpServletRequest request) throws Exception {
		context.setApplication("VPLM");
		LifecycleServices.setContextLocaleFromRequest(context, request);
		if (!context.isConnected()) {
			context.connect();
		}
	}

	/**
	 * Structure delete endpoint. The context is not opened with try-with-resources; it is closed
	 * in the finally block, which also runs when the catch returns early. In finally, the call
	 * counts as successful only when no exception occurred and the output status is not "failure".
	 * The background notification is sent only when dc exists, that is, only when parsing
	 * succeeded and deleteObjects was entered. Exceptions from deleteObjects yield HTTP 400 with
	 * the localized message, or the raw message when that is blank.
	 */
	@POST
	@Path("/structure")
	@Consumes({"application/json","application/ds-json"})
	@Produces({"application/json","application/ds-json"})
	public Response delete(
			@Context HttpServletRequest request, 
			@Context HttpServletResponse response, 
			String payload) {
			
		JsonObject outputJson = null;
		DurationChecker dc = null;
		Response errorResponse = null;

		boolean success = false;
		try
		{
			matrix.db.Context context = getAuthenticatedContext(request,true);
			try {
				setContextForDelete(context, request);
				// The payload is parsed by the matrixone JSON library and re-serialized before the
				// jakarta reader sees it. The normalized text is also what goes into the
				// background notification.
				JSONObject originalPayload = new JSONObject(payload);
				payload = originalPayload.toString();
				JsonReader rdr = Json.createReader(new StringReader(payload));
				JsonObject inputJson = rdr.readObject();
				rdr.close();

				// Created just before deleteObjects. Its non-null value in finally is what decides
				// whether a notification is sent.
				dc = new DurationChecker();
				outputJson = deleteObjects(context, inputJson);
				_logger.info("returned from deleteObjects...");
			} catch (Exception he) {
				he.printStackTrace();
				errorResponse = LifecycleServices.getResponseFromException(he);

				String errorMessage = he.getLocalizedMessage();
				if ( null == errorMessage || errorMessage.trim().isEmpty())
				{
					errorMessage = he.getMessage();
				}

				// Returning here still runs finally, so the context is closed and a Failure
				// notification is sent if dc was created.
				return Response.status(400).entity(errorMessage).build();
			} finally {

				// errorResponse is non-null only after an exception, so success stays false on any
				// failure path.
				if ( null == errorResponse)
				{
					if ( null != outputJson)
					{
						String status = outputJson.getJsonString("status").getString();
						if ( !status.equals("failure")) {
							success = true;
						}
					}
				}
				if ( null != dc)
				{
					NotificationServices.BackgroundNotificationStatus bnStatus;
					if (success)
					{
						bnStatus = NotificationServices.BackgroundNotificationStatus.Success;
					}
					else {
						bnStatus = NotificationServices.BackgroundNotificationStatus.Failure;
					}

					NotificationServices.sendBackgroundNotificationIf(
							context, request, payload, dc,
							NotificationServices.BackgroundNotificationCommand.Delete,
							bnStatus);
				}

				// Closed before the response is built. outputJson is plain jakarta JSON and does
				// not depend on the context.
				context.close();
				System.out.println("Delete: ending call from web service, calling context.close()");
			}
		}
		catch(Exception e)
		{
			_logger.catching(e);
			return LifecycleServices.getResponseFromException(e);
		}

		_logger.info("exiting webservice with response...");
		return Response.ok(outputJson.toString(), MediaType.APPLICATION_JSON_TYPE).build();	
	}
	
	/**
	 * Runs the whole structure delete and returns a jakarta object with status, results, report
	 * and PerfAndInfo. The stages are timed as named performance sections. It validates the input
	 * ids, builds the scope, reads attributes, rejects by business logic, runs completion
	 * preprocessing, groups the objects by implementation, removes objects used by parents outside
	 * the scope and their children, runs a simulated delete, deletes the known implementations in
	 * a transaction and the others afterwards, then postprocesses, logs the change action and
	 * sends events. It throws the localized badinputdata text for missing or unknown input, and
	 * the generic failure text when preprocessing or postprocessing fails.
	 */
	public JsonObject deleteObjects(matrix.db.Context context, JsonObject jsonIn) throws Exception {

		// Check the input: every PID must exist
		LifecyclePerfAndInfo perfAndInfo = new LifecyclePerfAndInfo();
		// When analysis is enabled, the user, the current role and all of the owner's security
		// contexts are attached to the first section for diagnosis.
		boolean performanceEnabled = perfAndInfo.doAnalysis(context);
		LifecyclePerfAndInfoSection currentSection = perfAndInfo.getSection("Delete: CheckInput");

		if (true == performanceEnabled) {
			String user = context.getUser();
			String role = context.getRole();
			HashSet<String> allContexts = perfAndInfo.getAllSCForOwner(context);
			JsonArrayBuilder ctxbd = Json.createArrayBuilder();

			for (String context_i : allContexts) {
				ctxbd.add(context_i);
			}

			JsonObjectBuilder objBldTemp = Json.createObjectBuilder();
			objBldTemp.add("user", user).add("currentSecurityContext", role).add("allUserContext", ctxbd);
			currentSection.setAdditionalInfo("userInfo", objBldTemp);
		}

		currentSection.sectionStart();

		_logger.entry(this.getClass().getName(), "DeleteWebServices::deleteObjects");

		ClientTaskListMsgs eklMsgs =  new ClientTaskListMsgs(context);

		JSONObject outputJson = new JSONObject();
		JSONObject fromImplementationJson = new JSONObject();

		// Loads all message templates in the context's language into fields, because later helpers
		// read the fields rather than taking the strings as parameters.
		parentsNotInScopeString = UINavigatorUtil.getI18nString("delete.delete.inuse", NLS_CATALOG, MessageUtil.getLocale(context).getLanguage());
		singleParentNotInScopeString = UINavigatorUtil.getI18nString("delete.delete.referenced", NLS_CATALOG, MessageUtil.getLocale(context).getLanguage());
		singleUnknownParentNotInScopeString = UINavigatorUtil.getI18nString("delete.delete.referenced.unknown", NLS_CATALOG, MessageUtil.getLocale(context).getLanguage());
		commandNotForThisData = UINavigatorUtil.getI18nString("command.not.supported", NLS_CATALOG, MessageUtil.getLocale(context).getLanguage());
		localizedMessage = UINavigatorUtil.getI18nString("delete.delete.genericFailure", NLS_CATALOG, MessageUtil.getLocale(context).getLanguage());

		String status = SUCCESS;
		JSONArray results = new JSONArray();
		JSONArray report = new JSONArray();
		// Set to 1 when the first batch's transaction ends in abort. The response then carries
		// only the error message, with empty results and report.
		int doRollback = 0;
		JSONObject inputJson = new JSONObject(jsonIn.toString());
		String errorMessage = "";
		ArrayList<String> ids  = new ArrayList<String>();
		Map<String, JSONObject> pidToIds = new HashMap<String, JSONObject>();
		int numIds = 0;

		// Without a data array nothing is deleted; the else branch at the end throws the
		// badinputdata message.
		if (inputJson.contains(DATA)) {
			JSONArray dataArray = inputJson.getJSONArray(DATA);
			int num = dataArray.length();
			String inputId = "";
			String singleId = "";
			JsonArrayBuilder inputPIDBldArray = null;
			if ( performanceEnabled) {
				inputPIDBldArray = Json.createArrayBuilder();
			}

			// Every data entry must carry the physicalid of an existing object, otherwise the
			// whole call throws before anything is changed. An entry without physicalid also
			// fails, because inputId is reset to "" after each valid entry and starts as "".
			for (int i = 0; i < num; i++) {
				JSONObject objectJson = dataArray.getJSONObject(i);
				if (objectJson.contains(PHYSICAL_ID)) {
					inputId = objectJson.getString(PHYSICAL_ID);
					if ( true == performanceEnabled) {
						if ( null != inputId && !inputId.trim().isEmpty() ) {
							inputPIDBldArray.add(inputId);
						}
					}
					// singleId is set only when there is exactly one entry. Later it selects the
					// single-object paths and marks which object must itself be valid after
					// preprocessing.
					if ( 1 == num ) {
						singleId = inputId;
					}
				}
				
				if (null != inputId && !inputId.trim().isEmpty() ) {
					BusinessObject BO = new BusinessObject(inputId);
					if ( null != BO && BO.exists(context)) {
						// Reset so the next entry must provide its own physicalid instead of
						// reusing this one.
						inputId = "";
					}
					else {
						String msg = UINavigatorUtil.getI18nString("delete.delete.badinputdata", NLS_CATALOG, MessageUtil.getLocale(context).getLanguage());
						throw new Exception(msg);
					}
				}
				else {
					String msg = UINavigatorUtil.getI18nString("delete.delete.badinputdata", NLS_CATALOG, MessageUtil.getLocale(context).getLanguage());
					throw new Exception(msg);
				}
			}

			if ( true == performanceEnabled) {
				currentSection.setAdditionalInfo("selectedPIDs", inputPIDBldArray);
			}

			currentSection.sectionEnd();
			currentSection = perfAndInfo.getSection("Delete: WholeStructureOrExpand");
			currentSection.sectionStart();

			boolean wholeStructure = false;

			TreeSet<String> inputObjects = new TreeSet<String>();
			JSONObject newInputJson;
			JSONArray newDataArray;
			// A single input may request the whole structure and is expanded accordingly. With
			// several inputs, each PLMCoreReference is replaced by its once-instantiable reps, and
			// the original ids are kept in inputObjects so the response can flag them as input.
			if ( num == 1) {
				wholeStructure = isWholeStructure(inputJson);
				newInputJson = inputForSingleObject(context, inputJson, wholeStructure);
				newDataArray = newInputJson.getJSONArray(DATA);
			} else {
				GetInputObjects(inputJson, inputObjects);
				newInputJson = inputForPLMCoreReferenceObjects(context, inputJson);
				newDataArray = newInputJson.getJSONArray(DATA);
			}

			currentSection.sectionEnd();
			currentSection = perfAndInfo.getSection("Delete: GetAttributes");
			currentSection.sectionStart();


			// Attributes are read for the expanded scope, not for the raw input. The keys of this
			// map are the objects that will be considered for deletion from here on.
			Map<String, JSONObject> pidToAttributes = (new LifecycleAttributes()).getObjectInfoForResults(context, newDataArray);

			// pidToIds receives the same JSONObject values by reference. It keeps entries that are
			// later removed from pidToAttributes, so titles and response details stay available
			// for rejected objects.
			pidToIds.putAll(pidToAttributes);

			ids.addAll(pidToIds.keySet());

			JSONArray options = new JSONArray();
			// For a single input, inputObjects decides which response entries get isinput true.
			// With wholeStructure it holds the rep references whose once-instantiable flag is
			// empty or FALSE; otherwise it holds just the selected id.
			if ( num == 1) {
				if (wholeStructure) {
					GetStructuralInputObjects(pidToAttributes, inputObjects);
				}
				else {
					inputObjects.add(singleId);
				}
			}
			if (newInputJson.contains(OPTIONS)) {
				options = newInputJson.getJSONArray(OPTIONS);
			}

			currentSection.sectionEnd();

			currentSection = perfAndInfo.getSection("Delete: BusnessLogic");
			currentSection.sectionStart();

			ArrayList<String> cidIds = new ArrayList<String>();
			ArrayList<String> nonCidIds = new ArrayList<String>();
			Map<String, JSONObject> cidIdToAttribs = new HashMap<String, JSONObject>();
			Map<String, JSONObject> nonCidIdToAttribs = new HashMap<String, JSONObject>();

			numIds = ids.size();
			// CIDs and other ids are checked differently: CIDs by type, the others by business
			// logic and completion preprocessing.
			for (int i = 0; i < numIds; i++) {

				String id = ids.get(i);
				JSONObject obj = pidToAttributes.get(id);
				if (LifecycleServices.isCID(id)) {
					cidIds.add(id);
					cidIdToAttribs.put(id, obj);
				} else {
					nonCidIds.add(id);
					nonCidIdToAttribs.put(id, obj);
				}
			}

			Hashtable <String, String> rejects = new Hashtable <String, String>();

			// If the user has selected singe branch(es) which are not SystemModel then do not allow the delete
			int numCids = cidIds.size();
			// A CID is accepted only when its type is a kind of SystemModel. Its type comes from
			// the attributes, or from the database when the attributes lack it. Rejected CIDs get
			// the command-not-supported text and leave the scope.
			for (int i = 0; i < numCids; i++) {
				String id = cidIds.get(i);
				JSONObject obj = pidToAttributes.get(id);
				if (null != obj) {
					String type = "";
					if (obj.contains(TYPE)) {
						type = (String)obj.getString(TYPE);
					}
					else {
						BusinessObject BO = new BusinessObject(id);
						if ( null != BO )
						{
							type = BO.getTypeName(context);
						}
					}
					
					if (!LifecycleServices.isKindOf(context, type, "SystemModel")) {
						rejects.put(id, commandNotForThisData);
						pidToAttributes.remove(id);
					}
				}
			}

			// These rejects are reported now and the table cleared, so the business-logic step
			// below starts from an empty reject table.
			if (!rejects.isEmpty()) {	// one or more single PID are not SystemModel of type

				ids.clear();
				if (!pidToAttributes.isEmpty() ) {
					ids.addAll(pidToAttributes.keySet());
				}

				addRejectsToReport(report,rejects);
				rejects.clear();
			}

			// nonCidIds is passed as both list arguments and is rebuilt in place from the
			// surviving non-CID entries. Ids rejected by the business logic then also leave
			// pidToAttributes, and ids is rebuilt from what remains.
			businessLogicProcessing(context, nonCidIds, nonCidIds, pidToIds, nonCidIdToAttribs,  rejects, report);
			for (String rejectedId : rejects.keySet()) {
				pidToAttributes.remove(rejectedId);
			}
			ids.clear();
			ids.addAll(pidToAttributes.keySet());

			currentSection.sectionEnd();
			currentSection = perfAndInfo.getSection("Delete: CompletionPreProcess");
			currentSection.sectionStart();

			// With no non-CID objects left, completion preprocessing and postprocessing are
			// skipped and only CIDs go on.
			boolean toBeProcessedByWebcore = true;

			if (nonCidIds.isEmpty()) {
				toBeProcessedByWebcore = false;
			}

			// Preprocess the non CID objects, the completion object collects added and invalid objects
			JSONObject preProcessJSON;
			Hashtable <String, CompletionData> completionTable = null;
			CompletionObject completionObject = new CompletionObject();
			ArrayList<String> objectIds = new ArrayList<String>();
			objectIds.addAll(nonCidIds);
			LifecycleExtensionServices les = LifecycleExtensionServices.getInstance();
			preProcessJSON = new JSONObject();
			preProcessJSON.put(RESULT, SUCCESS);

			int doTransaction = 0;
			int doException = 0;
			JSONObject preProcessJSONRC_fail = new JSONObject();
			preProcessJSONRC_fail.put(STATUS, SUCCESS);
			// Preprocessing runs inside a transaction, started here only when none is active
			// (doTransaction = 1). After an exception the finally block aborts any active
			// transaction and the generic failure text is thrown. Otherwise checkPreprocessResults
			// decides the outcome and may itself abort.
			if ( toBeProcessedByWebcore)
			{
				try {
					if ( !context.isTransactionActive()) {
						System.out.println("Delete: Before completion preprocess, starting transaction by calling context.start(true)");
						context.start(true);
						doTransaction = 1;
					}
					else {
						System.out.println("Delete: Before completion preprocess,  transaction created outside of delete");
					}
					preProcessJSON = les.doPreprocessing(context, 
							objectIds, 
							pidToAttributes, 
							completionObject, 
							"Delete", wholeStructure, "Web", perfAndInfo);

				} catch (Exception e) {
					doException = 1;
					e.printStackTrace();
					_logger.debug("DeleteWebService: preProcessing threw an exception.");
					String msg = UINavigatorUtil.getI18nString("delete.delete.genericFailure", NLS_CATALOG, MessageUtil.getLocale(context).getLanguage());
					String msg1 = "";
					if (e instanceof MatrixException) {
						int jj = 0;
						Vector<?> errors = ((MatrixException)e).getMessages();
						for (Object error : errors) {
							if (jj++ > 0) {
								msg1+= "<br>";
							}
							msg1 += ((ErrorMessage)error).getMessage();
						}
					} else {
						msg1 = e.getMessage();
					}

					throw new Exception(msg);
				}
				finally
				{
					if ( 1 == doException)
					{

						if (context.isTransactionActive())
						{
							System.out.println("Delete: Exception thrown by completion preprocess, closing transaction by calling context.abort()" );
							context.abort();
						}
						else
						{
							System.out.println("Delete: Exception thrown by completion preprocess, transaction is closed since context.isTransactionActive() is false");
						}

					}
					else
					{

						preProcessJSONRC_fail = checkPreprocessResults(
								context, 
								preProcessJSON, 
								newDataArray, 
								singleId, 
								completionObject);
						// Commits only a transaction this method started, and only when checking
						// did not report failure. A transaction opened by the caller is left open.
						if ( doTransaction != 0 
							&& preProcessJSONRC_fail.contains(STATUS) 
							&& !FAILURE.equals(preProcessJSONRC_fail.get(STATUS))) {

							System.out.println("Delete: After completion preprocess, endung transaction by calling context.commit()" );
							context.commit();
						}

						else
						{
							System.out.println("Delete: After completion preprocess, transaction created outside of delete, so not closed");

						}
					}
				}
			}

			// Preprocessing counts as failed when the check result has no status or its status is
			// failure. When preprocessing was skipped, the check result keeps its initial success
			// status, so inError stays 0.
			int inError = 0;

			if (!preProcessJSONRC_fail.contains(STATUS) || FAILURE.equals(preProcessJSONRC_fail.get(STATUS))) {
				inError = 1;
			}

			// Deletion goes on when preprocessing succeeded, or when CIDs exist even though it
			// failed. Otherwise the else branch returns the preprocessing report with empty
			// results.
			if (preProcessJSONRC_fail.contains(STATUS) && (inError == 0 || cidIds.size() > 0)) {

				HashMap <String, ArrayList<String>> comeFromTable = new HashMap <String, ArrayList<String>>();

				if ( toBeProcessedByWebcore)
				{
					completionTable = completionObject.getCompletionTable();

					// Objects added by the preprocessing (partial PS or xcad tracking)
					if ( 0 == inError)
					{
						// Objects that preprocessing added, such as partial-structure or tracking
						// data, join the scope with their attributes. comeFromTable records, for
						// each source object, the added objects it brought in, so rejecting a
						// source can later drop what came from it.
						ArrayList<String> toBeAdded = les.unpackAddedObjectsCompletionTable(completionTable, completionObject);
						Map<String,JSONObject> pidToIds2 =  (new LifecycleAttributes()).getObjectInfoForResults(context, toBeAdded);
						comeFromTable = new HashMap <String, ArrayList<String>>(toBeAdded.size());
						fillComeFromTable(comeFromTable, pidToIds2, completionTable);
						pidToIds.putAll(pidToIds2);
						pidToAttributes.putAll(pidToIds2);

						// For each added PLMCoreReference, its once-instantiable reps are recorded
						// in comeFromTable under the reference. Reps not yet known are fetched and
						// added to both maps.
						ArrayList<String> toVPMRepToTake = getNewRepFromRef(context, pidToIds2, comeFromTable);
						Map<String,JSONObject> pidToIds3 =  (new LifecycleAttributes()).getObjectInfoForResults(context, toVPMRepToTake);
						pidToIds.putAll(pidToIds3);
						pidToAttributes.putAll(pidToIds3);
					}

					// In error
					ArrayList<String> toBeRemoved = les.unpackNotValidCompletionTable(completionTable, completionObject);
					// Objects that preprocessing marked invalid are rejected with their completion
					// error and removed from the scope.
					numIds = toBeRemoved.size();
					for (int i = 0; i < numIds; i++) {
						String id = toBeRemoved.get(i);
						rejects.put(id, LifecycleExtensionServices.getErrorString(id, completionObject));
						pidToAttributes.remove(id);
					}

					// Anything derived, directly or through a chain, from an invalid object
					// through comeFromTable is dropped from both maps without its own report
					// entry.
					ArrayList<String> comeFromTableReject = checkComeFromTable(toBeRemoved, comeFromTable);
					for (String id: comeFromTableReject)
					{
						pidToAttributes.remove(id);
						pidToIds.remove(id);
					}

					ids.clear();
					if (!pidToAttributes.isEmpty() ) {
						ids.addAll(pidToAttributes.keySet());
					}

					if (toBeRemoved.size() > 0)
					{
						addRejectsToReport(report,rejects);
					}
				}

				// Rebuilds the request as options plus one {physicalid} entry per remaining id.
				// FilterObjectsByImplementation then returns groups, each with an implementation
				// name and its objects.
				JSONObject pidToActionValue = newSetOfValidObjects(newInputJson, ids);

				Hashtable <String, String> scopeRejects = new Hashtable <String, String>();

				currentSection.sectionEnd();
				currentSection = perfAndInfo.getSection("Delete: FilterObjectsByImplementation");
				currentSection.sectionStart();

				JSONObject fromImplementationJsonTmp = LifecycleCommandManager.FilterObjectsByImplementation(context, pidToActionValue, DELETE);
				fromImplementationJson = fromImplementationJsonTmp;

				ArrayList<String> removedIds = new ArrayList<String>();


				// Compares counts only. If the groups hold fewer objects than ids, for example 4
				// against 5, the call fails with the badinputdata text.
				if (true == isObjectMissing(context, fromImplementationJson, ids)) {
					String msg = UINavigatorUtil.getI18nString("delete.delete.badinputdata", NLS_CATALOG, MessageUtil.getLocale(context).getLanguage());
					throw new Exception(msg);
				}

				// Stores each object's implementation in its attributes. getParentsNotInScopeList
				// reads it to decide whether and how to expand parents.
				addImplementationToIds(fromImplementationJson, pidToAttributes);

				currentSection.sectionEnd();
				currentSection = perfAndInfo.getSection("Delete: ParentsNotInScope");
				currentSection.sectionStart();

				// First removes objects used by parents outside the scope. Then, using every scope
				// reject so far, it removes their in-scope children, because these would lose a
				// parent. Both steps report the reason and extend scopeRejects.
				Map<String, ArrayList<String>> removeABRCFromParent = getParentsNotInScopeList(context, pidToAttributes, ids);

				removeUsedObjectsFromScope(context, removeABRCFromParent, report, scopeRejects, removedIds, pidToAttributes, ids);

				Map<String, ArrayList<String>> removeABRCFromChild = findChildrenOfRemovedObjects(context, pidToAttributes, pidToIds, scopeRejects);

				removeUsedObjectsFromScope(context, removeABRCFromChild, report, scopeRejects, removedIds, pidToAttributes, ids);

				// The implementation groups keep only objects that survived the scope checks.
				JSONObject newValidObjects = removeObjectsFromFilteredData(fromImplementationJson, removedIds);

				currentSection.sectionEnd();
				currentSection = perfAndInfo.getSection("Delete: IRPCSimulation");
				currentSection.sectionStart();

				rejects.clear();

				// Sets forceLastVersion on every remaining attribute entry before the simulation,
				// since pidToAttributes is passed to the implementations as pidToIds.
				addForcedLastVersion(context, pidToAttributes);

				// The simulated delete runs with a cleared reject table. Objects whose simulation
				// reports a problem leave the scope, and then so do their in-scope children.
				runSimulatedDelete(context, newValidObjects, rejects, pidToAttributes);

				removeObjectsFromScope(context, rejects, report, scopeRejects, removedIds, pidToAttributes, ids);

				Map<String, ArrayList<String>> removeChildren = findChildrenOfRemovedObjects(context, pidToAttributes, pidToIds, rejects);

				removeUsedObjectsFromScope(context, removeChildren, report, scopeRejects, removedIds, pidToAttributes, ids);

				// Objects that came from any scope-rejected object through comeFromTable are
				// dropped too, and ids is rebuilt.
				ArrayList<String> comeFromTableReject = new ArrayList<String>();
				if ( scopeRejects.size() > 0)
				{
					Set<String> scopeRejectsSet = scopeRejects.keySet();
					ArrayList<String> removedIds1 = new ArrayList<String>();
					removedIds1.addAll(scopeRejectsSet);

					comeFromTableReject = checkComeFromTable(removedIds1, comeFromTable);
					for (String id: comeFromTableReject)
					{
						pidToAttributes.remove(id);
						pidToIds.remove(id);
					}

					ids.clear();
					ids.addAll(pidToAttributes.keySet());
				}


				boolean skip = false;

				// Objects rejected by the simulation, the children removed after it, and
				// comeFromTable descendants are removed from the groups. Earlier removals were
				// already taken out of newValidObjects.
				ArrayList<String> allRemoveIds = new ArrayList<String>();

				Set<String> rejectsAsList = rejects.keySet();
				allRemoveIds.addAll(rejectsAsList);
				allRemoveIds.addAll(removeChildren.keySet());
				allRemoveIds.addAll(comeFromTableReject);

				JSONObject trimmedObjects = removeObjectsFromFilteredData(newValidObjects, allRemoveIds);

				currentSection.sectionEnd();
				currentSection = perfAndInfo.getSection("Delete: PerformDelete");
				currentSection.sectionStart();

				// Known implementations are run first, inside the transaction, the others afterwards
				JSONObject frontObjects = new JSONObject();
				// frontObjects receives one merged group per known implementation kind, in a fixed
				// order. backObjects receives the remaining groups in their original order.
				JSONObject backObjects = new JSONObject();
				JSONObject objects = null;

				reorderFilteredDataImplementations(
						trimmedObjects, 
						frontObjects, 
						backObjects);


				// success counts implementation calls that answered status success. checkPIDs
				// collects every physicalid returned in their results, for postprocessing.
				int success = 0;
				rejects.clear();
				ArrayList<String> checkPIDs = new ArrayList<String>();
				
				

				// Pass 0 runs the front batch and pass 1 the back batch. Setting i1 to 2 after a
				// failed commit ends the loop, so the back batch is never run.
				for (int i1 = 0; i1 < 2; i1++) {
					if (0 == i1) {
						objects = frontObjects;
					} else {
						objects = backObjects;
					}

					if (objects != null) {
						if ( objects.contains(RESULTS) ) {
							JSONArray objectsArray = (JSONArray)objects.get(RESULTS);
							if ( null != objectsArray) {
								
								// Rebuilt per pass from the current attributes, so each
								// implementation sees the flags set by addForcedLastVersion and
								// the implementation names.
								JSONObject pidToIdsJSON = MapToJSON(pidToAttributes);
								
								
								
								// The front batch runs in an update transaction tagged
								// DeleteForPartSupplyException=TRUE, unless one is already active.
								// The back batch gets no transaction from this method.
								if ( 0 == i1
										&& !context.isTransactionActive()) {
									TransactionParameters transactionParams = context.getTransactionParams();
									transactionParams.setUpdate(true);
									transactionParams.setData(context, "DeleteForPartSupplyException", "TRUE");

									context.start(transactionParams);
								}
								
								for (int i0 = 0; i0 < objectsArray.length(); i0++) {
									JSONObject tmpJSON = objectsArray.getJSONObject(i0);
									if (null != tmpJSON) {
										if ( tmpJSON.contains(IMPLEMENTATION)) {
											String implementation = tmpJSON.getString(IMPLEMENTATION);
											if ( !skip) {
												JSONObject inputRoot = new JSONObject();
												if ( tmpJSON.contains(OBJECTS) ) {
													JSONArray objectsForTmpJSON = tmpJSON.getJSONArray(OBJECTS);
													if ( objectsForTmpJSON != null) {
														// Each implementation receives its objects, the
														// request options and the attributes of the whole
														// scope. performTransactions is false because
														// transactions are managed here. A group without
														// objects gets an empty input.
														inputRoot.put(DATA, objectsForTmpJSON );
														inputRoot.put(OPTIONS, options );
														
														inputRoot.put("pidToIds", pidToIdsJSON);
														inputRoot.put("performTransactions","false");
														inputRoot.put("PartSupplyException","true");
													}
												}

												// "default" is handled by defaultDelete. Any other
												// name is loaded by reflection and must be an
												// ENOLifecycleDeleteItf with a public no-argument
												// constructor; loading errors propagate out of
												// deleteObjects.
												if (implementation.equals(DEFAULT)) {
													fromImplementationJson = defaultDelete(context, inputRoot);
												}
												else {
													ENOLifecycleDeleteItf command = (ENOLifecycleDeleteItf)Class.forName(implementation).newInstance();
													if ( null != command) {
														fromImplementationJson = command.Delete(context, inputRoot);
													}
												}
											}

											// An implementation's report entries are added to the
											// response report and to scopeRejects, so
											// postprocessing marks those objects invalid. Its
											// results are added to the response results.
											if ( null != fromImplementationJson) {
												if ( fromImplementationJson.contains(STATUS) ) {
													String statusForImplementation = (String)fromImplementationJson.get(STATUS);
													if ( statusForImplementation.equals(SUCCESS)) {
														++success;
													}

													if ( fromImplementationJson.contains(REPORT) ) {
														JSONArray ar = fromImplementationJson.getJSONArray(REPORT);
														if ( null != ar ) {
															for (int jj = 0; jj < ar.length(); jj++) {
																JSONObject tmpJSON2 = ar.getJSONObject(jj);
																if ( null != tmpJSON2) {
																	report.put(tmpJSON2);
																	putInTable(tmpJSON2, scopeRejects);
																}
															}
														}
													}

													if ( fromImplementationJson.contains(RESULTS) ) {
														JSONArray ar2 = fromImplementationJson.getJSONArray(RESULTS);
														if ( null != ar2) {
															for (int jj = 0; jj < ar2.length(); jj++) {
																JSONObject tmpJSON2;
																// A results item may be a bare id string instead of
																// an object. For example, "p1" makes getJSONObject
																// throw and is wrapped as {"physicalid":"p1"}.
																try {
																	tmpJSON2 = ar2.getJSONObject(jj);
																}
																catch(Exception e)
																{
																	String id1 = (String)ar2.get(jj);
																	tmpJSON2 = new JSONObject();
																	tmpJSON2.put(PHYSICALID, id1);
																}

																if ( null != tmpJSON2) {
																	results.put(tmpJSON2);
																	if ( tmpJSON2.contains(PHYSICALID)) {
																		checkPIDs.add(tmpJSON2.getString(PHYSICALID));
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}


								// After the front batch the transaction is committed here. A
								// commit that leaves the context in the aborting state, a failed
								// commit, or a transaction already ended by an implementation all
								// count as rollback. A rollback stops postprocessing and clears
								// the results.
								if ( 0 == i1 ) {
									if ( context.isTransactionActive()) {
										try {
											context.getTransactionInfo();
											context.commit();

											// An aborting state after commit means a trigger
											// refused the change. Precheck details from EKL client
											// tasks tagged "#FSMP#" are appended to the failure
											// message.
											if ( context.getTransactionInfo() == matrix.db.Context.TransactionType.TRANSACTION_TYPE_ABORTING)
											{
												doRollback = 1;
												toBeProcessedByWebcore = false;

												for (Iterator<?> l = context.getClientTasks().iterator(); l.hasNext();) {
													ClientTask object = (ClientTask)l.next();
													String message = object.getTaskData();
													if ( message.contains("EKLProgramJPO") && message.contains("#FSMP#"))
													{
														localizedMessage = localizedMessage.concat(" - ").concat(preCheckMessage(context, message));
													}
												}

												// stop, the remaining implementations are not run
												i1 = 2;
											}
										} catch(Exception e) {
											doRollback = 1;
											toBeProcessedByWebcore = false;

											// Builds the message from the generic text, the
											// exception text and any trigger output. Example:
											// "Delete failed" with exception "E" and trigger text
											// "T" gives "Delete failed: E: T". If the exception
											// text contains "Check trigger blocked event", the
											// result is "Delete failed: T". Tagged EKL precheck
											// output is replaced by its decoded message.
											errorMessage = localizedMessage.concat(": ").concat(e.getLocalizedMessage());
											if ( eklMsgs.hasMessages())
											{
												String eklMessageStr = eklMsgs.getMessages().trim();
												if ( eklMessageStr.length() > 0)
												{
													if (  errorMessage.contains("Check trigger blocked event"))
													{
														errorMessage = localizedMessage.concat(": ").concat(eklMessageStr);
													}
													else {
														if ( eklMessageStr.contains("EKLProgramJPO") && eklMessageStr.contains("#FSMP#"))
														{
															errorMessage = localizedMessage + ": " + preCheckMessage(context, eklMessageStr);

															for (Iterator<?> l = context.getClientTasks().iterator(); l.hasNext();) {
																ClientTask object = (ClientTask)l.next();
																String message = object.getTaskData();
																int reason = object.getReason();
															}

														}
														else {
															errorMessage = errorMessage.concat(": ").concat(eklMessageStr);
														}
													}

												}

											}

											localizedMessage = errorMessage;

											// stop, the remaining implementations are not run
											i1 = 2;
										}
									}
									else {
										// No transaction is left after the front batch, so its
										// outcome cannot be committed. This is treated as a
										// rollback, with any tagged precheck messages appended.
										doRollback = 1;
										toBeProcessedByWebcore = false;

										for (Iterator<?> l = context.getClientTasks().iterator(); l.hasNext();) {
											ClientTask object = (ClientTask)l.next();
											String message = object.getTaskData();
											if ( message.contains("EKLProgramJPO") && message.contains("#FSMP#"))
											{
												localizedMessage = localizedMessage.concat(" - ").concat(preCheckMessage(context, message));
											}
										}

									}


								}
							}
						}
					}
				}

				currentSection.sectionEnd();
				currentSection = perfAndInfo.getSection("Delete: PostProcessing");
				currentSection.sectionStart();

				// Runs only when completion preprocessing applied and no rollback occurred.
				if ( toBeProcessedByWebcore) {


					// Objects rejected at any scope stage are marked invalid in the completion
					// table with their message, so postprocessing does not treat them as deleted.
					if ( scopeRejects.size() > 0)
					{
						completionTable = completionObject.getCompletionTable();
						Enumeration<String> en = scopeRejects.keys();

						while ( en.hasMoreElements()) {
							String key = (String)en.nextElement();
							String error = (String)scopeRejects.get(key);
							if ( completionTable.containsKey(key)) {
								CompletionData data = (CompletionData)completionTable.get(key);
								data.setValidForCommand(false);
								data.setValidForCommandMessage(error);
							}
						}
					}

					// Postprocessing runs only if at least one implementation call succeeded. The
					// completion entries of returned ids are first flagged as processed, then the
					// postprocessing runs in its own transaction.
					if ( 0 < success) {
						numIds = checkPIDs.size();
						if ( numIds > 0) {
							completionTable = completionObject.getCompletionTable();
							for (int i = 0; i < numIds; i++) {
								CompletionData data = (CompletionData)completionTable.get((String)checkPIDs.get(i));
								if ( null != data ) {
									data.setProcessedByWebcore(true);
								}
							}
						}


						JSONObject callPostProcessingJSON = new JSONObject();
						try {
							if (!context.isTransactionActive()) {
								context.start(true);
							}
							
							callPostProcessingJSON = les.callPostprocessing(context, "Delete",wholeStructure, completionObject);


							if (context.isTransactionActive()) {
								context.commit();
							}

						} catch (Exception e) {
							e.printStackTrace();
							_logger.debug("DeleteWebService: postResults threw an exception.");
							String msg = UINavigatorUtil.getI18nString("delete.delete.genericFailure", NLS_CATALOG, MessageUtil.getLocale(context).getLanguage());
							String msg1 = "";
							if (e instanceof MatrixException) {
								int jj = 0;
								Vector<?> errors = ((MatrixException)e).getMessages();
								for (Object error : errors) {
									if (jj++ > 0) {
										msg1+= "<br>";
									}
									msg1 += ((ErrorMessage)error).getMessage();
								}
							} else {
								msg1 = e.getMessage();
							}
							if (context.isTransactionActive()) {
								context.abort();
							}
							throw new Exception(msg);

						}

						// A missing result, or any result other than "success", aborts and throws
						// the generic failure. A message from postprocessing is appended after " :
						// ".
						if ( !callPostProcessingJSON.contains(RESULT)) {
							if (context.isTransactionActive()) {
								context.abort();
							}

							_logger.debug("DeleteWebService: postResults came back with no results.");
							String msg = UINavigatorUtil.getI18nString("delete.delete.genericFailure", NLS_CATALOG, MessageUtil.getLocale(context).getLanguage());
							throw new Exception(msg);
						}

						if ( callPostProcessingJSON.contains(RESULT) && !"success".equals(callPostProcessingJSON.get(RESULT))) {
							if (context.isTransactionActive()) {
								context.abort();
							}

							_logger.debug("DeleteWebService: postResults came back with a failure.");
							String msg = UINavigatorUtil.getI18nString("delete.delete.genericFailure", NLS_CATALOG, MessageUtil.getLocale(context).getLanguage());
							if ( callPostProcessingJSON.contains(MESSAGE)) {
								msg += " : " + callPostProcessingJSON.getString(MESSAGE);
							}

							throw new Exception(msg);
						}
					}

					if ( objects.contains(STATUS) ) {
						String statusForImplementation = (String)objects.get(STATUS);
						if ( statusForImplementation.equals(FAILURE)) {
							status = FAILURE;
							if ( objects.contains(REPORT) ) {
								JSONArray ar = objects.getJSONArray(REPORT);
								if ( null != ar ) {
									for (int jj = 0; jj < ar.length(); jj++) {
										JSONObject tmpJSON2 = ar.getJSONObject(jj);
										if ( null != tmpJSON2) {
											report.put(tmpJSON2);
										}
									}
								}
							}
						}
					}
				}

				currentSection.sectionEnd();
			}
			else {

				// Preprocessing failed and no CIDs exist: its report is copied into the response
				// and no result is returned.
				if ( preProcessJSONRC_fail.contains(REPORT)) {
					JSONArray ar = preProcessJSONRC_fail.getJSONArray(REPORT);
					if ( null != ar) {
						for (int i = 0; i < ar.length(); i++) {
							JSONObject tmpJSON = ar.getJSONObject(i);
							if (null != tmpJSON) {
								report.put(tmpJSON);
							}
						}
					}
				}
				results = new JSONArray();
			}

			// Log the change action, send the events and build the response
			if ( 1 == doRollback ) {
				outputJson.put(ERROR_MESSAGE, localizedMessage);
				status = FAILURE;
				results = new JSONArray();
				report = new JSONArray();
			}
			else {
				_logger.info("logging change action...");
				logChangeAction(context, results, pidToAttributes);
				_logger.info("sending events...");
				sendEvents(context, results, pidToAttributes);
				_logger.info("updating response...");
				updateResponse(context, results, report, pidToIds, inputObjects);

				// If nothing was deleted and something was reported, the overall status is
				// failure. A partial delete keeps success, with the report listing what remained.
				if ( report.length() > 0 &&  results.length() == 0 ){
					status = FAILURE;
				}
			}

			outputJson.put(STATUS, status);
			outputJson.put(RESULTS, results);
			outputJson.put(REPORT, report);
			// Performance data is always attached, even when analysis is disabled.
			outputJson.put("PerfAndInfo", new JSONObject((perfAndInfo.createOutputJson()).toString()));

			// Converts from the matrixone JSON model to jakarta JSON by serializing and
			// re-parsing.
			JsonReader rdr = Json.createReader(new StringReader(outputJson.toString()));
			JsonObject ret = rdr.readObject();
			rdr.close();
			_logger.info("exiting deleteObjects method...");
			_logger.exit();

			return ret;
		} else {
			String msg = UINavigatorUtil.getI18nString("delete.delete.badinputdata", NLS_CATALOG, MessageUtil.getLocale(context).getLanguage());
			throw new Exception(msg);
		}
		

	}

	/**
	 * Returns every object reachable from idsToCheck through comeFromTable, excluding the starting
	 * ids unless one of them is reached again. Example: {A:[B], B:[C]} with idsToCheck [A] gives B
	 * and C, in HashSet order. When the starting ids have no children the result is empty.
	 */
	private ArrayList<String> checkComeFromTable(ArrayList<String> idsToCheck, HashMap <String, ArrayList<String>> comeFromTable) {

		ArrayList<String> finalList = new ArrayList<String>();
		HashSet<String> objectsToCheck = new HashSet<String>();
		objectsToCheck.addAll(idsToCheck);	// These are the objects we will check to see if it comes from the table.

		// get all the immediate child of the idsToCheck
		HashSet<String> allObjects = new HashSet<String>();
		getChildrenFromOriginParents(objectsToCheck, allObjects, comeFromTable);

		// save away all the new objects, these are the objects which we will check for further children.
		HashSet<String> allNewObjects = findOnlyNewChildren(objectsToCheck, allObjects);

		if ( allNewObjects.size() != 0)	// new children found, look for their children too
		{
			allObjects.addAll(allNewObjects);
			checkComeFromTableRecursive(objectsToCheck, allObjects, allNewObjects, comeFromTable);
			finalList.addAll(allObjects);
		}

		// finalList contains all child who "comes from" the objects in idsToCheck.
		return finalList;

	}

	/**
	 * Expands one level from previousIds. It keeps children that are neither already accumulated
	 * nor starting ids, and recurses on just those new children until a level adds nothing, so
	 * cycles in the table end the recursion.
	 */
	private void  checkComeFromTableRecursive(HashSet<String> rejectedIds, HashSet<String> accumulatedRejects, HashSet<String> previousIds, HashMap <String, ArrayList<String>> comesFromTable) {

		HashSet<String> immediateChildren = new HashSet<String>();
		getChildrenFromOriginParents(previousIds, immediateChildren, comesFromTable);

		HashSet<String> onlyNewChildren_1 = findOnlyNewChildren(accumulatedRejects, rejectedIds, immediateChildren );

		if ( onlyNewChildren_1.size() > 0 ) {	// In the case there are no new children, we are done otherwise, dig deeper.
			accumulatedRejects.addAll(onlyNewChildren_1);
			checkComeFromTableRecursive(rejectedIds, accumulatedRejects,onlyNewChildren_1, comesFromTable);
		}

	}

	/**
	 * Collects the direct children of all given parents; parents without an entry add nothing.
	 */
	private void getChildrenFromOriginParents(HashSet<String> parentIds, HashSet<String> immediateChildValues, HashMap <String, ArrayList<String>> comesFromTable) {
		for (String object : parentIds) {
			ArrayList<String> values = comesFromTable.get(object);
			if ( null != values) {
				immediateChildValues.addAll(values);
			}
		}
	}

	/**
	 * Filters children against both sets, so neither objects already collected nor the original
	 * rejected ids are visited again.
	 */
	private HashSet<String> findOnlyNewChildren(HashSet<String> accumulatedRejects, HashSet<String> rejectedIds, HashSet<String> immediateChildren ) {
		HashSet<String> onlyNewChildren_1 = new HashSet<String>(immediateChildren.size());

		if ( null != immediateChildren && immediateChildren.size() > 0)
		{
			for (String id : immediateChildren ) {
				if (  !accumulatedRejects.contains(id) && !rejectedIds.contains(id)) {
					onlyNewChildren_1.add(id);
				}
			}
		}

		return onlyNewChildren_1;
	}

	/**
	 * Single-set variant used for the first level, where only the starting ids need excluding.
	 */
	private HashSet<String> findOnlyNewChildren(HashSet<String> accumulatedRejects,  HashSet<String> immediateChildren ) {
		HashSet<String> onlyNewChildren_1 = new HashSet<String>(immediateChildren.size());

		if ( null != immediateChildren && immediateChildren.size() > 0)
		{
			for (String id : immediateChildren ) {
				if (   !accumulatedRejects.contains(id)) {
					onlyNewChildren_1.add(id);
				}
			}
		}

		return onlyNewChildren_1;
	}

	/**
	 * Inverts the completion sources. Each added object is listed under every source it came from.
	 * Example: X with sources [A, B] gives A:[X] and B:[X]. Each key of pidToIds2 is expected to
	 * have a completion entry.
	 */
	private void fillComeFromTable(HashMap <String, ArrayList<String>> comeFromTable, Map<String,JSONObject> pidToIds2, Hashtable <String, CompletionData> completionTable) {

		for (String objectId : pidToIds2.keySet()) {

			CompletionData completionDataForId = (CompletionData)completionTable.get( objectId);
			ArrayList<String> sourceIds = completionDataForId.getObjectSource();
			for ( int i = 0; i < sourceIds.size(); ++i) {
				String sourceId = sourceIds.get(i);
				if ( comeFromTable.containsKey(sourceId)) {
					ArrayList<String> registeredOIds = comeFromTable.get(sourceId);
					registeredOIds.add(objectId);
				}
				else {
					ArrayList<String> registeredOIds = new ArrayList<String>();
					registeredOIds.add(objectId);
					comeFromTable.put(sourceId, registeredOIds);
				}
			}
		}

	}

	/**
	 * Turns EKL precheck output into a user message. The text after the first "#FSMP#" is parsed
	 * as JSON; data.message is appended, and debug.OBJECTID is looked up for its display type and
	 * V_Name. With both found, the specific template is filled with name and type; otherwise the
	 * generic template is used. A MatrixException gives the generic template without details.
	 */
	private String preCheckMessage(matrix.db.Context context, String message) {

		String returnMessage = "";
		String keywords = "#FSMP#";
		String strippedMessage = message.substring(message.indexOf(keywords) + keywords.length());

		String preCheckMessage = "";

		try {
			JSONObject preCheckJson = new JSONObject(strippedMessage);

			if ( preCheckJson.contains(DATA) ) {
				JSONObject thinJson = preCheckJson.getJSONObject(DATA);
				if ( thinJson.contains(MESSAGE))  {
					preCheckMessage = " " + thinJson.getString(MESSAGE);
				}
				
			}

			int num = 0;
			ArrayList<String> ids  = new ArrayList<String>();
			Map<String, JSONObject> pidToIds = null;
			String id = "";
			if (preCheckJson.contains(DEBUG)) {

				JSONObject thinJson = preCheckJson.getJSONObject(DEBUG);
				if ( thinJson.contains(OBJECTID)) {
					id = thinJson.getString("OBJECTID");	
					ids.add(id);
					pidToIds =  (new LifecycleAttributes()).getObjectInfoForResults(context, ids, true);
				}
			}

			String type = "";
			String name = "";

			if ( null != pidToIds && !id.isEmpty() && pidToIds.containsKey(id) ) {
				JSONObject thinJson = pidToIds.get(id);
				if ( thinJson.contains("displaytype")) {
					type =  thinJson.getString("displaytype");
				}
				if ( thinJson.contains(V_NAME)) {
					name =  thinJson.getString(V_NAME) ;
				}
			}

			if ( !name.isEmpty() && !type.isEmpty() ) {
				returnMessage = UINavigatorUtil.getI18nString("delete.delete.unablePrecheckSpecific", NLS_CATALOG, MessageUtil.getLocale(context).getLanguage());
				// Placeholders are replaced literally instead of with MessageFormat, so quotes or
				// braces in the name or type cannot disturb formatting.
				returnMessage = returnMessage.replace("{0}", name);
				returnMessage = returnMessage.replace("{1}", type);
				returnMessage += preCheckMessage;
			}
			else {
				returnMessage = UINavigatorUtil.getI18nString("delete.delete.unablePrecheckGeneric", NLS_CATALOG, MessageUtil.getLocale(context).getLanguage());
				returnMessage += preCheckMessage;
			}
		}
		catch (MatrixException exce) {
			exce.printStackTrace();
			returnMessage = UINavigatorUtil.getI18nString("delete.delete.unablePrecheckGeneric", NLS_CATALOG, MessageUtil.getLocale(context).getLanguage());
		}
		return returnMessage;
	}

	/**
	 * Copies the map into a JSONObject keyed by physical id. The attribute objects themselves are
	 * put by reference.
	 */
	private JSONObject MapToJSON(Map<String, JSONObject> pidToIds) throws Exception {
		JSONObject outJSON = new JSONObject();
		for (Iterator<Map.Entry<String, JSONObject>> it = pidToIds.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, JSONObject> entry = (Map.Entry<String, JSONObject>) it.next();
			outJSON.put ( (String) entry.getKey(), (JSONObject) entry.getValue() );
		}

		return outJSON;

	}

	/**
	 * CIDs get the boolean true. Other ids get the string "true" or "false" from
	 * LifecycleServices.shouldforceLastVersion, using the logicalid attribute or "" when it is
	 * absent.
	 */
	private void addForcedLastVersion(matrix.db.Context context, Map<String, JSONObject> pidToIds) throws Exception {
		for (String id : pidToIds.keySet()) {
			if ( LifecycleServices.isCID(id)) {
				if ( pidToIds.containsKey(id)) {
					JSONObject obj = pidToIds.get(id);
					obj.put("forceLastVersion", true);
				}
			}
			else {
				String strLogicalId = ""; 
				if ( pidToIds.containsKey(id)) {
					
					JSONObject obj = pidToIds.get(id);
					if ( obj.contains("logicalid") ) {
						strLogicalId = obj.getString("logicalid");
					}
					boolean forceVersion = shouldForceLastVersion(context, id, strLogicalId); 
				
					String force = "false";
					if ( forceVersion ) {
						force = "true";
					}
					obj.put("forceLastVersion", force);
				}
			}
		}
	}

	/**
	 * Runs the PLMPreCheckDelete business logic on each id, and each id's attributes must hold a
	 * type. Parents are then rejected for every rejected once-instantiable rep inside the scope.
	 * Every reject moves into rejects, is removed from nonCidIdToAttribs, and nonCidIds is rebuilt
	 * from the remaining keys. All entries of rejects are added to the report.
	 */
	private void businessLogicProcessing(matrix.db.Context context, 
			ArrayList<String> ids, 
			ArrayList<String> nonCidIds, 
			Map<String, JSONObject> pidToAttributes, 
			Map<String, JSONObject> nonCidIdToAttribs, 
			Hashtable <String, String> rejects, 
			JSONArray report) throws Exception {
		// get rid of the PIDs with the businesslogic
		Hashtable <String, String> blRejects = new Hashtable <String, String>();

		for (int i = 0; i < ids.size(); i++) {

			String id = nonCidIds.get(i);
			JSONObject obj = pidToAttributes.get(id);
			String type = obj.getString(TYPE);

			Hashtable <String, String> objRejects = new Hashtable <String, String>();
			boolean ok = isObjAllowedByBL(context, id, type, objRejects);

			if (ok == false)
			{
				blRejects.putAll(objRejects);
			}
		}

		// Runs after all single checks, so that parents of any rejected once-instantiable rep are
		// rejected too, with the aggregated-child message.
		getAggregateRepParentsInScope(context, nonCidIds, blRejects, pidToAttributes);

		Set<String> blRejectsAsList = blRejects.keySet();

		for (String id : blRejectsAsList) {

			rejects.put(id, blRejects.get(id));
			nonCidIdToAttribs.remove(id);
		}

		nonCidIds.clear();
		if (!nonCidIdToAttribs.isEmpty()) {
			nonCidIds.addAll(nonCidIdToAttribs.keySet());
		}

		if (rejects.size() > 0) {
			addRejectsToReport(report, rejects);
		}
	}





	private boolean shouldForceLastVersion(matrix.db.Context context, String id, String logicalId) throws Exception {

		return LifecycleServices.shouldforceLastVersion(context, id, logicalId);
	}

	/**
	 * Simulates the delete for every group whose implementation belongs to the four known kinds,
	 * with simulate and PartSupplyException set to "true". Each physicalid in the returned report
	 * goes into rejects with its error. Nothing in this method removes objects; the caller does
	 * that afterwards.
	 */
	private void runSimulatedDelete(matrix.db.Context context, JSONObject newValidObjects,
			Hashtable<String, String> rejects, Map<String, JSONObject> pidToAttributes) throws Exception {

		if (newValidObjects != null) {
			if ( newValidObjects.contains(RESULTS) ) {
				JSONArray objectsArray = (JSONArray)newValidObjects.get(RESULTS);
				if ( null != objectsArray) {
					for (int i0 = 0; i0 < objectsArray.length(); i0++) {
						JSONObject tmpJSON = objectsArray.getJSONObject(i0);
						if (null != tmpJSON) {
							if ( tmpJSON.contains(IMPLEMENTATION)) {
								String implementation = tmpJSON.getString(IMPLEMENTATION);
								if ( isIRPCImplmentations(implementation)) {
									JSONObject inputRoot = new JSONObject();
									if ( tmpJSON.contains(OBJECTS) ) {
										JSONArray objectsForTmpJSON = tmpJSON.getJSONArray(OBJECTS);
										if ( objectsForTmpJSON != null) {

											inputRoot.put(DATA, objectsForTmpJSON );
										}

										JSONObject pidToIdsJSON = MapToJSON(pidToAttributes);
										inputRoot.put("pidToIds", pidToIdsJSON);
										inputRoot.put("simulate","true");
										inputRoot.put("PartSupplyException","true");
									}

									// Instantiated by reflection for each group, like the real
									// delete, so the same implementation class handles both the
									// simulation and the delete.
									ENOLifecycleDeleteItf command = (ENOLifecycleDeleteItf)Class.forName(implementation).newInstance();
									if ( null != command) {
										JSONObject fromImplementationJson1 = command.Delete(context, inputRoot);
										if ( fromImplementationJson1 != null) {
											if ( fromImplementationJson1.contains(STATUS) && fromImplementationJson1.contains(REPORT)) {
												JSONArray report = fromImplementationJson1.getJSONArray(REPORT);
												if ( null != report){
													for (int i1 = 0; i1 < report.length(); i1++) {
														JSONObject tmpJSON2 = report.getJSONObject(i1);
														if ( null != tmpJSON2) {
															putInTable(tmpJSON2, rejects);
														}



													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Removes the rejected ids from the attributes, records them in removedIds, rebuilds ids, and,
	 * when there are rejects, reports them and merges them into scopeRejects.
	 */
	private void removeObjectsFromScope(matrix.db.Context context, Hashtable <String, String> rejects, JSONArray report, Hashtable <String, String>scopeRejects, ArrayList<String> removedIds, Map<String, JSONObject> pidToAttributes, ArrayList<String> ids ) throws Exception {

		Set<String> rejectsAsList = rejects.keySet();

		removedIds.addAll(rejectsAsList);

		for (String id : rejectsAsList) {
			pidToAttributes.remove(id);
		}

		ids.clear();
		if (!pidToAttributes.isEmpty()) {
			ids.addAll(pidToAttributes.keySet());
		}

		if (rejects.size() > 0) {
			addRejectsToReport(report, rejects);

			scopeRejects.putAll(rejects);
		}
	}

	/**
	 * Takes a map from object to parent titles and removes each object from the scope. The reason
	 * depends on the parents: one named parent fills the single-parent template, one blank title
	 * gives the unknown-parent text, and two or more give the generic in-use text. Example:
	 * {X:["Bolt"]} names Bolt, {Y:[""]} gets the unknown text, and {Z:["P",""]} gets the in-use
	 * text.
	 */
	private void removeUsedObjectsFromScope(matrix.db.Context context, 
			Map<String, ArrayList<String>> rejectsParentMap, 
			JSONArray report, 
			Hashtable <String, String>scopeRejects, 
			ArrayList<String> removedIds, 
			Map<String, JSONObject> pidToAttributes, 
			ArrayList<String> ids) throws MatrixException {

		// Remove the parents not in scope.

		Hashtable <String, String> deleteParentsNotInScopRejects_ = new Hashtable <String, String>();

		Set<String> rejectsAsList = rejectsParentMap.keySet();

		removedIds.addAll(rejectsAsList);
		deleteParentsNotInScopRejects_.clear();

		for (String id : rejectsAsList) {
			String error = null;
			ArrayList<String> parents = rejectsParentMap.get(id);
			if ( 1 == parents.size() )
			{
				if ( null != parents.get(0)  && !parents.get(0).trim().isEmpty())
				{
					error = MessageFormat.format(singleParentNotInScopeString, parents.get(0));
				}
				else
				{
					error = singleUnknownParentNotInScopeString;
				}
			}
			else
			{
				error = parentsNotInScopeString;
			}

			deleteParentsNotInScopRejects_.put(id, error);
			pidToAttributes.remove(id);
		}

		ids.clear();
		if (!pidToAttributes.isEmpty()) {
			ids.addAll(pidToAttributes.keySet());
		}

		if (rejectsAsList.size() > 0) {
			addRejectsToReport(report, deleteParentsNotInScopRejects_);

			scopeRejects.putAll(deleteParentsNotInScopRejects_);
		}
	}


	/**
	 * Records the input ids for isinput flags, but only when there are two or more entries; the
	 * single-object case fills inputObjects later.
	 */
	private void GetInputObjects(JSONObject inputJson, TreeSet<String> inputObjects) throws MatrixException {
		JSONArray dataArray = inputJson.getJSONArray(DATA);
		int total = dataArray.length();
		if ( dataArray.length() > 1 ) {
			for (int i = 0; i < total; i++) {
				JSONObject objectJson = dataArray.getJSONObject(i);
				if (objectJson.contains(PHYSICAL_ID)) {
					String id = objectJson.getString(PHYSICAL_ID);
					if ( null != id )
					{
						inputObjects.add(id);
					}
				}
			}
		}
	}

	/**
	 * Adds the entries that carry the V_isOnceInstantiable attribute when its value is empty, null
	 * or FALSE in any case. Example: "TRUE" is skipped, while "false" and "" are added. Entries
	 * without the attribute are ignored.
	 */
	private void GetStructuralInputObjects(Map<String, JSONObject> pidToAttributes, TreeSet<String> removeStructuralObjects) throws MatrixException {
		for (Map.Entry<String, JSONObject> entry : pidToAttributes.entrySet()) {

			String key = (String)entry.getKey();
			JSONObject obj = (JSONObject)entry.getValue();
			if ( obj.contains("attribute[PLMCoreRepReference.V_isOnceInstantiable]") ) {

				String onceInstantValue = (String)obj.getString("attribute[PLMCoreRepReference.V_isOnceInstantiable]");
				if ( null != onceInstantValue && !onceInstantValue.isEmpty()) {
					if ( !onceInstantValue.equalsIgnoreCase("FALSE"))
					{
						continue;
					}
				}

				removeStructuralObjects.add(key);
			}
		}
	}

	/**
	 * Adds object details to the response. Result entries get names, type, revision and isinput.
	 * Each report entry gets details for its first physicalid, plus current state, policy, state
	 * user name and reservation read from the database, using branch selectables for CIDs.
	 */
	private void updateResponse(matrix.db.Context context, JSONArray results, JSONArray report, Map<String, JSONObject> pidToAttributes, TreeSet<String> inputObjects) throws MatrixException {
		int numResults = results.length();
		for (int i2 = 0; i2 < numResults; i2++) {

			JSONObject objectJson = results.getJSONObject(i2);
			if (objectJson.contains(PHYSICALID)) {
				String id = objectJson.getString(PHYSICALID);
				JSONObject obj = pidToAttributes.get(id);

				boolean found = false;
				if (inputObjects.contains(id)) {
					 found = true;
				}

				putPIDInfoInObject(obj, objectJson, found);
			}
		}

		// The count is taken before the loop, so the extra report entries appended below are not
		// revisited and do not get the database fields.
		int numReport = report.length();
		for (int i3 = 0; i3 < numReport; i3++) {
			JSONObject objectJson = report.getJSONObject(i3);
			if (objectJson.contains(PHYSICALID_PLURAL)) {

				JSONArray IDs = objectJson.getJSONArray(PHYSICALID_PLURAL);
				String id1 = IDs.getString(0);
				JSONObject obj = pidToAttributes.get(id1);

				boolean found = false;
				if (inputObjects.contains(id1)) {
					 found = true;
				}

				putPIDInfoInObject(obj, objectJson, found);
				StringList selectables = getSelectables();

				if ( LifecycleServices.isCID(id1) ) {
					selectables = getSelectables_cid();
				}

				BusinessObject inputBus = new BusinessObject((String) id1);
				BusinessObjectWithSelect busWithSelect = inputBus.select(context, selectables, false);
				objectJson.put("current", busWithSelect.getSelectData("current"));
				objectJson.put("policy", busWithSelect.getSelectData("policy"));

				String stateUserName;
				try {
					stateUserName = MaturityResource.getStateUserName(context, busWithSelect.getSelectData("policy"), busWithSelect.getSelectData("current"));
				} catch (Exception e) {
					stateUserName =  busWithSelect.getSelectData("current");
					e.printStackTrace();
				} 
				objectJson.put("stateUserName",stateUserName);
				objectJson.put("reserved", busWithSelect.getSelectData("reserved"));
				objectJson.put("reservedby", busWithSelect.getSelectData("reservedby"));



				// A report entry listing several ids is split up. Example: ids [A,B,C] with error
				// e keep [A] in place with full details, and new entries [B] and [C] carrying e
				// are appended.
				if ( IDs.length() > 1 ) {

					String error = "";
					if ( objectJson.contains(ERROR)) {
						error= (String)objectJson.getString(ERROR);
					}

					int numDup = IDs.length();
					for (int i4 = 1; i4 < numDup; i4++) {
						JSONObject thinReport = new JSONObject();
						thinReport.put(ERROR, error);
						String idDup = IDs.getString(i4);
						obj = pidToAttributes.get(idDup);

						found = false;
						if (inputObjects.contains(idDup)) {
							 found = true;
						}
						putPIDInfoInObject(obj, thinReport, found);


						JSONArray dupIds = new JSONArray();
						dupIds.put(idDup);
						thinReport.put(PHYSICALID_PLURAL, dupIds);

						report.put(thinReport);
					}

					JSONArray singleId = new JSONArray();
					singleId.put(id1);
					objectJson.put(PHYSICALID_PLURAL, singleId);

				}
			}
		}
	}

	/**
	 * Copies the known identity fields that are present and sets isinput to the string "true" or
	 * "false". With null source attributes nothing is written, not even isinput.
	 */
	private void putPIDInfoInObject(JSONObject inJSON, JSONObject outJSON, boolean isInput) throws MatrixException {
		if ( null != inJSON) {
			if (inJSON.contains(TYPE)) {
				outJSON.put(TYPE, inJSON.get(TYPE));
			}
			if (inJSON.contains(V_NAME)) {
				outJSON.put(V_NAME, inJSON.get(V_NAME));
			}
			if (inJSON.contains(NAME)) {
				outJSON.put(NAME, inJSON.get(NAME));
			}
			if (inJSON.contains("displaytype")) {
				outJSON.put("displaytype",inJSON.get("displaytype"));
			}
			if (inJSON.contains("revision")) {
				outJSON.put("revision",inJSON.get("revision"));
			}
			if (inJSON.contains("logicalid")) {
				outJSON.put("logicalid",inJSON.get("logicalid"));
			}
			if (inJSON.contains("majorid")) {
				outJSON.put("majorid",inJSON.get("majorid"));
			}
			if ( true == isInput) {
				outJSON.put("isinput","true");
			}
			else {
				outJSON.put("isinput","false");
			}
		}
	}
	/**
	 * Maps each id in the report's physicalids to the report's error, or "" when it has none. A
	 * later report for the same id overwrites the earlier message.
	 */
	private void putInTable(JSONObject report, Hashtable <String, String>rejectScope) throws MatrixException {

		String error = "";
		if (report.contains(ERROR)) {
			error = (String)report.getString(ERROR);
		}
		if (report.contains(PHYSICALID_PLURAL)) {
			JSONArray pids = report.getJSONArray(PHYSICALID_PLURAL);
			int total = pids.length();
			for (int i = 0; i < total; i++) {
				rejectScope.put(pids.getString(i), error);
			}
		}
	}

	/**
	 * Opens the object and wraps it as a DomainObject, which the business-logic input is built
	 * from.
	 */
	private boolean isObjAllowedByBL(matrix.db.Context context, String id, String type, Map<String, String> errorsFound) throws Exception {

		BusinessObject bus = new BusinessObject(id);
		bus.open(context);
		DomainObject dom = new DomainObject(bus); 
		return isObjAllowedByBL(context, id, dom, type, errorsFound);
	}

	private BusinessLogic getBusinessLogic(matrix.db.Context context) {
		if ( null == _BusinessLogic ) {
			_BusinessLogic = new BusinessLogic( context );
		}

		return _BusinessLogic;
	}

	/**
	 * Returns the boolean from the PLMPreCheckDelete check. The id is put into errorsFound with ""
	 * first, but the caller merges errorsFound only on false. A MatrixException counts as refusal;
	 * its localized message, its raw message, or the validation-failed NLS text becomes the
	 * reason.
	 */
	private boolean isObjAllowedByBL(matrix.db.Context context, String id, DomainObject obj, String type, Map<String, String> errorsFound) throws Exception {

		int update = 1;
		boolean rc = true;
		BusinessLogic businessLogic = getBusinessLogic(context);
		// make sure we can do a delete on this one
		BLInput blInput = new BLInput(context, type, obj);
		try {
			rc = businessLogic.invokeBLCheckWithReturn(context, blInput, "PLMPreCheckDelete");
			errorsFound.put(id, "");
		} catch (MatrixException me) {
			String msg = me.getLocalizedMessage();
			if ( null == msg || msg.isEmpty()) {
				msg = me.getMessage();
				if ( null == msg || msg.isEmpty()) {
					msg = NLSHelper.getNLSStringS("bl.checkrule.validation.failed", context);
				}
			}

			rc = false;
			errorsFound.put(id, msg);
		}
		return rc;
	}

	/**
	 * For each rejected id whose V_isOnceInstantiable attribute equals TRUE in any case, finds its
	 * parents through PLMCoreRepInstance. Those parents are rejected too when they are in ids and
	 * not already rejected. Parents added here are not themselves examined, because the loop walks
	 * a snapshot of the original keys.
	 */
	private void getAggregateRepParentsInScope(matrix.db.Context context, ArrayList<String> ids, Hashtable <String, String> blRejects, Map<String, JSONObject> pidToAttributes) throws Exception {

		String errorMessage = NLSHelper.getNLSStringS("delete.delete.aggregatedChildNotdeleted", context);

		// iterate over a copy, parents are added to blRejects in the loop
		Iterator<String> keysInRejects = new ArrayList<String>(blRejects.keySet()).iterator();
		TreeSet<String> idsTree = new TreeSet<String>();
		idsTree.addAll(ids);

		while (keysInRejects.hasNext()) {
			String id = keysInRejects.next();
			JSONObject attributes = pidToAttributes.get(id);

			String onceInstantValue = attributes.getString("attribute[PLMCoreRepReference.V_isOnceInstantiable]");
			if ( 0 == ("TRUE".compareToIgnoreCase(onceInstantValue))) {

				String[] parentIds = LifecycleServices.doesPLMEntitytHaveParentsPIDs(context, id, "PLMCoreRepInstance");
				for (String parentId : parentIds)
				{
					if ( idsTree.contains(parentId) && !blRejects.containsKey(parentId) )
					{
						blRejects.put(parentId, errorMessage);
					}
				}
			}
		}
	}

	// Get the full list of objects to not delete due to the parents not being in scope.
	private Map<String, ArrayList<String>> getParentsNotInScopeList(matrix.db.Context context, Map<String, JSONObject> pidToAttributes, ArrayList<String> ids) throws Exception {

		// For objects with one of the four known implementations, expands one level to parent
		// instances, with XCADBaseDependency links included only for PLMReference implementations.
		// At most two parents outside ids are recorded. Only the first is checked for read access;
		// a readable first parent gets its V_Name, falling back to name, while an unreadable or
		// second parent gets "". Example: one readable parent "Frame" gives ["Frame"], and two
		// parents give ["Frame",""].
		TreeSet<String> inputObjects = new TreeSet<String>();
		inputObjects.addAll(ids);

		Map<String, ArrayList<String>> removeObjectWithParentNotInScope = new HashMap<String, ArrayList<String>>();

		// at most two parents are collected per object
		final int INFINITY = 2;

		int num = ids.size();
		for (int i = 0; i < num; i++) {

			ArrayList<String> parents = new ArrayList<String>();
			String id = ids.get(i);
			String implementation = "";
			JSONObject obj = (JSONObject)pidToAttributes.get(id);
			if ( obj.contains(IMPLEMENTATION)) {
				implementation = obj.getString(IMPLEMENTATION);
			}


			if ( true == weShouldCheckForParents(implementation)) {

				BusinessObject busForTraverse = new BusinessObject(id);
				if ( null != busForTraverse  && busForTraverse.exists(context)) {
					try {
						String vName = V_NAME;
						String name = "name";
						String physicalId  = "physicalid";
						String[] selectableArray = new String[]{vName, physicalId, name};
						StringList selectables = new StringList(selectableArray);
						StringList EMPTY_STRINGLIST = new StringList();

						ExpansionWithSelect expandData = null;

						// The expansion runs with the pushed context so it finds every parent;
						// read access is checked separately on the first parent found.
						ContextUtil.pushContext(context);
						try {
						if ( true == weShouldUseXCADBaseDependency(implementation)) {
							expandData = busForTraverse.expandSelect(context, "PLMInstance,XCADBaseDependency",  "*",  selectables, EMPTY_STRINGLIST, true, false, (short)1);
						}
						else {
							expandData = busForTraverse.expandSelect(context, "PLMInstance",  "*",  selectables, EMPTY_STRINGLIST, true, false, (short)1);
						}
						} finally {
							ContextUtil.popContext(context);
						}
						RelationshipWithSelectList seenRelList = expandData.getRelationships();
						RelationshipWithSelectItr itr = new RelationshipWithSelectItr(seenRelList);

						int count = 0;
						// Only parents outside the input count toward the limit of two. Parents
						// that are themselves being deleted are skipped without counting.
						while (itr.next() && count < INFINITY) {

							ContextUtil.pushContext(context);
							RelationshipWithSelect element = (RelationshipWithSelect) itr.obj();
							String name1 = "";
							String vName1 = element.getTargetSelectData(vName);
							String name2 = element.getTargetSelectData(name);
							String physicalId1 = element.getTargetSelectData(physicalId);
							ContextUtil.popContext(context);

							if ( !inputObjects.contains(physicalId1)) {
								boolean bFound = false;
								if ( 0 == count ) {
									bFound = LifecycleServices.canRead(context, physicalId1);
								}
								++count;
								if ( true == bFound ) {
									if (null != vName1 && vName1.trim().length() > 0) {
										name1 = vName1.trim();
									} else {
										name1 = name2;
									}
								}
								else {
									name1 = "";  // invalid parent
								}

								if ( removeObjectWithParentNotInScope.containsKey(id)) {
									ArrayList<String> parentsToDelete1 = removeObjectWithParentNotInScope.get(id);
									parentsToDelete1.add(name1);
									removeObjectWithParentNotInScope.put(id, parentsToDelete1);
								}
								else {
									parents.add(name1);
									removeObjectWithParentNotInScope.put(id, parents);

								}

							}
						}
					} catch (Exception e) {
						// An expansion error is printed and ignored; the object keeps whatever
						// parents were recorded before the error, if any.
						e.printStackTrace();
					}

				}
			}
		}

		return removeObjectWithParentNotInScope;
	}

	/**
	 * Writes each group's implementation name into the attributes of the objects it contains.
	 * Groups with an empty name, and ids without attributes, are skipped.
	 */
	private void addImplementationToIds(JSONObject newValidObjects, Map<String, JSONObject> pidToIds) throws MatrixException {

		if ( pidToIds.size() > 0 ) {
			if (newValidObjects != null && newValidObjects.contains(RESULTS)) {


				JSONArray objectsArray = (JSONArray)newValidObjects.get(RESULTS);
				if ( null != objectsArray) {
					for (int index = 0; index < objectsArray.length(); index++) {
						JSONObject tmpJSON = objectsArray.getJSONObject(index);

						if ( null != tmpJSON) {
							String implementation = "";
							if ( tmpJSON.contains(IMPLEMENTATION)) {
								implementation = tmpJSON.getString(IMPLEMENTATION);
							}

							if ( !implementation.isEmpty()) {

								if ( tmpJSON.contains(OBJECTS) ) {
									JSONArray objectsForTmpJSON = tmpJSON.getJSONArray(OBJECTS);
									if ( null != objectsForTmpJSON ) {
										int total = objectsForTmpJSON.length();
										for (int i = 0; i < total; i++) {
											JSONObject tmpJSON2 = objectsForTmpJSON.getJSONObject(i);
											if ( tmpJSON2.contains(PHYSICAL_ID) ) {
												String physcialId = tmpJSON2.getString(PHYSICAL_ID);
												
												JSONObject attributesForId = pidToIds.get(physcialId);
												if ( null != attributesForId ){
													attributesForId.put(IMPLEMENTATION, implementation);
												}

											}
										}
									}
								}
							}
						}
					}
				}
			}

		}
	}

	/**
	 * Splits the groups into two batches. The front batch gets one merged group per kind whose
	 * name contains PLMReference, VPMReference, VPMRepReference or XCADModelRepReference, plus one
	 * for "default" in any case, in that order. The first matching substring decides the kind. All
	 * other groups go to the back batch in their original order. Groups without an implementation
	 * key go to neither. Without results both outputs stay empty.
	 */
	private void reorderFilteredDataImplementations(JSONObject filteredData, JSONObject validImplementations,
			JSONObject invalidImplementations) throws MatrixException {

		if (filteredData != null && filteredData.contains(RESULTS) ) {

			JSONArray resultsImplementationFollows = new JSONArray();
			JSONArray resultsInvalidImplementation = new JSONArray();

			JSONArray objectsArray = (JSONArray)filteredData.get(RESULTS);

			JSONObject PLMReferenceJSON = null;
			JSONObject VPMReferenceJSON = null;
			JSONObject VPMRepReferenceJSON = null;
			JSONObject XCADModelRepReferenceJSON = null;
			JSONObject DefaultJSON = null;

			if ( objectsArray != null) {
				for (int index = 0; index < objectsArray.length(); index++) {
					JSONObject tmpFilteredData = objectsArray.getJSONObject(index);
					if ( null != tmpFilteredData ) {

						if ( tmpFilteredData.contains(IMPLEMENTATION)) {
							String myImplementation = tmpFilteredData.getString(IMPLEMENTATION);
							if (myImplementation.contains("PLMReference")) {
								PLMReferenceJSON = resolveImplementations(PLMReferenceJSON, tmpFilteredData);
							} else if (myImplementation.contains("VPMReference")) {
								VPMReferenceJSON = resolveImplementations(VPMReferenceJSON, tmpFilteredData);
							} else if (myImplementation.contains("VPMRepReference")) {
								VPMRepReferenceJSON = resolveImplementations(VPMRepReferenceJSON, tmpFilteredData);
							} else if (myImplementation.contains("XCADModelRepReference")) {
								XCADModelRepReferenceJSON = resolveImplementations(XCADModelRepReferenceJSON,
										tmpFilteredData);
							} else if ( myImplementation.equalsIgnoreCase(DEFAULT)) {
								DefaultJSON = resolveImplementations(DefaultJSON, tmpFilteredData);
							}
						}
					}
				}

				if (PLMReferenceJSON != null) {
					resultsImplementationFollows.put(PLMReferenceJSON);
				}
				if (VPMReferenceJSON != null) {
					resultsImplementationFollows.put(VPMReferenceJSON);
				}
				if (VPMRepReferenceJSON != null) {
					resultsImplementationFollows.put(VPMRepReferenceJSON);
				}
				if (XCADModelRepReferenceJSON != null) {
					resultsImplementationFollows.put(XCADModelRepReferenceJSON);
				}
				if (DefaultJSON != null) {
					resultsImplementationFollows.put(DefaultJSON);
				}

				// The second pass applies the same tests negated, so each group with an
				// implementation lands in exactly one batch.
				for (int index = 0; index < objectsArray.length(); index++) {
					JSONObject tmpFilteredData = objectsArray.getJSONObject(index);
					if ( null != tmpFilteredData ) {

						if ( tmpFilteredData.contains(IMPLEMENTATION)) {
							String myImplementation = tmpFilteredData.getString(IMPLEMENTATION);

							if ( !myImplementation.contains("PLMReference") &&
									!myImplementation.contains("VPMReference") &&
									!myImplementation.contains("VPMRepReference") &&
									!myImplementation.contains("XCADModelRepReference") &&
									!myImplementation.equalsIgnoreCase(DEFAULT)) {
								resultsInvalidImplementation.put(tmpFilteredData);
							}
						}
					}
				}
			}
			validImplementations.put(RESULTS,resultsImplementationFollows);
			invalidImplementations.put(RESULTS,resultsInvalidImplementation);
		}
	}

	/**
	 * Merges groups of the same kind. The first group becomes the accumulator. For a later group
	 * with objects, the accumulator's objects are appended to that group's array, which then
	 * replaces the accumulator's objects. Example: accumulator [a] and new [b] give [b, a]. If the
	 * accumulator has no objects, the new group replaces it.
	 */
	private JSONObject resolveImplementations(JSONObject implementationResult, JSONObject filteredResult)
			throws MatrixException {
		JSONObject impl = implementationResult;
		if (null == implementationResult) {
			impl = filteredResult;
		} else 	{

			if ( filteredResult.contains(OBJECTS) ) {
				JSONArray newImplObjects = filteredResult.getJSONArray(OBJECTS);
				if ( impl.contains(OBJECTS) )
				{
					JSONArray implObjects = impl.getJSONArray(OBJECTS);
					int end2 = implObjects.length();
					for (int i = 0; i < end2 ; i++) {
						newImplObjects.put(implObjects.get(i));
					}

					impl.put(OBJECTS,newImplObjects);

				}
				else
				{
					impl = filteredResult;
				}
			}
		}

		return impl;
	}

	private boolean weShouldCheckForParents(String implementation) {
		return isIRPCImplmentations(implementation);
	}

	/**
	 * True when the implementation name contains one of the four known reference kinds; these are
	 * the implementations simulated before deletion and checked for outside parents.
	 */
	private boolean isIRPCImplmentations(String implementation) {

		boolean answer = false;

		if (implementation.contains("PLMReference")) {
			answer = true;
		} else if (implementation.contains("VPMReference")) {
			answer = true;
		} else if (implementation.contains("VPMRepReference")) {
			answer = true;
		} else if (implementation.contains("XCADModelRepReference")) {
			answer = true;
		}

		return answer;
	}

	/**
	 * Only names containing PLMReference also follow XCADBaseDependency links when looking for
	 * parents.
	 */
	private boolean weShouldUseXCADBaseDependency(String implementation) {

		boolean answer = false;

		if (implementation.contains("PLMReference")) {
			answer = true;
		} else if (implementation.contains("VPMReference")) {
			answer = false;
		} else if (implementation.contains("VPMRepReference")) {
			answer = false;
		} else if (implementation.contains("XCADModelRepReference")) {
			answer = false;
		}

		return answer;
	}

	/**
	 * Drops rejected ids from every group's objects, along with entries that lack physicalid, and
	 * edits the groups in place. With no rejects the same object is returned unchanged, including
	 * null.
	 */
	private JSONObject removeObjectsFromFilteredData(JSONObject secondary, ArrayList<String> rejects) throws MatrixException {

		JSONObject outputJson = new JSONObject();

		if ( rejects.size() > 0 ) {

			if (secondary != null && secondary.contains(RESULTS) ) {

				JSONArray allValidObjectsOfAllImplementations = new JSONArray();

				JSONArray objectsArray = (JSONArray)secondary.get(RESULTS);

				if ( objectsArray != null) {
					for (int index = 0; index < objectsArray.length(); index++) {
						JSONObject tmpFilteredExecutionRequest = objectsArray.getJSONObject(index);
						if ( null != tmpFilteredExecutionRequest ) {
							JSONArray validObjects = new JSONArray();

							if ( tmpFilteredExecutionRequest.contains(OBJECTS) ){
								JSONArray objectsForTmpJSON = tmpFilteredExecutionRequest.getJSONArray(OBJECTS);
								if ( null != objectsForTmpJSON) {
									int end2 = objectsForTmpJSON.length();
									for (int i = 0; i < end2 ; i++) {
										JSONObject final_ = objectsForTmpJSON.getJSONObject(i);
										if (final_.contains(PHYSICALID)) {
											String new_id = final_.getString(PHYSICALID);
											if ( !rejects.contains(new_id)) {
												validObjects.put(final_);
											}
										}
									}

								}
								tmpFilteredExecutionRequest.put(OBJECTS, validObjects );
							}
						}

						allValidObjectsOfAllImplementations.put(tmpFilteredExecutionRequest);
					}
				}

				outputJson.put(RESULTS, allValidObjectsOfAllImplementations);

			}
		}
		else
		{
			outputJson = secondary;
		}

		return outputJson;
	}

	/**
	 * Compares counts, not identities. For example, 5 ids against groups holding 4 objects gives
	 * true, while 5 against 6 gives false.
	 */
	private boolean isObjectMissing(matrix.db.Context context, JSONObject filteredData, ArrayList<String> ids) throws MatrixException {

		int total = ids.size();	
		int cur = 0;

		if (filteredData != null && filteredData.contains(RESULTS) ) {

			JSONArray objectsArray = (JSONArray)filteredData.get(RESULTS);


			if ( objectsArray != null) {
				for (int index = 0; index < objectsArray.length(); index++) {
					JSONObject tmpFilteredExecutionRequest = objectsArray.getJSONObject(index);
					if ( null != tmpFilteredExecutionRequest ) {
						if ( tmpFilteredExecutionRequest.contains(OBJECTS) ){
							JSONArray objectsForTmpJSON = tmpFilteredExecutionRequest.getJSONArray(OBJECTS);
							if ( null != objectsForTmpJSON) {
								cur += objectsForTmpJSON.length();
							}
						}
					}
				}
			}
		}

		if ( total > cur ) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Builds the request for grouping by implementation: the original options plus one
	 * {physicalid} entry per id.
	 */
	private JSONObject newSetOfValidObjects(JSONObject inputJson, ArrayList<String> ids) throws MatrixException {

		JSONObject outputJson = new JSONObject();

		if (inputJson.contains(OPTIONS)) {
			outputJson.put(OPTIONS, inputJson.get(OPTIONS));
		}

		int num = ids.size();	

		JSONArray data = new JSONArray();
		for (int i = 0; i < num; i++) {

			JSONObject thin = new JSONObject();
			thin.put(PHYSICALID,ids.get(i));
			data.put(thin);
		}

		outputJson.put(DATA,data);

		return outputJson;
	}

	/**
	 * Interprets the preprocessing result. A missing result aborts and returns a fatal error.
	 * "failure" aborts and returns the failure report. "partial" fails too when the completion
	 * update finds errors, or when the single input object is itself invalid; its error then
	 * becomes the message. Any other result returns {status: success}.
	 */
	private JSONObject checkPreprocessResults(matrix.db.Context context, JSONObject rc2, JSONArray dataArray, String singleId, CompletionObject completionObject) throws MatrixException {

		JSONObject output = new JSONObject();
		output.put(STATUS, SUCCESS);

		
		if (!rc2.contains(RESULT)) {	// preprocessing returned no result field, get out now.
			if (context.isTransactionActive()) {
				System.out.println("Delete: After completion preprocess, no result field, calling context.abort()" );
				context.abort();
			}

			output = LifecycleServices.fatalError(context, dataArray);
		}
		else {
			
			
			if ( rc2.contains(RESULT) && "failure".equals(rc2.getString(RESULT)) ) {
				if (context.isTransactionActive()) {
					System.out.println("Delete: After completion preprocess, complete failure 1, calling context.abort()" );
					context.abort();
				}

				output = LifecycleServices.failureReturn(context, rc2, dataArray, completionObject);
			}
			else if ( rc2.contains(RESULT) && "partial".equals(rc2.getString(RESULT)) ) {
				// A partial result is acceptable only if the completion object can be updated to
				// drop the invalid parts.
				LifecycleExtensionServices les = LifecycleExtensionServices.getInstance();

				if ( !les.checkAndUpdateForPartial(completionObject)) {	// some are in error
					if (context.isTransactionActive()) {
						System.out.println("Delete: After completion preprocess, complete failure 2, calling context.abort()" );
						context.abort();
					}

					output = LifecycleServices.failureReturn(context, rc2, dataArray, completionObject);

				}
				else if ( null != singleId && !singleId.isEmpty() ) {	// single input object, it must be valid itself

					// A single selected object must itself survive preprocessing; a partial delete
					// that skips the selected object is reported as failure.
					boolean ok = LifecycleExtensionServices.isItemValid(singleId, completionObject);
					if ( !ok ) {
						String message = LifecycleExtensionServices.getErrorString(singleId, completionObject);
						if ( null != message && !message.isEmpty()) {
							rc2.put(MESSAGE, message);
						}
						output = LifecycleServices.failureReturn(context, rc2, dataArray, completionObject);
						if (context.isTransactionActive()) {
							System.out.println("Delete: After completion preprocess, complete failure 3, invalid root, calling context.abort()" );
							context.abort();
						}


					}
				}
			}
		}

		return output;
	}

	/**
	 * Looks for an option with key "wholeStructure" and reads its value, which must be a JSON
	 * boolean for the cast to work. If several options match, the last one wins; without a match
	 * the result is false.
	 */
	private boolean isWholeStructure(JSONObject inputJson) throws MatrixException {

		boolean wholeStructure = false;
		JSONArray optionsArray = null;

		if (inputJson.contains(OPTIONS)) {

			optionsArray = inputJson.getJSONArray(OPTIONS);
			if ( optionsArray != null && null != optionsArray) {
				for (int index = 0; index < optionsArray.length(); index++) {
					JSONObject option = optionsArray.getJSONObject(index);
					if ( option.contains("key")) {
						String key = (String)option.getString("key");
						if ( null != key && key.equals("wholeStructure")) {
							if ( option.contains("value") ) {
								wholeStructure = (boolean)option.get("value");
							}
						}
					}
				}
			}
		}

		return wholeStructure;
	}

	/**
	 * Adds one error report per rejected id, using its message.
	 */
	private void addRejectsToReport(JSONArray report, Hashtable<String, String> objectRejects) throws MatrixException {

		Set<String> ids = objectRejects.keySet();
		for (String id: ids) {
			LifecycleServices.createErrorReport(report, objectRejects.get(id), id);
		}
	}


	/**
	 * For each added object that exists and is a PLMCoreReference kind, records its
	 * once-instantiable reps in comeFromTable under the reference. Reps not already in mapVals are
	 * returned so their attributes can be fetched.
	 */
	private ArrayList<String> getNewRepFromRef(matrix.db.Context context, Map<String, JSONObject> mapVals, HashMap <String, ArrayList<String>> comeFromTable ) throws Exception {

		ArrayList<String> removedRefIds = new ArrayList<String>();

		Set<String> vals = mapVals.keySet();

		for (String val : vals)
		{
			BusinessObject busOrig = null;

			if ( null != val) {
				busOrig = new BusinessObject(val);
			}

			if ( null != busOrig && busOrig.exists(context) ) {

				int pid = 0;
				boolean isOncePlmRef = false;
				JSONObject plmReferenceAttributes = (JSONObject)mapVals.get(val);
				if ( plmReferenceAttributes.contains(TYPE)== true)
				{
					String type = (String)plmReferenceAttributes.getString(TYPE);
					isOncePlmRef = LifecycleServices.isKindOf(context, type, "PLMCoreReference");
				}
				else
				{
					DomainObject domOrig = new DomainObject(busOrig);
					isOncePlmRef =  domOrig.isKindOf(context, "PLMCoreReference");
				}

				if ( isOncePlmRef) {
					
					ArrayList<String> vpmRepIds = LifecycleServices.expandBOForOnceInstantiable(context, "PLMCoreRepInstance", "PLMCoreRepReference",  busOrig, false);
					for (int i1 = 0; i1 < vpmRepIds.size(); i1++) {
						String vpmId = (String)vpmRepIds.get(i1);
						if ( comeFromTable.containsKey(val)) {
							ArrayList<String> ary = comeFromTable.get(val);
							ary.add(vpmId);
						}
						else {
							ArrayList<String> newary = new ArrayList<String> ();
							newary.add(vpmId);
							comeFromTable.put(val, newary);
						}

						if ( !mapVals.containsKey(vpmId)) {
							removedRefIds.add(vpmId);
						}
					}
				}
			}
		}

		return removedRefIds;
	}

	/**
	 * For two or more entries, replaces each existing PLMCoreReference with its once-instantiable
	 * reps, without keeping the reference itself. Other existing objects are kept, non-existing
	 * ones are dropped, and options are carried over. Example: [R, P], where R has reps r1 and r2,
	 * gives [r1, r2, P]. Duplicates are not removed. A single entry is returned unchanged.
	 */
	private JSONObject inputForPLMCoreReferenceObjects(matrix.db.Context context, JSONObject origInput) throws Exception {

		JSONObject newInputJSON = new JSONObject();

		JSONArray optionsArray = null;

		if (origInput.contains(OPTIONS)) {
			optionsArray = origInput.getJSONArray(OPTIONS);
		}

		int num = 0;
		JSONArray idsArray = origInput.getJSONArray(DATA);
		String id = null;
		int total = idsArray.length();
		if ( idsArray.length() > 1 ) {

			ArrayList<String> dups = new ArrayList<String>();

			for (int i = 0; i < total; i++) {

				JSONObject objectJson = idsArray.getJSONObject(i);
				BusinessObject busOrig = null;
				if (objectJson.contains(PHYSICAL_ID)) {
					id = objectJson.getString(PHYSICAL_ID);
					if ( null != id ) {
						busOrig = new BusinessObject(id);
					}
				}

				if ( null != busOrig && busOrig.exists(context) ) {

					String type = busOrig.getTypeName(context);
					if ( LifecycleServices.isKindOf(context, type, "PLMCoreReference") ) {
						// Expand to the once instantiable reps of the reference
						ArrayList<String> instancesIds = LifecycleServices.expandBOForOnceInstantiable(context, "PLMCoreRepInstance", "PLMCoreRepReference", busOrig, false);
						for (int i1 = 0; i1 < instancesIds.size(); i1++) {
							String newId = instancesIds.get(i1);
							dups.add(newId);
						}
					}
					else {
						dups.add(id);
					}
				}
			}

			num = dups.size();

			JSONArray idsArray1 = new JSONArray();

			for (int i = 0; i < num; i++) {

				String id1 = dups.get(i);
				JSONObject thin = new JSONObject();
				thin.put(PHYSICAL_ID,id1);
				idsArray1.put(thin);
			}

			newInputJSON.put(DATA,idsArray1);

			if ( null != optionsArray ) {
				newInputJSON.put(OPTIONS, optionsArray);
			}
		}
		else {
			newInputJSON = origInput;
		}

		return newInputJSON;

	}



	/**
	 * Builds the scope for one selected object; if it does not exist, the input is returned
	 * unchanged. Without wholeStructure, a non-CID PLMCoreReference becomes its once-instantiable
	 * reps, and anything else stays itself. With wholeStructure, configured strategies for the
	 * type take priority; otherwise a VPMReference expands to its full structure, and anything
	 * else stays itself. An empty or "<NULL>" type yields an empty data array.
	 */
	private JSONObject inputForSingleObject(matrix.db.Context context, JSONObject origInput, boolean wholeStructure) throws Exception {

		boolean isCid = false;
		JSONObject newInputJSON = new JSONObject();
		JSONArray optionsArray = null;

		if (origInput.contains(OPTIONS)) {
			optionsArray = origInput.getJSONArray(OPTIONS);
		}

		BusinessObject busOrig;
		DomainObject domOrig;
		JSONArray idsArray = origInput.getJSONArray(DATA);
		busOrig = null;
		domOrig = null;

		String id = null;
		if ( idsArray.length() > 0 ) {

			JSONObject objectJson = idsArray.getJSONObject(0);
			if (objectJson.contains(PHYSICAL_ID)) {
				id = objectJson.getString(PHYSICAL_ID);
				if ( null != id ) {
					busOrig = new BusinessObject(id);
					isCid = LifecycleServices.isCID(id);
					if ( !isCid ) {
						domOrig = new DomainObject(id);
					}
				}
			}
		}

		ArrayList<String> dups = new ArrayList<String>();

		if ( null != busOrig && busOrig.exists(context) ) {

			if ( false == wholeStructure) {
				if ( !isCid && domOrig.isKindOf(context, "PLMCoreReference") ){
					ArrayList<String> instancesIds = LifecycleServices.expandBOForOnceInstantiable(context, "PLMCoreRepInstance", "PLMCoreRepReference", domOrig, false);
					for (int i = 0; i < instancesIds.size(); i++) {
						String newId = instancesIds.get(i);
						dups.add(newId);
					}
				}
				else {
					dups.add(id);
				}
			}
			else {
				String type = "";
				type = LifecycleAttributes.getAttribute(context, id, "type");

				if ( null != type && !type.equals("<NULL>") && !type.isEmpty()) {
					if (areThereWholeStructureOptions(context, id, type)) {
						dups.addAll(getSpecialWholeStructureData(context, id, type));
					}
					else
					{
						if ( domOrig.isKindOf(context, "VPMReference"))
						{
							StringList busSelects = null;
							boolean getTo = true;
							boolean getFrom = false;

							// Passed as depth 0, the value this local name marks as all levels.
							short RECURSE_ALL = 0;
							// Leaves out links whose CAD link type is in the listed set, so those
							// dependencies do not pull their objects into the delete.
							String vpmXCadWhere = "(NOT(attribute[XCADBaseDependency.V_CADLinkType] smatchlist const'material,context,geometry,knowledge,mml' ','))";

							ArrayList<String> idsAray = LifecycleServices.expandVPMReferenceWithNonPS(context, domOrig, RECURSE_ALL, busSelects, vpmXCadWhere, getTo, "FROM", getFrom);
							dups.addAll(idsAray);
						}
						else
						{
							// just add the PID passed in for the wholeStructure here
							dups.add(id);
						}
					}
				}
			}

			int num = dups.size();

			JSONArray idsArray1 = new JSONArray();

			for (int i = 0; i < num; i++) {

				String id1 = dups.get(i);
				JSONObject thin = new JSONObject();
				thin.put(PHYSICAL_ID,id1);
				idsArray1.put(thin);
			}

			newInputJSON.put(DATA, idsArray1);

			if ( null != optionsArray ) {
				newInputJSON.put(OPTIONS, optionsArray);
			}
		}
		else {
			newInputJSON = origInput;
		}

		return newInputJSON;
	}

	/**
	 * For each rejected id, finds its in-scope descendants in the product structure and maps each
	 * one to up to two rejected or intermediate parents. The parent ids are then turned into
	 * titles for the error message. Rejected ids already found as someone's child are not expanded
	 * again.
	 */
	private Map<String, ArrayList<String>> findChildrenOfRemovedObjects(matrix.db.Context context,
			Map<String, JSONObject> pidToAttributes, Map<String, JSONObject> pidToIds, Hashtable<String, String> rejects)
			throws Exception {
		Map<String, ArrayList<String>> childToParents = new HashMap<String, ArrayList<String>>();
		Enumeration<String> en = rejects.keys();
		while (en.hasMoreElements()) {
			String id = (String) en.nextElement();
			if (childToParents.containsKey(id)) {
				continue;
			}
			findChildrenOfRemovedObjectsRecurse(context, id, pidToIds, pidToAttributes, childToParents);
		}
		return replacePIDwithTitle(childToParents, pidToIds);
	}

	/**
	 * The title is V_Name, else name, else the parent's id. A parent absent from pidToIds gets "".
	 * pidToIds is used because it still holds attributes of objects already removed from the
	 * scope.
	 */
	private Map<String, ArrayList<String>> replacePIDwithTitle(Map<String, ArrayList<String>> childToParents,
			Map<String, JSONObject> pidToIds) throws MatrixException {
		for (String id : childToParents.keySet()) {
			Iterator<String> itr = childToParents.get(id).iterator();
			ArrayList<String> titles = new ArrayList<String>();
			while (itr.hasNext()) {
				String parentId = (String) itr.next();
				String title = "";
				if (pidToIds.containsKey(parentId)) {
					JSONObject obj = pidToIds.get(parentId);
					if (obj.contains(V_NAME)) {
						title = obj.getString(V_NAME);
					}
					if (title.trim().isEmpty() && obj.contains(NAME)) {
						title = obj.getString(NAME);
					}
					if (title.trim().isEmpty()) {
						title = parentId;
					}
				}
				titles.add(title);
			}
			childToParents.put(id, titles);
		}
		return childToParents;
	}

	/**
	 * Only PLMReference kinds are expanded, one level at a time with non-product-structure links,
	 * excluding links whose CAD link type matches context. A child in scope that is seen for the
	 * first time is recorded and expanded in turn, so descendants are reached through it.
	 */
	private void findChildrenOfRemovedObjectsRecurse(matrix.db.Context context, String id, Map<String, JSONObject> pidToIds,
			Map<String, JSONObject> pidToAttributes, Map<String, ArrayList<String>> childToParents) throws Exception {
		BusinessObject bus = new BusinessObject(id);
		if (null != bus && bus.exists(context)) {
			String type = "";
			if (pidToIds.containsKey(id)) {
				JSONObject obj = pidToIds.get(id);
				if (obj.contains(TYPE)) {
					type = obj.getString(TYPE);
				}
			}
			LifecycleServices.isCID(id);
			if (LifecycleServices.isKindOf(context, type, "PLMReference")) {
				ArrayList<String> children = LifecycleServices.expandPLMReferenceWithNonPS(context, bus, (short) 1, null,
						"((NOT(attribute[XCADBaseDependency.V_CADLinkType] match const'context')))", true, "FROM",
						false);
				int num = children.size();
				for (int i = 0; i < num; i++) {
					String childId = (String) children.get(i);
					if (!childId.equals(id) && pidToAttributes.containsKey(childId)) {
						if (childToParents.containsKey(childId)) {
							ArrayList<String> parents = childToParents.get(childId);
							// A child seen again gains a second, distinct parent, but never more
							// than two; that is enough to choose between the one-parent and in-use
							// messages.
							if (parents.size() == 1 && !parents.contains(id)) {
								parents.add(id);
							}
						} else {
							ArrayList<String> parents = new ArrayList<String>();
							parents.add(id);
							childToParents.put(childId, parents);
							findChildrenOfRemovedObjectsRecurse(context, childId, pidToIds, pidToAttributes, childToParents);
						}
					}
				}
			}
		}
	}

	/*
	 * See if we have any relationships pointing to a different type of objects or relationships that need to be navigated.
	 */
	private boolean areThereWholeStructureOptions(matrix.db.Context context, String id, String type) throws Exception {

		// True when the structure strategy resource defines at least one Delete strategy for the
		// type; the id does not affect the result.
		boolean foundStrategies = false;

		String resourceName = STRUCTURE_STRATEGIES;

		ArrayList<LifecycleServices.StrategyOptions> relToBeAddedOptions = LifecycleServices.getStrategyOptions(context, DELETE, type, resourceName);
		if ( relToBeAddedOptions.size() > 0 ) {
			foundStrategies = true;
		}
		return foundStrategies;
	}

	/*
	 * Here we navigate all connections from the input BO through extra relationships .
	 */
	private ArrayList<String> getSpecialWholeStructureData(matrix.db.Context context, String id, String type) throws Exception {

		// Collects the objects reached through the Delete strategies for the type. Blocked
		// strategies are skipped, and so is a strategy whose currentFilter "attr=value" does not
		// match the object. Example: "Kind=A" is split on '=' and needs attribute Kind to equal A.
		// Return type 1 gives a plain id list; otherwise the "rel" and "bus" lists hold entries
		// whose first element is an id. The root is added first if the strategies did not reach
		// it.
		ArrayList<String> dups = new ArrayList<String>();
		String resourceName = STRUCTURE_STRATEGIES;
		DomainObject dom = new DomainObject(id);

		ArrayList<LifecycleServices.StrategyOptions> relToBeAddedOptions = LifecycleServices.getStrategyOptions(context, DELETE, type, resourceName);

		if ( relToBeAddedOptions.size() > 0) {


			if ( null != relToBeAddedOptions && relToBeAddedOptions.size() > 0) {
				int num = relToBeAddedOptions.size();

				for (int i = 0; i < num; i++) {

					LifecycleServices.StrategyOptions options = (LifecycleServices.StrategyOptions)relToBeAddedOptions.get(i);
					if ( false == options.block ) {
						if ( null != options.currentFilter && !options.currentFilter.trim().isEmpty()) {
							String[] split = options.currentFilter.split("\\=");
							if ( !dom.getAttributeValue(context, split[0]).equals(split[1])) {
								continue;
							}
						}

						ArrayList<String> dups2 = null;
						Map mapRels = null;
						if ( 1 ==  options.busReturnObjectType)
						{
							dups2 = LifecycleServices.expand(context, options.relType, options.busType, dom, (short)options.depth, options.busWhere, options.relWhere, false, options.direction);
							dups.addAll(dups2);
						}
						else
						{
							mapRels = LifecycleServices.expand(context, options.relType, options.busType, dom, (short)options.depth, options.busWhere, options.relWhere, false, options.direction, options.busReturnObjectType);
							if ( null != mapRels && mapRels.size() > 0) {
								ArrayList lst = null;

								if (mapRels.containsKey("rel")) {
									lst = (ArrayList) mapRels.get("rel");
									int num2 = lst.size();
									if ( num2 > 0) {
										for (int j = 0; j < num2; j++) {
											ArrayList i2 = (ArrayList)lst.get(j);
											String id2 = (String)i2.get(0);
											dups.add(id2);
										}
									}
								}

								if (mapRels.containsKey("bus")) {
									lst = (ArrayList)mapRels.get("bus");
									int num2 = lst.size();
									if ( num2 > 0) {
										for (int j = 0; j < num2; j++) {
											ArrayList i2 = (ArrayList)lst.get(j);
											String id2 = (String)i2.get(0);
											dups.add(id2);
										}
									}
								}


							}
						}

					}
				}
			}

			if ( !dups.contains(id)) {
				// Make sure the root ID is in there as well.
				dups.add(0, id);
			}

		}

		return dups;
	}

	/**
	 * Access-check endpoint: authenticates, sets application and locale, normalizes the payload
	 * through both JSON libraries and returns checkDeleteAccess's answer.
	 */
	@POST
	@Path("/checkDeleteAccess")
	@Consumes({"application/json","application/ds-json"})
	@Produces({"application/json","application/ds-json"})
	public Response GetDeleteAccess(@Context HttpServletRequest request, @Context HttpServletResponse response, String input) {
		JsonObject output = null;
		try (matrix.db.Context context = getAuthenticatedContext(request, true)) {
			context.setApplication("VPLM");
			LifecycleServices.setContextLocaleFromRequest(context, request);

			JSONObject fixedInputJson = new JSONObject(input);
			JsonReader rdr = Json.createReader(new StringReader(fixedInputJson.toString()));
			JsonObject ret = rdr.readObject();
			rdr.close();

			output = checkDeleteAccess(context, ret);


		} catch(Exception e) {
			e.printStackTrace();
			return LifecycleServices.getResponseFromException(e);
		}

		return Response.ok(output.toString(),MediaType.APPLICATION_JSON_TYPE).build();

	}

	/**
	 * Echoes each data entry with hasDeleteAccess added. Non-CIDs are checked with access code 2,
	 * which the inline note calls delete access; CIDs are always reported true; any exception
	 * gives false. The status is always success and the report always empty; a missing data array
	 * makes getJSONArray fail.
	 */
	public JsonObject checkDeleteAccess(matrix.db.Context context, JsonObject jsonIn) throws Exception {
		JSONObject outputJson = new JSONObject();

		String status = SUCCESS;

		String input = jsonIn.toString();
		JSONObject inputJson = new JSONObject(input);
		JSONArray results = new JSONArray();
		JSONArray report = new JSONArray();

		if (inputJson != null) {
			JSONArray dataArray = inputJson.getJSONArray(DATA);
			if ( dataArray != null) {
				int num = dataArray.length();
				for (int index = 0; index < num; index++) {
					JSONObject objectJson = dataArray.getJSONObject(index);
					if ( null != objectJson) {
						String id = objectJson.getString(PHYSICAL_ID);

						boolean checkAccess = false;
						try {
							if (!LifecycleServices.isCID(id)) {

								BusinessObject BO = new BusinessObject(id);
								checkAccess = BO.checkAccess(context, (short) 2); // delete access
							}
							else
							{
								checkAccess = true;
							}
						} catch (Exception e) {

						}

						objectJson.put("hasDeleteAccess", checkAccess);
					}

					results.put(objectJson);
				}
			}
		}

		outputJson.put(STATUS, status);
		outputJson.put(RESULTS, results);
		outputJson.put(REPORT, report);
		String resultStr = outputJson.toString();
		JsonReader rdr = Json.createReader(new StringReader(resultStr));
		JsonObject ret = rdr.readObject();
		rdr.close();

		return ret;

	}

	/**
	 * Options endpoint: same preparation as the access check, answering with getDeleteOption's
	 * result.
	 */
	@POST
	@Path("/options")
	@Consumes({"application/json","application/ds-json"})
	@Produces({"application/json","application/ds-json"})
	public Response GetOptions(@Context HttpServletRequest request, @Context HttpServletResponse response, String input) {
		JsonObject output = null;
		try (matrix.db.Context context = getAuthenticatedContext(request, true)) {
			context.setApplication("VPLM");
			LifecycleServices.setContextLocaleFromRequest(context, request);

			JSONObject fixedInputJson = new JSONObject(input);
			JsonReader rdr = Json.createReader(new StringReader(fixedInputJson.toString()));
			JsonObject ret = rdr.readObject();
			rdr.close();

			output = getDeleteOption(context, ret);


		} catch(Exception e) {
			e.printStackTrace();
			return LifecycleServices.getResponseFromException(e);
		}

		return Response.ok(output.toString(),MediaType.APPLICATION_JSON_TYPE).build();
	}

	/**
	 * Groups the input by implementation with the pushed context, then attaches options to each
	 * group. A default implementation, more than one group, or one group with several objects gets
	 * empty default options. Example: two groups both get []. A single object gets a
	 * wholeStructure checkbox, default false, when strategies exist for its type; otherwise it
	 * gets the implementation's own GetOptions. Every group gets logicalDelete false, and a
	 * failure status from grouping is passed on with its report.
	 */
	public JsonObject getDeleteOption(matrix.db.Context context, JsonObject jsonIn) throws Exception {
		JSONObject outputJson = new JSONObject();

		String status = SUCCESS;

		String input = jsonIn.toString();
		JSONObject inputJson = new JSONObject(input);
		JSONArray results = new JSONArray();
		JSONArray report = new JSONArray();


		if (inputJson != null) {


			ContextUtil.pushContext(context);
			JSONObject resultsJSON = LifecycleCommandManager.FilterObjectsByImplementation(context, inputJson, DELETE);
			ContextUtil.popContext(context);

			if ( resultsJSON != null) 
			{
				if ( resultsJSON.contains(RESULTS)) {

					JSONArray arr = (JSONArray)resultsJSON.get(RESULTS);
					int total = arr.length();
					if ( arr != null) {
						for (int index1 = 0; index1 < total; index1++) {

							JSONObject newData = new JSONObject();
							JSONObject tmpFilteredExecutionRequest = arr.getJSONObject(index1);
							if ( null != tmpFilteredExecutionRequest ) {

								int num0 = 0;
								JSONArray objectsArray = new JSONArray();
								if ( tmpFilteredExecutionRequest.contains(OBJECTS) ) {
									objectsArray = tmpFilteredExecutionRequest.getJSONArray(OBJECTS);
									num0 = objectsArray.length();
								}

								if ( tmpFilteredExecutionRequest.contains(IMPLEMENTATION)) {

									String implementation = tmpFilteredExecutionRequest.getString(IMPLEMENTATION);

									boolean wholeStructureOption = false;

									if ( implementation.equals(DEFAULT) || total > 1 || ( total == 1 && num0 > 1 )) {
										newData = getDefaultOptions();

									}
									else
									{
										if ( tmpFilteredExecutionRequest.contains(OBJECTS) ) {

											String id = "";
											if ( objectsArray.getJSONObject(0).contains(PHYSICAL_ID) ) {
												id = objectsArray.getJSONObject(0).getString(PHYSICAL_ID);
											}

											String type = "";
											if ( objectsArray.getJSONObject(0).contains(TYPE) ) {
												type = objectsArray.getJSONObject(0).getString(TYPE);
											}


											if ( !type.isEmpty() && !id.isEmpty() ) {

												wholeStructureOption =  areThereWholeStructureOptions(context, id, type);
											}
										}

										// The checkbox is offered only when the grouped object
										// carries both an id and a type that has Delete
										// strategies.
										if ( wholeStructureOption ) {

											JSONObject option1 = new JSONObject();
											option1.put("key", "wholeStructure");

											String nlsString = NLSHelper.getNLSStringS("delete.options.wholeStructure", context);

											option1.put("nlsKey", nlsString);
											option1.put("type", "checkbox");
											boolean boolValue = false;
											option1.put("value",boolValue);
											JSONArray arrayOptions = new JSONArray();
											arrayOptions.put(option1);
											newData.put(OPTIONS, arrayOptions);
										}

										else
										{
											ENOLifecycleDeleteItf command = (ENOLifecycleDeleteItf)Class.forName(implementation).newInstance();
											if ( null != command) {
												newData = command.GetOptions(context);
											}
										}
									}

									if ( newData.contains(OPTIONS)) {
										JSONArray obj2 = (JSONArray)newData.get(OPTIONS);
										tmpFilteredExecutionRequest.put(OPTIONS, obj2);
									}
								}

								tmpFilteredExecutionRequest.put(LOGICALDELETE, false);

								results.put(tmpFilteredExecutionRequest);
							}
						}
					}
				}

				if ( resultsJSON.contains(STATUS) ) {
					String statusForImplementation = (String)resultsJSON.get(STATUS);
					if ( statusForImplementation.equals(FAILURE)) {
						status = FAILURE;
						if ( resultsJSON.contains(REPORT) ) {
							JSONArray ar = resultsJSON.getJSONArray(REPORT);
							if ( null != ar ) {
								for (int i2 = 0; i2 < ar.length(); i2++) {
									JSONObject tmpJSON2;
									if ( ar != null) {
										tmpJSON2 = ar.getJSONObject(i2);
										if ( null != tmpJSON2) {
											report.put(tmpJSON2);
										}
									}
								}
							}
						}
					}
				}


			}
		}

		outputJson.put(STATUS, status);
		outputJson.put(RESULTS, results);
		outputJson.put(REPORT, report);

		String resultStr = outputJson.toString();

		JsonReader rdr = Json.createReader(new StringReader(resultStr));
		JsonObject ret = rdr.readObject();
		rdr.close();

		return ret;

	}

	/**
	 * Runs only when the context carries a non-empty "Change Id". It logs one MODIFY userfact with
	 * a Delete event for each result. Ids come from the result entry when it has logicalid,
	 * otherwise from the attributes map. A transaction is started if none is active and committed
	 * at the end. Errors are logged and not rethrown, so a logging failure does not fail the
	 * delete.
	 */
	private void logChangeAction(matrix.db.Context context, JSONArray inputJson, Map<String, JSONObject> pidToAttributes) throws MatrixException {
		try {

			String changeId = context.getCustomData("Change Id");
			if ( changeId != null && changeId.length() > 0) {
				boolean doAbort = false;
				if ( !context.isTransactionActive()) {
					context.start(true);
					doAbort = true;
				}
				for (int solutionIndex = 0; solutionIndex < inputJson.length(); solutionIndex++) {
					JSONObject obj = inputJson.getJSONObject(solutionIndex);
					String physicalId = obj.getString("physicalid");   
					String logicalId = "";
					String majorId = "";
					String type = "";


					if ( obj.contains("logicalid")) {
						logicalId = obj.getString("logicalid");   
						majorId = obj.getString("majorid");   
						type = obj.getString(TYPE);   
					}
					else
					{
						if ( pidToAttributes.containsKey(physicalId)) {
							obj = pidToAttributes.get(physicalId);
							logicalId = obj.getString("logicalid");   
							majorId = obj.getString("majorid");   
							type = obj.getString(TYPE);
						}
					}

					LWCServices.beginUserfact(context, "MODIFY", ""); 

					List<LWCEvent> events = new ArrayList<LWCEvent>(); 
					events.add(new LWCEvent(physicalId, logicalId, majorId, type, false,"Delete", "")); 

					LWCServices.logEvents(context, events); 
					LWCServices.endUserfact(context);

				}
				if ( doAbort) {
					context.commit();
				}
			}
		} catch (Exception e) {
			_logger.catching(e);
		} 
	}

	/**
	 * Deletes with the base DomainObject implementation; an exception is turned into a failure
	 * status with one report per input object instead of propagating.
	 */
	private JSONObject defaultDelete(matrix.db.Context context, JSONObject inputRoot) {
		JSONObject outputRoot = new JSONObject();

		try {
			outputRoot = LifecycleServices_Delete_Base.DomainObjectDelete(context,inputRoot);
		} catch (Exception e1) {
			// a failure status with a report is returned on failure
			outputRoot = defaultDeleteFailure(inputRoot, e1);
		}
		return outputRoot;
	}

	/**
	 * Reports each input physicalid with the exception's localized text, or with the generic
	 * failure text when that is blank. If building the report throws a MatrixException, it is
	 * logged and the returned object may lack a status.
	 */
	private JSONObject defaultDeleteFailure(JSONObject inputRoot, Exception e) {
		JSONObject failure = new JSONObject();
		try {
			JSONArray failReport = new JSONArray();
			String msg = e.getLocalizedMessage();
			if ( null == msg || msg.trim().isEmpty()) {
				msg = localizedMessage;
			}
			if ( inputRoot.contains(DATA)) {
				JSONArray data = inputRoot.getJSONArray(DATA);
				for (int i = 0; i < data.length(); i++) {
					JSONObject obj = data.getJSONObject(i);
					if ( null != obj && obj.contains(PHYSICAL_ID)) {
						LifecycleServices.createErrorReport(failReport, msg, obj.getString(PHYSICAL_ID));
					}
				}
			}
			failure.put(STATUS, FAILURE);
			failure.put(REPORT, failReport);
		} catch (MatrixException me) {
			_logger.catching(me);
		}
		return failure;
	}

	/**
	 * Options for groups that offer no choice: an empty options array and logicalDelete false.
	 */
	private JSONObject getDefaultOptions() {

		JSONObject returnJSON = new JSONObject();

		try {
			returnJSON.put(OPTIONS, new JSONArray());
			boolean logicalDelete = false;
			returnJSON.put(LOGICALDELETE, logicalDelete);
		} catch (MatrixException e) {
			e.printStackTrace();
		}

		return returnJSON;
	}

	/**
	 * Static, so it is shared by all instances and threads. A ClassNotFoundException while sending
	 * switches events off for as long as the class stays loaded.
	 */
	static private boolean _eventsEnabled = true;

	/**
	 * Sends one "deleted" event per result on a new single-thread executor. A frame context is
	 * obtained before the task is queued. shutdown lets the queued task finish without blocking
	 * the request; the loop stops early once _eventsEnabled turns false.
	 */
	private void sendEvents(final matrix.db.Context context, final JSONArray results, final Map<String, JSONObject> pidToIds) throws MatrixException {

		_logger.entry(this.getClass().getName(), "DeleteWebServices::sendEvents");

		if ( _eventsEnabled ) {
			try {
				_logger.info("preparing executor to send events");
				long start = System.currentTimeMillis();
				final matrix.db.Context frameCtx = context.getFrameContext("sendLifecycleEvents");  
				ExecutorService executorService = Executors.newSingleThreadExecutor();
				executorService.execute(new Runnable() {
					public void run() {
						try {
							for (int index = 0; index < results.length(); index++) {
								if ( _eventsEnabled  ) {
									JSONObject objectJson = results.getJSONObject(index);
									String id = objectJson.getString(PHYSICAL_ID);
									String type = "";
									// The type is taken from the result when it carries logicalid,
									// otherwise from the attributes map. It stays "" when neither
									// source has the object.
									if ( objectJson.contains("logicalid"))
									{
										type = objectJson.getString(TYPE);
									}
									else
									{
										if ( pidToIds.containsKey(id)) 
										{
											JSONObject jsonObj = pidToIds.get(id);
											type =  jsonObj.getString(TYPE);
										}
									}
										String eventType = "deleted";

									_logger.info("eventType = {}", eventType);
									_logger.info("subjectBO ID = {}", id);
									try {
										long start = System.currentTimeMillis();
										_logger.info("calling sendEventMessage");
										MessageConnector.sendEventMessage(frameCtx, eventType, id, type, null, null);
										long time = System.currentTimeMillis() - start;
										_logger.info("########EVENT PCS: Message Connector send time (ms): " + time);
									}
									catch (java.lang.ClassNotFoundException cEx) {
										_eventsEnabled = false;
									}
									catch (Exception e1) {
										_logger.info("MessageConnector.sendEventMessage Failed");
										e1.printStackTrace();
									}
								}
							}
						}
						catch(Exception e) {
							e.printStackTrace();
						}
					}
				});

				_logger.info("calling executorService shutdown");
				executorService.shutdown();
				start = System.currentTimeMillis();

			} catch (Exception e) {
				_logger.catching(e);
			} 
		}
		_logger.info("exiting sendevents");
		_logger.exit();
	}
	/**
	 * Database fields read for report entries of non-CID ids. The list is built once and shared
	 * through a static field.
	 */
	private StringList getSelectables() {
		if (_selectables == null) {
			synchronized (DeleteWebServices.class) {
				StringList list = new StringList();
				list.add("policy");
				list.add("current");
				list.add("reserved");
				list.add("reservedby");
				_selectables = list;
			}
		}
		return _selectables;
	}

	/**
	 * Same fields for CIDs, read through the branch.
	 */
	private StringList getSelectables_cid() {
		if (_selectables_cid == null) {
			synchronized (DeleteWebServices.class) {
				StringList list = new StringList();
				list.add(BRANCH_POLICY);
				list.add(BRANCH_CURRENT);
				list.add("branch.reserved");
				list.add("branch.reservedby");
				_selectables_cid = list;
			}
		}
		return _selectables_cid;
	}

	private static StringList _selectables = null;
	private static StringList _selectables_cid = null;
	private static final String BRANCH_POLICY = "branch.policy";
	private static final String BRANCH_CURRENT = "branch.current";

}
