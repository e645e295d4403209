/*
 * REST resource under /clean that moves a collaboration space's data elsewhere in two steps. POST
 * cleananalyze runs MQL queries for the business objects and connections whose project is the
 * given space, looks up each item's parent, and proposes either an "automove" to the parent's
 * space, owner and organization or a "manualmove" to a caller-given target. POST cleanmove takes a
 * list of ids with target space, owner and organization, checks each value with MQL list commands,
 * and rewrites project, organization and owner through batchMove. Both endpoints keep request data
 * in instance fields (_context, _pid and the three target fields) that the private helpers read.
 * Each endpoint must therefore set these fields before it calls a helper.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/clean")
public class DeleteCollabSpaceWebServices extends RestService {

	// transient variables
	private Context _context;
	private String _collabspace;
	/**
	 * Target owner, space and organization. cleanAnalyze fills them, lowercased, from
	 * data[].target and copies them into every manualmove target. cleanMove overwrites them for
	 * each content entry just before batchMove reads them.
	 */
	private String targetOwner;
	private String targetCS;
	private String targetOrg;

	/**
	 * Name suffix for ODT mode. It stays null unless LifecycleServices.isODT() is true and the
	 * payload has ODTPOSTFIX, and searchCollabSpace appends it to the name pattern.
	 */
	String _pid = null;

	// Mandatory constant to do all log in a filtered way
	public static final Marker lOGGERMARKER = MarkerFactory
	        .getMarker("ENOLifecycleWebServices");
	/**
	 * The logger is created per instance from the runtime class name, and _log tags every info
	 * message with lOGGERMARKER so the output can be filtered.
	 */
	private final XLogger _logger = XLoggerFactory.getXLogger(getClass()
	        .getName());

	/**
	 * Expects a body such as {"data":[{"csname":"X","target":"{cs,owner,org}"}]}. The space name
	 * falls back to "3DS Collab Space" when no entry has csname, and when several entries carry
	 * csname or target, the last one wins.
	 */
	@POST
	@Path("/cleananalyze")
	@Consumes( { MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces( { MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response cleanAnalyze(
	        @javax.ws.rs.core.Context HttpServletRequest iHttpServletRequest,
	        String iJsonString,
	        @DefaultValue("") @QueryParam("CS") String collabspace,
	        @DefaultValue("0") @QueryParam("limit") String limit,
	        @DefaultValue("0") @QueryParam("pagenumber") String pagenumber) {

		try {
			_log("IN " + "cleanAnalyze");
			// Retrieving 3D Context from HttpRequest
			Context context = getMatrixContext(iHttpServletRequest);
			_context = context;
			// Parsing JSON input payload
			JSONObject jsonParsedObject = new JSONObject(iJsonString);

			JSONArray dataArray = jsonParsedObject.getJSONArray("data");
			String szcollaborationSpace = "3DS Collab Space";

			for (int i = 0; i < dataArray.length(); i++) {
				JSONObject data = dataArray.getJSONObject(i);

				if (data.contains("csname")) {
					szcollaborationSpace = data.getString("csname");
				}
				if (data.contains("target")) {
					JSONObject jsontarget = new JSONObject(data.getString("target"));
					// Target values are lowercased, so "Engineering" is stored as "engineering".
					targetCS = jsontarget.get("cs").toString().toLowerCase();
					targetOwner = jsontarget.get("owner").toString()
					        .toLowerCase();
					targetOrg = jsontarget.get("org").toString().toLowerCase();
				}
			}

			_log("cleanAnalyze" + " - context:(%s/%s)", context.getUser(),
			        context.getRole());

			// store the collab space name
			_collabspace = szcollaborationSpace;

			int nbRecordsPerPage = 10;
			int nbRecordToSkip = 0;

			// limit is parsed as a short, so any value above 32767 or any non-numeric text throws
			// NumberFormatException, which the catch below turns into an error response. The
			// default "0" produces no MQL limit clause.
			nbRecordsPerPage = Short.parseShort(limit);
			nbRecordToSkip = Integer.parseInt(pagenumber);

			if (LifecycleServices.isODT()) {
				// in ODT mode, object are created with a specific name post fix
				// so that all creation are separated
				if (jsonParsedObject.contains("ODTPOSTFIX")) {
					_pid = jsonParsedObject.getString("ODTPOSTFIX");
					_log("cleanAnalyze" + " - ODTPOSTFIX:(%s)", _pid);
				}
			}
			// The query uses the payload's space name and limit, and the result JSON is returned
			// unchanged as the response body.
			JSONObject outputJsonObject = searchCollabSpace(_context,
			        szcollaborationSpace, nbRecordsPerPage);

			String outputStr = outputJsonObject.toString();
			System.out.println("outputStr: " + outputStr);
			ResponseBuilder rb = Response.ok(outputStr,
			        MediaType.APPLICATION_JSON_TYPE);
			return rb.build();

		} catch (Exception e) {
			e.printStackTrace();
			_logger.catching(e);
			// Every failure, including JSON parsing and MQL errors, is mapped to a response by
			// LifecycleServices.getResponseFromException instead of being propagated.
			return LifecycleServices.getResponseFromException(e);
		}

	}

	/**
	 * Builds {"report":[...],"results":[...]} with one entry per business object, followed by one
	 * entry per connection. Each entry holds ObjectID, basetype, type, an optional parent, target,
	 * actiontype and attributes.
	 */
	private JSONObject searchCollabSpace(Context context,
	        String szcollaborationSpace, int nbRecordsPerPage)
	        throws MatrixException {

		JSONObject outputJsonObject = new JSONObject();
		JSONArray resultsArray = new JSONArray();
		JSONArray reportArray = new JSONArray();

		String strlimit = "";
		// 0 leaves the clause empty, so all matches are returned. A value of 10 gives "limit 10",
		// which is spliced into the where part of the query.
		if (nbRecordsPerPage != 0)
			strlimit = "limit " + Integer.toString(nbRecordsPerPage);

		// The name pattern is "*" by default. With a suffix such as "_T1" it becomes "*_T1", which
		// matches only names ending in that suffix.
		String strpid = "*";
		if (_pid != null) {
			if (!_pid.isEmpty()) {
				strpid = "*" + _pid;
			}
		}

		// get BOs in current CS
		String csLiteral = szcollaborationSpace.indexOf('\'') >= 0 ? "\"" + szcollaborationSpace + "\"" : "'" + szcollaborationSpace + "'";
		// The space name is quoted with single quotes, or with double quotes when it contains an
		// apostrophe; for example, O'Brien becomes "O'Brien". Each output line is dumped with '|'
		// as type|name|revision|physicalid|owner|organization|vault|V_Name|rep-instance parent
		// physicalid.
		String mqlOut = MqlUtil
		        .mqlCommand(
		                context,
		                "temp query bus $1 $2 $3 "
		                        + "where $4 "
		                        + strlimit
		                        + " select physicalid owner organization vault attribute[PLMEntity.V_Name] to[VPMRepInstance].from.physicalid dump $5",
		                true,
		                new String[] { "*", strpid, "*", "(project == " + csLiteral + ")", "|" });

		if (mqlOut != null && !mqlOut.isEmpty()) {
			// The split accepts both \n and \r\n line endings from the MQL output.
			String[] resultList = mqlOut.split("\\r?\\n");
			int bocount = 0;

			for (int i = 0; i < resultList.length; i++) {
				JSONObject partialresult = new JSONObject();
				JSONObject attributes = new JSONObject();
				JSONObject target = new JSONObject();

				String mqlResultString = resultList[i];
				String[] mqlResult = mqlResultString.split("\\|");
				String type = mqlResult[0];
				String name = mqlResult[1];
				String id = mqlResult[3];
				String owner = mqlResult[4];
				String org = mqlResult[5];
				String vault = mqlResult[6];
				String title = "";
				// String.split drops trailing empty fields, so a missing V_Name and parent shorten
				// the array to 7. This is why title and parent are read only after length checks.
				if (mqlResult.length > 7)
					title = mqlResult[7];
				String basetype = "businessobject";

				partialresult.put("ObjectID", id);
				partialresult.put("basetype", basetype);
				partialresult.put("type", type);

				System.out.println("BO: " + type + " / " + id);

				// check vault for VPLM_ARCHIVE
				String parentId = "";
				// For objects in the archive vault, the parent id comes from the snapshot
				// attribute V_originalPhysicalid instead of the rep-instance column.
				if (vault.equalsIgnoreCase("vplm_archive")) {
					System.out.println("in vplm archive vault");
					String parentId_mqlCmd = "print bus "
					        + id
					        + " select attribute[ItfSnapshotOfIteration.V_originalPhysicalid] dump |";
					System.out.println(parentId_mqlCmd);
					parentId = MqlUtil.mqlCommand(context, true,
					        parentId_mqlCmd, true);
				}

				try {
					// If the relation exists OR if vault_archive returns the
					// parent id (from mql)
					if ((mqlResult.length > 8)
					        || (!parentId.isEmpty() && (parentId != null))) {

						JSONObject parent = new JSONObject();

						if (!vault.equalsIgnoreCase("vplm_archive")) {
							parentId = mqlResult[8];
						}

						System.out.println("Checking for parent");
						String parentmqlcommand = "print bus " + parentId
						        + " select project organization owner dump |";
						System.out.println(parentmqlcommand);
						String parentCS = "";
						String parentOrg = "";
						String parentOwner = "";
						// See if can get from parent
						String parentmqlOut = MqlUtil.mqlCommand(context, true,
						        parentmqlcommand, true);
						// The parent is printed as project|organization|owner. A failed or short
						// result throws here and falls to the catch below, which turns the item
						// into a manualmove.
						String[] parentResultList = parentmqlOut.split("\\|");
						parentCS = parentResultList[0];
						parentOrg = parentResultList[1];
						parentOwner = parentResultList[2];

						parent.put("id", parentId);
						parent.put("owner", parentOwner);
						parent.put("CS", parentCS);
						parent.put("org", parentOrg);

						partialresult.put("parent", parent);

						// vplm_archive objects - automove (if parent CS is not
						// same)
						if (vault.equalsIgnoreCase("vplm_archive")
						        && !parentCS
						                .equalsIgnoreCase(szcollaborationSpace)) {
							target.put("owner", parentOwner);
							target.put("cs", parentCS);
							target.put("org", parentOrg);

							partialresult.put("actiontype", "automove");
						}
						// vplm_archive objects whose parent is in the same CS
						// - manual move
						else if (vault.equalsIgnoreCase("vplm_archive")
						        && parentCS
						                .equalsIgnoreCase(szcollaborationSpace)) {
							target.put("owner", targetOwner);
							target.put("cs", targetCS);
							target.put("org", targetOrg);
							partialresult.put("actiontype", "manualmove");
						}

					}

					// Not archived versions of objects to request service
					if (vault.equalsIgnoreCase("vplm")) {
						target.put("owner", targetOwner);
						target.put("cs", targetCS);
						target.put("org", targetOrg);
						partialresult.put("actiontype", "manualmove");
					}
					// Any other vault - CAD_SPACE, GROUND etc.
					else if ((!vault.equalsIgnoreCase("vplm"))
					        && (!vault.equalsIgnoreCase("vplm_archive"))) {
						target.put("owner", targetOwner);
						target.put("cs", targetCS);
						target.put("org", targetOrg);
						partialresult.put("actiontype", "manualmove");
					}
					partialresult.put("target", target);

					attributes.put("vault", vault);
					attributes.put("owner", owner);
					attributes.put("cs", szcollaborationSpace);
					attributes.put("organization", org);
					attributes.put("name", name);
					attributes.put("title", title);
					partialresult.put("attributes", attributes);

					resultsArray.put(partialresult);
					bocount += 4;

				} catch (Exception e) {
					e.printStackTrace();
					// on error, fall back to a manual move to the target
					target.put("owner", targetOwner);
					target.put("cs", targetCS);
					target.put("org", targetOrg);
					partialresult.put("actiontype", "manualmove");
					partialresult.put("target", target);

					attributes.put("vault", vault);
					attributes.put("owner", owner);
					attributes.put("cs", szcollaborationSpace);
					attributes.put("organization", org);
					attributes.put("name", name);
					attributes.put("title", title);
					partialresult.put("attributes", attributes);

					resultsArray.put(partialresult);
					bocount += 4;
				}

			}

		}

		// Get the Connections wrt. to current Collab Space
		String mqlOutput = MqlUtil
		        .mqlCommand(
		                context,
		                true,
		                "query connection where "
		                        + "\"(project == '"
		                        + szcollaborationSpace
		                        + "')\" "
		                        + "select physicalid owner organization vault from.physicalid from.organization from.project from.owner dump |",
		                true);

		// Checking if list of results is empty
		if (mqlOutput != null && !mqlOutput.isEmpty()) {

			// Creating result array from output
			String[] resultsWOMatcher = mqlOutput.split("\\r?\\n");

			System.out.println("in connections");

			// Connection lines are split as
			// type|physicalid|owner|organization|vault|from.physicalid|from.organization|from.project|from.owner,
			// and the from end serves as the parent.
			for (int i = 0; i < resultsWOMatcher.length; i++) {
				JSONObject relattributes = new JSONObject();
				JSONObject target = new JSONObject();
				JSONObject partialresult = new JSONObject();

				String mqlresult = resultsWOMatcher[i];
				String[] mqlcondsplit = mqlresult.split("\\|");
				String type = mqlcondsplit[0];
				// Connections have no name field in this dump, so the type is reused as the name,
				// and the title stays empty.
				String name = type;
				String id = mqlcondsplit[1];
				String owner = mqlcondsplit[2];
				String org = mqlcondsplit[3];
				String vault = mqlcondsplit[4];
				String title = "";
				String parentId = mqlcondsplit[5];

				String parentOr = mqlcondsplit[6];
				String parentCS = mqlcondsplit[7];
				String parentOwner = mqlcondsplit[8];

				String basetype = "connection";

				partialresult.put("ObjectID", id);
				partialresult.put("basetype", basetype);
				partialresult.put("type", type);

				System.out.println("REL: " + type + " / " + id);

				try {

					JSONObject parent = new JSONObject();

					parent.put("id", parentId);
					parent.put("owner", parentOwner);
					parent.put("CS", parentCS);
					parent.put("org", parentOr);

					partialresult.put("parent", parent);

					// For any relations where the PARENT COLLAB SPACE is
					// different, move to that CS
					if (parentCS.isEmpty() || parentCS == null
					        || parentCS.equalsIgnoreCase(szcollaborationSpace)) {
						target.put("owner", targetOwner);
						target.put("cs", targetCS);
						target.put("org", targetOrg);
						partialresult.put("actiontype", "manualmove");
					} else {
						target.put("owner", parentOwner);
						target.put("cs", parentCS);
						target.put("org", parentOr);

						partialresult.put("actiontype", "automove");
					}
					partialresult.put("target", target);

					relattributes.put("vault", vault);
					relattributes.put("owner", owner);
					relattributes.put("cs", szcollaborationSpace);
					relattributes.put("organization", org);
					relattributes.put("name", name);
					relattributes.put("title", title);
					partialresult.put("attributes", relattributes);
					resultsArray.put(partialresult);

				} catch (Exception e) {
					e.printStackTrace();
					// on error, fall back to a manual move to the target
					target.put("owner", targetOwner);
					target.put("cs", targetCS);
					target.put("org", targetOrg);
					partialresult.put("actiontype", "manualmove");
					partialresult.put("target", target);

					relattributes.put("vault", vault);
					relattributes.put("owner", owner);
					relattributes.put("cs", szcollaborationSpace);
					relattributes.put("organization", org);
					relattributes.put("name", name);
					relattributes.put("title", title);
					partialresult.put("attributes", relattributes);

					resultsArray.put(partialresult);
				}
			}

		}

		System.out.println(">> searchCollabSpace Building response...");

		// reportArray is returned as an empty array here, and every proposed move is carried in
		// results.
		outputJsonObject.put("report", reportArray);
		outputJsonObject.put("results", resultsArray);

		return outputJsonObject;

	}

	/**
	 * Expects {"data":[{"content":[{"objectID","targetcs","targetowner","targetorg"}]}]}. Each
	 * content entry is validated and moved on its own, so one bad entry does not stop the others.
	 */
	@POST
	@Path("/cleanmove")
	@Consumes( { MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces( { MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response cleanMove(
	        @javax.ws.rs.core.Context HttpServletRequest iHttpServletRequest,
	        String iJsonString,
	        @DefaultValue("") @QueryParam("CS") String collabspace,
	        @DefaultValue("0") @QueryParam("limit") String limit,
	        @DefaultValue("0") @QueryParam("pagenumber") String pagenumber) {

		try {
			// Retrieving 3D Context from HttpRequest
			Context context = getMatrixContext(iHttpServletRequest);
			JSONArray report = new JSONArray();

			_context = context;
			// Parsing JSON input payload
			JSONObject jsonParsedObject = new JSONObject(iJsonString);

			JSONArray dataArray = jsonParsedObject.getJSONArray("data");
			String szcollaborationSpace = "3DS Collab Space";

			for (int i = 0; i < dataArray.length(); i++) {
				JSONObject data = dataArray.getJSONObject(i);

				// Parse through the content array and reassign the relations
				// and objects their respective CS's
				if (data.contains("content")) {
					JSONArray csArray = data.getJSONArray("content");
					for (int j = 0; j < csArray.length(); j++) {
						String error = "";
						String jsonmessage = "";
						JSONObject message = null;

						JSONObject bodyobj = csArray.getJSONObject(j);
						// Read each JSONobject's content
						String targetId = bodyobj.get("objectID").toString();
						// The shared field is overwritten for each entry, and batchMove reads it
						// later for that same entry.
						targetCS = bodyobj.get("targetcs").toString();

						// Each failed check appends its message, so an unknown space and an
						// unknown owner together give "Invalid Collab Space. Invalid Owner. ".
						String csmql = "list user $1";
						String csvalue = MqlUtil.mqlCommand(_context, csmql,
						        true, new String[] { targetCS });
						if (csvalue == null || csvalue.isEmpty()) {
							error = "Invalid Collab Space. ";
						}

						targetOwner = bodyobj.get("targetowner").toString();
						message = null;
						// Check if owner exists
						String ownermql = "list person $1";
						// Owner existence is tested with "list person", and empty output counts as
						// missing.
						String ownervalue = MqlUtil.mqlCommand(_context, ownermql,
						        true, new String[] { targetOwner });
						if (ownervalue == null || ownervalue.isEmpty()) {
							error += "Invalid Owner. ";
						}

						targetOrg = bodyobj.get("targetorg").toString();
						message = null;
						// Check if organization exists
						String orgmql = "list user $1";
						// The organization is checked with the same "list user" command as the
						// space.
						String orgvalue = MqlUtil.mqlCommand(_context, orgmql,
						        true, new String[] { targetOrg });
						if (orgvalue == null || orgvalue.isEmpty()) {
							error += "Invalid Organization. ";
						}

						JSONObject partialresult = new JSONObject();
						// Any validation error skips the move and reports the id together with the
						// accumulated text. Otherwise batchMove runs and returns an empty object
						// on success.
						if (!(error.isEmpty()) && (error != null)) {
							partialresult.put("objectid", targetId);
							partialresult.put("error", error);
						} else {
							partialresult = batchMove(_context, targetId);
						}
						// Only non-empty results are added, so successful moves leave no trace and
						// the report lists failures alone.
						if (partialresult.length() != 0)
							report.put(partialresult);
					}
				}
			}
			// The log line is written after all moves, so a failure earlier in this method leaves
			// no context line in the log.
			_log("cleanmove" + " - context:(%s/%s)", context.getUser(),
			        context.getRole());

			// store the collab space name
			_collabspace = szcollaborationSpace;

			// Building and parsing response before sending it
			JSONObject outputJsonObject = new JSONObject();

			outputJsonObject.put("report", report);

			String outputStr = outputJsonObject.toString();

			ResponseBuilder rb = Response.ok(outputStr,
			        MediaType.APPLICATION_JSON_TYPE);
			return rb.build();

		} catch (Exception e) {
			_logger.catching(e);
			return LifecycleServices.getResponseFromException(e);
		}

	}

	/**
	 * Applies the current targetCS, targetOrg and targetOwner fields to one id. It first tries the
	 * id as a business object, and if no such object exists it treats the id as a connection. Any
	 * exception is caught and returned as {objectid, error}.
	 */
	private JSONObject batchMove(Context context, String targetId)
	        throws MatrixException {
		JSONObject output = new JSONObject();
		String mqlCommand = "";

		try {

			BusinessObject busobj = new BusinessObject(targetId);

			// The existence check decides which modify command is used, because the same id may
			// refer to either an object or a connection.
			if ((null != busobj) && (busobj.exists(context) == true))
				mqlCommand = "modify bus $1 project $2 organization $3 owner $4";

			else if (busobj.exists(context) == false) {
				// if objects are not returning, check for rels
				mqlCommand = "modify connection $1 project $2 organization $3 owner $4";
			}

			// The parameter order matches the placeholders: $1 is the id, $2 the project, $3 the
			// organization and $4 the owner.
			MqlUtil.mqlCommand(context, mqlCommand, true,
			        new String[] { targetId, targetCS, targetOrg, targetOwner });

		} catch (Exception e) {
			e.printStackTrace();
			output.put("objectid", targetId);
			output.put("error", e.toString());
		}
		return output;
	}

	// Initializing 3D Context from HttpRequest
	private Context getMatrixContext(HttpServletRequest iHttpServletRequest)
	        throws Exception {
		// Gets the authenticated context, sets the VPLM application, connects only if it is not
		// already connected, and copies the request's locale onto the context.
		Context context = getAuthenticatedContext(iHttpServletRequest, true);
		context.setApplication("VPLM");
		if (!context.isConnected()) {
			context.connect();
		}
		LifecycleServices.setContextLocaleFromRequest(context,
		        iHttpServletRequest);
		return context;
	}

	/**
	 * _log() will log the message specified as argument to the logger, or to
	 * System.out if no logger is available.
	 * 
	 * This method will behave as printf()
	 * 
	 * @param szFormatString
	 *            format string
	 * @param oVariableList
	 *            variable list of any values
	 */
	private void _log(String szFormatString, Object... oVariableList) {
		// Formats the message first and then delegates. For example, "cleanmove - context:(%s/%s)"
		// with a user and role becomes one finished string.
		_log(String.format(szFormatString, oVariableList));
	}

	/**
	 * _log() will log the message specified as argument to the logger, or to
	 * System.out if no logger is available.
	 * 
	 * 
	 * @param szLogMessage
	 *            Message to be logged
	 */

	private void _log(String szLogMessage) {
		// The message is logged at info level under lOGGERMARKER whenever a logger exists.
		if (_logger != null) {
			_logger.info(lOGGERMARKER, szLogMessage);
		}
		// Fallback to standard out
		else {
			System.out.println(szLogMessage);
		}

	}

}
