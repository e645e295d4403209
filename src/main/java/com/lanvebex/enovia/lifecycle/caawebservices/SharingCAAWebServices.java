/*
 * Exposes two JSON POST endpoints that read or change which users, user groups and collab spaces
 * have access to given objects. Both go through implementSharing, which authenticates, checks the
 * CSRF header and the CSV license, and then calls buildPayloadObject; that method checks the
 * top-level keys and calls validateInput, which checks each data element and may set _containsCID.
 * A read turns each object's access summary into users, collabSpaces and userGroups lists. A write
 * runs completion processing, which may append completed objects to data, then applies every entry
 * through the inner Sharing class inside one transaction that is committed or aborted. The
 * instance flags _useObjectReference and _containsCID carry state from validation into the later
 * steps.
 */
package com.lanvebex.enovia.lifecycle.caawebservices;

import com.lanvebex.enovia.e6wv2.foundation.db.ContextUtil;
import com.lanvebex.enovia.e6wv2.foundation.jaxb.CSRFToken;
import com.lanvebex.lifecycle.itf.CompletionData;
import com.lanvebex.lifecycle.itf.CompletionObject;
import com.lanvebex.lifecycle.itf.LifecycleExtensionServices;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.DomainAccess;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.util.ErrorMessage;
import matrix.util.LicenseUtil;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Both endpoints are mounted below this path, as /sharing/getSharing and /sharing/setSharing.
 */
@Path("/sharing")
public class SharingCAAWebServices  extends RestService {

	/**
	 * Used for entry, exit and caught-exception tracing in buildPayloadObject and validateInput.
	 */
	private static final XLogger _log = XLoggerFactory.getXLogger("LifecycleCAAWebservices");
	/**
	 * Passed with each LCERROR code to CAAWebServicesUtil.getErrorMessage to get the text for an
	 * error report entry.
	 */
	private static final String NLS_KEY_BASE = "lifecycle.CAASharing.error.";
	private static final String _SHARINGS = "sharings";
	private static final String _USERGROUPS = "userGroups";
	private static final String _USERS = "users";
	private static final String _ACCESS = "access";
	private static final String _USERID = "userID";
	private static final String _COLLABSPACES = "collabSpaces";
	private static final String _OBJECTID = "objectID";
	private static final String _PHYSICALID = "physicalid";

	/**
	 * Top-level keys accepted in a setSharing body; buildPayloadObject reports any other key as
	 * LCERROR400001.
	 */
	private static final String[] KEYS_SET = { "data", _SHARINGS, _USERGROUPS, _USERS, _ACCESS, _USERID, _COLLABSPACES,
			_OBJECTID };

	/**
	 * Top-level keys accepted in a getSharing body.
	 */
	private static final String[] KEYS_GET = { "data" ,_OBJECTID };

	/**
	 * Built once from the arrays, so each key check in buildPayloadObject is a set lookup.
	 */
	private static final Set<String> keysGet = new HashSet<>(Arrays.asList(KEYS_GET));
	private static final Set<String> keysSet = new HashSet<>(Arrays.asList(KEYS_SET));

	/**
	 * Set to true by validateInput when a data element uses the identifier key, and copied into
	 * the payload under _useObjectReference. While it is true, later objectID keys are neither
	 * converted nor checked.
	 */
	boolean _useObjectReference = false;
	/**
	 * Set to true by validateInput once any object ID is a CID. While it is true, a later non-CID
	 * ID is rejected, and the get and set paths call the lifecycle utils DomainAccess instead of
	 * the domain DomainAccess.
	 */
	boolean _containsCID = false;

	/**
	 * Marks input that the client got wrong; implementSharing maps it to HTTP 400, while any other
	 * exception becomes HTTP 500.
	 */
	class SharingCAABadRequestException extends Exception {

		public SharingCAABadRequestException(String msg) {
			super(msg);
		}
	}
	
	/**
	 * Returns the current sharings of each object listed in data.
	 */
	@POST
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	@Path("/getSharing")
	public Response getSharing(@Context HttpServletRequest httpServletRequest, String input) throws Exception {
		// Cleared before each request because the field belongs to the resource instance and
		// validateInput only ever sets it to true.
		_useObjectReference = false;
		return implementSharing(httpServletRequest, input, false);
	}

	/**
	 * Applies the sharings in the body to each listed object after completion pre- and
	 * before-processing, all within one transaction.
	 */
	@POST
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	@Path("/setSharing")
	public Response setSharing(@Context HttpServletRequest httpServletRequest, String input) throws Exception {
		_useObjectReference = false;
			return implementSharing(httpServletRequest, input, true);
	}

