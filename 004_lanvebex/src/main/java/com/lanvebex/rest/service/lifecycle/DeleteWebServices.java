/*
 * Serves two POST endpoints under /Delete: /structure deletes the objects named by physical id in
 * a JSON "data" array, and /options reports which delete options apply to them. A delete call
 * first validates and expands the input, then splits CID objects from the others. It then narrows
 * the set of objects to delete through business-logic prechecks, extension pre-processing, checks
 * for parents outside the set, and a simulated delete. Next it runs the real deletes, grouped by
 * implementation class, in two ordered passes, and then runs post-processing and change-action
 * logging. Each rejected object lands in a report keyed by physical id, while a shrinking info map
 * and the PIDsInputs list it rebuilds hold what is still to be deleted. Localized messages kept in
 * instance fields are loaded at the start of deleteObjects and read by the scope helpers, so those
 * helpers depend on deleteObjects running first.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.i3dx.lwc.LWCServices;
import com.lanvebex.lifecycle.implementations.LifecycleServices_Delete_Base;
import com.lanvebex.lifecycle.itf.CompletionData;
import com.lanvebex.lifecycle.itf.CompletionObject;
import com.lanvebex.lifecycle.itf.ENOLifecycleDeleteItf;
import com.lanvebex.lifecycle.itf.LifecycleExtensionServices;
import com.lanvebex.lifecycle.services.BLInput;
import com.lanvebex.lifecycle.services.BusinessLogic;
import com.lanvebex.lifecycle.services.ClientTaskListMsgs;
import com.lanvebex.lifecycle.services.DurationChecker;
import com.lanvebex.lifecycle.services.LifecycleAttributes;
import com.lanvebex.lifecycle.services.LifecycleCommandManager;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.lifecycle.services.NotificationServices;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.MessageUtil;
import com.matrixone.apps.framework.ui.UINavigatorUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.io.StringReader;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import matrix.db.BusinessObject;
import matrix.db.ClientTask;
import matrix.db.Context;
import matrix.db.ExpansionWithSelect;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectItr;
import matrix.db.RelationshipWithSelectList;
import matrix.util.ErrorMessage;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * REST resource whose instance fields carry state between deleteObjects and its private helpers
 * during one call: the localized message texts, the accumulated failure message and the cached
 * business-logic helper.
 */
@Path("/Delete")
public class DeleteWebServices extends RestService {
	/**
	 * Created lazily by getBusinessLogic with the context passed on first use, and reused by every
	 * later precheck on this instance.
	 */
	private BusinessLogic _BusinessLogic = null;
	private final XLogger _logger = XLoggerFactory.getXLogger(this.getClass().getName());

	/**
	 * Keys read from the request and written to the response, plus keys of the group objects that
	 * LifecycleCommandManager returns ("implementation", "objects", "results", "report",
	 * "status").
	 */
	private static final String DATA = "data";
	private static final String DEFAULT = "default";
	private static final String DELETE = "Delete";
	private static final String FAILURE = "failure";
	private static final String IMPLEMENTATION = "implementation";
	private static final String LOGICALDELETE = "logicalDelete";
	private static final String OBJECTS = "objects";
	private static final String OPTIONS = "options";
	private static final String PHYSICAL_ID = "physicalid";
	private static final String REPORT = "report";
	private static final String RESULTS = "results";
	private static final String STATUS = "status";
	private static final String SUCCESS = "success";

	private static final String BRANCH = "branch";
	private static final String BRANCH_UUID = "branch.uuid";
	private static final String CONTENTURL = "contenturl";
	private static final String SYSTEMMODELTITLE = "attribute[SystemModel.Title]";
	private static final String V_NAME = "attribute[PLMEntity.V_Name]";
	private static final String NAME = "name";

	/**
	 * Keys of the JSON payload that preCheckMessage parses out of client-task data: data.message
	 * for the text and debug.OBJECTID for the failing object.
	 */
	private static final String ERROR_MESSAGE = "errormessage";
	private static final String MESSAGE = "message";
	private static final String DEBUG = "debug";
	private static final String OBJECTID = "OBJECTID";

	/**
	 * Filled from the string resource at the start of every deleteObjects call;
	 * removeUsedObjectsFromScope formats singleParentNotInScopeString with one parent name, and
	 * localizedMessage gathers failure details for the errormessage key of a failed response.
	 */
	private String parentsNotInScopeString = "";
	private String singleParentNotInScopeString = "";
	private String commandNotForThisData = "";
	private String localizedMessage = "";

	/**
	 * PHYSICALID is the key of each input entry; PHYSICALID_PLURAL is the key of the id array in
	 * report entries, which putInTable and updateResponse read.
	 */
	protected final static String _DEFAULT = "_default";
	protected final static String _NOPREPROCESS = "_nopreprocess";
	protected static final String TYPE = "type";
	protected final static String PHYSICALID = "physicalid";
	protected final static String PHYSICALID_PLURAL = "physicalids";
	protected static final String ERROR = "error";
	protected final static String DOPREPROCESSING = "doPreprocessing";

	/**
	 * NLS_CATALOG is the string resource used for the precheck messages; STRUCTURE_STRATEGIES
	 * names the strategy set that getStrategyOptions is asked about for whole-structure deletes.
	 */
	public final static String NLS_CATALOG = "emxENOLifecycleServicesStringResource";
	public final static String STRUCTURE_STRATEGIES = "emxENOServicesIncludeStructureStrategies";
	private final static String RESULT = "result";

	static SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd@HH:mm:ss:z");
	static String deletedBehaviorObjectPID = "";

	/**
	 * Must run before any database work in a delete call: it marks the context as VPLM, copies the
	 * request locale onto it so later i18n lookups use the caller's language, and connects only
	 * when the context is not connected yet.
	 */
	private void setContextForDelete(Context context, HttpServletRequest request) throws Exception {
		context.setApplication("VPLM");
		LifecycleServices.setContextLocaleFromRequest(context, request);
		if (!context.isConnected())
			context.connect();

		return;
	}

	/**
	 * Delete endpoint: it parses the body, runs deleteObjects and returns its JSON with status
	 * 200. Any failure after authentication returns 400 with the exception's localized message, or
	 * its plain message when that is blank. A failure to get the authenticated context goes
	 * through getResponseFromException instead. A background notification is sent from the finally
	 * block whenever timing started.
	 */
	@POST
	@Path("/structure")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response delete(@javax.ws.rs.core.Context HttpServletRequest request,
			@javax.ws.rs.core.Context HttpServletResponse response, String input) {
		JsonObject Result = null;
		DurationChecker dc = null;
		Response errorResponse = null;

		try {
			Context context = getAuthenticatedContext(request, true);

			try {
				setContextForDelete(context, request);
				// Passing the body through the matrixone parser first makes a malformed body throw
				// here, which yields a 400; the normalized text is then read again with
				// javax.json.
				input = new JSONObject(input).toString();
				JsonReader jr = Json.createReader(new StringReader(input));
				JsonObject jo = jr.readObject();
				jr.close();
				// The DurationChecker is created only after the body has parsed, so a parse
				// failure leaves dc null and no notification is sent.
				dc = new DurationChecker();
				Result = deleteObjects(context, jo);

			} catch (Exception exc) {
				exc.printStackTrace();
				// This response is not returned; setting it to a non-null value tells the finally
				// block that the call failed.
				errorResponse = LifecycleServices.getResponseFromException(exc);
				String excWithContext = exc.getLocalizedMessage();
				if (null == excWithContext || excWithContext.trim().isEmpty()) {
					excWithContext = exc.getMessage();
				}
				return Response.status(Response.Status.BAD_REQUEST).entity(excWithContext).build();
			} finally {
				// The call counts as successful only when no exception occurred and the returned
				// status is anything other than "failure"; deleteObjects always writes a status,
				// so the key lookup finds it.
				boolean wasSuccess = false;
				if (null == errorResponse) {
					if (null != Result) {
						if (!Result.getJsonString(STATUS).getString().equals(FAILURE)) {
							wasSuccess = true;
						}
					}
				}

				if (null != dc) {
					NotificationServices.sendBackgroundNotificationIf(context, request, input, dc,
							NotificationServices.BackgroundNotificationCommand.Delete,
							wasSuccess ? NotificationServices.BackgroundNotificationStatus.Success
									: NotificationServices.BackgroundNotificationStatus.Failure);
				}
			}
		} catch (Exception e) {
			_logger.catching(e);
			return LifecycleServices.getResponseFromException(e);
		}
		// Result is non-null here, because every path out of the inner try that does not return
		// has assigned it.
		return Response.ok(Result.toString(), MediaType.APPLICATION_JSON_TYPE).build();
	}

