/*
 * Handles REST requests under /revise that create new revisions of objects identified by physical
 * id, and offers the same major revise as a Java call that runs inside a transaction the caller
 * already holds. For a revise, LifecycleCommandManager first splits the payload into groups, one
 * per implementation class. Each group goes either to the built-in default revise or to a class
 * loaded by name, and the replies are merged into one JSON object with status, results and report.
 * New revisions are then attached to an optional folder and logged as change actions before the
 * transaction is committed or aborted. Other endpoints list each implementation's revise options
 * or hand prepare checks to NewBranchResource, and getVersions turns a versioning graph into JSON.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.enovia.versioning.factory.VersioningFactory;
import com.lanvebex.enovia.versioning.util.ENOVersioningAncestor;
import com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType;
import com.lanvebex.enovia.versioning.util.ENOVersioningVersion;
import com.lanvebex.lifecycle.itf.ENOLifecycleNewMajorRevisionItf;
import com.lanvebex.lifecycle.itf.ENOLifecycleNewRevisionFromItf;
import com.lanvebex.lifecycle.services.ChangeAction;
import com.lanvebex.lifecycle.services.DurationChecker;
import com.lanvebex.lifecycle.services.LifecycleCommandManager;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.lifecycle.services.NotificationServices;
import com.lanvebex.lifecycle.services.attachToFolder.AttachToFolder;
import com.lanvebex.lifecycle.services.attachToFolder.IAttachToFolder;
import com.lanvebex.lifecycle.utils.Pair;
import com.lanvebex.lifecycle.utils.Transaction;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.common.CommonDocument;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.PropertyUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import matrix.db.BusinessObject;
import matrix.db.ClientTask;
import matrix.db.ClientTaskList;
import matrix.util.MatrixException;
import matrix.util.UUID;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/revise")
public class ReviseResource extends RestService
{
    /**
     * Edge-type labels that getVersions writes into each ancestor entry;
     * convertStringToSemanticExposedIntent picks one per ancestor type code, with the empty label
     * for codes it does not recognize.
     */
    private static final String SEMANTIC_EXPOSED_EVOLUTION = "Revision";
    private static final String SEMANTIC_EXPOSED_STUDY = "Branch";
    private static final String SEMANTIC_EXPOSED_INTEGRATE = "RevisionFrom";
    private static final String SEMANTIC_EXPOSED_MINOR = "MinorRevision";
    private static final String SEMANTIC_EXPOSED_NO = "";

    /**
     * JSON keys used only in the per-version and per-ancestor objects that getVersions builds.
     */
    private static final String MATURITY = "maturityState";
    private static final String REVISION = "revision";
    private static final String EDGETYPE = "edgeType";
    private static final String ANCESTORS = "ancestors";
    private static final String ID = "id";
    private static final String VERSIONS = "versions";


    /**
     * Every message written through _log carries this marker, so the resource's info lines can be
     * filtered together.
     */
    public static final Marker lOGGERMARKER = MarkerFactory.getMarker("ENOLifecycleWebServices"); //$NON-NLS-1$

    private final XLogger _logger = XLoggerFactory.getXLogger(this.getClass().getName());

    /**
     * Handles POST /revise/major. It opens an authenticated context, starts a transaction and
     * calls reviseInternal with commit set to true, so reviseInternal decides whether to commit or
     * abort. A failed revise still answers HTTP 200 with status "failure" in the body. Only a
     * thrown exception becomes an error response, built by getResponseFromException.
     */
    @POST
    @Path("/major")
    @Consumes({MediaType.APPLICATION_JSON, "application/ds-json"})
    @Produces({MediaType.APPLICATION_JSON, "application/ds-json"})
    public Response revise(@Context HttpServletRequest request, @Context HttpServletResponse response, String parameters) throws Exception
    {
        DurationChecker durationChecker = new DurationChecker();
        JSONObject resultJson = new JSONObject();

        try {
            try (matrix.db.Context context = getAuthenticatedContext(request, true))
            {
                _log("revise - context:(%s/%s)", context.getUser(), context.getRole()); //$NON-NLS-1$
                context.setApplication("VPLM");
                LifecycleServices.setContextLocaleFromRequest(context, request);
                // start(true) opens the transaction that reviseInternal later commits or aborts;
                // connecting first makes sure the context can start one.
                if (!context.isConnected())
                    context.connect();
                context.start(true);
                // When the folder-enforcement flag is on, this LifecycleServices routine is
                // applied to the context before any object is revised.
                if (LifecycleServices.isEnforceFolderODT()) {
                	LifecycleServices.enforceVaultedObjectReviseActionforODT(context,false);
                }
                reviseInternal(context, new JSONObject(parameters), resultJson, true);

                // Starts as Failure, so a result without a "status" key is reported to the
                // background notification as a failure.
                NotificationServices.BackgroundNotificationStatus bnStatus = NotificationServices.BackgroundNotificationStatus.Failure;
                if (resultJson.contains("status")) {
                  bnStatus =
                      resultJson.getString("status").equals("success") ? NotificationServices.BackgroundNotificationStatus.Success : NotificationServices.BackgroundNotificationStatus.Failure;
                }
                NotificationServices.sendBackgroundNotificationIf(context, request, parameters, durationChecker, NotificationServices.BackgroundNotificationCommand.Revise, bnStatus);
            }
        }
        catch (Exception e) {
            _logger.catching(e);
            return LifecycleServices.getResponseFromException(e);
        }

        return Response.ok(resultJson.toString(), MediaType.APPLICATION_JSON_TYPE).build();
    }

	/**
	 * Revises one object and returns the physical id of its new revision. It returns null when the
	 * "bos" map has no entry for the id, for example when the result carried no derived-from id.
	 */
	public String revise(matrix.db.Context context , String physicalId) throws Exception 
	{
		String revisedPid = null;
		Map resultMap =  revise(context,new String[] {physicalId});
		Map resultBOMap = (Map) resultMap.get("bos");
		revisedPid = (String)resultBOMap.get(physicalId);
		return revisedPid;
	}
	/**
	 * Includes relationship results and passes a limit of -1.
	 */
	public Map revise(matrix.db.Context context , String[] physicalIds) throws Exception
	{
		return  revise( context, physicalIds, true,-1) ;
	}
	/**
	 * Java entry point for a major revise; it needs a transaction the caller already has open. It
	 * builds a payload of the form {data:[{physicalid}], folderid:"", includeRels} and runs
	 * reviseInternal with commit set to false, so the caller still owns the commit or abort. It
	 * returns a map where "bos" maps each source id to its new revision id and "rels" maps each
	 * relationship sourcePid to the new physicalid.
	 */
	public Map revise(matrix.db.Context context , String[] physicalIds,boolean includeRels, int limit) throws Exception  
	{
		context.setApplication("VPLM");     
		// Fails before any work is done, so no object is revised outside a transaction the caller
		// controls.
		if(!context.isTransactionActive()) {
			throw new Exception("ERROR: TRANSACTION MUST BE ACTIVE to use this API");

		}
		else {
			System.out.println("TRANSACTION is ACTIVE");
			JSONArray inputArray = new JSONArray();
			for(int i=0;i<physicalIds.length;i++) {
				JSONObject inputJson = new JSONObject();
				inputJson.put("physicalid",physicalIds[i]); 
				inputArray.put(inputJson);
			}
			
			Map<String, Map> reviseResultMap =new HashMap();
			Map<String, String> reviseBOIds =new HashMap();
			Map<String, String> reviseRelIds =new HashMap();
			JSONObject jo= new JSONObject();
			jo.put("data",inputArray);
			// An empty folder id makes processResultsToAddInFolder return early, so this path
			// never attaches anything to a folder.
			jo.put("folderid", "");
			jo.put("includeRels",includeRels);
			JSONObject resultJson = new JSONObject();
			this.reviseInternal(context,jo,resultJson, false,limit);
			System.out.println("resultJSON after reviseInternal:"+resultJson.toString());
			if(resultJson.contains("results")) {
				JSONArray resultsArray = resultJson.getJSONArray("results");
				System.out.println("resultsArray after reviseInternal:"+resultsArray.toString());
				if(null!=resultsArray && resultsArray.length()>0) {
					for(int i=0;i<resultsArray.length();i++) {
						JSONObject jResults= resultsArray.getJSONObject(i);
						String newRevPID = jResults.getString("physicalid");
						String sourceId = null;
						
						// The source id comes from the derived-from attribute when an
						// implementation sets it, otherwise from derivedfromphysicalid, which
						// getDefaultNewRevObject writes. Results with neither, or with an empty
						// value, are left out of the "bos" map.
						if (jResults.contains("attribute[PLMReference.V_DerivedFrom]")) {
							sourceId = jResults.getString("attribute[PLMReference.V_DerivedFrom]");
						}
						else if (jResults.contains("derivedfromphysicalid")) {
							sourceId = jResults.getString("derivedfromphysicalid");   
						}
						if( null!=sourceId && !sourceId.isEmpty()) {
							reviseBOIds.put(sourceId,newRevPID );
							System.out.println("originalid:"+sourceId+"      new rev physicalid:"+newRevPID);
						}
					}
				}
			}
			// relResults holds only what the last group returned, because reviseInternal replaces
			// that key for each group.
			if(resultJson.contains("relResults")) {
				JSONArray relResultsArray = resultJson.getJSONArray("relResults");
				System.out.println("relResults after reviseInternal:"+relResultsArray.toString());
				if(null!=relResultsArray && relResultsArray.length()>0) {
					for(int i=0;i<relResultsArray.length();i++) {
						reviseRelIds.put(relResultsArray.getJSONObject(i).getString("sourcePid"),relResultsArray.getJSONObject(i).getString("physicalid") );
						System.out.println("originalid:"+relResultsArray.getJSONObject(i).getString("sourcePid")+"      new rev physicalid:"+relResultsArray.getJSONObject(i).getString("physicalid"));
					}
				}
			}
			// Only the first report entry's error becomes the exception message. For example, when
			// an implementation returned the LCERROR500003 code, the report is
			// [{error:"LCERROR500003"}] and that text is thrown. A failure whose report is empty
			// returns the maps as usual.
			if(resultJson.contains("status") && resultJson.getString("status").equals("failure") && resultJson.contains("report")) {
				JSONArray resultsArray = resultJson.getJSONArray("report");
				if(null!=resultsArray && resultsArray.length()>0) {
					String errMsg=resultsArray.getJSONObject(0).getString("error");
					System.out.println("Throwing :"+errMsg);
					throw new Exception(errMsg);
				}
			}
			
			reviseResultMap.put("bos", reviseBOIds);
			reviseResultMap.put("rels", reviseRelIds);
			return reviseResultMap;

		}
	}

	/**
	 * Collects the physicalid of each entry in the "data" array, keeping payload order and any
	 * duplicates; entries without the key are skipped.
	 */
	private List<String> getPhysIds(JSONObject jsonObj) throws MatrixException
	{
		List<String> physids = new ArrayList<>();
		JSONArray dataArray = jsonObj.getJSONArray("data");
		for (int i = 0; i < dataArray.length(); i++)
		{
			JSONObject obj = dataArray.getJSONObject(i);
			if (obj.contains("physicalid"))
				physids.add((String) obj.get("physicalid"));
		}
		return physids;
	}

	/**
	 * Runs reviseInternal with a limit of -1, the value the REST endpoint uses.
	 */
	private void reviseInternal(matrix.db.Context context , JSONObject parameters, JSONObject resultJson, boolean commit) throws Exception
	{
		reviseInternal(context, parameters, resultJson, commit, -1);
	}
	/**
	 * Performs the major revise for a payload and writes status, results and report into
	 * resultJson, plus relResults when asked. When commit is true, this method ends the
	 * transaction; when it is false, the transaction is left for the caller.
	 */
	private void reviseInternal(matrix.db.Context context , JSONObject parameters, JSONObject resultJson, boolean commit,int limit) throws Exception
	{
		_log("At beginning of internalRevise"); //$NON-NLS-1$

		JSONArray results = new JSONArray();
		JSONArray report = new JSONArray();
		List<String> originalIdsInPayload;
		List<String> newRevIds = new ArrayList<>();
		// Once this becomes "failure" it never goes back to "success". Later groups are still
		// walked, and their ids counted as passed on, but they are no longer revised.
		String overallStatus = "success";
		String sourceId = null;
		String folderId = null;

		if (parameters != null)
		{

			if (parameters.contains("folderid"))
			{
				folderId = parameters.getString("folderid");
				// A folder id given as the literal text "null" is treated as no folder.
				if (folderId != null && folderId.length() > 0 && folderId.equals("null"))
				{
					folderId = null;
				}
			}

			// The payload ids are kept so that results for objects the filter held back can be
			// recognized below.
			originalIdsInPayload = getPhysIds(parameters);
			_log("payload physicalid count:%d", originalIdsInPayload.size());
			// The filter answer has "results" as a list of {implementation, objects} groups, plus
			// its own "status" and "report", which are merged after all groups are processed.
			JSONObject filteredObjects = (JSONObject) LifecycleCommandManager.FilterObjectsByImplementation(context, parameters, "NewMajorRevision");
			// Ids actually handed to an implementation, gathered over every group including groups
			// skipped after a failure.
			List<String> originalIdsInOutput = new ArrayList<>();
			if (filteredObjects != null)
			{
				if (filteredObjects.contains("results"))
				{
					JSONArray filteredObjectsImplArray = (JSONArray) filteredObjects.get("results");
					if (filteredObjectsImplArray != null)
					{
						for (int i = 0; i < filteredObjectsImplArray.length(); i++)
						{

							JSONObject resultsJSON = filteredObjectsImplArray.getJSONObject(i);
							if (resultsJSON == null || !resultsJSON.contains("implementation"))
								continue;
							String impl = resultsJSON.getString("implementation");
							_log("revise - impl:%s", impl); //$NON-NLS-1$
							JSONObject payloadToFilterJO = new JSONObject();
							// Each group's payload gets the limit and, when present, the
							// includeRels flag, both of which the implementations read.
							payloadToFilterJO.put("limit",limit);
							boolean includeRels= false;
							if (parameters.contains("includeRels"))
							{
								// includeRels is read as a string and parsed, so any value other
								// than a case-insensitive "true" leaves relationship results out.
								includeRels = Boolean.parseBoolean(parameters.getString("includeRels"));
								payloadToFilterJO.put("includeRels", parameters.getString("includeRels"));
							}
							if (resultsJSON.contains("objects"))
							{
								JSONArray filteredPayloadArray = resultsJSON.getJSONArray("objects");
								if (filteredPayloadArray != null)
								{
									payloadToFilterJO.put("data", filteredPayloadArray);
								}
							}
							originalIdsInOutput.addAll(getPhysIds(payloadToFilterJO));
							if (overallStatus.equals("success"))
							{
								JSONObject revResult = new JSONObject();
								// "default" runs the in-class defaultNewMajorRevision. Any other
								// value must name a class with a public no-argument constructor
								// that implements the major-revision interface; otherwise
								// reflection or the cast throws, and the exception leaves this
								// method.
								if (impl.equals("default"))
								{
									revResult = defaultNewMajorRevision(context , payloadToFilterJO);
								}
								else
								{
									ENOLifecycleNewMajorRevisionItf revisionObj = (com.lanvebex.lifecycle.itf.ENOLifecycleNewMajorRevisionItf) Class.forName(impl).newInstance();
									if (revisionObj != null)
									{
										revResult = revisionObj.NewMajorRevision(context, payloadToFilterJO);
										// Only this one error code stops at once. status and
										// report, including any earlier groups' report entries,
										// are written and the method returns without results,
										// without change-action logging and without the commit or
										// abort step, so the transaction stays as it is.
										if(revResult.contains("ErrorCode")) {
											Object el = revResult.get("ErrorCode");
											if(null!=el && el.equals("LCERROR500003")) {
												overallStatus = "failure";
												JSONObject reportObj = new JSONObject();
												reportObj.put("error", "LCERROR500003");
												report.put(reportObj);
												resultJson.put("status", overallStatus);
												resultJson.put("report", report);
												return;
											}
										}
									}
								}
								// put replaces the key, so with several groups only the last
								// group's relResults is kept.
								if(includeRels && revResult.contains("relResults")) {
									resultJson.put("relResults", revResult.get("relResults"));
								}
								if (overallStatus.equals("success"))
								{
									// The folder attach runs before the group's own status is
									// checked. Errors the attacher only records add a report entry
									// without failing the revise, while a thrown exception marks
									// the whole revise as failed.
									try
									{
										// attach results to folder
										AttachToFolder addInFolder = new AttachToFolder(context);
										processResultsToAddInFolder(context, addInFolder, revResult, folderId, "results");
										if (addInFolder.ErrorsEncountered())
										{
											JSONObject errorinResult = new JSONObject();
											errorinResult.put("error", NLSHelper.getNLSStringS("lifecycle.error.addinFolderFailed", context)); 
											report.put(errorinResult);
										}
									}
									catch (Exception ex)
									{
										_logger.catching(ex);
										ex.printStackTrace();

										String error = NLSHelper.getNLSStringS("revise.from.failed", context);
										String exceptionMessage = ex.getMessage();
										if (exceptionMessage == null || exceptionMessage.isEmpty())
										{
											exceptionMessage = NLSHelper.getNLSStringS("lifecycle.error.addinFolderFailed", context);
										}
										overallStatus = "failure";
										error = error + ": " + exceptionMessage; //$NON-NLS-1$
										JSONObject errorinResult = new JSONObject();
										errorinResult.put("error", error); 
										report.put(errorinResult);
									}

								}
								// Merges the group's reply: a reported failure sets the overall
								// status and copies its report entries, and its results are added
								// one by one.
								if (overallStatus.equals("success") && revResult != null)
								{
									if (revResult.contains("status") && ((String) revResult.get("status")).equals("failure"))
									{
										overallStatus = "failure";
										if (revResult.contains("report"))
										{
											JSONArray tempReport = revResult.getJSONArray("report");
											if (tempReport != null)
											{
												for (int j = 0; j < tempReport.length(); j++)
												{
													JSONObject jo = tempReport.getJSONObject(j);
													if (jo != null)
														report.put(jo);
												}
											}
										}
									}
									if (revResult.contains("results"))
									{
										JSONArray tempResults = revResult.getJSONArray("results");
										if (tempResults != null)
										{
											for (int j = 0; j < tempResults.length(); j++)
											{
												JSONObject jo = tempResults.getJSONObject(j);
												if (jo != null)
												{
													boolean foundSource = true;
													// check to see that if it was provided in the payload, we filtered it
													// out
													if (jo.contains("attribute[PLMReference.V_DerivedFrom]"))
													{
														sourceId = (String) jo.get("attribute[PLMReference.V_DerivedFrom]");
														// Drops a result whose source was in the payload but
														// was never passed to an implementation. For
														// example, if the payload holds A and B but the
														// filter grouped only A, a result derived from B is
														// not returned. Results without the derived-from
														// attribute are always kept.
														if (originalIdsInPayload.contains(sourceId) && !originalIdsInOutput.contains(sourceId))
														{
															foundSource = false;
														}
													}
													if (foundSource)
													{
														results.put(jo);
														// New revision ids from implementations whose class
														// name contains "NLR" are recorded so that
														// CreateReviseResult leaves them out of
														// change-action logging.
														if (impl.contains("NLR"))
															newRevIds.add(jo.getString("physicalid"));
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
				// A failure reported by the filter itself is merged after every group, so it
				// causes an abort even when every group succeeded.
				if (filteredObjects.contains("status") && ((String) filteredObjects.get("status")).equals("failure"))
				{
					overallStatus = "failure";
					if (filteredObjects.contains("report"))
					{
						JSONArray tempReport = filteredObjects.getJSONArray("report");
						if (tempReport != null)
						{
							for (int j = 0; j < tempReport.length(); j++)
							{
								JSONObject jo = tempReport.getJSONObject(j);
								if (jo != null)
									report.put(jo);
							}
						}
					}
				}
			}
		}

		// Change actions are logged before the commit or abort decision, even on failure;
		// logChangeAction works in its own Transaction object.
		List<ReviseResult> revList = CreateReviseResult(results, newRevIds);
		logChangeAction(context, revList);

		// With commit set to false, neither branch runs, so the caller's transaction is not
		// touched here.
		if (overallStatus.equalsIgnoreCase("failure") && context.isTransactionActive() && commit)
		{
			_log("Aborting transaction"); //$NON-NLS-1$
			context.abort();
			_log("Transaction aborted"); //$NON-NLS-1$

		}
		else if (context.isTransactionActive() && commit)
		{
			_log("Committing transaction"); //$NON-NLS-1$
			try
			{
				// When commitWithCheck returns false, the status becomes "failure" with a
				// localized report entry instead of an exception.
				if (!context.commitWithCheck())
				{
					_log("Transaction aborted"); //$NON-NLS-1$
					String error = NLSHelper.getNLSStringS("revise.from.failed", context);
					String exceptionMessage = NLSHelper.getNLSStringS("lifecycle.error.dbCommitFailed", context);
					overallStatus = "failure";
					error = error + ": " + exceptionMessage; //$NON-NLS-1$
					JSONObject errorinResult = new JSONObject();
					errorinResult.put("error", error); 
					report.put(errorinResult);
				}
				else
				{
					_log("Transaction committed"); //$NON-NLS-1$
				}
			}
			catch (MatrixException ex)
			{
				// collect UX messages from the client tasks to report instead of the raw exception
				context.updateClientTasks();
				ClientTaskList cts = context.getClientTasks();
				MatrixException ex2check = null;
				// Each client task is scanned. Task data containing the marker is read as a JSON
				// object, and the message of every UXMessage entry is collected into one
				// MatrixException, so the caller sees the user messages rather than the raw commit
				// error.
				for (Iterator iterator = cts.iterator(); iterator.hasNext();)
				{
					ClientTask ct = (ClientTask) iterator.next();
					if (ct != null)
					{
						String taskData = ct.getTaskData();
						_log("Got client task : {}", taskData);//$NON-NLS-1$
						String searchStr = "#FSMP#"; //$NON-NLS-1$
						if (taskData.contains(searchStr))
						{
							// Adding 6 skips the six-character marker. The rest must be a single
							// JSON object, or the reader throws out of this catch block.
							searchStr = taskData.substring(taskData.indexOf(searchStr) + 6);
							JsonObject jsonObj = Json.createReader(new ByteArrayInputStream(searchStr.getBytes(StandardCharsets.UTF_8))).readObject();
							if ("UXMessage".equals(jsonObj.getString("type")))
							{
								JsonObject data = jsonObj.getJsonObject("data");
								if (data != null)
								{
									String dataExtracted2check = data.getString("message");

									if (dataExtracted2check != null)
									{
										if (ex2check == null)
											ex2check = new MatrixException();
										ex2check.addMessage(dataExtracted2check);
									}
								}
							}
						}
					}
				}
				// Either exception leaves the method before resultJson is filled, and the REST
				// caller turns it into an error response.
				if (ex2check != null)
				{
					throw ex2check;
				}
				else
				{
					throw ex;
				}
			}
		}

		// These keys are written only when the method finishes normally; an early return or a
		// thrown exception leaves them unset.
		resultJson.put("status", overallStatus);
		resultJson.put("results", results);
		resultJson.put("report", report);

		_log("At end of internalRevise"); //$NON-NLS-1$
	}

	/**
	 * Handles POST /revise/from. It checks access to the command first and, if access is refused,
	 * reports a localized failure without revising. The payload is then grouped by NewRevisionFrom
	 * implementation, and unlike the major path every group is handled by a class loaded by name,
	 * with no default branch. The transaction is always committed or aborted here, and any
	 * exception becomes an error response.
	 */
	@POST
	@Path("/from")
	@Consumes({MediaType.APPLICATION_JSON, "application/ds-json"})
	@Produces({MediaType.APPLICATION_JSON, "application/ds-json"})
	public Response reviseFrom(@Context HttpServletRequest request, @Context HttpServletResponse response, String parameters) throws Exception
	{
		_logger.entry(parameters);

		String folderId = null;
		JSONObject resultJson = new JSONObject();
		DurationChecker durationChecker = new DurationChecker();
		List<String> newRevIds = new ArrayList<>();

		try (matrix.db.Context context = getAuthenticatedContext(request, true))
		{
			context.setApplication("VPLM");
			LifecycleServices.setContextLocaleFromRequest(context, request);
			if (!context.isConnected())
				context.connect();
			context.start(true);
			String overallStatus = "success";
			JSONArray results = new JSONArray();
			JSONArray report = new JSONArray();

			JSONObject jsonInput = new JSONObject(parameters);
			JSONObject commandAccessCheckResp = LifecycleCommandManager.checkVplmCommandAccess(context, "vplm::NewVersionUsingDistantData");

			if (commandAccessCheckResp.contains("status") && commandAccessCheckResp.getString("status").equals("success"))
			{
				if (jsonInput != null)
				{
					if (jsonInput.contains("folderid"))
					{
						folderId = jsonInput.getString("folderid");
						if (folderId != null && folderId.length() > 0 && folderId.equals("null"))
						{
							folderId = null;
						}
					}

					JSONObject filteredObjects = (JSONObject) LifecycleCommandManager.FilterObjectsByImplementation(context, jsonInput, "NewRevisionFrom");
					if (filteredObjects != null)
					{
						if (filteredObjects.contains("results"))
						{
							JSONArray filteredObjectsImplArray = (JSONArray) filteredObjects.get("results");
							if (filteredObjectsImplArray != null)
							{
								for (int i = 0; i < filteredObjectsImplArray.length(); i++)
								{

									JSONObject resultsJSON = filteredObjectsImplArray.getJSONObject(i);
									if (resultsJSON == null || !resultsJSON.contains("implementation"))
										continue;
									String impl = resultsJSON.getString("implementation");

									JSONObject payloadToFilterJO = new JSONObject();
									JSONArray filteredPayloadArray = null;
									if (resultsJSON.contains("objects"))
									{
										filteredPayloadArray = resultsJSON.getJSONArray("objects");
										if (filteredPayloadArray != null)
										{
											payloadToFilterJO.put("data", filteredPayloadArray);
										}
									}

									JSONObject TempInputJSON = new JSONObject();
									// Only the first object of each group is used: its treeData
									// array becomes the "data" sent to the implementation, and its
									// useSourceTitle value is copied when present.
									TempInputJSON.put("data", filteredPayloadArray.getJSONObject(0).getJSONArray("treeData"));
									if (filteredPayloadArray.getJSONObject(0).contains("useSourceTitle"))
									{
										TempInputJSON.put("useSourceTitle", filteredPayloadArray.getJSONObject(0).get("useSourceTitle"));
									}

									JSONObject revResult = new JSONObject();
									ENOLifecycleNewRevisionFromItf revisionObj = (com.lanvebex.lifecycle.itf.ENOLifecycleNewRevisionFromItf) Class.forName(impl).newInstance();
									if (revisionObj != null)
									{
										revResult = revisionObj.NewRevisionFrom(context, TempInputJSON);
									}
									// The folder attach is skipped once an earlier group has
									// failed, but the merge below still runs for every group, so
									// later results are still returned after a failure.
									if (overallStatus.equals("success"))
									{
										try
										{
											// attach results to folder
											AttachToFolder addInFolder = new AttachToFolder(context);
											processResultsToAddInFolder(context, addInFolder, revResult, folderId, "results");
											if (addInFolder.ErrorsEncountered())
											{
												JSONObject errorinResult = new JSONObject();
												errorinResult.put("error", NLSHelper.getNLSStringS("lifecycle.error.addinFolderFailed", context)); 
												report.put(errorinResult);
											}
										}
										catch (Exception ex)
										{
											_logger.catching(ex);
											ex.printStackTrace();

											String error = NLSHelper.getNLSStringS("revise.from.failed", context);
											String exceptionMessage = ex.getMessage();
											if (exceptionMessage == null || exceptionMessage.isEmpty())
											{
												exceptionMessage = NLSHelper.getNLSStringS("lifecycle.error.addinFolderFailed", context);
											}
											overallStatus = "failure";
											error = error + ": " + exceptionMessage;

											JSONObject errorinResult = new JSONObject();
											errorinResult.put("error", error); 
											report.put(errorinResult);
										}

									}

									if (revResult != null)
									{
										if (revResult.contains("status") && ((String) revResult.get("status")).equals("failure"))
										{
											overallStatus = "failure";
											if (revResult.contains("report"))
											{
												JSONArray tempReport = revResult.getJSONArray("report");
												if (tempReport != null)
												{
													for (int j = 0; j < tempReport.length(); j++)
													{
														JSONObject jo = tempReport.getJSONObject(j);
														if (jo != null)
															report.put(jo);
													}
												}
											}
										}
										if (revResult.contains("results"))
										{
											JSONArray tempResults = revResult.getJSONArray("results");
											if (tempResults != null)
											{
												for (int j = 0; j < tempResults.length(); j++)
												{
													JSONObject jo = tempResults.getJSONObject(j);
													if (jo != null)
													{
														results.put(jo);

														// Ids from "NLR" implementations are gathered here,
														// but this endpoint does not log change actions.
														if (impl.contains("NLR"))
															newRevIds.add(jo.getString("physicalid"));
													}
												}
											}
										}
									}
								}
							}
						}
						if (filteredObjects.contains("status") && ((String) filteredObjects.get("status")).equals("failure"))
						{
							overallStatus = "failure";
							if (filteredObjects.contains("report"))
							{
								JSONArray tempReport = filteredObjects.getJSONArray("report");
								if (tempReport != null)
								{
									for (int j = 0; j < tempReport.length(); j++)
									{
										JSONObject jo = tempReport.getJSONObject(j);
										if (jo != null)
											report.put(jo);
									}
								}
							}
						}
					}
				}
			}
			else
			{
				overallStatus = "failure";
				String info = NLSHelper.getNLSStringS("reviseResource.securedCommandWithInvalidContext", context); 
				JSONObject errorInfo = new JSONObject();
				errorInfo.put("error", info); 
				report.put(errorInfo);
			}
			// Aborts on any failure, including refused command access, which leaves nothing
			// revised.
			if (overallStatus.equalsIgnoreCase("failure") && context.isTransactionActive())
			{
				_log("Aborting transaction"); //$NON-NLS-1$
				context.abort();
				_log("Transaction aborted"); //$NON-NLS-1$

			}
			else if (context.isTransactionActive())
			{
				_log("Committing transaction"); //$NON-NLS-1$
				try
				{
					if (!context.commitWithCheck())
					{
						_log("Transaction aborted"); //$NON-NLS-1$
						String error = NLSHelper.getNLSStringS("revise.from.failed", context);
						String exceptionMessage = NLSHelper.getNLSStringS("lifecycle.error.dbCommitFailed", context);
						overallStatus = "failure";
						error = error + ": " + exceptionMessage;

						JSONObject errorinResult = new JSONObject();
						errorinResult.put("error", error); 
						report.put(errorinResult);
					}
					else
					{
						_log("Transaction committed"); //$NON-NLS-1$
					}
				}
				catch (MatrixException ex)
				{
					// collect UX messages from the client tasks to report instead of the raw exception
					context.updateClientTasks();
					ClientTaskList cts = context.getClientTasks();
					MatrixException ex2check = null;
					for (Iterator iterator = cts.iterator(); iterator.hasNext();)
					{
						ClientTask ct = (ClientTask) iterator.next();
						if (ct != null)
						{
							String taskData = ct.getTaskData();
							_log("Got client task : {}", taskData);//$NON-NLS-1$
							String searchStr = "#FSMP#"; //$NON-NLS-1$
							if (taskData.contains(searchStr))
							{
								searchStr = taskData.substring(taskData.indexOf(searchStr) + 6);
								JsonObject jsonObj = Json.createReader(new ByteArrayInputStream(searchStr.getBytes(StandardCharsets.UTF_8))).readObject();
								if ("UXMessage".equals(jsonObj.getString("type")))
								{
									JsonObject data = jsonObj.getJsonObject("data");
									if (data != null)
									{
										String dataExtracted2check = data.getString("message");

										if (dataExtracted2check != null)
										{
											if (ex2check == null)
												ex2check = new MatrixException();
											ex2check.addMessage(dataExtracted2check);
										}
									}
								}
							}
						}
					}
					if (ex2check != null)
					{
						throw ex2check;
					}
					else
					{
						throw ex;
					}
				}
			}

			resultJson.put("status", overallStatus);
			resultJson.put("results", results);
			resultJson.put("report", report);

			NotificationServices.BackgroundNotificationStatus bnStatus = NotificationServices.BackgroundNotificationStatus.Failure;
			if (resultJson.contains("status")) {
				bnStatus =
						resultJson.getString("status").equals("success") ? NotificationServices.BackgroundNotificationStatus.Success : NotificationServices.BackgroundNotificationStatus.Failure;
			}
			NotificationServices.sendBackgroundNotificationIf(context, request, parameters, durationChecker, NotificationServices.BackgroundNotificationCommand.ReviseFrom, bnStatus);
		}
		catch (Exception e)
		{
			_logger.catching(e);
			return LifecycleServices.getResponseFromException(e);
		}

		_logger.exit(resultJson);
		return Response.ok(resultJson.toString(), MediaType.APPLICATION_JSON_TYPE).build();
	}

	/**
	 * Pairs a new revision id with the id it was derived from, so that one change action can be
	 * logged per revise.
	 */
	class ReviseResult
	{
		public String newID;
		public String sourceID;
	}

	/**
	 * Builds the change-action list from merged results, skipping ids listed in newRevIds and
	 * results without a source id. For example, results [{physicalid:N1,
	 * derivedfromphysicalid:S1}, {physicalid:N2}] give one entry (N1, S1). A result that fails to
	 * parse is logged and skipped.
	 */
	private List<ReviseResult> CreateReviseResult(JSONArray results, List<String> newRevIds)
	{
		List<ReviseResult> revs = new ArrayList<>();
		for (int i = 0; i < results.length(); i++)
		{
			try
			{
				JSONObject result = results.getJSONObject(i);
				String newId = result.getString("physicalid");
				if (newRevIds.contains(newId))
					continue;
				ReviseResult rv = new ReviseResult();
				rv.newID = newId;

				if (result.contains("attribute[PLMReference.V_DerivedFrom]"))
				{
					rv.sourceID = result.getString("attribute[PLMReference.V_DerivedFrom]");
				}
				else if (result.contains("derivedfromphysicalid"))
				{
					rv.sourceID = result.getString("derivedfromphysicalid");
				}
				if (rv.sourceID == null || rv.sourceID.isEmpty())
					continue;
				revs.add(rv);
			}
			catch (Exception ex)
			{
				_logger.catching(ex);
			}
		}

		return revs;
	}

	/**
	 * Does nothing when change actions are inactive. Each pair is logged in a separate
	 * Transaction; an error during logging aborts that Transaction, and every error after the
	 * IsActive check is only logged, so logging never fails the revise.
	 */
	private void logChangeAction(matrix.db.Context context, List<ReviseResult> revs) throws MatrixException
	{
		if (!ChangeAction.IsActive(context))
			return;
		try (Transaction tx = new Transaction(context, true))
		{
			try
			{
				for (ReviseResult rv : revs)
				{
					ChangeAction.LogRevise(context, rv.newID, rv.sourceID);
				}
			}
			catch (Exception e)
			{
				tx.Abort();
				_logger.catching(e);
			}
		}
		catch (Exception e)
		{
			_logger.catching(e);
		}
	}

	/**
	 * Built-in major revise: revises each payload physicalid on its own and collects the failures.
	 * All failed ids share one report entry that holds the last failure's message. For example,
	 * with A, B and C where B and C fail, results holds A's new revision and report is [{error:
	 * C's message, physicalids:[B, C]}]. A payload without "data" gives an empty object, which the
	 * caller treats as success.
	 */
	private JSONObject defaultNewMajorRevision(matrix.db.Context context, JSONObject jsonObject)
	{
		System.out.println("*##$*@#$@#$&@#$(@#$#@");
		JSONObject result = new JSONObject();
		try
		{
			String status = "success";
			JSONArray results = new JSONArray();
			JSONArray report = new JSONArray();
			if(jsonObject.contains("data"))
			{
				JSONArray array = jsonObject.getJSONArray("data");
				if(array!=null)
				{
					JSONArray errorIDs = new JSONArray();
					// Replaced by each failure's message, so the last failing id's message is the
					// one reported.
					String errorString = "Revise failed";
					for(int i=0;i<array.length();i++)
					{
						JSONObject ob = array.getJSONObject(i);
						if(ob!=null)
						{
							if(ob.contains("physicalid"))
							{
								String physical_id = ob.getString("physicalid");
								if(physical_id!=null)
								{
									try
									{
										BusinessObject bo = reviseEr(context, physical_id, true);
										JSONObject newObj = getDefaultNewRevObject(context, bo, physical_id);
										results.put(newObj);
									}
									catch(Exception ex)
									{
										_logger.catching(ex);
										ex.printStackTrace();

										errorString = LifecycleServices.getErrorMessage(context, ex);

										errorIDs.put(physical_id);
									}
								}
							}
						}
					}
					if(errorIDs.length()>0)
					{
						status = "failure";
						JSONObject errorInfo = new JSONObject();
						errorInfo.put("error", errorString);
						errorInfo.put("physicalids", errorIDs);
						report.put(errorInfo);
					}

				}
				result.put("status", status);
				result.put("results",results);
				result.put("report", report);
			}
		}
		catch(Exception ex)
		{
			_logger.catching(ex);
		}

		return result;
	}

	/**
	 * Describes a new revision as its physical id plus the source id under derivedfromphysicalid,
	 * which reviseInternal and CreateReviseResult read back. The revision code is added only when
	 * isODT is true.
	 */
	private JSONObject getDefaultNewRevObject(matrix.db.Context context, BusinessObject bo, String physical_id) throws Exception
	{
		DomainObject newObject = new DomainObject(bo);
		String newObjectPhysicalId = newObject.getInfo(context, "physicalid");
		String newObjectRevision = newObject.getInfo(context, "revision");
		JSONObject retObject = new JSONObject();
		retObject.put("physicalid",newObjectPhysicalId);
		retObject.put("derivedfromphysicalid", physical_id);
		if(LifecycleServices.isODT()) {
			retObject.put("revision", newObjectRevision);
		}
		return retObject;
	}


	/**
	 * Creates the next revision of an object. Under a policy without a minor sequence, it revises
	 * the latest major revision to the next major sequence in the same vault with a new UUID;
	 * otherwise it uses reviseObject. For objects of the type read from the schema property that
	 * do not report the VC Document interface as "true", document files are then copied onto the
	 * new revision.
	 */
	public static BusinessObject reviseEr(matrix.db.Context context, String id, boolean copyFiles) throws Exception
	{
		BusinessObject newRev = null;
		DomainObject oldObject = new DomainObject(id);
		boolean bisMajorPolicy = isMajorPolicy(context, oldObject);
		String strDocumentType = PropertyUtil.getSchemaProperty(context, "type_SoftwareRequirementSpecification");
		if (bisMajorPolicy)
		{
			DomainObject lastMajorObject = getLastMajorRevision(context, oldObject);
			// Revising lastMajorObject, not oldObject, means revising an older revision still
			// produces the sequence after the latest major one. The last argument is always false
			// on this branch because bisMajorPolicy is true.
			newRev = lastMajorObject.revise(context, null, lastMajorObject.getNextMajorSequence(context), lastMajorObject.getInfo(context, "vault"), UUID.getNewUUIDHEXString(), copyFiles, !bisMajorPolicy);
			if (oldObject.isKindOf(context, strDocumentType))
			{
				String CSMDocument = oldObject.getInfo(context, "interface.kindof[VC Document]");
				if (CSMDocument == null || !CSMDocument.equalsIgnoreCase("true"))
				{
					CommonDocument commonDocument = new CommonDocument(oldObject);
					commonDocument.copyDocumentFiles(context, lastMajorObject.getObjectId(context), newRev, copyFiles);
				}

			}
		}
		else
		{
			// Read before reviseObject so that it still names the revision that existed before
			// this call, which is where the document files are copied from.
			String lastId = oldObject.getInfo(context, "last.id");
			newRev = oldObject.reviseObject(context, copyFiles);
			if (oldObject.isKindOf(context, strDocumentType))
			{
				String CSMDocument = oldObject.getInfo(context, "interface.kindof[VC Document]");
				if (CSMDocument == null || !CSMDocument.equalsIgnoreCase("true"))
				{
					CommonDocument commonDocument = new CommonDocument(oldObject);
					commonDocument.copyDocumentFiles(context, lastId, newRev, copyFiles);
				}

			}
		}
		return newRev;

	}
	/**
	 * Resolves the latest major revision through a select expression on the target.
	 */
	public static DomainObject getLastMajorRevision(matrix.db.Context context, DomainObject target) throws FrameworkException{
		return DomainObject.newInstance(context, target.getInfo(context,"majorid.lastmajorid.bestsofar.id"));
	}
	/**
	 * A policy counts as major when it has no minor sequence.
	 */
	public static boolean isMajorPolicy(matrix.db.Context context, DomainObject target) throws MatrixException{
		return !target.getPolicy(context).hasMinorSequence(context);
	}

	/**
	 * Attaches each entry of results[resultsString] to the folder in a single Attach call. It
	 * returns without doing anything when there is no folder id, and any error is rethrown as it
	 * is.
	 */
	private void processResultsToAddInFolder(matrix.db.Context context, IAttachToFolder attachToFolder, JSONObject results, String folderId, String resultsString) throws Exception
	{
		try
		{
			if (folderId == null || folderId.length() == 0)
				return;
			JSONArray array = results.getJSONArray(resultsString);
			attachToFolder.Attach(com.lanvebex.lifecycle.services.attachToFolder.Util.createAttachListFromJsonArray(folderId, array));
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}

	/**
	 * Formats with String.format placeholders such as %s and %d, and passes the text to the
	 * single-argument _log.
	 */
	private void _log(String fmt, Object... objs) {
		String p = String.format(fmt, objs);
		_log(p);
	}
	/**
	 * Writes to standard output only when no logger is present.
	 */
	private void _log(String msg) {
		if (_logger != null) {
			_logger.info(lOGGERMARKER,msg);
		} else {
			System.out.println(msg);
		}
	}

	/**
	 * Handles POST /revise/options. For each pair from implementationFactory, it answers with the
	 * group plus that implementation's "options" array, or an empty array when the implementation
	 * gives none. Pairs without an implementation carry filter errors; they go to the report and
	 * set the status to "failure".
	 */
	@POST
	@Path("/options")
	@Consumes({MediaType.APPLICATION_JSON, "application/ds-json"})
	@Produces({MediaType.APPLICATION_JSON, "application/ds-json"})
	public Response GetOptions(@Context HttpServletRequest request, @Context HttpServletResponse response, String parameters)
	{
		_logger.entry(parameters);

		JSONObject resultJson = new JSONObject();
		// Passing false skips connect and transaction start, because reading options changes
		// nothing.
		try (matrix.db.Context context = this.getContext(request, false))
		{
			// get list of pairs, i.e : list of { obj, impl } to process
			List<Pair<Object, JSONObject>> objimpllst = this.implementationFactory(context, new JSONObject(parameters));

			JSONArray results = new JSONArray();
			JSONArray report = new JSONArray();
			String overallStatus = "success";

			for (Pair<Object, JSONObject> o : objimpllst)
			{
				ENOLifecycleNewMajorRevisionItf cls = (com.lanvebex.lifecycle.itf.ENOLifecycleNewMajorRevisionItf) o.first;
				JSONObject res = o.second;

				if (cls == null)
				{
					// filtered out by factory (ex: error details)
					report.put(res);
					overallStatus = "failure";
					continue;
				}

				JSONObject opts = new JSONObject();
				JSONArray empty = new JSONArray();
				opts = cls.GetOptions(context);

				// sanity check anyway..
				if (opts.contains("options"))
					empty = (JSONArray) opts.get("options");

				res.put("options", empty);

				// append
				results.put(res);
			}

			resultJson.put("status", overallStatus);
			resultJson.put("results", results);
			resultJson.put("report", report);
		}
		catch (Exception e)
		{
			_logger.catching(e);
			return LifecycleServices.getResponseFromException(e);
		}

		_logger.exit(resultJson);
		return Response.ok(resultJson.toString(), MediaType.APPLICATION_JSON_TYPE).build();
	}

	/**
	 * Handles POST /revise/prepare_revise_checkavailability by running NewBranchResource's check
	 * with the "Revise" mode. The transaction is aborted whether the check succeeds or throws, so
	 * nothing it does is kept.
	 */
	@POST
	@Path("/prepare_revise_checkavailability")
	@Consumes({MediaType.APPLICATION_JSON, "application/ds-json"})
	@Produces({MediaType.APPLICATION_JSON, "application/ds-json"})
	public Response prepareReviseCheckAvailability(@Context HttpServletRequest request, @Context HttpServletResponse response, String parameters) throws Exception
	{
		JsonObject resultJson = Json.createObjectBuilder().build();
		try (matrix.db.Context context = getAuthenticatedContext(request, true))
		{
			_logger.info("prepareReviseCheckAvailability user:{} role:{}", context.getUser(), context.getRole());  

			context.setApplication("VPLM");
			LifecycleServices.setContextLocaleFromRequest(context, request);

			if (!context.isConnected())
				context.connect();
			context.start(true);
			try
			{
				JsonObject jsonInput = Json.createReader(new StringReader(parameters)).readObject();
				NewBranchResource newBranchRes = new NewBranchResource();
				resultJson = newBranchRes.prepareNewBranchCheckAvailability(context, "Revise", jsonInput);
			}
			catch (Exception ex)
			{
				if (context.isTransactionActive())
					context.abort();
				throw ex;
			}
			if (context.isTransactionActive())
				context.abort();
		}
		catch (Exception e)
		{
			_logger.error("prepareReviseCheckAvailability failed " + e.toString());
			_logger.catching(e);
			return LifecycleServices.getResponseFromException(e);
		}

		_logger.info("prepareReviseCheckAvailability OK");
		return Response.ok(resultJson.toString(), MediaType.APPLICATION_JSON_TYPE).build();
	}

	/**
	 * Handles POST /revise/prepare_revise_maskattributes the same way, using NewBranchResource's
	 * mask-attributes step with the "Revise" mode and an abort in both outcomes.
	 */
	@POST
	@Path("/prepare_revise_maskattributes")
	@Consumes({MediaType.APPLICATION_JSON, "application/ds-json"})
	@Produces({MediaType.APPLICATION_JSON, "application/ds-json"})
	public Response prepareReviseMaskAttributes(@Context HttpServletRequest request, @Context HttpServletResponse response, String parameters) throws Exception
	{
		JsonObject resultJson = Json.createObjectBuilder().build();
		try (matrix.db.Context context = getAuthenticatedContext(request, true))
		{
			_logger.info("prepareReviseMaskAttributes user:{} role:{}", context.getUser(), context.getRole());  

			context.setApplication("VPLM");
			LifecycleServices.setContextLocaleFromRequest(context, request);

			if (!context.isConnected())
				context.connect();
			context.start(true);
			try
			{
				JsonObject jsonInput = Json.createReader(new StringReader(parameters)).readObject();
				NewBranchResource newBranchRes = new NewBranchResource();
				resultJson = newBranchRes.prepareNewBranchMaskAttributes(context, "Revise", jsonInput);
			}
			catch (Exception ex)
			{
				if (context.isTransactionActive())
					context.abort();
				throw ex;
			}
			if (context.isTransactionActive())
				context.abort();
		}
		catch (Exception e)
		{
			_logger.error("prepareReviseMaskAttributes failed " + e.toString());
			_logger.catching(e);
			return LifecycleServices.getResponseFromException(e);
		}

		_logger.info("prepareReviseMaskAttributes OK");
		return Response.ok(resultJson.toString(), MediaType.APPLICATION_JSON_TYPE).build();
	}

	/**
	 * get objects and implementation class to process
	 */
	private List<Pair<Object, JSONObject>> implementationFactory(matrix.db.Context context, JSONObject jsonInputData) throws Exception
	{
		// list of objects to process
		List<Pair<Object, JSONObject>> objList = new ArrayList();

		////
		// (1) Filter payload by implementation
		////
		JSONObject filteredObjects = (JSONObject) LifecycleCommandManager.FilterObjectsByImplementation(context, jsonInputData, "NewMajorRevision");

		////
		// (2) Process Errors detected in payload
		////
		JSONArray reportArray = filteredObjects.getJSONArray("report");
		// Each filter report entry becomes a pair with a null implementation, which GetOptions
		// reads as an error to report.
		for (int kk = 0; kk < reportArray.length(); kk++)
		{

			JSONObject reportJO = reportArray.getJSONObject(kk);
			objList.add(new Pair<Object, JSONObject>(null, reportJO));
		}

		////
		// (3) Build : List of { Impl Object, PayLoad }
		////
		JSONArray filteredObjectsImplArray = (JSONArray) filteredObjects.get("results");
		// Then one pair is added per group, holding a new instance of its class together with the
		// group object. Because Class.forName runs outside the try, a class that cannot be found
		// is thrown without the message below.
		for (int i = 0; i < filteredObjectsImplArray.length(); i++)
		{
			JSONObject resultsJSON = filteredObjectsImplArray.getJSONObject(i);
			String impl = resultsJSON.getString("implementation");
			if (impl.equals("default"))
				impl = "com.lanvebex.rest.service.lifecycle.LifecycleServices_NewMajorRevision_default";

			Object cls = null;
			Class<?> cl = Class.forName(impl);
			try
			{
				cls = (ENOLifecycleNewMajorRevisionItf) cl.getConstructor().newInstance();
			}
			catch (Exception ex)
			{
				System.out.println("ERROR : failed to instanciate " + impl);
				throw ex;
			}
			objList.add(new Pair<Object, JSONObject>(cls, resultsJSON));
		}

		return objList;
	}

	/**
	 * get context
	 * 
	 * @param request
	 *            - HttpServletRequest
	 * @param b
	 *            - need to start MX transaction (true/false)
	 * @return the context
	 * @throws Exception
	 *             : on error
	 */
	private matrix.db.Context getContext(HttpServletRequest request, boolean b) throws Exception
	{
		// Authentication is the same for both values of b; b only decides whether to connect and
		// start a transaction.
		matrix.db.Context context = getAuthenticatedContext(request, true);
		context.setApplication("VPLM");
		LifecycleServices.setContextLocaleFromRequest(context, request);

		if (b)
		{
			if (!context.isConnected())
				context.connect();
			context.start(true);
		}

		return context;

	}

	/**
	 * Returns {status, results}, where each usable payload id gets {id, versions}. Each version
	 * lists its id, maturity, revision code and an "ancestors" array. Primary ancestors carry a
	 * mapped edge type, and secondary ancestors are appended to the same array as "MinorRevision".
	 * For example, a version with one primary ancestor of type "E" and one secondary ancestor
	 * lists both, as "Revision" and "MinorRevision".
	 */
	public JSONObject getVersions(matrix.db.Context context, String parameters) throws Exception
	{
		JSONObject jsonObject = new JSONObject(parameters);
		JSONObject result = new JSONObject();
		JSONArray results = new JSONArray();
		String status = "failure";

		if (jsonObject.contains("data") && context.isConnected())
		{			
			JSONArray array = (JSONArray) jsonObject.get("data");
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject transfer = array.getJSONObject(i);
				if (transfer != null && transfer.contains("physicalid"))
				{
					String physicalid = (String) transfer.get("physicalid");
									
					if (physicalid != null && !physicalid.isEmpty())
					{
						JSONArray versionList = new JSONArray();
						Map<String, Object> arr = new HashMap<String, Object>();
						List<ENOVersioningVersion> graph = VersioningFactory.getVersioningServices().getGraph(context, physicalid);
						// Status becomes "success" as soon as one id reaches the graph lookup. It
						// stays "failure" when "data" is missing, the context is not connected, or
						// no entry has a non-empty physicalid.
						status="success";
						
						for (ENOVersioningVersion version : graph)
						{
							JSONObject versionList2 = new JSONObject();
							
							String versionId = version.getPhysicalId();
							String maturity = version.getMaturity();
							
							List<ENOVersioningAncestor> primary = version.getPrimaryVersionGraph();
							List<ENOVersioningAncestor> minor = version.getSecondaryVersionGraph();
							
							// One array is shared by both loops, so the "ancestors" key is present
							// whenever either graph is non-null and holds primary entries first.
							JSONArray setOfAncestor = new JSONArray();
							
							if (primary != null)
							{
								for (ENOVersioningAncestor ancestor : primary)
								{
																	
									JSONObject set = new JSONObject();

									set.put(ID,ancestor.getAncestorPhyId());
									set.put(EDGETYPE, this.convertStringToSemanticExposedIntent(context,ENOVersioningSemanticRelationType.convertSemanticVersionTypeToString(ancestor.getType())));

									setOfAncestor.put(set);									
								}
								versionList2.put(ANCESTORS, setOfAncestor);
							}
							
							if (minor != null)
							{
								for (ENOVersioningAncestor ancestor : minor)
								{
									
									JSONObject set = new JSONObject();
									
									set.put(ID, ancestor.getAncestorPhyId());
									set.put(EDGETYPE,SEMANTIC_EXPOSED_MINOR);
									
									setOfAncestor.put(set);									
								}
								versionList2.put(ANCESTORS, setOfAncestor);
							}
																					
							String revision = version.getCode();
							versionList2.put(ID, versionId);
							versionList2.put(MATURITY, maturity);
							versionList2.put(REVISION, revision);
							versionList.put(versionList2);
						}
						
						
						JSONObject resultObj = new JSONObject();
						JSONArray arrayList = new JSONArray();
						
						resultObj.put(ID,physicalid);
						resultObj.put(VERSIONS,versionList);
						results.put(resultObj);
					}
				}

			}

		}

		result.put("status", status);  //$NON-NLS-1$
		result.put("results", results); //$NON-NLS-1$

		return result;

	}


	/**
	 * Maps a semantic type code to its exposed label: "E" gives "Revision", "S" gives "Branch",
	 * "I" gives "RevisionFrom" and "MINOR" gives "MinorRevision". Any other code gives the empty
	 * label.
	 */
	private String convertStringToSemanticExposedIntent(matrix.db.Context context, String s) {
		
		String string = SEMANTIC_EXPOSED_NO;
		
		switch(s)
		{
		case "E" :
			
			string = SEMANTIC_EXPOSED_EVOLUTION;
			break;
			
		case "S" :
			
			string = SEMANTIC_EXPOSED_STUDY;
			break;
			
		case "I" :
			
			string = SEMANTIC_EXPOSED_INTEGRATE;
			break;
							
		case "MINOR" :
			
			string = SEMANTIC_EXPOSED_MINOR;
			break;	
		
		}
		return string;
	}
}
