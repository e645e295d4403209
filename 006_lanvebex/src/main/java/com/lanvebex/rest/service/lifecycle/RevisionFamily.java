/*
 * Serves a GET endpoint that returns the revision family of the object with a given physical id as
 * JSON. The handler first reads the object's versionid and whether it is a kind of PLMEntity. It
 * stores that flag and the client base URL in fields, which the parent class can reach through the
 * overridden isIRPC() and getBaseURL(). getJsonData then queries and sorts the family, building
 * one JSON entry per revision with a nested "minors" array. Success and failure responses both
 * carry headers that forbid caching.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.lifecycle.services.NLSHelper;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;
import com.matrixone.servlet.Framework;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import matrix.db.BusinessObject;
import matrix.util.StringList;

@Path("/revision")
public class RevisionFamily extends AttributesHelper {
	
	/**
	 * Set on every request before getJsonData runs, because getJsonData branches on it twice: once
	 * for the query and once for how "minors" is filled.
	 */
	private volatile boolean isIRPC;
	/**
	 * Written per request from the incoming request and response, and handed out by getBaseURL().
	 */
	private String baseURL;
	
	
	/**
	 * Returns 200 with a "data" array when the object has a versionid. When versionid is null it
	 * returns 200 with status Error and a localized message instead. Any exception during these
	 * steps becomes a 500 response.
	 */
	@GET
	@Path("/family")
	public Response getRevisionFamily(
			@Context HttpServletRequest request, 
			@Context HttpServletResponse response,
			@QueryParam("physicalid") String physicalid) {
		
		matrix.db.Context context = null;
		DomainObject dObj = null;
		JSONObject result = new JSONObject();
		JSONArray attributesListJSON = new JSONArray();
		
		try {
			context = getMatrixContext(request);
			baseURL = Framework.getFullClientSideURL(request, response, "");
			
			final BusinessObject boRevision = new BusinessObject(physicalid);
			dObj = new DomainObject(boRevision);
			
			final String versionId = dObj.getInfo(context, "versionid");
			
			// Must be assigned before getJsonData is called, since that method reads the field
			// rather than taking the flag as a parameter.
			isIRPC = dObj.isKindOf(context, "PLMEntity");
			
			if (versionId != null) {
				result.put("data", getJsonData(context, versionId, dObj));
				
			} else {
				result.put("status", "Error");
				result.put("errorMessage", NLSHelper.getNLSStringS("family.error.notFound", context));
			}
			

		} catch (Exception e) {
			// The exception message is placed as-is into a hand-built JSON string for the error
			// body.
			Response.ResponseBuilder response_2 = Response.serverError().entity(new String("{\"status\":\"error\", \"message\":\"" + e.getMessage()+ "\"}"));

			response_2.header("Cache-Control", "max-age=0, no-cache, no-store, must-revalidate");
			response_2.header("Pragma", "no-cache"); // HTTP 1.0.
			// An Expires date of epoch zero marks the response as already expired for HTTP caches.
			response_2.expires(new Date(0)); // Proxies.

			return response_2.build();
		}
		
		Response.ResponseBuilder response_2 = Response.ok(result.toString());
		response_2.header("Cache-Control", "max-age=0, no-cache, no-store, must-revalidate");
		response_2.header("Pragma", "no-cache"); // HTTP 1.0.
		response_2.expires(new Date(0)); // Proxies.
		return response_2.build();
	}

	
	/**
	 * Picks one of three queries. IRPC objects list their majors. Version objects are first
	 * resolved through VersionOf to the versionid of the revision they belong to. Any other object
	 * lists everything sharing its own versionid.
	 */
	private JSONArray getJsonData(matrix.db.Context context, final String versionId, DomainObject dObj) throws Exception {
		
		JSONArray attributesListJSON = new JSONArray();
		MapList revisionFamily = null;
		
		if (isIRPC) {
			revisionFamily = getIRPCMajorRevisionsFamily (context, versionId);
			
		} else if (Boolean.valueOf(dObj.getInfo(context, "attribute[Is Version Object]"))) {
			// Returns null when the VersionOf expansion finds no related object.
			String revisionVersionId = getRevisionVersionIdFromIteration(context, dObj);
			revisionFamily = getERMinorRevisionsFamily (context, revisionVersionId);
		} else {
			revisionFamily = getERMinorRevisionsFamily (context, versionId);
		}

		DomainObject objRevision = null;
		for (Iterator<?> iterator = revisionFamily.iterator(); iterator.hasNext();) {

			@SuppressWarnings("unchecked")
			final HashMap<String, String> revision = (HashMap<String, String>) iterator.next();
			final String identifier = revision.get("physicalid");
			objRevision = new DomainObject(identifier);

			JSONObject jsonObj = getAttributeListJSON(context, revision, identifier, objRevision);
			
			JSONArray minors = null;
			if (isIRPC) {
				minors = getMinorRevisionsJsonData(context, objRevision);
			} else {
				// outside IRPC each revision is listed as its own single minor
				minors = new JSONArray();
				// Adds a copy made through toString so that putting "minors" on jsonObj below does
				// not make the array contain the object that holds it.
				minors.put(new JSONObject(jsonObj.toString()));
			}
			
			// An IRPC major whose revision lookup returns nothing gets no "minors" key at all.
			if (minors.length() > 0) {
				jsonObj.put("minors", minors);
			}
			
			attributesListJSON.put(jsonObj);
		}
		return attributesListJSON;
	}


	private String getRevisionVersionIdFromIteration(matrix.db.Context context,
			DomainObject dObj) throws Exception {
		String revisionVersionId = null;
		
		StringList selectHrefs = new StringList();
		selectHrefs.add("versionid");
		
		// Expands one level along VersionOf, selecting only versionid. Only the first map returned
		// is used; the rest are ignored.
		MapList families = dObj.getRelatedObjects(
				context,
				"VersionOf", 					//relationshipPattern
				"*", 							//objectPattern
				selectHrefs, 				//objectSelects
				DomainConstants.EMPTY_STRINGLIST, //relationshipSelects
				false, 							//getTo
				true, 							//getFrom
				(short) 1, 						//recurseToLevel
				"", 							//objectWhere
				"", 							//relationshipWhere
				0);
		
		Iterator<?> iterator = families.iterator();
		if (iterator.hasNext()) {
			Hashtable<?, ?> hTable = (Hashtable<?, ?>) iterator.next();
			revisionVersionId = (String) hTable.get("versionid");
		}
		
		return revisionVersionId;
	}


	private JSONArray getMinorRevisionsJsonData(matrix.db.Context context, DomainObject objRevision) throws Exception {
		JSONArray minors = new JSONArray();
		MapList minorRevisionsList = null;
			
		StringList selectables = getRevisionsSelectClause();
		StringList busSelects = new StringList();
		// Lists the revisions of this major. Each resulting entry is then rendered with the
		// major's DomainObject, not with an object built from the minor's physicalid.
		minorRevisionsList = objRevision.getRevisionsInfo(context, selectables, busSelects);
		
		if (minorRevisionsList.size() > 0) {
			for (Iterator<?> iterator2 = minorRevisionsList.iterator(); iterator2.hasNext();) {

				HashMap<?,?> revisionMinor = (HashMap<?, ?>) iterator2.next();
				final String identifierSub = (String) revisionMinor.get("physicalid");

				JSONObject subJsonObj = getAttributeListJSON(context, revisionMinor, identifierSub, objRevision);
				
				minors.put(subJsonObj);
			}
		}
		return minors;
	}

	
	private MapList getIRPCMajorRevisionsFamily (matrix.db.Context context, final String majorVersionId) throws FrameworkException {
		MapList revisionFamily = null;
		StringList selectables = getRevisionsSelectClause();
		// Keeps only entries whose minororder is 0. Sorting by majororder as an integer puts 2
		// before 10, where a string sort would put "10" first.
		String where = "versionid==" + majorVersionId + " && minororder==0";
		revisionFamily = DomainObject.findObjects(
				context,
				"*", 			// type
				"*",				// name
				where,						//where
				selectables);
		
		revisionFamily.addSortKey("majororder", "ascending", "integer");
		revisionFamily.sort();
		return revisionFamily;
	}
	
	
	private MapList getERMinorRevisionsFamily(matrix.db.Context context,
			final String iterationVersionId) throws FrameworkException {
		MapList revisionFamily;
		StringList selectables = getRevisionsSelectClause();
		// Every object sharing this versionid is returned, ordered numerically by minororder.
		String where = "versionid==" + iterationVersionId;
		revisionFamily = DomainObject.findObjects(
				context,
				"*", 			// type
				"*",				// name
				where,						//where
				selectables);
			
		revisionFamily.addSortKey("minororder", "ascending", "integer");
		revisionFamily.sort();
		return revisionFamily;
	}

	
	
	/**
	 * Exposes the flag set in getRevisionFamily for the current request.
	 */
	@Override
	protected boolean isIRPC() {
		return isIRPC;
	}
	
	/**
	 * Returns the URL captured at the start of getRevisionFamily; it stays null until the first
	 * request sets it.
	 */
	@Override
	protected String getBaseURL() {
		return baseURL;
	}
	
}