	/**
	 * Runs the whole delete pipeline and returns {status, results, report}. "results" holds the
	 * deleted objects, enriched with type and name info, and "report" holds one entry per rejected
	 * object. Bad input throws with the localized bad-input text: this covers a missing "data"
	 * key, an entry without a physicalid, an unknown id, or groups that cover fewer objects than
	 * are still in scope. Example: two ids, where business logic rejects one and the other is
	 * deleted. Then results has one entry, report has one entry and status stays "success".
	 */
	public JsonObject deleteObjects(Context context, JsonObject inputs) throws Exception {
		// define variables
		ClientTaskListMsgs msgs = new ClientTaskListMsgs(context);

		JSONObject finalResult = new JSONObject();

		// descriptive message for objects still in use by parents outside the scope
		parentsNotInScopeString = UINavigatorUtil.getI18nString("delete.delete.inuse",
				"emxENOLifecycleServicesStringResource", MessageUtil.getLocale(context).getLanguage());

		// descriptive message for an object referenced/contained by a parent
		// outside the scope
		singleParentNotInScopeString = UINavigatorUtil.getI18nString("delete.delete.referenced",
				"emxENOLifecycleServicesStringResource", MessageUtil.getLocale(context).getLanguage());

		// Used as the rejection text for CID objects that are not of kind SystemModel.
		commandNotForThisData = UINavigatorUtil.getI18nString("command.not.supported",
				"emxENOLifecycleServicesStringResource", MessageUtil.getLocale(context).getLanguage());

		// Reset on each call to the generic failure text; commit failures later append the
		// precheck or trigger details to it.
		localizedMessage = UINavigatorUtil.getI18nString("delete.delete.genericFailure",
				"emxENOLifecycleServicesStringResource", MessageUtil.getLocale(context).getLanguage());

		// Becomes "failure" only on a failed first-pass commit, on a failure status of the
		// processed implementation list, or when the report has entries but nothing was deleted.
		String status = SUCCESS;

		JSONArray objects = new JSONArray();
		JSONArray report = new JSONArray();
		JSONObject class_Impl_Response = new JSONObject();

		// Set only when the first-pass commit fails or no transaction is active after that pass;
		// it makes the response drop results and report and carry errormessage instead.
		boolean error = false;

		JSONObject jsonIN = new JSONObject(inputs.toString());
		JSONObject inputsList = null;

		// Gathers info for every object seen, meaning the expanded inputs plus objects added by
		// pre-processing, and is never pruned, so updateResponse can still name objects that were
		// rejected along the way.
		Map<String, JSONObject> PIDsInputObjectInfoMap = new HashMap<String, JSONObject>();

		JSONObject filteredData = null;
		String singlePID = "";

		// Every entry must carry the physicalid of an existing object; the first bad entry aborts
		// the whole call before anything is changed.
		if (jsonIN.contains(DATA)) {
			String pidIndex = "";
			JSONArray dataList = jsonIN.getJSONArray(DATA);
			int inputsCount = dataList.length();
			for (int i = 0; i < inputsCount; i++) {
				inputsList = dataList.getJSONObject(i);
				if (inputsList.contains(PHYSICALID)) {
					pidIndex = inputsList.getString(PHYSICALID);
					// singlePID is set only when exactly one entry was sent;
					// checkPreprocessResults and the user-input set then treat that id as the
					// caller's own object.
					if (inputsCount == 1) {
						singlePID = pidIndex;
					}
				}
				if (null != pidIndex && !pidIndex.trim().isEmpty()) {
					BusinessObject bo = new BusinessObject(pidIndex);
					if (null == bo || !bo.exists(context)) {
						String errorMessage = UINavigatorUtil.getI18nString("delete.delete.badinputdata",
								"emxENOLifecycleServicesStringResource",
								MessageUtil.getLocale(context).getLanguage());
						throw new Exception(errorMessage);
					}
				} else {
					String errorMessage = UINavigatorUtil.getI18nString("delete.delete.badinputdata",
							"emxENOLifecycleServicesStringResource", MessageUtil.getLocale(context).getLanguage());
					throw new Exception(errorMessage);
				}
				// The reset makes an entry without a physicalid fail as bad input instead of
				// silently reusing the previous entry's id.
				pidIndex = "";
			}

			JSONArray inputsData = null;
			boolean wholeStructure = false;
			JSONObject inputForPreProcessing;
			TreeSet<String> structuralSingleInputObjects = new TreeSet<String>();
			// With one input, the object may expand to its whole structure or to its rep
			// instances. With several inputs, the submitted ids are recorded as user inputs, and
			// each PLMCoreReference entry is replaced by the ids that expandBOForOnceInstantiable
			// returns for it.
			if (inputsCount == 1) {
				wholeStructure = isWholeStructure(jsonIN);
				inputForPreProcessing = inputForSingleObject(context, jsonIN, wholeStructure);
				inputsData = inputForPreProcessing.getJSONArray(DATA);
			} else {
				GetInputObjects(jsonIN, structuralSingleInputObjects);
				inputForPreProcessing = inputForPLMCoreReferenceObjects(context, jsonIN);
				inputsData = inputForPreProcessing.getJSONArray(DATA);
			}
			// objectInfo is the working scope keyed by physicalid; each rejection step removes ids
			// from it, and PIDsInputs is rebuilt from its keys afterwards.
			Map<String, JSONObject> objectInfo = new LifecycleAttributes().getObjectInfoForResults(context,
					inputsData);
			PIDsInputObjectInfoMap.putAll(objectInfo);

			ArrayList<String> PIDsInputs = new ArrayList<String>();
			PIDsInputs.addAll(objectInfo.keySet());

			JSONArray options = new JSONArray();

			/*
			 ** In this case "singlePID" will have the object's pid that was
			 * provided on input. inputsData will have data returned by the
			 * inputForSingleObject method which may contain more object's
			 * pids.
			 */

			if (1 == inputsCount) {
				// For a whole-structure delete, the expanded objects whose V_isOnceInstantiable is
				// empty or false count as user input; without that option only the submitted id
				// does.
				if (true == wholeStructure) {
					GetStructuralInputObjects(objectInfo, structuralSingleInputObjects);
				} else {
					structuralSingleInputObjects.add(singlePID);
				}
			}

			// These options come from the prepared input, which carries the request's options
			// over, and are handed unchanged to every real delete implementation.
			if (inputForPreProcessing.contains(OPTIONS)) {
				options = inputForPreProcessing.getJSONArray(OPTIONS);
			}

			// divide the objects in two arrays - cid's on one side, all others
			// of the other
			ArrayList<String> PIDsInputsForCIDs = new ArrayList<String>();
			ArrayList<String> PIDsInputsOtherThenCIDs = new ArrayList<String>();

			Map<String, JSONObject> PIDsInputObjectInfoMapForCIDs = new HashMap<String, JSONObject>();
			Map<String, JSONObject> PIDsInputObjectInfoMapOtherThenCIDs = new HashMap<String, JSONObject>();

			{
				// CID objects skip business-logic checks and pre-processing; only the non-CID list
				// and its info map go through those steps.
				int inputCount = PIDsInputs.size();
				for (int i = 0; i < inputCount; i++) {
					String pid = PIDsInputs.get(i);
					JSONObject info = objectInfo.get(pid);
					if (LifecycleServices.isCID(pid)) {
						PIDsInputsForCIDs.add(pid);
						PIDsInputObjectInfoMapForCIDs.put(pid, info);
					} else {
						PIDsInputsOtherThenCIDs.add(pid);
						PIDsInputObjectInfoMapOtherThenCIDs.put(pid, info);
					}
				}
			} // inputs divided

			Hashtable<String, String> rejectedObjectsTable = new Hashtable<>();

			// CID objects are only valid for this command when they are of
			// kind SystemModel
			{
				// A CID is accepted only when its type is a kind of SystemModel. The type comes
				// from the object info when present and is otherwise read from the database.
				// Rejected CIDs leave objectInfo and get the "command not supported" text.
				int systemCount = PIDsInputsForCIDs.size();
				for (int i = 0; i < systemCount; i++) {
					String pid = PIDsInputsForCIDs.get(i);
					JSONObject info = objectInfo.get(pid);

					if (null != info) {
						String objectTypeForSystems = "";
						if (info.contains(TYPE)) {
							objectTypeForSystems = info.getString(TYPE);
						} else {
							BusinessObject bo = new BusinessObject(pid);
							objectTypeForSystems = bo.getTypeName(context);
						}

						if (!LifecycleServices.isKindOf(context, objectTypeForSystems, "SystemModel")) {
							rejectedObjectsTable.put(pid, commandNotForThisData);
							objectInfo.remove(pid);
						}
					}
				}
			}

			// CID rejects are reported right away and the table is cleared, so that the
			// business-logic step starts with an empty table.
			if (!rejectedObjectsTable.isEmpty()) {
				// re-set the PIDs to the remaining objects
				PIDsInputs.clear();
				if (!objectInfo.isEmpty()) {
					PIDsInputs.addAll(objectInfo.keySet());
				}
				addRejectsToReport(report, rejectedObjectsTable);
				rejectedObjectsTable.clear();
			}

			//
			// BUSINESS LOGIC CHECKS on the non-CID objects
			//
			businessLogicProcessing(context, PIDsInputsOtherThenCIDs, PIDsInputsOtherThenCIDs, PIDsInputObjectInfoMap,
					PIDsInputObjectInfoMapOtherThenCIDs, rejectedObjectsTable, report);
			// businessLogicProcessing has already reported these rejects and trimmed the non-CID
			// list and map; here the same ids also leave the working scope.
			for (String rejectedPid : rejectedObjectsTable.keySet()) {
				objectInfo.remove(rejectedPid);
			}
			PIDsInputs.clear();
			PIDsInputs.addAll(objectInfo.keySet());

			/*
			 * the non-cid list may be changed now; pre and post processing
			 * only run when non-cid objects are left.
			 */
			boolean isCallPrePost = true;
			// When business logic rejected every non-CID object, the pre-processing,
			// post-processing and completion-table steps are skipped.
			if (PIDsInputsOtherThenCIDs.isEmpty()) {
				isCallPrePost = false;
			}

			//
			// PRE-PROCESSING
			//
			CompletionObject completionObject = new CompletionObject();
			// Pre-processing receives only non-CID ids. completionObject collects its per-object
			// verdicts, which the unpack calls, the reject marking and post-processing read back
			// later.
			ArrayList<String> pidsForPreProcessing = new ArrayList<String>();
			// pass only non-cid objects to preprocessing
			pidsForPreProcessing.addAll(PIDsInputsOtherThenCIDs);
			LifecycleExtensionServices lifecycleExtensionServices = LifecycleExtensionServices.getInstance();

			JSONObject preProcessingResult = new JSONObject();
			// The default result is "success", so that when pre-processing is skipped,
			// checkPreprocessResults lets the flow go on.
			preProcessingResult.put(RESULT, SUCCESS);

			// Records whether this method opened the transaction, so that it commits only a
			// transaction it started and leaves an already active one to its owner.
			boolean handleTransaction = false;
			if (isCallPrePost) {
				try {
					if (!context.isTransactionActive()) {
						context.start(true);
						handleTransaction = true;
					}
					preProcessingResult = lifecycleExtensionServices.doPreprocessing(context, pidsForPreProcessing,
							objectInfo, completionObject, DELETE, wholeStructure, "Web");
					if (handleTransaction) {
						context.commit();
					}
				} catch (Exception exc) {
					// Any pre-processing exception aborts the open transaction and fails the call
					// with the generic localized failure text.
					exc.printStackTrace();
					System.out.println("DeleteWebService: preProcessing threw an exception.");
					String errorMessage = UINavigatorUtil.getI18nString("delete.delete.genericFailure",
							"emxENOLifecycleServicesStringResource", MessageUtil.getLocale(context).getLanguage());
					String messageBlob = "";
					if (null != exc && exc instanceof MatrixException) {
						int count = 0;
						Vector<ErrorMessage> errorMessages = ((MatrixException) exc).getMessages();
						for (ErrorMessage errorMessage2 : errorMessages) {
							if (count++ > 0) {
								messageBlob = messageBlob + "<br>";
							}
							messageBlob = messageBlob + errorMessage2.getMessage();
						}
					} else {
						messageBlob = exc.getMessage();
					}

					if (context.isTransactionActive()) {
						context.abort();
					}
					throw new Exception(errorMessage);
				}
			}
			JSONObject tmpJsonObject = new JSONObject();
			// Turns the pre-processing result into a status object. A failure there ends the path
			// in the else branch below, unless the input contained CID objects.
			JSONObject failureFromLogicalDelete = checkPreprocessResults(context, preProcessingResult,
					inputsData, singlePID, completionObject);

			/**
			 * if preprocessing returned a failure but there were CID objects
			 * then we still continue down the path.
			 */
			if (failureFromLogicalDelete.contains(STATUS)
					&& (!FAILURE.equals(failureFromLogicalDelete.get(STATUS)) || PIDsInputsForCIDs.size() > 0)) {

				//
				// BEGIN: REGULAR PREPROCESSING
				//
				ArrayList<String> addedPids = null;
				ArrayList<String> notValidPids = null;
				// Objects that pre-processing added to the completion table join the scope with
				// their info, and added PLMCoreReference objects also pull in rep instances not
				// known yet. Objects it marked as not valid are rejected with the completion
				// object's error string for each.
				if (isCallPrePost) {
					Hashtable<String, CompletionData> completionObjectTable = completionObject.getCompletionTable();

					// unpack the completion table - split non-valid from addedPids
					// (addedObjectsToCompletionTable)
					addedPids = lifecycleExtensionServices.unpackAddedObjectsCompletionTable(completionObjectTable,
							completionObject);
					// get object info for the added pids
					Map<String, JSONObject> addedObjectsObjectInfo = new LifecycleAttributes()
							.getObjectInfoForResults(context, addedPids);
					// Added objects go into both maps: objectInfo so that they are deleted, and
					// PIDsInputObjectInfoMap so that the response can name them.
					objectInfo.putAll(addedObjectsObjectInfo);
					PIDsInputObjectInfoMap.putAll(addedObjectsObjectInfo);

					// if any of these added objects are PLMCoreReference, expand
					// them one level and get object info for their instances
					ArrayList<String> newRepIds = getNewRepFromRef(context, addedObjectsObjectInfo);
					// Only rep ids that are not already keys of the added-object info are looked
					// up here.
					Map<String, JSONObject> newRepObjectsObjectInfo = new LifecycleAttributes()
							.getObjectInfoForResults(context, newRepIds);
					objectInfo.putAll(newRepObjectsObjectInfo);
					PIDsInputObjectInfoMap.putAll(newRepObjectsObjectInfo);

					// unpack the completion table - objects not valid for the
					// command
					notValidPids = lifecycleExtensionServices.unpackNotValidCompletionTable(completionObjectTable,
							completionObject);
					// Each object that is not valid leaves the scope and is recorded with its own
					// error text from the completion object.
					for (int i = 0; i < notValidPids.size(); i++) {
						String tmpPid = notValidPids.get(i);
						rejectedObjectsTable.put(tmpPid,
								LifecycleExtensionServices.getErrorString(tmpPid, completionObject));
						objectInfo.remove(tmpPid);
					}

					PIDsInputs.clear();
					if (!objectInfo.isEmpty()) {
						PIDsInputs.addAll(objectInfo.keySet());
					}
					if (notValidPids.size() > 0)
						addRejectsToReport(report, rejectedObjectsTable);
				}
				//
				// END: REGULAR PREPROCESSING
				//

				JSONObject filterRes = newSetOfValidObjects(inputForPreProcessing, PIDsInputs);

				ArrayList<String> rejectedObjects = new ArrayList<String>();
				// Accumulates every object rejected from here on, with its message; it feeds
				// findChildrenOfRemovedObjects and is written into the completion table before
				// post-processing.
				Hashtable<String, String> allDeleteRejects = new Hashtable<>();
				// This returns an array of results grouped by the Multiple Delete
				// commands/implementations as needed. Each implementation will be
				// processed in order.
				filteredData = LifecycleCommandManager.FilterObjectsByImplementation(context, filterRes, DELETE);

				// The groups returned by the filter must hold at least as many objects as remain
				// in scope. Example: five ids in scope but groups of two and two objects gives 5 >
				// 4, so the call aborts with the bad-input message.
				if (true == isObjectMissing(context, filteredData, PIDsInputs)) {
					String errorMessage = UINavigatorUtil.getI18nString("delete.delete.badinputdata",
							"emxENOLifecycleServicesStringResource", MessageUtil.getLocale(context).getLanguage());
					throw new Exception(errorMessage);
				}

				// add implementation to the object info
				addImplementationToIds(filteredData, objectInfo);
				// getParentsNotInScopeList reads the implementation stored by
				// addImplementationToIds, so that call must come first. The result maps each
				// in-scope object to the names of referencing objects outside the scope.
				Map<String, ArrayList<String>> parentsNotInScopeList = getParentsNotInScopeList(context, objectInfo,
						PIDsInputs);

				/*
				 * Adjust the lists so PIDsInputs has only the children left
				 * with remaining parents
				 */
				removeUsedObjectsFromScope(context, parentsNotInScopeList, report, allDeleteRejects, rejectedObjects,
						objectInfo, PIDsInputs);

				// Children of the objects just rejected as still in use are rejected as well, with
				// the rejected parents' names as the message argument.
				Map<String, ArrayList<String>> childrenOfRejects = findChildrenOfRemovedObjects(context, objectInfo,
						PIDsInputObjectInfoMap, allDeleteRejects);

				removeUsedObjectsFromScope(context, childrenOfRejects, report, allDeleteRejects, rejectedObjects,
						objectInfo, PIDsInputs);

				// Pruning the groups keeps the rejected ids out of both the simulation and the
				// real delete.
				JSONObject filteredDataPostPreProcessing = removeObjectsFromFilteredData(filteredData, rejectedObjects);
				rejectedObjectsTable.clear();

				// Sets forceLastVersion on each remaining object's info, which reaches the
				// implementations through pidToIds.
				addForcedLastVersion(context, objectInfo);

				//
				// RUN THE IMPLEMENTATIONS IN SIMULATION MODE TO FIND OBJECTS
				// THAT CANNOT BE DELETED
				//
				runSimulatedDelete(context, filteredDataPostPreProcessing, rejectedObjectsTable, objectInfo);

				// Objects that the simulation reported as failing leave the scope with the
				// messages the implementation gave for them.
				removeObjectsFromScope(context, rejectedObjectsTable, report, allDeleteRejects, rejectedObjects,
						objectInfo, PIDsInputs);

				/*
				 * Adjust the lists after simulation mode so PIDsInputs has only
				 * the children left with remaining parents
				 */
				Map<String, ArrayList<String>> pidTranslationMap = findChildrenOfRemovedObjects(context, objectInfo,
						PIDsInputObjectInfoMap, rejectedObjectsTable);
				removeUsedObjectsFromScope(context, pidTranslationMap, report, allDeleteRejects, rejectedObjects,
						objectInfo, PIDsInputs);

				boolean skipImplementations = false;
				Set<String> keys = rejectedObjectsTable.keySet();
				// A fresh list is built because the earlier ids were already pruned; this prune
				// removes the simulation rejects and their children.
				rejectedObjects = new ArrayList<String>();
				rejectedObjects.addAll(keys);
				rejectedObjects.addAll(pidTranslationMap.keySet());
				filteredDataPostPreProcessing = removeObjectsFromFilteredData(filteredDataPostPreProcessing,
						rejectedObjects);

				// this is to gather up the multiple implementations by priority.
				// The implementations with priority will be listed first,
				// followed by those without priority.
				JSONObject result0 = new JSONObject();
				JSONObject result1 = new JSONObject();
				// result0 gets at most one group for each of the four reference kinds, followed by
				// the default group; result1 gets every other group, which runs in the second
				// pass.
				reorderFilteredDataImplementations(filteredDataPostPreProcessing, result0, result1);
				int successCount = 0;
				rejectedObjectsTable.clear();
				JSONObject resultList = new JSONObject();
				ArrayList<String> pidsDeleted = new ArrayList<String>();
				for (int k = 0; k < 2; k++) {
					/*
					 * first pass: the prioritized implementations inside a
					 * transaction that is committed at the end of the pass;
					 * second pass: the remaining implementations
					 */
					if (k == 0) {
						resultList = result0;
					} else {
						resultList = result1;
					}
					if (null != resultList) {
						if (resultList.contains(RESULTS)) {
							JSONArray results1 = (JSONArray) resultList.get(RESULTS);
							if (null != results1) {
								// The pidToIds snapshot is taken at the start of each pass, so it
								// reflects the scope after all rejections.
								JSONObject pidToIds = MapToJSON(objectInfo);
								// The first pass opens a transaction only if none is active.
								// Implementations receive performTransactions=false, and the
								// commit after the pass settles the first-pass changes.
								if (k == 0 && !context.isTransactionActive()) {
									context.start(true);
								}
								int ResultCount = results1.length();
								for (int j = 0; j < ResultCount; j++) {
									// Each group holds an "implementation", either a class name or
									// "default", and the "objects" to delete, each carrying a
									// physicalid.
									JSONObject $this = results1.getJSONObject(j);
									if (null != $this && $this.contains(IMPLEMENTATION)) {
										String Implementation = $this.getString(IMPLEMENTATION);
										JSONObject preprocessedData = new JSONObject();
										if (!skipImplementations) {
											if ($this.contains(OBJECTS)) {
												JSONArray objects_jr = $this.getJSONArray(OBJECTS);
												if (null != objects_jr) {
													preprocessedData.put(DATA, objects_jr);
													preprocessedData.put(OPTIONS, options);

													// pidToIds from the object
													// info gathered before
													preprocessedData.put("pidToIds", pidToIds);
													// Options and pidToIds are added only when the group
													// has an objects array; the flags are passed as
													// strings.
													preprocessedData.put("performTransactions", "false");
													preprocessedData.put("PartSupplyException", "true");
												}
											}

											// "default" runs DomainObjectDelete through
											// defaultDelete. Any other value is loaded by class
											// name and must implement ENOLifecycleDeleteItf; a
											// missing class or a failed cast throws out of
											// deleteObjects.
											if (Implementation.equals(DEFAULT)) {
												class_Impl_Response = defaultDelete(context, preprocessedData);
											} else {
												// Get an instance of the
												// Implementation class
												ENOLifecycleDeleteItf class_Impl_Make = (ENOLifecycleDeleteItf) Class
														.forName(Implementation).newInstance();

												if (null != class_Impl_Make) {
													// Call Delete Method from
													// the Implementation class
													class_Impl_Response = class_Impl_Make.Delete(context,
															preprocessedData);
												}
											}
										}
										// A "success" status raises successCount. Report entries
										// go into both the response report and allDeleteRejects,
										// and result entries become deleted objects.
										if (null != class_Impl_Response && class_Impl_Response.contains(STATUS)) {
											// global status
											String temp = (String) class_Impl_Response.get(STATUS);
											if (temp.equals(SUCCESS)) {
												successCount++;
											}

											// error report
											if (class_Impl_Response.contains(REPORT)) {
												JSONArray report_jr = class_Impl_Response.getJSONArray(REPORT);

												// place in table of rejected
												// objects
												if (null != report_jr) {
													int jobjectCount = report_jr.length();
													for (int q = 0; q < jobjectCount; q++) {
														JSONObject $this2 = report_jr.getJSONObject(q);
														if (null != $this2) {
															report.put($this2);
															putInTable($this2, allDeleteRejects);
														}
													}
												}
											}

											// success results
											if (class_Impl_Response.contains(RESULTS)) {
												JSONArray successList = class_Impl_Response.getJSONArray(RESULTS);

												if (null != successList) {
													int objectCount = successList.length();
													for (int l = 0; l < objectCount; l++) {
														JSONObject io = null;
														try {
															io = successList.getJSONObject(l);
														} catch (Exception ie) {
															// results may also
															// be plain pid
															// strings instead
															// of json objects
															String pid1 = (String) successList.get(l);
															io = new JSONObject();
															io.put(PHYSICALID, pid1);
														}
														if (null != io) {
															objects.put(io);
															if (io.contains(PHYSICALID)) {
																// pidsDeleted is used later to mark completion
																// entries as processed before post-processing.
																pidsDeleted.add(io.getString(PHYSICALID));
															}
														}
													}
												}
											}
										}
									}
								}

								// commit the first pass
								if (k == 0) {
									// A commit that leaves the transaction in ABORTING state
									// counts as failed: k=2 ends the loop, post-processing is
									// skipped, and any precheck payloads found in client tasks are
									// appended to localizedMessage.
									if (context.isTransactionActive()) {
										try {
											Context.TransactionType type = context.getTransactionInfo();
											context.commit();
											type = context.getTransactionInfo();
											/*
											 * the transaction may still be open
											 * but aborting when the commit did
											 * not go through
											 */
											if (type == Context.TransactionType.TRANSACTION_TYPE_ABORTING) {
												error = true;
												isCallPrePost = false; // skip post
																		// processing
												k = 2; // bomb out of loop
												for (Iterator<ClientTask> iterator = context.getClientTasks()
														.iterator(); iterator.hasNext();) {
													ClientTask message = iterator.next();
													String messages = message.getTaskData();
													// A task whose data holds both markers carries a
													// JSON payload after "#FSMP#", which preCheckMessage
													// turns into readable text.
													if (messages.contains("EKLProgramJPO")
															&& messages.contains("#FSMP#")) {
														String FSM_message = preCheckMessage(context, messages);
														localizedMessage = localizedMessage.concat(" - ")
																.concat(FSM_message);
													}
												}
											}
										} catch (Exception exc) {
											// When the commit throws, the message becomes
											// localizedMessage, ": " and the exception text. If
											// client-task messages exist, a blocked check trigger
											// shows only those messages, a precheck payload shows
											// its parsed text, and anything else appends the
											// messages after the exception text.
											error = true;
											isCallPrePost = false;
											String errorMessage = localizedMessage.concat(": ")
													.concat(exc.getLocalizedMessage());

											if (msgs.hasMessages()) {
												String tmpMessages = msgs.getMessages().trim();
												if (tmpMessages.length() > 0) {
													if (errorMessage.contains("Check trigger blocked event")) {
														errorMessage = localizedMessage.concat(": ")
																.concat(tmpMessages);
													} else {
														if (tmpMessages.contains("EKLProgramJPO")
																&& tmpMessages.contains("#FSMP#")) {
															String FSM_message = preCheckMessage(context, tmpMessages);
															errorMessage = localizedMessage + ": " + FSM_message;
															for (Iterator iterator = context.getClientTasks()
																	.iterator(); iterator.hasNext();) {
																ClientTask message = (ClientTask) iterator.next();
																String taskDescription = message.getTaskData();
																String code = message.getReason();
															}
														} else {
															errorMessage = errorMessage.concat(": ")
																	.concat(tmpMessages);
														}
													}
												}
											}
											localizedMessage = errorMessage;
											k = 2; // bomb out of loop
										}
									} else {
										// we have an issue
										error = true;
										// No transaction was active after the first pass, so the
										// deletes are treated as failed; precheck details from
										// client tasks are still gathered for the message.
										isCallPrePost = false;
										for (Iterator iterator = context.getClientTasks().iterator(); iterator
												.hasNext();) {
											ClientTask message = (ClientTask) iterator.next();
											String taskData = message.getTaskData();
											if (taskData.contains("EKLProgramJPO") && taskData.contains("#FSMP#")) {
												String FSM_message = preCheckMessage(context, taskData);
												localizedMessage = localizedMessage.concat(" - ")
														.concat(FSM_message);
											}
										}
									}
								}
							}
						}
					}
				}

				// call post processing when pre/post processing applies
				if (isCallPrePost) {
					// Objects rejected anywhere along the way are marked not valid in the
					// completion table with their message, so post-processing sees the same
					// verdict; ids missing from the table are skipped.
					if (allDeleteRejects.size() > 0) {
						Hashtable<String, CompletionData> completionTable = completionObject.getCompletionTable();
						Enumeration<String> e = allDeleteRejects.keys();
						while (e.hasMoreElements()) {
							String k = e.nextElement();
							String validationOrForServerCommandMessage = allDeleteRejects.get(k);
							if (completionTable.containsKey(k)) {
								CompletionData completionData = completionTable.get(k);
								completionData.setValidForCommand(false);
								completionData.setValidForCommandMessage(validationOrForServerCommandMessage);
							}
						}
					}

					// Post-processing runs only when at least one implementation reported
					// "success".
					if (successCount > 0) {
						//
						// POST PROCESSING
						//
						// mark the deleted objects as processed
						int ResultCount = pidsDeleted.size();
						if (ResultCount > 0) {
							Hashtable<String, CompletionData> completionTable = completionObject.getCompletionTable();
							for (int j = 0; j < ResultCount; j++) {
								// Deleted ids that have no completion entry, such as CIDs that
								// never went through pre-processing, are skipped.
								CompletionData completionData = completionTable.get(pidsDeleted.get(j));
								if (null != completionData) {
									completionData.setProcessedByWebcore(true);
								}
							}
						}

						JSONObject postProcessingResult = new JSONObject();
						try {
							// Uses the same transaction pattern as pre-processing. A thrown
							// exception, a missing "result" or a result other than "success"
							// aborts any open transaction and fails the call with the generic
							// text; in the last case the returned message is appended when
							// present.
							if (!context.isTransactionActive()) {
								context.start(true);
								handleTransaction = true;
							}
							postProcessingResult = lifecycleExtensionServices.callPostprocessing(context,
									DELETE, wholeStructure, completionObject);
							if (handleTransaction) {
								context.commit();
							}
						} catch (Exception exc) {
							exc.printStackTrace();
							System.out.println("DeleteWebService: postResults threw an exception.");
							String errorMessage = UINavigatorUtil.getI18nString("delete.delete.genericFailure",
									"emxENOLifecycleServicesStringResource",
									MessageUtil.getLocale(context).getLanguage());
							String messageBlob = "";
							if (null != exc && exc instanceof MatrixException) {
								int count = 0;
								Vector<ErrorMessage> errorMessages = ((MatrixException) exc).getMessages();
								for (ErrorMessage errorMessage2 : errorMessages) {
									if (count++ > 0) {
										messageBlob = messageBlob + "<br>";
									}
									messageBlob = messageBlob + errorMessage2.getMessage();
								}
							} else {
								messageBlob = exc.getMessage();
							}

							if (context.isTransactionActive()) {
								context.abort();
							}
							throw new Exception(errorMessage);
						}
						if (!postProcessingResult.contains(RESULT)) {
							if (context.isTransactionActive()) {
								context.abort();
							}
							System.out.println("DeleteWebService: postResults came back with no results.");
							String errorMessage = UINavigatorUtil.getI18nString("delete.delete.genericFailure",
									"emxENOLifecycleServicesStringResource",
									MessageUtil.getLocale(context).getLanguage());
							throw new Exception(errorMessage);
						} else if (postProcessingResult.contains(RESULT)
								&& !SUCCESS.equals(postProcessingResult.get(RESULT))) {
							if (context.isTransactionActive()) {
								context.abort();
							}
							System.out.println("DeleteWebService: postResults came back with a failure.");
							String errorMessage = UINavigatorUtil.getI18nString("delete.delete.genericFailure",
									"emxENOLifecycleServicesStringResource",
									MessageUtil.getLocale(context).getLanguage());
							if (postProcessingResult.contains(MESSAGE)) {
								errorMessage = errorMessage + " : " + postProcessingResult.getString(MESSAGE);
							}
							throw new Exception(errorMessage);
						}
					}

					// a failure status on the processed implementation list
					// makes the whole command fail
					if (resultList.contains(STATUS)) {
						// A "failure" status on the implementation list processed last turns the
						// command status to failure and copies that list's report entries into the
						// response.
						String tmpStatus = (String) resultList.get(STATUS);
						if (tmpStatus.equals(FAILURE)) {
							status = FAILURE;
							if (resultList.contains(REPORT)) {
								JSONArray report_jr = resultList.getJSONArray(REPORT);

								if (null != report_jr) {
									int ResultCount = report_jr.length();
									for (int j = 0; j < ResultCount; j++) {
										JSONObject $this = report_jr.getJSONObject(j);
										if (null != $this) {
											report.put($this);
										}
									}
								}
							}
						}
					}
				}
			} else {
				// Pre-processing failed and no CID objects were submitted, so only the failure
				// report from checkPreprocessResults is returned and nothing counts as deleted.
				if (failureFromLogicalDelete.contains(REPORT)) {
					JSONArray failureReport = failureFromLogicalDelete.getJSONArray(REPORT);
					if (null != failureReport) {
						int ResultCount = failureReport.length();
						for (int j = 0; j < ResultCount; j++) {
							JSONObject $this = failureReport.getJSONObject(j);
							if (null != $this) {
								report.put($this);
							}
						}
					}
				}
				objects = new JSONArray();
			}

			// A failed commit discards both the results and the report, and the response carries
			// only the status and errormessage.
			if (error) {
				finalResult.put(ERROR_MESSAGE, localizedMessage);
				status = FAILURE;
				objects = new JSONArray();
				report = new JSONArray();
			} else {
				// Change actions are logged only when the commit went through, and only for
				// objects that were actually deleted.
				logChangeAction(context, objects, objectInfo);
				// Adds type, name and isinput info to each entry, and splits every report entry
				// that names several ids into one entry per id.
				updateResponse(objects, report, PIDsInputObjectInfoMap, structuralSingleInputObjects);
				// handling the corner case of no objects being successful but
				// errors are still reported
				if (report.length() > 0 && objects.length() == 0) {
					// Example: the only input was rejected by a precheck, so the report has one
					// entry, results is empty and the status becomes failure.
					status = FAILURE;
				}
			}
			finalResult.put(STATUS, status);
			finalResult.put(RESULTS, objects);
			finalResult.put(REPORT, report);

			// convert result to a javax.json JsonObject
			JsonReader jsonReader = Json.createReader(new StringReader(finalResult.toString()));
			JsonObject actualObj = jsonReader.readObject();
			jsonReader.close();
			return actualObj;
		} else {
			// A body without a "data" key is rejected as bad input before any database lookup.
			String errorMessage = UINavigatorUtil.getI18nString("delete.delete.badinputdata",
					"emxENOLifecycleServicesStringResource", MessageUtil.getLocale(context).getLanguage());
			throw new Exception(errorMessage);
		}
	}