	/**
	 * Holds the steps shared by both endpoints: authenticate, check the license, parse and
	 * validate, then read or write. If the payload carries errorReport, the request ends with the
	 * response built from it. Inside the try block, the finally shuts the context down on every
	 * return and exception.
	 */
	private Response implementSharing(@Context HttpServletRequest httpServletRequest, String input, boolean isSet)
			throws Exception {
		matrix.db.Context context = getContext(httpServletRequest);

		// getContext swallows every authentication or CSRF failure and returns null, so both cases
		// answer 401 here.
		if (context == null) {
			return buildErrorResponse(Response.Status.UNAUTHORIZED, "Unauthorized or forbidden");
		}

		// The first element of the returned array holds the string true when the CSV product is
		// licensed; any other value answers 401.
		String licenseCheck[] = LicenseUtil.validateProducts(context, new String[] { "CSV" });

		if (!licenseCheck[0].equals("true")) {
			return buildErrorResponse(Response.Status.UNAUTHORIZED, "CSV license is required for this API");
		}

		// Filled during input validation and completion preprocessing; its keys are later used to
		// skip completed IDs already recorded there.
		HashMap<String, String> tempCodes = null;

		try {
			tempCodes = new HashMap();
			// Returns either the parsed input or a new object holding errorReport and errorType;
			// the only thing checked is whether errorReport is present.
			JSONObject payloadObject = buildPayloadObject(context, input, isSet, tempCodes);
			if (payloadObject.contains("errorReport")) {
				Response rtn = CAAWebServicesUtil.buildErrorReturnResponse(payloadObject);
				return rtn;
			}

			String internalResponse = "";
			if (isSet) {
				// Started before completion, so that completion processing and every ownership
				// change commit or abort together.
				context.start(true);
				CompletionObject complObj = runCompletionPreAndBeforeProcess(context, payloadObject, tempCodes);
				if (payloadObject.contains("errorReport")) {
					Response rtn = CAAWebServicesUtil.buildErrorReturnResponse(payloadObject);
					return rtn;
				}

				// Runs on the data array as replaced by completion, so completed objects also get
				// the sharings copied from their source element.
				internalResponse = implementSetSharing(context, payloadObject);
				System.out.println("internal Response:" + internalResponse);

				// A false result becomes an exception, so the generic handler below answers 500
				// with the text Commit failed.
				if (context.commitWithCheck() == false) {
					throw new Exception("Commit failed");
				}
			} else {
				internalResponse = implementGetSharing(context, payloadObject);
				System.out.println("internal Response:" + internalResponse);
			}

			// Both branches return their JSON text with status 200.
			return Response.ok(internalResponse).build();
		} catch (SharingCAABadRequestException e) {
			// Any open transaction is aborted before answering, so ownership changes already made
			// for earlier elements are not kept.
			if (context.isTransactionActive()) {
				context.abort();
			}
			return buildErrorResponse(Response.Status.BAD_REQUEST, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			if (context.isTransactionActive()) {
				context.abort();
			}
			return buildErrorResponse(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
		} finally {

			// Runs after every return and exception from the try, including the early errorReport
			// returns.
			context.shutdown();
		}
	}

	/**
	 * Builds the JSON body by hand. A null msg becomes the text null through String.valueOf. For
	 * example, the message bad "x" is written into errorMessage as bad \"x\".
	 */
	Response buildErrorResponse(Response.Status status, String msg) {
		// Escape the message so it cannot break the JSON structure
		String safeMsg = String.valueOf(msg).replace("\\", "\\\\").replace("\"", "\\\"");
		String errorMessage = "{ \"errorCode\": \"1\", \"errorMessage\": \"" + safeMsg + "\" }";
		return Response.status(status).entity(errorMessage).build();
	}

	/**
	 * Each data element yields one result that holds the ID as sent and three arrays. Every access
	 * summary entry is sorted into one of those arrays: a name ending in _PRJ is a user; an entry
	 * with both org and project is a collab space; any other name is a user group when a Group
	 * Proxy with that name is found, and otherwise a collab space of its org. Entries commented
	 * Primary are skipped. An unknown access value, or a collab space without an org, throws and
	 * fails the whole request with 500.
	 */
	private String implementGetSharing(matrix.db.Context context, JSONObject payloadObject) throws Exception {
		JSONObject res = new JSONObject();
		JSONArray results = new JSONArray();
		res.put("results", results);

		JSONArray dataObject = payloadObject.getJSONArray("data");
		int size = dataObject.length();

		for (int i = 0; i < size; i++) {
			JSONObject dataElement = dataObject.getJSONObject(i);
			// The object may be given as identifier, objectID or physicalid.
			String physicalId = "";
			if (dataElement.contains("identifier")) {
				physicalId = dataElement.getString("identifier");
			} else if  (dataElement.contains(_OBJECTID)) {
				physicalId = dataElement.getString(_OBJECTID);
			} else if (dataElement.contains(_PHYSICALID)) {
				physicalId = dataElement.getString(_PHYSICALID);
			}
			
			// The converted ID is used for the access lookup, while the result echoes the ID
			// exactly as sent.
			String physicalID = CAAWebServicesUtil.checkAndConvertExternalCIDtoInternalCID(physicalId);

			JSONObject resElement = new JSONObject();
			JSONObject sharingsObject = new JSONObject();
			JSONArray users = new JSONArray();
			JSONArray collabSpaces = new JSONArray();
			JSONArray userGroups = new JSONArray();
			results.put(resElement);
			resElement.put(_OBJECTID, physicalId);
			resElement.put(_SHARINGS, sharingsObject);
			sharingsObject.put(_USERS, users);
			sharingsObject.put(_COLLABSPACES, collabSpaces);
			sharingsObject.put(_USERGROUPS, userGroups);

			// _containsCID picks the same DomainAccess class for reading that the Sharing class
			// uses for writing.
			MapList accessSummaryList = null;
			if (!_containsCID) {
				accessSummaryList = DomainAccess.getAccessSummaryList(context, physicalID);
			} else {
				accessSummaryList = com.lanvebex.lifecycle.utils.DomainAccess.getAccessSummaryList(context,
						physicalID);
			}
			for (Iterator it = accessSummaryList.iterator(); it.hasNext();) {
				Map m = (Map) it.next();
				String comments = (String) m.get("comment");
				if (comments != null && comments.equals("Primary")) {
					continue;
				}

				String name = (String) m.get("name");
				String organization = (String) m.get("org");
				String project = (String) m.get("project");
				String access = (String) m.get("access");

				JSONObject userElement = null;
				JSONObject collabSpacesElement = null;
				JSONObject userGroupElement = null;

				// For example, the name abc_PRJ gives userID abc, because the last four
				// characters, _PRJ, are cut off.
				if (name != null && !name.isEmpty() && name.endsWith("_PRJ")) {
					String userID = name.substring(0, name.length() - 4);
					userElement = new JSONObject();
					userElement.put(_USERID, userID);
					userElement.put(_ACCESS, getAccessExternalName(access));
					users.put(userElement);
				}
				else {
					// A Collab Space may also come back as just a name; handled below.
	
					if (organization != null && !organization.isEmpty() && project != null && !project.isEmpty()) {
						/* This is a collab Space into an organization */
						collabSpacesElement = new JSONObject();
						// In this case the project is reported as collabSpaceID and the org as
						// orgID.
						collabSpacesElement.put("collabSpaceID", project);
						collabSpacesElement.put("orgID", organization);
						collabSpacesElement.put(_ACCESS, getAccessExternalName(access));
						collabSpaces.put(collabSpacesElement);
					}
					else {
						if (name != null && !name.isEmpty()) {
							String groupDetails[] = null;
							try {
								// A name without a project is first looked up as a user group;
								// groupDetails[0] is the Group URI, which becomes userGroupID.
								groupDetails = getGroupInfosFromName(context, name);
								if (groupDetails[0] != null) {
									// This is a user group.
									userGroupElement = new JSONObject();
									userGroupElement.put("userGroupID", groupDetails[0]);
									userGroupElement.put(_ACCESS, getAccessExternalName(access));
									userGroups.put(userGroupElement);
								}
							} catch (Exception ex) {
									// Not resolved as a user group; treated as a collab space below.
								}

							// Reached when the lookup threw or found no single matching Group
							// Proxy line.
							if (groupDetails == null || (groupDetails != null && groupDetails[0] == null)) {
								// This should be a collab space.
								if (organization != null && !organization.isEmpty()) {
									/* This is a collab Space into an organization */
									collabSpacesElement = new JSONObject();
									collabSpacesElement.put("collabSpaceID", name);
									collabSpacesElement.put("orgID", organization);
									collabSpacesElement.put(_ACCESS, getAccessExternalName(access));
									collabSpaces.put(collabSpacesElement);
								}
								else {
									// Thrown as a plain exception, so the request answers 500
									// rather than 400.
									throw new Exception("Organization is missing in access for collab space " + name);
								}
							}							
						}
					}
				}
			}
		}

		return res.toString();
	}
	
	/**
	 * Runs an MQL temp query for Group Proxy objects with this name, selecting Group URI and
	 * Title, and dumps the output comma separated. One matching line gives five fields (type,
	 * name, revision, URI, title), so fields 3 and 4 are returned. Any other field count, as from
	 * no match or from more than one line, gives {null, null}.
	 */
	private String[] getGroupInfosFromName(matrix.db.Context context, String userGroupName) throws Exception {
		String cmd = "temp query bus $1 $2 $3 select $4 $5 dump";
		String tab[] = new String[5];
 		tab[0] = "Group Proxy";
		tab[1] = userGroupName;
		tab[2] = "-";
		tab[3] = "attribute[Group URI]";
		tab[4] = "attribute[Title]";

		String res = MqlUtil.mqlCommand(context, cmd, tab);
		String[] result = res.split(",");
		if (result.length == 5) {
			return new String[] {result[3],result[4]};
		}
		
		return new String[] {null, null};
	}

	/**
	 * Maps internal access names from the access summary to the labels that getSharing returns.
	 * For example, Reader becomes Can Read and ReaderR becomes Can Read (Restricted), while names
	 * such as Leader or Full pass through unchanged. Sharing.getAccessInternalName is the reverse
	 * mapping. Any unlisted value throws a plain exception, which fails getSharing with 500.
	 */
	private String getAccessExternalName(String access) throws Exception {

		if (access.equals("None")) {
			return "None";
		} else if (access.equals("Reader")) {
			return "Can Read";
		} else if (access.equals("Author")) {
			return "Can Edit";
		} else if (access.equals("Viewer")) {
			return "Can View";
		} else if (access.equals("Owner")) {
			return "Can Manage";
		} else if (access.equals("CanAddRemoveAttachments")) {
			return "Can Add / Remove Attachments";
		} else if (access.equals("Leader")) {
			return "Leader";
		} else if (access.equals("Project Lead")) {
			return "Project Lead";
		} else if (access.equals("Project Member")) {
			return "Project Member";
		} else if (access.equals("ReaderR")) {
			return "Can Read (Restricted)";
		} else if (access.equals("Basic")) {
			return "Basic";
		} else if (access.equals("Read")) {
			return "Read";
		} else if (access.equals("Read Write")) {
			return "Read Write";
		} else if (access.equals("Add")) {
			return "Add";
		} else if (access.equals("Add Remove")) {
			return "Add Remove";
		} else if (access.equals("Remove")) {
			return "Remove";
		} else if (access.equals("Full")) {
			return "Full";
		}

		throw new Exception("Unknown access: " + access);
	}

	/**
	 * Aborts any open transaction and returns, rather than throws, an exception whose message is
	 * looked up from LCERROR500001; the callers throw the result themselves.
	 */
	private Exception processCompletionError(matrix.db.Context context, Exception e, String errorMessage) throws Exception {
		errorMessage = CAAWebServicesUtil.getErrorMessage(context, NLS_KEY_BASE, "LCERROR500001");
		String s = "";

		if (null != e) {
			if (e instanceof MatrixException) {
				Vector messages = ((MatrixException) e).getMessages();
				int rank = 0;
				for (ErrorMessage msg : (Vector<ErrorMessage>) messages) {
					if (rank++ > 0) {
						s += "<br>";
					}
					s += msg.getMessage();
				}
			} else {
				s = e.getMessage();
			}
		}

		// Every abort is guarded by isTransactionActive, so the repeated abort calls along one
		// error path do not abort twice.
		if (context.isTransactionActive()) {
			context.abort();
		}

		return new Exception(errorMessage);
	}
	
	/**
	 * Collects every non-CID object ID in data and runs completion preprocessing in Share mode on
	 * them. It then appends one entry for each object that completion added, with a copy of the
	 * sharings of the element it came from, and replaces data with the extended array.
	 * Before-processing runs last. A result without result, or one not equal to success, aborts
	 * and throws, and the caller answers 500. Returns the CompletionObject filled by the extension
	 * services.
	 */
	private CompletionObject runCompletionPreAndBeforeProcess(matrix.db.Context context, JSONObject payloadObject,
			HashMap<String, String> tempCodes) throws Exception {
		JSONArray dataObject = payloadObject.getJSONArray("data");
		String tempString = dataObject.toString();
		// A deep copy made by reparsing the text, so appending completed entries does not change
		// the array being read in the loops below.
		JSONArray adjustedDataObject = new JSONArray(tempString);
		HashMap<String, JSONObject> originIndex = new HashMap<String, JSONObject>();
		int size = dataObject.length();
		ArrayList<String> complObjects = new ArrayList<String>();
		LifecycleExtensionServices esi = LifecycleExtensionServices.getInstance();
		CompletionObject complObj = new CompletionObject();
		// Key used for completed entries; it ends up as whichever ID key the last data element
		// used.
		String physicalIDKey = _OBJECTID;

		// The first element is handled here on its own and the others in the loop below; both do
		// the same work.
		for (int i = 0; i < 1; i++) {
			JSONObject dataElement = dataObject.getJSONObject(i);
			// The object may be given as identifier, objectID or physicalid.
			String physicalId = "";
			if (dataElement.contains("identifier")) {
				physicalId = dataElement.getString("identifier");
				physicalIDKey = "identifier";
			} else if  (dataElement.contains(_OBJECTID)) {
				physicalId = dataElement.getString(_OBJECTID);
				physicalIDKey = _OBJECTID;
			} else if (dataElement.contains(_PHYSICALID)) {
				physicalId = dataElement.getString(_PHYSICALID);
				physicalIDKey = _PHYSICALID;
			}
			String physicalID = CAAWebServicesUtil.checkAndConvertExternalCIDtoInternalCID(physicalId);
			System.out.println("input completion ID: " + physicalID);

			// Only non-CID objects go through completion.
			if (!LifecycleServices.isCID(physicalID)) {
				complObjects.add(physicalID);
				// originIndex maps each converted ID to its input element, so a completed object
				// can find the sharings to copy.
				originIndex.put(physicalID, dataElement);
			}
		}
		if (size > 1) {
			for (int i = 1; i < size; i++) {
				JSONObject dataElement = dataObject.getJSONObject(i);
				// The object may be given as identifier, objectID or physicalid.
				String physicalId = "";
				if (dataElement.contains("identifier")) {
					physicalId = dataElement.getString("identifier");
					physicalIDKey = "identifier";
				} else if  (dataElement.contains(_OBJECTID)) {
					physicalId = dataElement.getString(_OBJECTID);
					physicalIDKey = _OBJECTID;
				} else if (dataElement.contains(_PHYSICALID)) {
					physicalId = dataElement.getString(_PHYSICALID);
					physicalIDKey = _PHYSICALID;
				}
				String physicalID = CAAWebServicesUtil.checkAndConvertExternalCIDtoInternalCID(physicalId);
				System.out.println("input completion ID: " + physicalID);

				// Only non-CID objects go through completion.
				if (!LifecycleServices.isCID(physicalID)) {
					complObjects.add(physicalID);
					originIndex.put(physicalID, dataElement);
				}
			}
		}

		// When every ID is a CID, completion is skipped entirely and the empty CompletionObject is
		// returned.
		if (complObjects.size() > 0) {
			String selectionMode = new String("Share");
			JSONObject completionResult;
			try {
				// Preprocessing receives the IDs, tempCodes and the CAA caller tag, and its JSON
				// result must hold result equal to success.
				completionResult = esi.doPreprocessing(context, complObjects, complObj, tempCodes, selectionMode,
						false, "CAA");

				// The base message is extended with ' : ' plus the result message, then with ' : '
				// plus the first non-empty command message of an input object, and is then passed
				// to processCompletionError.
				String defaultMessage = CAAWebServicesUtil.getErrorMessage(context, NLS_KEY_BASE, "LCERROR500002");
				if (!completionResult.contains("result")) {
					if (context.isTransactionActive()) {
						context.abort();
					}

					throw processCompletionError(context, null,
							CAAWebServicesUtil.getErrorMessage(context, NLS_KEY_BASE, "LCERROR500001"));
				}

				if (completionResult.contains("result")
						&& !"success".equals(completionResult.getString("result"))) {
					if (context.isTransactionActive()) {
						context.abort();
					}
					Hashtable cTable = complObj.getCompletionTable();
					if (completionResult.contains("message")) {
						// message is set.
						String cMessage = completionResult.getString("message");
						if (null != cMessage && !cMessage.trim().isEmpty()) {
							defaultMessage += " : " + completionResult.getString("message");
						}
					}

					for (int i = 0; i < complObjects.size(); i++) {
						String cID = complObjects.get(i);
						if (null != cID && !cID.trim().isEmpty()) {
							CompletionData cData = (CompletionData) cTable.get(cID);
							if (null != cData) {
								String cMessage = cData.getValidForCommandMessage();
								if (null != cMessage && !cMessage.trim().isEmpty()) {
									defaultMessage += " : " + cData.getValidForCommandMessage();
									break;
								}
							}
						}
					}

					throw processCompletionError(context, null, defaultMessage);
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("SharingCAAWebServices: preProcessing threw an exception.");
				throw processCompletionError(context, e, "");
			}

			Hashtable cTable = complObj.getCompletionTable();
			// The completion table is unpacked into a list of IDs; the HashSet drops duplicates,
			// so each ID is appended at most once.
			ArrayList complForId = esi.unpackAddedObjectsCompletionTable(cTable, complObj);
			HashSet<String> finalColl = new HashSet<String>(complForId);
			HashSet<String>	completionKeys = new HashSet<String>(tempCodes.keySet());

			// Add the completed objects into the JSONArray,
			// copying the sharings of the input object they come from.
			for (String cID : finalColl) {
				// IDs that are keys of tempCodes are not appended.
				if (completionKeys.contains(cID))
					continue;

				BusinessObject askObj = new BusinessObject(cID);
				// Only IDs of existing objects are appended; getObjectSource().get(0) names the
				// input object the ID was completed from, and that object's element supplies the
				// sharings.
				if (null != askObj && askObj.exists(context)) {
					String complete = (String) ((CompletionData) cTable.get(cID)).getObjectSource().get(0);

					JSONObject eMatchingObject = null;

					if (originIndex.containsKey(complete))
						eMatchingObject = originIndex.get(complete);

					// The sharings are copied through their text, so the new entry does not share
					// a JSONObject with its source element.
					JSONObject eObj = new JSONObject(eMatchingObject.getJSONObject("sharings").toString());
					JSONObject newObj = new JSONObject();
					newObj.put(_SHARINGS, eObj);
					// For example, when the last input element used identifier, a completed ID C
					// is appended as {sharings: {...}, identifier: C}.
					newObj.put(physicalIDKey, cID);

					adjustedDataObject.put(newObj);
				}
			}

			// Put Adjusted Data Object into the Payload (originator's object)
			payloadObject.put("data", adjustedDataObject);

			try {
				// Runs after data is extended, on the same CompletionObject, with the same success
				// checks and message building as preprocessing.
				JSONObject callBeforeProcessingResult = esi.callBeforeprocessing(context, "Share",
						false, complObj);

				String defaultMessage = CAAWebServicesUtil.getErrorMessage(context, NLS_KEY_BASE, "LCERROR500002");
				if (!callBeforeProcessingResult.contains("result")) {
					if (context.isTransactionActive()) {
						context.abort();
					}
					throw processCompletionError(context, null,
							CAAWebServicesUtil.getErrorMessage(context, NLS_KEY_BASE, "LCERROR500001"));
				}

				if (callBeforeProcessingResult.contains("result")
						&& !"success".equals(callBeforeProcessingResult.getString("result"))) {
					if (context.isTransactionActive()) {
						context.abort();
					}
					Hashtable cTable2 = complObj.getCompletionTable();

					if (callBeforeProcessingResult.contains("message")) {
						// message is set.
						String cMessage = callBeforeProcessingResult.getString("message");
						if (null != cMessage && !cMessage.trim().isEmpty()) {
							defaultMessage += " : " + callBeforeProcessingResult.getString("message");
						}
					}

					for (int i = 0; i < complObjects.size(); i++) {
						String cID = complObjects.get(i);
						if (null != cID && !cID.trim().isEmpty()) {
							CompletionData cData = (CompletionData) cTable2.get(cID);
							if (null != cData) {
								String cMessage = cData.getValidForCommandMessage();
								if (null != cMessage && !cMessage.trim().isEmpty()) {
									defaultMessage += " : " + cData.getValidForCommandMessage();
									break;
								}
							}
						}
					}

					throw processCompletionError(context, null, defaultMessage);
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("SharingCAAWebServices: preProcessing threw an exception.");
				throw processCompletionError(context, e, "");
			}
		}

		return complObj;
	}
	
	/**
	 * For each data element, applies every userGroups, users and collabSpaces entry, in that
	 * order, through a Sharing bound to the converted ID. An access of None removes the matching
	 * ownership, and any other label grants it. The first exception stops the loop and leaves the
	 * rollback to the caller's abort. On success the fixed success JSON is returned.
	 */
	private String implementSetSharing(matrix.db.Context context, JSONObject payloadObject) throws Exception {

		JSONArray dataObject = payloadObject.getJSONArray("data");
		int size = dataObject.length();

		for (int i = 0; i < size; i++) {
			JSONObject dataElement = dataObject.getJSONObject(i);
			// The object may be given as identifier, objectID or physicalid.
			String physicalId = "";
			if (dataElement.contains("identifier")) {
				physicalId = dataElement.getString("identifier");
			} else if  (dataElement.contains(_OBJECTID)) {
				physicalId = dataElement.getString(_OBJECTID);
			} else if (dataElement.contains(_PHYSICALID)) {
				physicalId = dataElement.getString(_PHYSICALID);
			}
			String physicalID = CAAWebServicesUtil.checkAndConvertExternalCIDtoInternalCID(physicalId);
			Sharing sharingObject = new Sharing(context, physicalID);
			JSONObject sharingsObject = dataElement.getJSONObject(_SHARINGS);
			// All three arrays must be present; validateInput already reads each of them with
			// getJSONArray for setSharing.
			JSONArray userGroups = sharingsObject.getJSONArray(_USERGROUPS);
			JSONArray users = sharingsObject.getJSONArray(_USERS);
			JSONArray collabSpaces = sharingsObject.getJSONArray(_COLLABSPACES);

			for (int j = 0; j < userGroups.length(); j++) {
				JSONObject userGroup = userGroups.getJSONObject(j);
				String access = userGroup.getString(_ACCESS);

				sharingObject.addUserGroup(userGroup.getString("userGroupID"), access);
			}

			for (int j = 0; j < users.length(); j++) {
				JSONObject user = users.getJSONObject(j);
				String access = user.getString(_ACCESS);

				sharingObject.addUser(user.getString(_USERID), access);
			}

			for (int j = 0; j < collabSpaces.length(); j++) {
				JSONObject collabSpace = collabSpaces.getJSONObject(j);
				String access = collabSpace.getString(_ACCESS);

				sharingObject.addCollabSpaceOrg(collabSpace.getString("collabSpaceID"),
						collabSpace.getString("orgID"), access);
			}
		}

		return "{\"errorCode\":\"0\",\"errorMessage\":\"Success\"}";
	}

	/**
	 * Returns an authenticated context and, outside ODT, also validates the ENO_CSRF_TOKEN header
	 * against it. Any exception from either step is swallowed and gives null.
	 */
	private matrix.db.Context getContext(@Context HttpServletRequest httpServletRequest) {
		try {
			matrix.db.Context context = getAuthenticatedContext(httpServletRequest, true);
			
			if (!LifecycleServices.isODT()) {
				/* Bypass CSRF check for ODT */
				CSRFToken csrfJaxbObject = new CSRFToken();
				csrfJaxbObject.setName("ENO_CSRF_TOKEN");
				csrfJaxbObject.setValue(httpServletRequest.getHeader("ENO_CSRF_TOKEN"));

				ContextUtil.validateCSRFKey(context, httpServletRequest, csrfJaxbObject);
			}
			return context;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Applies ownership changes to one object. Each add method checks its IDs, maps the access
	 * label with getAccessInternalName, and calls createObjectOwnership, or deleteObjectOwnership
	 * for None, on the DomainAccess class that _containsCID selects.
	 */
	class Sharing {
		String physicalid = "";
		matrix.db.Context context = null;

		public Sharing(matrix.db.Context context, String physicalid) {
			this.physicalid = physicalid;
			this.context = context;
		}

		/**
		 * A user is written as the project named userID plus _PRJ, with no organization. For
		 * example, userID abc becomes abc_PRJ, the same suffix that implementGetSharing strips.
		 */
		public void addUser(String userID, String access) throws Exception {
			
			if (userID.isEmpty()) {
				throw new SharingCAABadRequestException("userID is missing in input for " + physicalid);
			}
			
			String userProject = userID + "_PRJ";

			if (access.equals("None")) {
				if (!_containsCID) {
					DomainAccess.deleteObjectOwnership(context, physicalid, null, userProject, "-");
				} else {
					com.lanvebex.lifecycle.utils.DomainAccess.deleteObjectOwnership(context, physicalid, null,
							userProject, "-");
				}
			} else {
				String accessInternal = getAccessInternalName(access);
				if (!_containsCID) {
					DomainAccess.createObjectOwnership(context, physicalid, null, userProject, accessInternal, "-",
							true);
				} else {
					com.lanvebex.lifecycle.utils.DomainAccess.createObjectOwnership(context, physicalid, null,
							userProject, accessInternal, "-", true);
				}
			}
		}

		/**
		 * Removal needs only the two IDs. Granting first reads the object's project maturity and
		 * the collab space role's maturity as text and compares them with compareTo; it throws
		 * when the role has no maturity or its text sorts after the object's. For example, role B
		 * against object A gives a positive result and throws, while role A against object B
		 * passes. Either exception is a plain one, so the request answers 500.
		 */
		public void addCollabSpaceOrg(String collabSpaceID, String orgID, String access) throws Exception {
			
			if (collabSpaceID.isEmpty()) {
				throw new SharingCAABadRequestException("collabSpaceID is missing in input for " + physicalid);
			}

			if (orgID.isEmpty()) {
				throw new SharingCAABadRequestException("orgID is missing in input for " + physicalid);
			}

			if (access.equals("None")) {
				if (!_containsCID) {
					DomainAccess.deleteObjectOwnership(context, physicalid, orgID, collabSpaceID, "-");
				} else {
					com.lanvebex.lifecycle.utils.DomainAccess.deleteObjectOwnership(context, physicalid, orgID,
							collabSpaceID, "-");
				}
			} else {
				String MQL1 = "print bus $1 select $2 dump $3";
				String busMaturity = MqlUtil.mqlCommand(context, MQL1,
						new String[] { physicalid, "project.maturity", "" });
				String spaceMaturity = MqlUtil.mqlCommand(context, "print role $1 select $2 dump $3",
						new String[] { collabSpaceID, "maturity", "" });

				if (spaceMaturity.isEmpty() || spaceMaturity.compareTo(busMaturity) > 0) {
					throw new Exception(
							"Error: #1501600: objects cannot be added to a Collab Space that has broader visibility than theirs");
				}

				String accessInternal = getAccessInternalName(access);
				if (!_containsCID) {
					DomainAccess.createObjectOwnership(context, physicalid, orgID, collabSpaceID, accessInternal, "-",
							true);
				} else {
					com.lanvebex.lifecycle.utils.DomainAccess.createObjectOwnership(context, physicalid, orgID,
							collabSpaceID, accessInternal, "-", true);
				}
			}
		}

		/**
		 * The user group ID is a URI. It is resolved through GroupProxyService.getGroupByURI,
		 * which is loaded by reflection and invoked as a static method, to the group object's
		 * name, and that name is used as the project in the ownership call. Any failure to load,
		 * invoke or read the name is reported as a bad request naming the ID.
		 */
		public void addUserGroup(String userGroupID, String access) throws Exception {
			
			if (userGroupID.isEmpty()) {
				throw new SharingCAABadRequestException("userGroupID is missing in input for " + physicalid);
			}
			
			StringList select_list = new StringList();
			select_list.add("name");

			String userGroup = null;
			try {
				Class myClass = Class.forName("com.lanvebex.i3dx.pno.group.GroupProxyService");
				Method getGroup = myClass.getMethod("getGroupByURI", matrix.db.Context.class, String.class, StringList.class);
				matrix.db.BusinessObjectWithSelect obj = (BusinessObjectWithSelect) getGroup.invoke(null, context, userGroupID, select_list);
				userGroup = obj.getSelectData("name");
			}
			catch (Exception ex) {
				throw new SharingCAABadRequestException("Invalid User Group ID: " + userGroupID);
			}

			if (access.equals("None")) {
				if (!_containsCID) {
					DomainAccess.deleteObjectOwnership(context, physicalid, null, userGroup, "-");
				} else {
					com.lanvebex.lifecycle.utils.DomainAccess.deleteObjectOwnership(context, physicalid, null,
							userGroup, "-");
				}
			} else {
				if (!_containsCID) {
					DomainAccess.createObjectOwnership(context, physicalid, null, userGroup,
							getAccessInternalName(access), "-", true);
				} else {
					com.lanvebex.lifecycle.utils.DomainAccess.createObjectOwnership(context, physicalid, null,
							userGroup, getAccessInternalName(access), "-", true);
				}
			}
		}

		/**
		 * Reverse of getAccessExternalName; it also accepts Can Read(Restricted) without the
		 * space. For example, Can Edit becomes Author. An unknown label throws
		 * SharingCAABadRequestException, so the request answers 400.
		 */
		private String getAccessInternalName(String access) throws Exception {

			if (access.equals("None")) {
				return "None";
			} else if (access.equals("Can Read")) {
				return "Reader";
			} else if (access.equals("Can Edit")) {
				return "Author";
			} else if (access.equals("Can View")) {
				return "Viewer";
			} else if (access.equals("Can Manage")) {
				return "Owner";
			} else if (access.equals("Can Add / Remove Attachments")) {
				return "CanAddRemoveAttachments";
			} else if (access.equals("Leader")) {
				return "Leader";
			} else if (access.equals("Project Lead")) {
				return "Project Lead";
			} else if (access.equals("Project Member")) {
				return "Project Member";
			} else if (access.equals("Can Read (Restricted)")) {
				return "ReaderR";
			} else if (access.equals("Can Read(Restricted)")) {
				return "ReaderR";
			} else if (access.equals("Basic")) {
				return "Basic";
			} else if (access.equals("Read")) {
				return "Read";
			} else if (access.equals("Read Write")) {
				return "Read Write";
			} else if (access.equals("Add")) {
				return "Add";
			} else if (access.equals("Add Remove")) {
				return "Add Remove";
			} else if (access.equals("Remove")) {
				return "Remove";
			} else if (access.equals("Full")) {
				return "Full";
			}

			throw new SharingCAABadRequestException("Invalid access: " + access);
		}
	}

	/**
	 * Parses the body twice: payloadObject is returned unchanged when all checks pass, and
	 * tempObject goes to validateInput, which may write into it. On failure a report is built
	 * instead. An LCERROR result reads, for each error code, its list of failed IDs from
	 * tempObject's errorReport. LCERROR400018, and any other code, gives a single entry. A
	 * FrameworkException gives LCERROR500002 with its message, and any other exception gives
	 * LCERROR400001.
	 */
	private JSONObject buildPayloadObject(matrix.db.Context context, String input, boolean isSet, HashMap<String, String> tempCodes)
			throws MatrixException {

		_log.entry(input);

		JSONObject payloadObject = null;
		JSONObject tempObject = null;
		JSONArray errorReport = new JSONArray();

		try {
			String lsErrorCode = "LCOK";

			payloadObject = new JSONObject(input);
			tempObject = new JSONObject(input);
			Iterator<String> keys = payloadObject.keys();

			while (keys.hasNext()) {
				String key = keys.next();
				// && binds tighter than ||, so this reads as (isSet and not a set key) or (not
				// isSet and not a get key).
				if (isSet && !keysSet.contains(key) || !isSet && !keysGet.contains(key)) {
					lsErrorCode = "LCERROR400001";
					break;
				}
			}

			if (lsErrorCode.equals("LCOK")) {
				lsErrorCode = validateInput(context, tempObject, isSet, tempCodes);
				if (lsErrorCode.equals("LCOK")) {
					return payloadObject;
				}
			}

			// In this branch the error report maps each code to the IDs that failed. A code with
			// an empty list adds no entry, but an empty LCERROR400008 list still sets errorType to
			// Not Found.
			if (lsErrorCode.equals("LCERROR")) {
				JSONObject resultMessage = null;
				String returnMessage = "";
				String errorType = "Bad Request";
				HashMap<String, ArrayList<String>> errorMsgs = (HashMap<String, ArrayList<String>>) tempObject
						.get("errorReport");
				for (String errCode : errorMsgs.keySet()) {
					resultMessage = new JSONObject();
					ArrayList<String> failedIds = errorMsgs.get(errCode);
					if (failedIds.size() < 1) {
						if (errCode.equals("LCERROR400008")) {
							errorType = "Not Found";
						}
						continue;
					}
					resultMessage.put("errorCode", errCode);
					returnMessage = CAAWebServicesUtil.getErrorMessage(context, NLS_KEY_BASE, errCode);
					resultMessage.put("errorMessage", returnMessage);
					resultMessage.put("id", failedIds);
					errorReport.put(resultMessage);
				}
				payloadObject.put("errorType", errorType);
			} else if (lsErrorCode.equals("LCERROR400018")) {
				String errCode = "LCERROR400018";
				JSONObject resultMessage = new JSONObject();
				String returnMessage = CAAWebServicesUtil.getErrorMessage(context, NLS_KEY_BASE, errCode);
				resultMessage.put("errorCode", errCode);
				resultMessage.put("errorMessage", returnMessage);

				errorReport.put(resultMessage);
				payloadObject.put("errorType", "Bad Request");
			} else { /* any other error is reported as LCERROR400001 */
				String errCode = "LCERROR400001";
				JSONObject resultMessage = new JSONObject();
				String returnMessage = CAAWebServicesUtil.getErrorMessage(context, NLS_KEY_BASE, errCode);
				resultMessage.put("errorCode", errCode);
				resultMessage.put("errorMessage", returnMessage);

				errorReport.put(resultMessage);
				payloadObject.put("errorType", "Bad Request");
			}
		}
		catch (FrameworkException e) {
			
			_log.catching(e);

			String lsErrorCode = "LCERROR500002";
			payloadObject = new JSONObject();
			JSONObject resultMessage = new JSONObject();
			String returnMessage;
			String errorType = "Internal";
			returnMessage = CAAWebServicesUtil.getErrorMessage(context, NLS_KEY_BASE, lsErrorCode) + " "
					+ e.getMessage();

			// A message containing 4000036 is reported as LCERROR404000 with errorType Not Found
			// instead of as an internal error.
			if (e.getMessage().contains("4000036")) {
				lsErrorCode = "LCERROR404000";
				errorType = "Not Found";
				returnMessage = CAAWebServicesUtil.getErrorMessage(context, NLS_KEY_BASE, lsErrorCode) + " "
						+ e.getMessage();
			}

			resultMessage.put("errorCode", lsErrorCode);
			resultMessage.put("errorMessage", returnMessage);

			errorReport.put(resultMessage);
			payloadObject.put("errorType", errorType);
		} catch (Exception e) {
			_log.catching(e);

			payloadObject = new JSONObject();

			JSONObject resultMessage = new JSONObject();
			String returnMessage;
			String lsErrorCode = "LCERROR400001";
			returnMessage = CAAWebServicesUtil.getErrorMessage(context, NLS_KEY_BASE, lsErrorCode);

			resultMessage.put("errorCode", lsErrorCode);
			resultMessage.put("errorMessage", returnMessage);
			errorReport.put(resultMessage);

			payloadObject.put("errorType", "Bad Request");
		}

		// Only error paths reach this line, because success returns earlier; implementSharing
		// treats the presence of this key as failure.
		payloadObject.put("errorReport", errorReport);

		_log.exit(payloadObject);

		return payloadObject;
	}

	/**
	 * True only when the type is exactly 3DShape and the attribute PLMEntity.V_usage is exactly
	 * 3DPart; validateInput rejects such objects with LCERROR400018.
	 */
	private boolean is3DShape3DPart(matrix.db.Context context, String objectID) throws Exception {
		boolean resb = false;
		DomainObject dObj = new DomainObject(objectID);
		String usage = dObj.getInfo(context, "attribute[PLMEntity.V_usage]");
		String type = dObj.getType(context);

		if (usage.equals("3DPart") && type.equals("3DShape")) {
			resb = true;
		}

		return resb;
	}

	/**
	 * Walks the keys of each data element. objectID and identifier are converted to internal IDs
	 * and checked, and other keys are allowed only as listed. For set requests each element needs
	 * sharings with all three arrays, at least one of them non-empty, and every entry needs its
	 * string fields. The ID count is then checked against the configured limit, and the final code
	 * comes from validateInputTypesFromIDs. An exception inside the loop returns its localized
	 * message as the code, which buildPayloadObject reports as LCERROR400001.
	 */
	private String validateInput(matrix.db.Context context, JSONObject object, boolean isSet, HashMap<String, String> tempCodes) throws Exception {
		_log.entry(object);

		JSONArray data = null;
		try {
			data = object.getJSONArray("data");
		} catch (Exception e) {
			// A data key that is missing or not an array gives LCERROR400002.
			return "LCERROR400002";
		}

		List<String> uniqueObjects = new ArrayList<String>();

		try {
			for (int i = 0; i < data.length(); i++) {
				JSONObject element = data.getJSONObject(i);
				Iterator<String> keys = element.keys();

				String objectID = null;
				boolean containsObjectID = false;

				// validate input
				while (keys.hasNext()) {
					String key = keys.next();

					if (key.equals(_OBJECTID)) {
						if (!_useObjectReference) {
							objectID = CAAWebServicesUtil.checkAndConvertExternalCIDtoInternalCID(element.getString(_OBJECTID));
							containsObjectID = true;

							// The first CID sets _containsCID; after that, any non-CID ID returns
							// LCERROR400001, so a non-CID ID cannot follow a CID.
							if (LifecycleServices.isCID(objectID)) {
								if (!_containsCID) {
									_containsCID = true;
								}
							} else if (_containsCID && !LifecycleServices.isCID(objectID)) {
								return "LCERROR400001";
							}

							// Only non-CID objects are read as DomainObjects for the 3DShape and
							// 3DPart check.
							if (!LifecycleServices.isCID(objectID) && is3DShape3DPart(context, objectID)) {
								return "LCERROR400018";
							}
						}
					} else if (key.equals("identifier")) {
						objectID = CAAWebServicesUtil.checkAndConvertExternalCIDtoInternalCID(element.getString("identifier"));
						// From here on, objectID keys in this and later elements skip conversion
						// and checks.
						_useObjectReference = true;
						object.put("_useObjectReference", _useObjectReference);

						containsObjectID = true;

						if (LifecycleServices.isCID(objectID)) {
							if (!_containsCID) {
								_containsCID = true;
							}
						} else if (_containsCID && !LifecycleServices.isCID(objectID)) {
							return "LCERROR400001";
						}

						if (!LifecycleServices.isCID(objectID) && is3DShape3DPart(context, objectID)) {
							return "LCERROR400018";
						}
					} else if (isSet && key.equals(_SHARINGS) || isSet && key.equals(_USERS) || isSet && key.equals(_COLLABSPACES) || isSet && key.equals(_USERGROUPS)) {
						/* allowed for setSharing */
					} else if (key.equals("source") || key.equals("type") || key.equals("relativePath")) {
						/* keys from completion output are accepted */
					} else {
						// Any other key, including access or userID at element level, is a
						// blocking error.
						return "LCERROR400001"; /* Blocking Error */
					}
				}

				if (isSet) {
					JSONObject sharingsObject = element.getJSONObject(_SHARINGS);
					JSONArray users = sharingsObject.getJSONArray(_USERS);
					JSONArray collabSpaces = sharingsObject.getJSONArray(_COLLABSPACES);
					JSONArray userGroups = sharingsObject.getJSONArray(_USERGROUPS);

					int usersLength = users.length();
					int collabSpacesLength = collabSpaces.length();
					int userGroupsLength = userGroups.length();

					// Each element must change at least one sharing; the message of this exception
					// becomes the returned code through the catch below.
					if (usersLength == 0 && collabSpacesLength == 0 && userGroupsLength == 0) {
						throw new Exception("The users, collabSpaces and userGroups are all empty for object " + objectID);
					}

					// These loops only read each required string; a missing userID, collabSpaceID,
					// orgID, userGroupID or access throws and ends validation.
					for (int j = 0; j < usersLength; j++) {
						JSONObject user = users.getJSONObject(j);
						String userID = user.getString(_USERID); /* can be empty for remove access */
						String access = user.getString(_ACCESS);
					}

					for (int j = 0; j < collabSpacesLength; j++) {
						JSONObject collabSpace = collabSpaces.getJSONObject(j);
						String collabSpaceID = collabSpace.getString("collabSpaceID");
						String orgID = collabSpace.getString("orgID");
						String access = collabSpace.getString(_ACCESS);
					}

					for (int j = 0; j < userGroupsLength; j++) {
						JSONObject userGroup = userGroups.getJSONObject(j);
						String userGroupID = userGroup.getString("userGroupID");
						String access = userGroup.getString(_ACCESS);
					}
				}

				// An element with neither ID key gives LCERROR400006. For example, an element
				// holding only objectID after an earlier identifier element gives this code,
				// because its objectID key was skipped.
				if (!containsObjectID) {
					return "LCERROR400006";
				}

				// An ID that converts to null or to blank text gives LCERROR400003.
				if (objectID == null || objectID.trim().length() == 0) {
					return "LCERROR400003";
				}

				// One ID is added per element with no check for repeats, so the count below
				// includes duplicates.
				uniqueObjects.add(objectID);
			}
		} catch (Exception e) {
			return e.getLocalizedMessage();
		}

		int uniqueObjectsCount = uniqueObjects.size();
		// The limit is read on each request under the SharingCAAWebservices name; going over it
		// throws out of validateInput, and buildPayloadObject reports that as LCERROR400001.
		int inputLimit = CAAWebServicesUtil.getInputLimit(context, "SharingCAAWebservices");

		if (uniqueObjectsCount > inputLimit) {
			throw new Exception("Too many input objects. The max limit is " + Integer.toString(inputLimit));
		}

		// The object and tempCodes are passed along; buildPayloadObject returns the parsed payload
		// only when this result is LCOK.
		String resMetzg = CAAWebServicesUtil.validateInputTypesFromIDs(context, uniqueObjects, object, tempCodes);

		return resMetzg;
	}

}