	/***
	 * Builds a localized message from a task message holding a precheck
	 * failure.
	 *
	 * @param context
	 * @param messages
	 * @return
	 */
	private String preCheckMessage(Context context, String messages) {
		// Everything after the first "#FSMP#" is parsed as JSON; callers check that the marker is
		// present. data.message is appended after a space, and debug.OBJECTID is looked up for its
		// display type and V_Name. A MatrixException from parsing or a lookup yields the generic
		// text without the appended message.
		String PRECHECK = "#FSMP#";
		String errorMessage = "";
		int messageStrt = messages.indexOf(PRECHECK);
		String tmp = messages.substring(messageStrt + PRECHECK.length());
		String fsmErrMsg = "";
		try {

			JSONObject fsmError = new JSONObject(tmp);
			if (fsmError.contains(DATA)) {
				JSONObject fsmData = fsmError.getJSONObject(DATA);
				if (fsmData.contains(MESSAGE)) {
					fsmErrMsg = " " + fsmData.getString(MESSAGE);
				}
			}
			int i = 0;
			String fsmErrObjName = "";
			String fsmErrObjType = "";
			String fsmErrObjId = "";
			ArrayList<String> pidsToCheck = new ArrayList<String>();
			Map<String, JSONObject> failureMap = null;
			// get the object from the extended message which created this error
			if (fsmError.contains(DEBUG)) {
				// The OBJECTID lookup asks for object info with the extra flag set to true, and
				// the result is keyed by that same id.
				JSONObject debugLookup = fsmError.getJSONObject(DEBUG);
				if (debugLookup.contains(OBJECTID)) {
					fsmErrObjId = debugLookup.getString(OBJECTID);
					pidsToCheck.add(fsmErrObjId);
					failureMap = new LifecycleAttributes()
							.getObjectInfoForResults(context, pidsToCheck, true);
				}
			}
			if (null != failureMap && !fsmErrObjId.isEmpty() && failureMap.containsKey(fsmErrObjId)) {
				JSONObject fsmObjData = failureMap.get(fsmErrObjId);
				if (fsmObjData.contains("displaytype")) {
					fsmErrObjType = fsmObjData.getString("displaytype");
				}
				if (fsmObjData.contains(V_NAME)) {
					fsmErrObjName = fsmObjData.getString(V_NAME);
				}
			}
			// Without both a name and a display type, the generic precheck text is used, followed
			// by the payload message if any.
			if (fsmErrObjName.isEmpty() || fsmErrObjType.isEmpty()) {
				errorMessage = UINavigatorUtil.getI18nString("delete.delete.unablePrecheckGeneric",
						NLS_CATALOG, MessageUtil.getLocale(context).getLanguage()) + fsmErrMsg;
			} else {
				String objName = fsmErrObjName;
				String objType = fsmErrObjType;
				String errMsg = UINavigatorUtil.getI18nString("delete.delete.unablePrecheckSpecific",
						NLS_CATALOG, MessageUtil.getLocale(context).getLanguage());
				// The specific text gets the object's name as argument 0 and its display type as
				// argument 1, and the payload message follows.
				errorMessage = MessageFormat.format(errMsg, objName, objType) + fsmErrMsg;
			}

		} catch (MatrixException me) {
			me.printStackTrace();
			errorMessage = UINavigatorUtil.getI18nString("delete.delete.unablePrecheckGeneric",
					NLS_CATALOG, MessageUtil.getLocale(context).getLanguage());
		}
		return errorMessage;
	}

	/**
	 * Builds the pidToIds object handed to implementations: one key per physicalid, whose value is
	 * that object's info.
	 */
	private JSONObject MapToJSON(Map<String, JSONObject> PIDsInputObjectInfoMap) throws Exception {
		JSONObject resultSet = new JSONObject();
		for (Map.Entry<String, JSONObject> entry : PIDsInputObjectInfoMap.entrySet()) {
			resultSet.put(entry.getKey(), entry.getValue());
		}
		return resultSet;
	}

	/**
	 * CIDs always get the boolean true. Every other object gets the string "true" or "false" from
	 * shouldforceLastVersion, called with its logical id, or with an empty string when the info
	 * has none.
	 */
	private void addForcedLastVersion(Context context, Map<String, JSONObject> allPIDsMap0) throws Exception {
		Iterator<String> iter = allPIDsMap0.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			if (LifecycleServices.isCID(key)) { // CIDs always force the last
												// version
				if (allPIDsMap0.containsKey(key)) {
					JSONObject temp = allPIDsMap0.get(key);
					temp.put("forceLastVersion", true);
				}
				continue;
			}
			String dataProtLogicalId = "";
			if (allPIDsMap0.containsKey(key)) {
				JSONObject temp = allPIDsMap0.get(key);
				if (temp.contains("logicalid")) {
					dataProtLogicalId = (String) temp.getString("logicalid");
				}
				// Called only for ids that are keys of the map, because the loop walks that map's
				// own key set.
				boolean LastVersion = shouldForceLastVersion(context, key, dataProtLogicalId);
				String object = LastVersion ? "true" : "false";
				temp.put("forceLastVersion", object);
			}
		}
	}

	/**
	 * Runs the PLMPreCheckDelete business logic for each non-CID object, then adds in-scope
	 * parents of rejected once-instantiable reps. All rejects are removed from allPIDsMap1, copied
	 * into allDeleteRejects and reported, and PIDsInputs is rebuilt from allPIDsMap1.
	 */
	private void businessLogicProcessing(Context context, ArrayList<String> PIDsInputsOtherThenCIDs, ArrayList<String> PIDsInputs,
			Map<String, JSONObject> allPIDsMap0, Map<String, JSONObject> allPIDsMap1,
			Hashtable<String, String> allDeleteRejects, JSONArray report) throws Exception {
		Hashtable<String, String> rejectedObjectsTable = new Hashtable<>();
		for (int i = 0; i < PIDsInputsOtherThenCIDs.size(); i++) {
			// The caller passes the same list as both list parameters, so index i reads the
			// element whose bounds the loop checks; each object's info must contain a type.
			String pid = PIDsInputs.get(i);
			JSONObject info = allPIDsMap0.get(pid);
			String type = info.getString(TYPE);
			Hashtable<String, String> result = new Hashtable<String, String>();

			// isObjAllowedByBL writes the id with an empty message even when the check passes, so
			// its result is merged only for rejected objects.
			if (!isObjAllowedByBL(context, pid, type, result)) {
				rejectedObjectsTable.putAll(result);
			}
		}

		// Parent detection runs on the full list before it is rebuilt, so parents rejected here
		// are still matched against the original scope.
		getAggregateRepParentsInScope(context, PIDsInputs, rejectedObjectsTable, allPIDsMap0);

		Set<String> keys = rejectedObjectsTable.keySet();
		for (String key : keys) {
			allDeleteRejects.put(key, rejectedObjectsTable.get(key));
			allPIDsMap1.remove(key);
		}

		// PIDsInputs is rebuilt from the trimmed map, which leaves only the objects that passed.
		PIDsInputs.clear();
		if (!allPIDsMap1.isEmpty()) {
			PIDsInputs.addAll(allPIDsMap1.keySet());
		}
		if (allDeleteRejects.size() > 0)
			addRejectsToReport(report, allDeleteRejects);
	}

	/**
	 * Thin wrapper, so that addForcedLastVersion has a single place to call for the last-version
	 * rule.
	 */
	private boolean shouldForceLastVersion(Context context, String physicalid, String dataProtLogicalId)
			throws Exception {
		boolean lastVersion = LifecycleServices.shouldforceLastVersion(context, physicalid, dataProtLogicalId);
		return lastVersion;
	}

	/**
	 * Simulates only the groups of the four reference kinds (default and other groups are not
	 * simulated), passing simulate=true. Every id listed in a returned report entry lands in
	 * rejectedObjectsTable with that entry's error text.
	 */
	private void runSimulatedDelete(Context context, JSONObject filteredData,
			Hashtable<String, String> rejectedObjectsTable, Map<String, JSONObject> allPIDsMap) throws Exception {
		if (null != filteredData && filteredData.contains(RESULTS)) {
			JSONArray resultList = (JSONArray) filteredData.get(RESULTS);
			if (null != resultList) {
				int ResultCount = resultList.length();
				for (int j = 0; j < ResultCount; j++) {
					JSONObject $this = resultList.getJSONObject(j);
					if (null != $this && $this.contains(IMPLEMENTATION)) {
						String Implementation = $this.getString(IMPLEMENTATION);
						// The same substring test as parent checking, so only implementations
						// whose names contain the four reference kinds are simulated.
						if (isIRPCImplmentations(Implementation)) {
							JSONObject preprocessedData = new JSONObject();

							if ($this.contains(OBJECTS)) {
								JSONArray objects_jr = $this.getJSONArray(OBJECTS);
								if (null != objects_jr) {
									preprocessedData.put(DATA, objects_jr);
								}
								// pidToIds from the object info gathered before
								JSONObject pidToIds = MapToJSON(allPIDsMap);
								preprocessedData.put("pidToIds", pidToIds);
								// The flag is a string; it tells the implementation to report
								// failures without deleting.
								preprocessedData.put("simulate", "true");
								preprocessedData.put("PartSupplyException", "true");
							}
							ENOLifecycleDeleteItf class_Impl_Make = (ENOLifecycleDeleteItf) Class.forName(Implementation).newInstance();
							if (null != class_Impl_Make) {
								JSONObject response = class_Impl_Make.Delete(context, preprocessedData);
								if (null != response && response.contains(STATUS)
										&& response.contains(REPORT)) {
									JSONArray reportFailure = response.getJSONArray(REPORT);
									if (null != reportFailure) {
										int count2 = reportFailure.length();
										for (int k = 0; k < count2; k++) {
											JSONObject report_jr2 = reportFailure.getJSONObject(k);
											if (null != report_jr2) {
												// An entry that lists several ids rejects each of
												// them with the same message.
												putInTable(report_jr2, rejectedObjectsTable);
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
	 * Removes each rejected id from the scope map, rebuilds PIDsInputs from what is left, and adds
	 * the rejects to the report and to allDeleteRejects. The ids also go into rejectedObjects for
	 * pruning the groups later.
	 */
	private void removeObjectsFromScope(Context context, Hashtable<String, String> rejectedObjectsLocalized,
			JSONArray report, Hashtable<String, String> allDeleteRejects, ArrayList<String> rejectedObjects,
			Map<String, JSONObject> PIDsInputObjectInfoMap, ArrayList<String> PIDsInputs) throws Exception {
		Set<String> keys = rejectedObjectsLocalized.keySet();
		rejectedObjects.addAll(keys);
		for (String key : keys) {
			PIDsInputObjectInfoMap.remove(key);
		}
		PIDsInputs.clear();
		if (!PIDsInputObjectInfoMap.isEmpty()) {
			PIDsInputs.addAll(PIDsInputObjectInfoMap.keySet());
		}
		if (rejectedObjectsLocalized.size() > 0) {
			addRejectsToReport(report, rejectedObjectsLocalized);
			allDeleteRejects.putAll(rejectedObjectsLocalized);
		}
	}

	/**
	 * Rejects every key of the map, whose value lists the names of the blocking parents. Example:
	 * {A:["Asm1"]} gives the single-parent text formatted with Asm1, while {B:["X","Y"]} gives the
	 * generic in-use text. It needs deleteObjects to have loaded those strings first.
	 */
	private void removeUsedObjectsFromScope(Context context, Map<String, ArrayList<String>> rejectedObjectsTranslationMap,
			JSONArray report, Hashtable<String, String> allDeleteRejects, ArrayList<String> rejectedObjects,
			Map<String, JSONObject> PIDsInputObjectInfoMap, ArrayList<String> PIDsInputs) throws MatrixException {
		Hashtable<String, String> allDeleteRejectsTmp = new Hashtable<>();
		Set<String> keys = rejectedObjectsTranslationMap.keySet();
		rejectedObjects.addAll(keys);
		allDeleteRejectsTmp.clear();
		for (String key : keys) {
			String theMessage;
			ArrayList<String> stuff = null;
			stuff = rejectedObjectsTranslationMap.get(key);
			// A list with exactly one name uses that name as argument 0 of the single-parent text;
			// an empty or longer list gets the generic text.
			if (stuff.size() == 1) {
				String keyword = (String) stuff.get(0);
				theMessage = MessageFormat.format(singleParentNotInScopeString, keyword);
			} else {
				theMessage = parentsNotInScopeString;
			}
			allDeleteRejectsTmp.put(key, theMessage);
			PIDsInputObjectInfoMap.remove(key);
		}
		PIDsInputs.clear();
		if (!PIDsInputObjectInfoMap.isEmpty()) {
			PIDsInputs.addAll(PIDsInputObjectInfoMap.keySet());
		}
		if (keys.size() > 0) {
			addRejectsToReport(report, allDeleteRejectsTmp);
			allDeleteRejects.putAll(allDeleteRejectsTmp);
		}
	}

	/***
	 * Takes the inputs to command - makes a list of them. Used when several
	 * objects are submitted for delete.
	 *
	 * @param jr
	 * @param list
	 * @throws MatrixException
	 */
	private void GetInputObjects(JSONObject jr, TreeSet<String> list) throws MatrixException {
		JSONArray list0 = jr.getJSONArray(DATA);
		String pid = null;
		int count = list0.length();
		// Only inputs with two or more entries are recorded; a single input is handled through
		// singlePID instead.
		if (list0.length() > 1) {
			for (int i = 0; i < count; i++) {
				JSONObject temp1 = list0.getJSONObject(i);
				if (temp1.contains(PHYSICALID)) {
					pid = temp1.getString(PHYSICALID);
					if (null != pid)
						list.add(pid);
				}
			}
		}
	}

	/**
	 * Marks expanded objects as user input when their info holds V_isOnceInstantiable with an
	 * empty or false value (case-insensitive); objects whose info lacks that key are not added.
	 */
	private void GetStructuralInputObjects(Map<String, JSONObject> map, TreeSet<String> list)
			throws MatrixException {
		for (Map.Entry<String, JSONObject> entry : map.entrySet()) {
			String physicalId = entry.getKey();
			JSONObject info = entry.getValue();
			if (info.contains("attribute[PLMCoreRepReference.V_isOnceInstantiable]")) {
				String OSUValue = info.getString("attribute[PLMCoreRepReference.V_isOnceInstantiable]");
				// Both an empty value and a case-insensitive "false" mark the object as user
				// input.
				if (null == OSUValue || OSUValue.isEmpty() || OSUValue.equalsIgnoreCase("FALSE")) {
					list.add(physicalId);
				}
			}
		}
	}

	/**
	 * The first array holds the deleted objects, and each is enriched in place. Both loops read
	 * their length before starting, so report entries appended during the split are not visited
	 * again.
	 */
	private void updateResponse(JSONArray rejected_objects, JSONArray report, Map<String, JSONObject> allPIDsMap,
			TreeSet<String> structuralSingleInputObjects) throws MatrixException {
		// successful objects
		int count = rejected_objects.length();
		for (int i = 0; i < count; i++) {
			JSONObject $this = rejected_objects.getJSONObject(i);
			if ($this.contains(PHYSICALID)) {
				String pid = $this.getString(PHYSICALID);
				JSONObject info = allPIDsMap.get(pid);
				boolean wholeStructureInput = false;
				if (structuralSingleInputObjects.contains(pid)) {
					wholeStructureInput = true;
				}
				putPIDInfoInObject(info, $this, wholeStructureInput);
			}
		}

		// report entries
		int ic = report.length();
		// Example: {error:"m", physicalids:[A,B,C]} keeps only [A] with A's info, and two new
		// entries {error:"m", physicalids:[B]} and [C] are appended, each with its own info and
		// isinput flag.
		for (int i = 0; i < ic; i++) {
			JSONObject $this = report.getJSONObject(i);
			if ($this.contains(PHYSICALID_PLURAL)) {
				JSONArray ids = $this.getJSONArray(PHYSICALID_PLURAL);
				String pid = ids.getString(0);
				JSONObject info = allPIDsMap.get(pid);

				boolean wholeStructureInput = false;
				if (structuralSingleInputObjects.contains(pid)) {
					wholeStructureInput = true;
				}
				putPIDInfoInObject(info, $this, wholeStructureInput);
				// Ids after the first get entries of their own; the first entry is then cut down
				// to its first id.
				if (ids.length() > 1) {
					int length2 = ids.length();
					String key = "";
					if ($this.contains(ERROR))
						key = $this.getString(ERROR);
					for (int j = 1; j < length2; j++) {
						JSONObject newTmp = new JSONObject();
						newTmp.put(ERROR, key);
						String pid2 = ids.getString(j);
						JSONObject info2 = allPIDsMap.get(pid2);

						boolean wholeStructureInput2 = false;
						if (structuralSingleInputObjects.contains(pid2)) {
							wholeStructureInput2 = true;
						}

						putPIDInfoInObject(info2, newTmp, wholeStructureInput2);
						JSONArray values = new JSONArray();
						values.put(pid2);
						newTmp.put(PHYSICALID_PLURAL, values);
						report.put(newTmp);
					}
					// back to the first object - strip down the array of ids.
					JSONArray newVal = new JSONArray();
					newVal.put(pid);
					$this.put(PHYSICALID_PLURAL, newVal);
				}
			}
		}
	}

	/***
	 * puts the info like name, type, lid, etc. into the JSONObject
	 *
	 * @param info
	 * @param $this
	 * @param wholeStructureInputObject
	 * @throws MatrixException
	 */
	private void putPIDInfoInObject(JSONObject info, JSONObject $this, boolean wholeStructureInputObject)
			throws MatrixException {

		// When info is null the target stays unchanged, so no isinput flag is written either.
		if (null != info) {
			if (info.contains(TYPE))
				$this.put(TYPE, info.get(TYPE));
			if (info.contains(V_NAME))
				$this.put(V_NAME, info.get(V_NAME));
			if (info.contains(NAME))
				$this.put(NAME, info.get(NAME));
			if (info.contains("displaytype"))
				$this.put("displaytype", info.get("displaytype"));
			if (info.contains("revision"))
				$this.put("revision", info.get("revision"));
			if (info.contains("logicalid"))
				$this.put("logicalid", info.get("logicalid"));
			if (info.contains("majorid"))
				$this.put("majorid", info.get("majorid"));
			if (true == wholeStructureInputObject) {
				$this.put("isinput", "true");
			} else {
				$this.put("isinput", "false");
			}
		}
	}

	/***
	 * Inserts object rejected into the hashtable
	 *
	 * @param prior_report
	 * @param target
	 * @throws MatrixException
	 */
	private void putInTable(JSONObject prior_report, Hashtable<String, String> target) throws MatrixException {
		// Every id in physicalids maps to the entry's error text, or to an empty string when the
		// entry has none; a later entry for the same id overwrites the earlier one.
		String pidMessage = "";
		if (prior_report.contains(ERROR))
			pidMessage = prior_report.getString(ERROR);

		if (prior_report.contains(PHYSICALID_PLURAL)) {
			JSONArray pidArray = prior_report.getJSONArray(PHYSICALID_PLURAL);
			int ResultCount = pidArray.length();
			for (int k = 0; k < ResultCount; k++) {
				// Ids are stored as keys, so an id listed twice keeps a single message.
				target.put(pidArray.getString(k), pidMessage);
			}
		}
	}

	private boolean isObjAllowedByBL(Context context, String pid, String type, Map<String, String> result)
			throws Exception {

		// The object is opened before being wrapped for the business-logic input.
		BusinessObject bo = new BusinessObject(pid);
		bo.open(context);
		DomainObject domainObject = new DomainObject(bo);
		return isObjAllowedByBL(context, pid, domainObject, type, result);
	}

	/**
	 * Lazily creates the helper on first use and returns the cached instance afterwards.
	 */
	private BusinessLogic getBusinessLogic(Context context) {
		if (null == _BusinessLogic) {
			_BusinessLogic = new BusinessLogic(context);
		}
		return _BusinessLogic;
	}

	/**
	 * Returns the business-logic verdict. The result map always gets the id: with an empty message
	 * when the check did not throw, otherwise with the exception's localized message, its plain
	 * message or the NLS fallback, in that order. A false return without an exception leaves the
	 * message empty.
	 */
	private boolean isObjAllowedByBL(Context context, String pid, DomainObject domainObject, String type,
			Map<String, String> result) throws Exception {

		boolean status = true;

		BusinessLogic businessLogic = getBusinessLogic(context);
		BLInput preCheckInput = new BLInput(context, type, domainObject);
		try {
			status = businessLogic.invokeBLCheckWithReturn(context, preCheckInput, "PLMPreCheckDelete");
			// The empty message is written on every path that does not throw, including one where
			// the check returned false.
			result.put(pid, "");
		} catch (MatrixException e) {
			status = false;
			String message = e.getLocalizedMessage();
			if (null == message || message.isEmpty())
				message = e.getMessage();
			if (null == message || message.isEmpty()) {
				message = NLSHelper.getNLSStringS("bl.checkrule.validation.failed", context);
			}
			result.put(pid, message);
		}
		return status;

	}

	/**
	 * For each rejected object that is a once-instantiable rep, rejects its
	 * parents that are in scope.
	 *
	 * @param context
	 * @param waitingList1
	 * @param rejectedObjects2
	 * @param allPIDsMap
	 * @throws Exception
	 */
	private void getAggregateRepParentsInScope(Context context, ArrayList<String> waitingList1,
			Hashtable<String, String> rejectedObjects2, Map<String, JSONObject> allPIDsMap) throws Exception {

		// The generic message is used for every parent that is rejected here.
		String genericMessage = NLSHelper.getNLSStringS("delete.delete.aggregatedChildNotdeleted", context);
		// Iterates a copy of the keys, so parents added inside the loop do not disturb the
		// iteration and are not examined as children themselves.
		Iterator<String> rejectionList = new ArrayList<String>(rejectedObjects2.keySet()).iterator();
		TreeSet<String> scopeList = new TreeSet<String>();

		scopeList.addAll(waitingList1);

		while (rejectionList.hasNext()) {
			String pid = rejectionList.next();
			JSONObject child = allPIDsMap.get(pid);
			// Only rejected objects whose V_isOnceInstantiable reads TRUE (any case) have their
			// PLMCoreRepInstance parents checked; a parent is added only when it is in scope and
			// not already rejected.
			if (0 == "TRUE".compareToIgnoreCase(child.getString("attribute[PLMCoreRepReference.V_isOnceInstantiable]"))) {
				List<String> parents = LifecycleServices.doesPLMEntitytHaveParentsPIDs(context, pid,
						"PLMCoreRepInstance");
				Iterator<String> parentIter = parents.iterator();
				while (parentIter.hasNext()) {
					String parent = parentIter.next();
					if (scopeList.contains(parent)) {
						if (!rejectedObjects2.containsKey(parent))
							rejectedObjects2.put(parent, genericMessage);
					}
				}
			}
		}
	}

	/**
	 * For each in-scope object of the four reference kinds, expands one level and records every
	 * related object that is not itself in scope, by its V_Name or else its name. Objects of other
	 * implementations get no entry. An exception is printed and only skips that object.
	 */
	private Map<String, ArrayList<String>> getParentsNotInScopeList(Context context, Map<String, JSONObject> allPIDsMap,
			ArrayList<String> PIDsInputs) throws Exception {
		TreeSet<String> setPIDsRemaining = new TreeSet<String>();

		setPIDsRemaining.addAll(PIDsInputs);

		Map<String, ArrayList<String>> relationsNotInScopeTable = new HashMap<String, ArrayList<String>>();
		int inputCount = PIDsInputs.size();
		for (int i = 0; i < inputCount; i++) {
			ArrayList<String> parentsNotInScopeList = new ArrayList<String>();
			String physicalId = PIDsInputs.get(i);
			String implementation = "";
			JSONObject dataAtPID = allPIDsMap.get(physicalId);
			if (dataAtPID.contains(IMPLEMENTATION)) {
				implementation = dataAtPID.getString(IMPLEMENTATION);
			}

			// The implementation value comes from addImplementationToIds; objects without one are
			// not checked.
			if (weShouldCheckForParents(implementation)) {
				BusinessObject target = new BusinessObject(physicalId);
				if (null != target) {
					if (target.exists(context)) {
						try {
							String selectables[] = { V_NAME, PHYSICALID, NAME };
							StringList objSelects = new StringList(selectables);

							ExpansionWithSelect ews = null;
							StringList relSelects = new StringList();

							// The expansion and the per-relationship reads run under a pushed
							// context, which is popped right after each of them.
							ContextUtil.pushContext(context);
							if (weShouldUseXCADBaseDependency(implementation)) {
								ews = target.expandSelect(context, "PLMInstance,XCADBaseDependency", "*", objSelects,
										relSelects, true, false, (short) 1);

							} else {
								ews = target.expandSelect(context, "PLMInstance", "*", objSelects, relSelects, true,
										false, (short) 1);
							}
							ContextUtil.popContext(context);

							RelationshipWithSelectList relWithSelList = ews.getRelationships();

							RelationshipWithSelectItr twoTypesItr = new RelationshipWithSelectItr(relWithSelList);
							while (twoTypesItr.next()) {
								ContextUtil.pushContext(context);
								RelationshipWithSelect twoTypesInstance = (RelationshipWithSelect) twoTypesItr.obj();
								String tmpsPidReferencingRel0 = twoTypesInstance.getTargetSelectData(V_NAME);
								String tmpsNameReferencingRel0 = twoTypesInstance.getTargetSelectData(NAME);
								String pidReferencingRel = twoTypesInstance.getTargetSelectData(PHYSICALID);
								ContextUtil.popContext(context);

								// A related object that is also in scope is deleted along with
								// this one, so it does not block the delete.
								if (setPIDsRemaining.contains(pidReferencingRel)) {
									// do nothing - its not a problem.
								} else {
									String providedForErrorMessage = "";
									if (null != tmpsPidReferencingRel0 && tmpsPidReferencingRel0.trim().length() > 0) {
										providedForErrorMessage = tmpsPidReferencingRel0.trim();
									} else {
										providedForErrorMessage = tmpsNameReferencingRel0;
									}

									if (relationsNotInScopeTable.containsKey(physicalId)) {
										ArrayList<String> tmpList = relationsNotInScopeTable.get(physicalId);
										tmpList.add(providedForErrorMessage);
										relationsNotInScopeTable.put(physicalId, tmpList);
									} else {
										parentsNotInScopeList.add(providedForErrorMessage);
										relationsNotInScopeTable.put(physicalId, parentsNotInScopeList);
									}
								}
							}
						} catch (Exception exc) {
							// An expansion failure is printed and that object simply gets no
							// entry, so it stays in scope.
							exc.printStackTrace();
						}
					}
				}
			}
		}
		return relationsNotInScopeTable;
	}

	/**
	 * Copies each group's implementation name into the info of every object the group lists.
	 * Groups with an empty implementation, and ids without info, are skipped.
	 */
	private void addImplementationToIds(JSONObject filteredData, Map<String, JSONObject> PIDsInputObjectInfoMap)
			throws MatrixException {
		if (PIDsInputObjectInfoMap.size() > 0) {
			if (null != filteredData && filteredData.contains(RESULTS)) {
				JSONArray resultList = (JSONArray) filteredData.get(RESULTS);
				if (null != resultList) {
					int ResultCount = resultList.length();
					for (int j = 0; j < ResultCount; j++) {
						JSONObject $this = resultList.getJSONObject(j);
						if (null != $this) {
							String Implementation = "";
							if ($this.contains(IMPLEMENTATION)) {
								Implementation = $this.getString(IMPLEMENTATION);
							}
							// Entries without a physicalid are ignored.
							if (!Implementation.isEmpty() && $this.contains(OBJECTS)) {
								JSONArray objects_jr = $this.getJSONArray(OBJECTS);
								if (null != objects_jr) {
									int count2 = objects_jr.length();
									for (int k = 0; k < count2; k++) {
										JSONObject report_jo = objects_jr.getJSONObject(k);

										if (report_jo.contains(PHYSICALID)) {
											JSONObject tmp = PIDsInputObjectInfoMap.get(report_jo.getString(PHYSICALID));
											if (null != tmp) {
												tmp.put(IMPLEMENTATION, Implementation);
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
	 * g0 holds, in this order, the groups for PLMReference, VPMReference, VPMRepReference,
	 * XCADModelRepReference and "default"; g1 holds every other group in input order. When
	 * filteredData has no "results", both targets stay empty and neither pass deletes anything.
	 */
	private void reorderFilteredDataImplementations(JSONObject filteredData, JSONObject result0, JSONObject result1)
			throws MatrixException {

		if (null != filteredData && filteredData.contains(RESULTS)) {
			JSONArray g0 = new JSONArray();
			JSONArray g1 = new JSONArray();
			JSONArray resultList = (JSONArray) filteredData.get(RESULTS);

			JSONObject logical0 = null;
			JSONObject logical1 = null;
			JSONObject logical2 = null;
			JSONObject logical3 = null;
			JSONObject default0 = null;

			if (null != resultList) {
				int ResultCount = resultList.length();
				for (int j = 0; j < ResultCount; j++) {
					JSONObject $this = resultList.getJSONObject(j);
					if (null != $this && $this.contains(IMPLEMENTATION)) {
						String Implementation = $this.getString(IMPLEMENTATION);
						// Names are matched by substring in this else-if order, and each kind
						// keeps one slot, which holds the last matching group.
						if (Implementation.contains("PLMReference")) {
							logical0 = $this;
						} else if (Implementation.contains("VPMReference")) {
							logical1 = $this;
						} else if (Implementation.contains("VPMRepReference")) {
							logical2 = $this;
						} else if (Implementation.contains("XCADModelRepReference")) {
							logical3 = $this;
						} else if (Implementation.equalsIgnoreCase(DEFAULT)) {
							default0 = $this;
						}
					}
				}
			}

			if (null != logical0) {
				g0.put(logical0);
			}

			if (null != logical1) {
				g0.put(logical1);
			}

			if (null != logical2) {
				g0.put(logical2);
			}

			if (null != logical3) {
				g0.put(logical3);
			}

			if (null != default0) {
				g0.put(default0);
			}

			// Second scan with the same tests negated, so that only the groups of no recognized
			// kind go into the second pass.
			if (null != resultList) {
				int ResultCount = resultList.length();
				for (int j = 0; j < ResultCount; j++) {
					JSONObject $this = resultList.getJSONObject(j);
					if (null != $this && $this.contains(IMPLEMENTATION)) {
						String Implementation = $this.getString(IMPLEMENTATION);
						if (!Implementation.contains("PLMReference") && !Implementation.contains("VPMReference")
								&& !Implementation.contains("VPMRepReference")
								&& !Implementation.contains("XCADModelRepReference")
								&& !Implementation.equalsIgnoreCase(DEFAULT)) {
							g1.put($this);
						}
					}
				}
			}
			result0.put(RESULTS, g0);
			result1.put(RESULTS, g1);
		}
		return;
	}

	/**
	 * Parent checks apply to the same four reference kinds as the simulation.
	 */
	private boolean weShouldCheckForParents(String Implementation) {
		return isIRPCImplmentations(Implementation);
	}

	/**
	 * Matches by substring, so any implementation name containing one of the four kind names
	 * counts.
	 */
	private boolean isIRPCImplmentations(String Implementation) {
		boolean return0 = false;
		if (Implementation.contains("PLMReference")) {
			return0 = true;
		} else if (Implementation.contains("VPMReference")) {
			return0 = true;
		} else if (Implementation.contains("VPMRepReference")) {
			return0 = true;
		} else if (Implementation.contains("XCADModelRepReference")) {
			return0 = true;
		}
		return return0;
	}

	/**
	 * Only PLMReference implementations also expand over XCADBaseDependency when searching for
	 * referencing objects.
	 */
	private boolean weShouldUseXCADBaseDependency(String Implementation) {
		boolean return0 = false;

		if (Implementation.contains("PLMReference")) {
			return0 = true;
		} else if (Implementation.contains("VPMReference")) {
			return0 = false;
		} else if (Implementation.contains("VPMRepReference")) {
			return0 = false;
		} else if (Implementation.contains("XCADModelRepReference")) {
			return0 = false;
		}
		return return0;
	}

	/**
	 * With nothing to remove, the same input object is returned as it is. Otherwise the result is
	 * a new object holding only "results". Each group's objects keep just the entries whose
	 * physicalid is not rejected, and entries without a physicalid are dropped too.
	 */
	private JSONObject removeObjectsFromFilteredData(JSONObject filteredData, ArrayList<String> rejected_objects)
			throws MatrixException {
		JSONObject return0 = new JSONObject();

		// only do work if there is something to remove
		if (rejected_objects.size() > 0) {
			if (null != filteredData && filteredData.contains(RESULTS)) {
				JSONArray g1 = new JSONArray();
				JSONArray resultList = (JSONArray) filteredData.get(RESULTS);
				if (null != resultList) {
					int ResultCount = resultList.length();
					for (int j = 0; j < ResultCount; j++) {
						JSONObject logical = resultList.getJSONObject(j);
						if (null != logical) {
							JSONArray f1 = new JSONArray();
							if (logical.contains(OBJECTS)) {
								JSONArray objects_jr = logical.getJSONArray(OBJECTS);
								if (null != objects_jr) {
									int count2 = objects_jr.length();
									for (int k = 0; k < count2; k++) {
										JSONObject report_jo = objects_jr.getJSONObject(k);
										if (report_jo.contains(PHYSICALID)) {
											String pid = report_jo.getString(PHYSICALID);
											if (!rejected_objects.contains(pid))
												f1.put(report_jo);
										}
									}
								}
								// The group is changed in place, so the input filteredData sees
								// the pruned lists as well.
								logical.put(OBJECTS, f1);
							}
						}
						g1.put(logical);
					}
				}
				return0.put(RESULTS, g1);
			}
		} else {
			// Any other top-level keys are carried over only on this path; the pruned result holds
			// "results" alone.
			return0 = filteredData;
		}
		return return0;
	}

	/**
	 * we need to know if we got every object input in implementations we will
	 * call lest we miss an object. This findings will cause the program to bail
	 * out.
	 *
	 * @param filteredData
	 * @param PIDsInputs
	 * @return
	 * @throws MatrixException
	 */
	private boolean isObjectMissing(Context context, JSONObject filteredData, ArrayList<String> PIDsInputs)
			throws MatrixException {
		// Compares counts only: the objects summed over all groups against the size of the scope
		// list.
		int inputCount = PIDsInputs.size();
		int outputCount = 0;
		if (null != filteredData && filteredData.contains(RESULTS)) {
			JSONArray resultList = (JSONArray) filteredData.get(RESULTS);
			if (null != resultList) {
				int ResultCount = resultList.length();
				for (int j = 0; j < ResultCount; j++) {
					JSONObject $this = resultList.getJSONObject(j);
					if (null != $this && $this.contains(OBJECTS)) {
						JSONArray objects_jr = $this.getJSONArray(OBJECTS);
						if (null != objects_jr) {
							outputCount = outputCount + objects_jr.length();
						}
					}
				}
			}
		}
		if (inputCount > outputCount)
			return true;
		return false;
	}

	/**
	 * Builds {options, data:[{physicalid}]} from the list passed in, which at the call site is the
	 * set of ids remaining in scope, so the filter sees only the surviving objects.
	 */
	private JSONObject newSetOfValidObjects(JSONObject inputsAll, ArrayList<String> rejected_objects2)
			throws MatrixException {
		JSONObject returnValue = new JSONObject();
		if (inputsAll.contains(OPTIONS)) {
			returnValue.put(OPTIONS, inputsAll.get(OPTIONS));
		}
		int count2 = rejected_objects2.size();
		JSONArray d1 = new JSONArray();
		for (int k = 0; k < count2; k++) {
			JSONObject jo = new JSONObject();
			jo.put(PHYSICALID, rejected_objects2.get(k));
			d1.put(jo);
		}
		returnValue.put(DATA, d1);
		return returnValue;
	}

	/**
	 * No "result" key: aborts and returns fatalError. "failure": aborts and returns failureReturn.
	 * "partial": fails the same way unless checkAndUpdateForPartial reports removed CIDs. In that
	 * case only a single input marked invalid fails, with its error string added as the message.
	 * Anything else keeps the success status.
	 */
	private JSONObject checkPreprocessResults(Context context, JSONObject preProcessingResult,
			JSONArray inputs, String singlePID, CompletionObject completionObject) throws MatrixException {
		JSONObject returnValue = new JSONObject();
		returnValue.put(STATUS, SUCCESS);

		if (!preProcessingResult.contains(RESULT)) {
			if (context.isTransactionActive()) {
				context.abort();
			}
			returnValue = LifecycleServices.fatalError(context, inputs);
		} else if (preProcessingResult.contains(RESULT) && FAILURE.equals(preProcessingResult.getString(RESULT))) {
			if (context.isTransactionActive()) {
				context.abort();
			}
			returnValue = LifecycleServices.failureReturn(context, preProcessingResult, inputs, completionObject);
		} else if (preProcessingResult.contains(RESULT) && "partial".equals(preProcessingResult.getString(RESULT))) {
			// determine if partial was because of a cid
			boolean removedCIDs = LifecycleExtensionServices.getInstance().checkAndUpdateForPartial(completionObject);

			// A partial result not caused by CIDs is treated like a full failure.
			if (!removedCIDs) {
				if (context.isTransactionActive()) {
					context.abort();
				}
				returnValue = LifecycleServices.failureReturn(context,
						preProcessingResult, inputs, completionObject);
			} else {
				// With several inputs, a partial result caused by CIDs lets the flow continue
				// without any further check.
				if (null != singlePID && !singlePID.isEmpty()) {
					if (!LifecycleExtensionServices.isItemValid(singlePID, completionObject)) {
						String errorMessage = LifecycleExtensionServices.getErrorString(singlePID, completionObject);
						if (null != errorMessage && !errorMessage.isEmpty()) {
							preProcessingResult.put(MESSAGE, errorMessage);
						}
						returnValue = LifecycleServices.failureReturn(context,
								preProcessingResult, inputs, completionObject);
					}
				}
			}
		}

		return returnValue;
	}

	/**
	 * Looks for an option entry {key:"wholeStructure", value:...}; the last matching entry wins,
	 * and its value must be a Boolean for the cast to succeed.
	 */
	private boolean isWholeStructure(JSONObject jr) throws MatrixException {
		boolean return0 = false;
		JSONArray options = null;
		if (jr.contains(OPTIONS)) {
			options = jr.getJSONArray(OPTIONS);
			if (null != options) {
				int optionCount = options.length();
				for (int o = 0; o < optionCount; o++) {
					JSONObject option = options.getJSONObject(o);
					if (option.contains("key")) {
						String keyValue = option.getString("key");
						if (null != keyValue && keyValue.equals("wholeStructure")) {
							if (option.contains("value")) {
								// An entry without "value" leaves the earlier result in place.
								return0 = (Boolean) option.get("value");
							}
						}
					}
				}
			}
		}
		return return0;
	}

	/**
	 * takes the lists of rejected objects and report strings and puts them into
	 * one array. The output should be added to the existing list JSONArray for
	 * reporting to user.
	 *
	 * @param report
	 * @param rejectedObjectsTable
	 * @throws MatrixException
	 */
	private void addRejectsToReport(JSONArray report, Hashtable<String, String> rejectedObjectsTable)
			throws MatrixException {
		// Adds one report entry per id through createErrorReport, in the table's key order.
		for (String pid : rejectedObjectsTable.keySet()) {
			LifecycleServices.createErrorReport(report, rejectedObjectsTable.get(pid), pid);
		}
	}

	/**
	 * For each existing object of kind PLMCoreReference in the map, collects the rep instance ids
	 * that are not yet keys of the map. An id reached from two references can appear twice.
	 */
	private ArrayList<String> getNewRepFromRef(Context context, Map<String, JSONObject> objectInformation)
			throws Exception {
		ArrayList<String> newPids = new ArrayList<String>();
		for (String pid : objectInformation.keySet()) { // iterate so we can add
														// the rep pids not yet
														// known to a new list
			DomainObject target = null;
			if (null != pid) {
				target = new DomainObject(pid);
			}
			if (null != target) {
				if (target.exists(context)) {
					if (target.isKindOf(context, "PLMCoreReference")) {
						ArrayList<String> pidsForInstances = LifecycleServices.expandBOForOnceInstantiable(context,
								"PLMCoreRepInstance", "PLMCoreRepReference", target, false);

						for (int i = 0; i < pidsForInstances.size(); i++) {
							String tmpPid = (String) pidsForInstances.get(i);
							// Only ids unknown to the map are returned, so their info is fetched
							// once.
							if (!objectInformation.containsKey(tmpPid)) {
								newPids.add(tmpPid);
							}
						}
					}
				}
			}
		}
		return newPids;
	}

	/**
	 * For two or more entries, builds a new data array in which each existing PLMCoreReference is
	 * replaced by its rep instance ids, other existing objects stay as they are, and missing ones
	 * are dropped. The options are kept.
	 */
	private JSONObject inputForPLMCoreReferenceObjects(Context context, JSONObject input) throws Exception {
		JSONObject results = new JSONObject();
		JSONArray options = null;
		if (input.contains(OPTIONS)) {
			options = input.getJSONArray(OPTIONS);
		}
		JSONArray list0 = input.getJSONArray(DATA);
		BusinessObject rep = null;
		String pid = null;
		int count = list0.length();
		// A single entry returns the input object itself, unexpanded.
		if (list0.length() > 1) {
			ArrayList<String> list1 = new ArrayList<String>();
			for (int i = 0; i < count; i++) {
				JSONObject temp = list0.getJSONObject(i);
				rep = null;
				if (temp.contains(PHYSICALID)) {
					pid = temp.getString(PHYSICALID);
					if (null != pid)
						rep = new BusinessObject(pid);
				}
				if (null != rep) {
					if (rep.exists(context)) {
						if (LifecycleServices.isKindOf(context, rep.getTypeName(context),
								"PLMCoreReference")) {
							ArrayList<String> pidsForInstances = LifecycleServices.expandBOForOnceInstantiable(context,
									"PLMCoreRepInstance", "PLMCoreRepReference", rep, false);
							list1.addAll(pidsForInstances);
						} else {
							list1.add(pid);
						}
					}
				}
			}

			int size = list1.size();
			JSONArray data = new JSONArray();
			for (int k = 0; k < size; k++) {
				String strPID = list1.get(k);
				JSONObject tmp2 = new JSONObject();
				tmp2.put(PHYSICALID, strPID);
				data.put(tmp2);
			}

			// store results
			results.put(DATA, data);
			if (null != options)
				results.put(OPTIONS, options);
		} else {
			// The caller uses this method only when several entries were sent, so this branch
			// covers an input it never passes in.
			results = input;
		}
		return results;
	}

	/**
	 * Returns {data, options} for one input. A whole-structure delete uses the strategy-driven
	 * list when strategies exist for the type, expands a VPMReference with its CAD material and
	 * context links filtered out, or else keeps the id alone. Otherwise a non-CID PLMCoreReference
	 * becomes its rep instance list. A missing or unknown object returns the input object itself.
	 */
	private JSONObject inputForSingleObject(Context context, JSONObject jr, boolean isWholeStructure)
			throws Exception {
		boolean isCid = false;
		JSONObject results = new JSONObject();
		JSONArray options = null;
		if (jr.contains(OPTIONS)) {
			options = jr.getJSONArray(OPTIONS);
		}
		BusinessObject rep = null;
		DomainObject domainObject = null;
		JSONArray dataJSONArraySingleObject = jr.getJSONArray(DATA);
		String singlePID = null;
		if (dataJSONArraySingleObject.length() > 0) {
			JSONObject temp = dataJSONArraySingleObject.getJSONObject(0);
			if (temp.contains(PHYSICALID)) {
				singlePID = temp.getString(PHYSICALID);
				if (null != singlePID) {
					rep = new BusinessObject(singlePID);
					isCid = LifecycleServices.isCID(singlePID);
					if (!isCid)
						domainObject = new DomainObject(singlePID);
				}
			}
		}

		ArrayList<String> list1 = new ArrayList<String>();
		if (null != rep && rep.exists(context)) {
			// For the whole-structure path, an unreadable type (null, "<NULL>" or empty) leaves
			// the data array empty.
			if (true == isWholeStructure) {
				String objectType = LifecycleAttributes.getAttribute(context, singlePID, TYPE);
				// Strategy options for the type take precedence over the default VPMReference
				// expansion.
				if (null != objectType && !objectType.equals("<NULL>") && !objectType.isEmpty()) {

					// a whole VPMReference structure is expanded without the
					// CAD material and context links
					if (areThereWholeStructureOptions(context, singlePID, objectType)) {
						ArrayList<String> specialStuff = getSpecialWholeStructureData(context, singlePID,
								objectType);
						list1.addAll(specialStuff);
					} else if (domainObject.isKindOf(context, "VPMReference")){
						// Expands from the object, passing depth 0 and a filter that excludes
						// XCADBaseDependency links whose CAD link type matches material or
						// context.
						ArrayList<String> expandedPIDs =  LifecycleServices.expandVPMReferenceWithNonPS(context, domainObject, (short) 0, null, "((NOT(attribute[XCADBaseDependency.V_CADLinkType] match material))AND(NOT(attribute[XCADBaseDependency.V_CADLinkType] match const'context')))", true, "FROM",false);
						list1.addAll(expandedPIDs);	
					} else{
						list1.add(singlePID);
					}
				}
			} else {
				// CIDs never go through rep expansion; for them domainObject stays null.
				if (!isCid && domainObject.isKindOf(context, "PLMCoreReference")) {
					ArrayList<String> pidsForInstances = LifecycleServices.expandBOForOnceInstantiable(context,
							"PLMCoreRepInstance", "PLMCoreRepReference", domainObject, false);
					list1.addAll(pidsForInstances);
				} else {
					list1.add(singlePID);
				}
			}

			int size = list1.size();
			JSONArray data = new JSONArray();
			for (int k = 0; k < size; k++) {
				String strPID = list1.get(k);
				JSONObject tmp2 = new JSONObject();
				tmp2.put(PHYSICALID, strPID);
				data.put(tmp2);
			}

			// store results
			results.put(DATA, data);
			if (null != options)
				results.put(OPTIONS, options);
		} else {
			// The original request object is returned, with its data and options unchanged.
			results = jr;
		}
		return results;
	}

	/**
	 * Walks down from each rejected object and maps every in-scope child it reaches to the ids of
	 * its rejected or blocked parents; replacePIDwithTitle then turns those ids into display
	 * names.
	 */
	private Map<String, ArrayList<String>> findChildrenOfRemovedObjects(Context context,
			Map<String, JSONObject> scopeObjectInfoMap, Map<String, JSONObject> allPIDsMap,
			Hashtable<String, String> allDeleteRejects) throws Exception {
		Map<String, ArrayList<String>> pidTranslationTable = new HashMap<String, ArrayList<String>>();
		Enumeration<String> keys = allDeleteRejects.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			if (pidTranslationTable.containsKey(key)) { // done earlier in
														// another leg of the
														// recursion.
				continue;
			}
			// The recursion fills the shared table, so a child reached from several rejects is
			// expanded only once.
			findChildrenOfRemovedObjectsRecurse(context, key, allPIDsMap, scopeObjectInfoMap, pidTranslationTable);
		}
		return replacePIDwithTitle(pidTranslationTable, allPIDsMap);
	}

	/**
	 * Each parent id becomes its V_Name, else its name, else the id itself. An id that is not in
	 * allPIDsMap becomes an empty string.
	 */
	private Map<String, ArrayList<String>> replacePIDwithTitle(Map<String, ArrayList<String>> pidTranslationTable,
			Map<String, JSONObject> allPIDsMap) throws MatrixException {
		Iterator<String> iter = pidTranslationTable.keySet().iterator();
		while (iter.hasNext()) {
			String pid = iter.next();
			ArrayList<String> pidList = pidTranslationTable.get(pid);
			Iterator<String> iter2 = pidList.iterator();
			ArrayList<String> nameList = new ArrayList<String>();
			while (iter2.hasNext()) {
				String pid2 = iter2.next();
				String tmpKey = "";
				if (allPIDsMap.containsKey(pid2)) {
					JSONObject info = allPIDsMap.get(pid2);
					if (info.contains(V_NAME)) {
						tmpKey = info.getString(V_NAME);
					}
					if (tmpKey.trim().isEmpty()) {
						if (info.contains(NAME)) {
							tmpKey = info.getString(NAME);
						}
					}
					if (tmpKey.trim().isEmpty()) {
						// A V_Name and a name that are both blank fall back to showing the
						// physical id.
						tmpKey = pid2;
					}
				}
				// An empty string still takes a slot, so the list length, and with it the choice
				// between the single-parent and generic text, does not change.
				nameList.add(tmpKey);
			}
			pidTranslationTable.put(pid, nameList);
		}
		return pidTranslationTable;
	}

	/**
	 * Expands only existing objects whose type, taken from allPIDsMap or empty when absent, is a
	 * kind of PLMReference. It walks one level FROM the object, leaving out context CAD links, and
	 * follows only children that are in scope.
	 */
	private void findChildrenOfRemovedObjectsRecurse(Context context, String key,
			Map<String, JSONObject> allPIDsMap, Map<String, JSONObject> scopeObjectInfoMap,
			Map<String, ArrayList<String>> pidTranslationTable) throws Exception {

		BusinessObject Bus_PLMReference = new BusinessObject(key);
		String objTypeDan = "";
		if (null != Bus_PLMReference) {
			if (Bus_PLMReference.exists(context)) {
				if (allPIDsMap.containsKey(key)) {
					JSONObject info = allPIDsMap.get(key);
					if (info.contains(TYPE)) {
						objTypeDan = info.getString(TYPE);
					}
				}

				boolean isCID = LifecycleServices.isCID(key);
				// An object whose type is not in allPIDsMap has an empty type, so it is not
				// expanded.
				if (LifecycleServices.isKindOf(context, objTypeDan, "PLMReference")) {
					ArrayList<String> Relations0 = null;

					Relations0 = LifecycleServices.expandPLMReferenceWithNonPS(context, Bus_PLMReference,
							(short) 1, null,
							"((NOT(attribute[XCADBaseDependency.V_CADLinkType] match const'context')))", true, "FROM",
							false);

					int size = Relations0.size();
					for (int p = 0; p < size; p++) {
						String pid = Relations0.get(p);
						if (pid.equals(key))
							continue;
						if (scopeObjectInfoMap.containsKey(pid)) {
							// A child seen before gets this parent added only while its list holds
							// exactly one id; lists of two or more already yield the generic
							// message.
							if (pidTranslationTable.containsKey(pid)) {
								ArrayList<String> parents = pidTranslationTable.get(pid);
								// Example: child C registered with [B] and then reached from D
								// becomes [B, D], which is enough to switch to the generic text.
								if (1 == parents.size()) {
									if (!parents.contains(key))
										parents.add(key);
								}
							} else {
								// The first registration also recurses into the child, so each
								// object is expanded at most once and cycles end.
								ArrayList<String> parents = new ArrayList<String>();
								parents.add(key);
								pidTranslationTable.put(pid, parents);
								findChildrenOfRemovedObjectsRecurse(context, pid, allPIDsMap, scopeObjectInfoMap,
										pidTranslationTable);
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Groups the input objects by delete implementation under a pushed context and attaches
	 * options to each group. Every group also gets logicalDelete=false. A "failure" status from
	 * the filter sets the response status to failure and copies its report.
	 */
	public JsonObject getDeleteOption(Context context, JsonObject inputObjects) throws Exception {
		JSONObject returnObjects = new JSONObject();

		String s = inputObjects.toString();

		JSONObject jsonobject = new JSONObject(s);

		JSONArray results = new JSONArray();
		String status = SUCCESS;
		JSONArray report = new JSONArray();

		if (null != jsonobject) {
			// This returns an array of results grouped by the Multiple Delete
			// commands/implementations as needed. Each implementation will be
			// processed in order.
			ContextUtil.pushContext(context);
			// The filter runs with the context pushed and popped around it; the later option
			// lookups run with the caller's own context.
			JSONObject filteredData = LifecycleCommandManager.FilterObjectsByImplementation(context, jsonobject,
					DELETE);
			ContextUtil.popContext(context);

			if (null != filteredData) {
				if (filteredData.contains(RESULTS)) {
					JSONArray resultList = (JSONArray) filteredData.get(RESULTS);
					int ResultCount = resultList.length();
					if (null != resultList) {
						for (int j = 0; j < ResultCount; j++) {

							JSONObject tmpResult = new JSONObject();
							JSONObject $this = resultList.getJSONObject(j);

							if (null != $this) {
								int countObjects = 0;
								JSONArray objectsJSON = new JSONArray();
								if ($this.contains(OBJECTS)) {
									objectsJSON = $this.getJSONArray(OBJECTS);
									countObjects = objectsJSON.length();
								}
								// The blank default options go to the default implementation, to
								// several groups, or to one group holding several objects. Only a
								// single object in a single non-default group gets specific
								// options.
								if ($this.contains(IMPLEMENTATION)) {
									String Implementation = $this.getString(IMPLEMENTATION);

									// the default implementation, several
									// implementations or several objects get
									// the blank default options.
									if (Implementation.equals(DEFAULT) || ResultCount > 1 ||(ResultCount == 1 && countObjects > 1)) {
										tmpResult = getDefaultOptions(); // this method adds logicalDelete : False if no options were passed so the command does Delete instead of LogicalDelete.
									} else {
										boolean isWholeStructureOption = false;
										if ($this.contains(OBJECTS)) {
											String firstPID = "";
											if (objectsJSON.getJSONObject(0).contains(PHYSICALID)) {
												firstPID = objectsJSON.getJSONObject(0).getString(PHYSICALID);
											}
											String firstObjTyp = "";
											if (objectsJSON.getJSONObject(0).contains(TYPE)) {
												firstObjTyp = objectsJSON.getJSONObject(0).getString(TYPE);
											}
											if (!firstObjTyp.isEmpty() && !firstPID.isEmpty()) {
												isWholeStructureOption = areThereWholeStructureOptions(context, firstPID,
														firstObjTyp);
											}
										}

										// When delete strategies exist for the object's type, the
										// only option offered is a wholeStructure checkbox that
										// defaults to false; otherwise the implementation class
										// supplies its own options.
										if (isWholeStructureOption) {
											JSONObject customizedTmpResult = new JSONObject();
											customizedTmpResult.put("key", "wholeStructure");
											customizedTmpResult.put("nlsKey", NLSHelper
													.getNLSStringS("delete.options.wholeStructure", context));
											customizedTmpResult.put(TYPE, "checkbox");
											customizedTmpResult.put("value", false);
											JSONArray tmpArrayCustomizedTmpResult = new JSONArray();
											tmpArrayCustomizedTmpResult.put(customizedTmpResult);
											tmpResult.put(OPTIONS, tmpArrayCustomizedTmpResult);
										} else {
											// Get an instance of the
											// Implementation class
											ENOLifecycleDeleteItf class_Impl_Make = (ENOLifecycleDeleteItf) Class.forName(Implementation).newInstance();
											if (null != class_Impl_Make) {
												// Call GetOptions Method from
												// the Implementation class
												tmpResult = class_Impl_Make.GetOptions(context);
											}
										}
									}
									if (tmpResult.contains(OPTIONS)) {
										$this.put(OPTIONS, (JSONArray) tmpResult.get(OPTIONS));
									}
								}
								// Set on every group after the options, so a logicalDelete value
								// from an implementation's options does not change this flag.
								$this.put(LOGICALDELETE, false);
								results.put($this);
							}
						}
					}
				}

				// A filter failure does not throw; it comes back as status "failure" with the
				// filter's report entries.
				if (filteredData.contains(STATUS)) {
					String tmpStatus = (String) filteredData.get(STATUS);
					if (tmpStatus.equals(FAILURE)) {
						status = FAILURE;
						if (filteredData.contains(REPORT)) {
							JSONArray report_jr = filteredData.getJSONArray(REPORT);

							// place in table of rejectedObjects
							if (null != report_jr) {
								int ResultCount = report_jr.length();
								for (int j = 0; j < ResultCount; j++) {
									JSONObject $this = report_jr.getJSONObject(j);
									if (null != $this) {
										report.put($this);
									}
								}
							}
						}
					}
				}
			}
		}

		returnObjects.put(STATUS, status);
		returnObjects.put(RESULTS, results);
		returnObjects.put(REPORT, report);

		// Converts the matrixone JSON into a javax.json object by serializing and parsing it
		// again.
		JsonReader jsonReader = Json.createReader(new StringReader(returnObjects.toString()));
		JsonObject actualObj = jsonReader.readObject();
		jsonReader.close();
		return actualObj;
	}

	/**
	 * True as soon as any delete strategy is defined for the type in the structure strategy set.
	 */
	private boolean areThereWholeStructureOptions(Context context, String pid, String objectType) throws Exception {
		boolean return0 = false;
		ArrayList<LifecycleServices.StrategyOptions> aso0 = LifecycleServices.getStrategyOptions(context, DELETE,
				objectType, STRUCTURE_STRATEGIES);
		if (aso0.size() > 0) {
			return0 = true;
		}
		return return0;
	}

	/**
	 * Collects the ids that each non-blocked delete strategy for the type returns, and puts the
	 * input id first if the strategies did not include it. The result is empty when no strategies
	 * exist. A strategy can add an id that another one already added.
	 */
	private ArrayList<String> getSpecialWholeStructureData(Context context, String singlePID, String type)
			throws Exception {
		ArrayList<String> return0 = new ArrayList<String>();

		DomainObject domObj = new DomainObject(singlePID);

		ArrayList<LifecycleServices.StrategyOptions> stratOpts = LifecycleServices.getStrategyOptions(context,
				DELETE, type, STRUCTURE_STRATEGIES);
		if (stratOpts.size() > 0) {

			if (null != stratOpts && stratOpts.size() > 0) {
				int stratCount = stratOpts.size();
				for (int s = 0; s < stratCount; s++) {
					LifecycleServices.StrategyOptions so = stratOpts.get(s);
					// Blocked strategies contribute nothing.
					if (so.block) {
						continue;
					}
					// currentFilter has the form attribute=value. Example: "A=B" applies the
					// strategy only when the object's attribute A equals B exactly.
					if (null != so.currentFilter && so.currentFilter.trim().length() > 0) {
						String[] currenFilterSplit = so.currentFilter.split("\\=");

						// object-specific filter
						String filterValue = domObj.getAttributeValue(context, currenFilterSplit[0]);
						if (!filterValue.equals(currenFilterSplit[1])) {
							continue; // skip the object.
						}
					}

					Map<String, ArrayList<ArrayList<String>>> reus = null;
					// Return type 1 yields a plain id list; any other type yields a map whose
					// "rel" and "bus" rows each contribute their first element.
					if (1 == so.busReturnObjectType) {
						ArrayList<String> pidsFirstLevel = LifecycleServices.expand(context, so.relType,
								so.busType, domObj, (short) so.depth, so.busWhere, so.relWhere, false,
								so.direction);
						return0.addAll(pidsFirstLevel);
					} else {
						// Relationship rows and bus rows are both read, and each row's first entry
						// is added as an id.
						reus = LifecycleServices.expand(context, so.relType, so.busType, domObj,
								(short) so.depth, so.busWhere, so.relWhere, false, so.direction,
								so.busReturnObjectType);

						// --- RELATIONSHIPS
						ArrayList<ArrayList<String>> rels = null;
						ArrayList<ArrayList<String>> buses = null;
						{
							if (null != reus && reus.size() > 0) {
								int relCount = 0;
								if (reus.containsKey("rel")) {
									rels = reus.get("rel");
									relCount = rels.size();
									if (relCount > 0) {
										for (int w = 0; w < relCount; w++) {
											ArrayList<String> d = rels.get(w);
											String boid = d.get(0);
											return0.add(boid);
										}
									}
								}
								if (reus.containsKey("bus")) {
									// --- BUS
									buses = reus.get("bus");
									relCount = buses.size();
									if (relCount > 0) {
										for (int w = 0; w < relCount; w++) {
											ArrayList<String> d = buses.get(w);
											String boid = d.get(0);
											return0.add(boid);
										}
									}

								}
							}
						}
					}
				}
			}
			// The input object is always part of the list, in first place.
			if (!return0.contains(singlePID)) {
				return0.add(0, singlePID);
			}
		}

		return return0;
	}

	/**
	 * Options endpoint: it parses the body and returns getDeleteOption's JSON. Any failure goes
	 * through getResponseFromException, and no background notification is sent.
	 */
	@POST
	@Path("/options")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response GetOptions(@javax.ws.rs.core.Context HttpServletRequest request,
			@javax.ws.rs.core.Context HttpServletResponse response, String input) {
		JsonObject Result = null;

		// The context is closed when the try block ends, after the options were computed.
		try (Context context = getAuthenticatedContext(request, true)) {
			context.setApplication("VPLM");
			LifecycleServices.setContextLocaleFromRequest(context, request);
			input = new JSONObject(input).toString();
			JsonReader jr = Json.createReader(new StringReader(input));
			JsonObject jo = jr.readObject();
			jr.close();
			Result = getDeleteOption(context, jo);

		} catch (Exception e) {
			e.printStackTrace();
			return LifecycleServices.getResponseFromException(e);
		}

		return Response.ok(Result.toString(), MediaType.APPLICATION_JSON_TYPE).build();
	}

	/**
	 * Logs one DELETE event per deleted object, only when the context carries a non-empty "Change
	 * Id". Any exception is logged and swallowed, so logging never changes the delete result.
	 */
	private void logChangeAction(Context context, JSONArray successList, Map<String, JSONObject> allPIDsMap) throws MatrixException {

		try {
			String changeId = context.getCustomData("Change Id");

			// Without a change id nothing is logged and no transaction is opened.
			if (changeId != null && changeId.length() > 0) {
				boolean TransactionOpen = false;
				if (!context.isTransactionActive()) {
					context.start(true);
					TransactionOpen = true;
				}
				for (int i = 0; i < successList.length(); i++) {
					JSONObject base = successList.getJSONObject(i);
					String boid = base.getString(PHYSICALID);
					String dataProtLogicalId = "";
					String dataProtMajorId="";
					String dataProtType="";
					// Entries that carry a logical id also supply the major id and type; other
					// entries take all three from the object info, or leave them empty when the id
					// is unknown.
					if (base.contains("logicalid")) {
						dataProtLogicalId = base.getString("logicalid");
						dataProtMajorId = base.getString("majorid");
						dataProtType = base.getString(TYPE);
					} else if (allPIDsMap.containsKey(boid)) {
						JSONObject tmp = allPIDsMap.get(boid);
						dataProtLogicalId = tmp.getString("logicalid");
						dataProtMajorId = tmp.getString("majorid");
						dataProtType = tmp.getString(TYPE);
					}
					// Each event sits inside its own userfact, opened and closed around a single
					// logEvents call.
					LWCServices.beginUserfact(context, "MODIFY","");
					List<LWCEvent> lwcEvents = new ArrayList<LWCEvent>();
					lwcEvents.add(new LWCEvent(boid, dataProtLogicalId,dataProtMajorId,dataProtType, false, DELETE, ""));
					LWCServices.logEvents(context, lwcEvents);
					LWCServices.endUserfact(context);
				}
				if (TransactionOpen) {
					context.commit();
				}
			}
		} catch (Exception ex) {
			// The swallowed exception leaves any transaction opened in this method uncommitted.
			_logger.catching(ex);
		}
	}

	/**
	 * Runs the base domain-object delete. If it throws, the group instead returns status "failure"
	 * with one report entry per input id carrying the exception message, so the caller handles it
	 * like any implementation report.
	 */
	private JSONObject defaultDelete(Context context, JSONObject input) {
		JSONObject jsResult = new JSONObject();

		try {
			// call Delete
			jsResult = LifecycleServices_Delete_Base.DomainObjectDelete(context, input);

		} catch (Exception e) {
			// Only entries that have a physicalid get a report entry; a failure while building the
			// report is logged, and the result may then lack keys.
			try {
				JSONArray report = new JSONArray();
				if (input.contains(DATA)) {
					JSONArray data = input.getJSONArray(DATA);
					for (int i = 0; i < data.length(); i++) {
						JSONObject obj = data.getJSONObject(i);
						if (null != obj && obj.contains(PHYSICAL_ID))
							LifecycleServices.createErrorReport(report, e.getMessage(), obj.getString(PHYSICAL_ID));
					}
				}
				jsResult.put(STATUS, FAILURE);
				jsResult.put(REPORT, report);
			} catch (MatrixException me) {
				_logger.catching(me);
			}
		}

		return jsResult;
	}

	/**
	 * Returns an empty options list with logicalDelete=false, so the command performs a plain
	 * delete.
	 */
	private JSONObject getDefaultOptions() {
		JSONObject tmp = new JSONObject();
		try {
			tmp.put(OPTIONS, new JSONArray());
			tmp.put(LOGICALDELETE, false);
		} catch (MatrixException e) {
			e.printStackTrace();
		}
		return tmp;
	}
	
}
