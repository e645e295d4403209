/*
 * Serves revision-family data for a business object over REST, looked up by physical id. Each
 * endpoint opens a Matrix context from the request, records the client-side base URL in a field,
 * builds JSON through getRevisionFamilyData or getJsonData, and closes the context in a finally
 * block. getJsonData chooses a family lookup from the object's kind: a PLMEntity goes through
 * getIRPCMajorRevisionsFamilyV2, and any other object through getERMinorRevisionsFamily. It then
 * turns each family member into attribute JSON with getAttributeListJSON. Every error is reported
 * either as a JSON error entry or as a 500 response.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.lifecycle.services.NLSHelper;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;
import com.matrixone.servlet.Framework;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import matrix.db.BusinessObject;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;
import matrix.util.StringList;

@Path("/revision")
public class RevisionFamily extends AttributesHelper {


	/**
	 * Holds the client-side URL of the request being served; each endpoint assigns it before
	 * building any data, and getBaseURL returns it.
	 */
	private String baseURL;

	/**
	 * Returns one family as {"data":[...]} with no-cache headers. An object that is missing or
	 * unreadable still gets a 200 response, because getRevisionFamilyData turns that case into a
	 * status/errorMessage body instead of throwing.
	 */
	@GET
	@Path("/family")
	public Response getRevisionFamily(@Context HttpServletRequest request, @Context HttpServletResponse response, @QueryParam("physicalid") String physicalid) {

		Response results = null;
		matrix.db.Context ctx = null;
		JSONObject jsonRes = new JSONObject();
		
		try {
			ctx = getMatrixContext(request);
		} catch (Exception e) {
			Response.ResponseBuilder builder = Response.serverError().entity("{\"status\":\"error\", \"message\":\"" + e.getMessage() + "\"}");
			builder.header("Cache-Control", "max-age=0, no-cache, no-store, must-revalidate");
			builder.header("Pragma", "no-cache");
			builder.expires(new Date(0));
			return builder.build();
		}

		try {
			baseURL = Framework.getFullClientSideURL(request, response, "");
			// Single mode and PRO mode are both true here, so a PLMEntity member also gets its own
			// revisions listed under "minors".
			jsonRes = getRevisionFamilyData(ctx, physicalid, true, true);
			
		} catch (Exception e) {
			Response.ResponseBuilder builder = Response.serverError().entity("{\"status\":\"error\", \"message\":\"" + e.getMessage() + "\"}");
			builder.header("Cache-Control", "max-age=0, no-cache, no-store, must-revalidate");
			builder.header("Pragma", "no-cache");
			builder.expires(new Date(0));
			results = builder.build();
		} finally {
			// ctx cannot be null here, since a failed getMatrixContext has already returned.
			ctx.close();
		}
		// results is still null only when no exception was caught, so the success body is built
		// only then.
		if (null == results) {
			Response.ResponseBuilder builder = Response.ok(jsonRes.toString());
			builder.header("Cache-Control", "max-age=0, no-cache, no-store, must-revalidate");
			builder.header("Pragma", "no-cache");
			builder.expires(new Date(0));
			results = builder.build();
		}
		return results;
	}

	/**
	 * Returns either {"data": array} or {"status":"Error","errorMessage": localized
	 * "family.error.notFound"}. Any exception, including one from getJsonData, is caught and
	 * turned into that same error shape, so callers tell the two outcomes apart by the keys.
	 */
	private JSONObject getRevisionFamilyData(matrix.db.Context ctx, String physicalid, boolean isSingleMode, boolean isPROMode) throws Exception {
        
		JSONObject jsonFamily = new JSONObject();
		String vID = null;
		BusinessObject busObj;
		DomainObject domObj = null;
		boolean doesExist;
		boolean isIRPC = false;
		
		try {
			busObj = new BusinessObject(physicalid);

			// The object must exist and pass checkAccess with access code 0; otherwise vID stays
			// null and the error branch runs.
			doesExist = null != busObj && busObj.exists(ctx) && busObj.checkAccess(ctx, (short) 0);

			if(doesExist) {
				domObj = new DomainObject(busObj);
				if(null != domObj) {
					vID = domObj.getInfo(ctx, "versionid");						
					// This kind test picks the branch in getJsonData: a PLMEntity goes through the
					// IRPC lookup, and anything else goes through the version-id search.
					isIRPC = domObj.isKindOf(ctx, "PLMEntity");
				}
			}

			if(vID != null) {
				jsonFamily.put("data",getJsonData(ctx, vID, domObj, isIRPC, isSingleMode, isPROMode));
			}				
			else
			{
				jsonFamily.put("status", "Error");
				jsonFamily.put("errorMessage", NLSHelper.getNLSStringS("family.error.notFound", ctx));
			}

		} catch (Exception anyException) {
			jsonFamily.put("status", "Error");
			jsonFamily.put("errorMessage", NLSHelper.getNLSStringS("family.error.notFound", ctx));
		}
		return jsonFamily;
	}

	/**
	 * Expects a body like {"data":["pid1","pid2"]}. Each id produces either {physicalid, data} in
	 * "results" or {physicalid, errorMessage} in "report". Status becomes "failure" if any id
	 * fails, and a body without "data" yields only {"status":"success"}.
	 */
	@POST
	@Path("/families")
	@Consumes({MediaType.APPLICATION_JSON, "application/ds-json"})
	@Produces({MediaType.APPLICATION_JSON, "application/ds-json"})
	public Response getRevisionFamilies(@Context HttpServletRequest request, 
			@Context HttpServletResponse response,
            String inStrJson) {

		long iStartTime = System.currentTimeMillis();
		Response results = null;
		matrix.db.Context ctx = null;
		JSONObject jsonRes = new JSONObject();
	    JSONArray jsonResultsArray = new JSONArray();
	    JSONArray jsonErrorArray = new JSONArray();
		String status = "success";
		
		try {
			ctx = getMatrixContext(request);
		} catch (Exception e) {
			Response.ResponseBuilder builder = Response.serverError().entity("{\"status\":\"error\", \"message\":\"" + e.getMessage() + "\"}");
			builder.header("Cache-Control", "max-age=0, no-cache, no-store, must-revalidate");
			builder.header("Pragma", "no-cache");
			builder.expires(new Date(0));
			return builder.build();
		}

		try {
			baseURL = Framework.getFullClientSideURL(request, response, "");
			JSONObject jsonIn = new JSONObject(inStrJson);
	        String strPid;

	        if (jsonIn != null && jsonIn.contains("data") ) {
	        	JSONArray jsonArray = jsonIn.getJSONArray("data");
				int size = jsonArray.length();
	            for (int i = 0; i < size; i++) {
	            	JSONObject jsonFamilyErrorObject = new JSONObject();
	                strPid = jsonArray.getString(i);
	                // A null entry is echoed back as an empty physicalid, so every report entry
	                // has the key.
	                if(null == strPid)
	                {
	                	jsonFamilyErrorObject.put("physicalid", "");
	                }
	                else
	                {
	                	jsonFamilyErrorObject.put("physicalid", strPid);
	                }
	                
	                // Blank or null ids skip the lookup and go straight to the report. Single mode
	                // and PRO mode are false here, so PLMEntity members carry no nested minors.
	                if(null != strPid && !strPid.trim().isEmpty())
	                {
		                JSONObject jsonFamily = getRevisionFamilyData(ctx, strPid, false, false);
		                
		                // Only both error keys count as a failure; a result with neither "data"
		                // nor the error keys is reported as not found in the else branch.
		                if(jsonFamily.contains("status") && jsonFamily.contains("errorMessage"))
		                {
		                	jsonFamilyErrorObject.put("errorMessage", jsonFamily.getString("errorMessage"));
		                	jsonErrorArray.put(jsonFamilyErrorObject);
		                	status = "failure";
		                }
		                else if(jsonFamily.contains("data")) {
		                    jsonFamilyErrorObject.put("data", jsonFamily.getJSONArray("data"));
		                    jsonResultsArray.put(jsonFamilyErrorObject);
		                } 
		                else 
		                {
		                	status = "failure";
		                	jsonFamilyErrorObject.put("errorMessage", NLSHelper.getNLSStringS("family.error.notFound", ctx));
		                	jsonErrorArray.put(jsonFamilyErrorObject);
		                }
	                }
	                else
	                {
	                	status = "failure";
	                	jsonFamilyErrorObject.put("errorMessage", NLSHelper.getNLSStringS("family.error.notFound", ctx));
	                	jsonErrorArray.put(jsonFamilyErrorObject);
	                }
	            }
	            jsonRes.put("status", status);
	            jsonRes.put("results", jsonResultsArray);
	            jsonRes.put("report", jsonErrorArray);
	        }
	        // This line makes sure status is present even when the body had no "data" array.
	        jsonRes.put("status", status);

		} catch (Exception anyException) {
			Response.ResponseBuilder builder = Response.serverError().entity("{\"status\":\"error\", \"message\":\"" + anyException.getMessage() + "\"}");
			builder.header("Cache-Control", "max-age=0, no-cache, no-store, must-revalidate");
			builder.header("Pragma", "no-cache");
			builder.expires(new Date(0));
			results = builder.build();
		} finally {
			ctx.close();
		}
		long iEndTime = System.currentTimeMillis();
		System.out.println("Families elapsed (ms)" + (iEndTime - iStartTime));
		if (null == results) {
			// Unlike the GET endpoints, the success response sets the JSON media type explicitly
			// and adds no cache headers.
			results = Response.ok(jsonRes.toString(), MediaType.APPLICATION_JSON_TYPE).build();
		}
		return results;
	}

	// Prepare json response
	private JSONArray getJsonData(matrix.db.Context ctx, String vID,DomainObject domObj, boolean isIRPC, boolean isSingleMode, boolean isPROMode) throws Exception {

		// Builds one attribute object per family member. In the non-IRPC case, each object also
		// gets "minors" listing the members processed so far.
		JSONArray jsondata = new JSONArray();
		JSONObject attrlist = null;
		JSONArray minorsArr = null;

		try {
			// From VERSIONID get major revisions in case of IRPC, or minor revisions otherwise
			MapList minorRevisionsLatestList = null;
			if(isIRPC)
			{
				minorRevisionsLatestList = getIRPCMajorRevisionsFamilyV2(ctx, domObj);
			}
			else
			{
				// The attribute comes back as text, and Boolean.valueOf treats anything other than
				// "true" (ignoring case), including null, as false.
				if(Boolean.valueOf(domObj.getInfo(ctx,"attribute[Is Version Object]"))) {
					//convert iteration to versionId
					minorRevisionsLatestList = getERMinorRevisionsFamily(ctx, getRevisionVersionIdFromIteration(ctx, domObj), domObj);
				}
				else
				{
					minorRevisionsLatestList = getERMinorRevisionsFamily(ctx, vID, domObj);
				}
			}
			

			// For Each major revision, build json container for major revision
			Iterator itr = minorRevisionsLatestList.iterator();
			// minorsArr is created once for the whole loop. It stays empty for a PLMEntity when
			// single mode is off, so no "minors" key is added in that case.
			minorsArr = new JSONArray();
			while (itr.hasNext()) {
				HashMap majorrev = (HashMap) itr.next();
				String strPID = (String)majorrev.get("physicalid");
				// domObj is rebound to the current member, so getMinorRevisionsJsonData lists that
				// member's revisions rather than those of the requested object.
				domObj = new DomainObject(strPID);
				long iStartTime = System.currentTimeMillis();
				attrlist = getAttributeListJSON(ctx,majorrev,strPID,domObj,isIRPC, isPROMode);
				long iEndTime = System.currentTimeMillis();
				System.out.println("Attr JSON build elapsed (ms)" + (iEndTime - iStartTime));
				
				if(isIRPC && isSingleMode){
					//getting minors per particular iteration
					long iStartTimeM = System.currentTimeMillis();
					// minors 
					minorsArr = getMinorRevisionsJsonData(ctx, domObj, isIRPC, isPROMode);
					long iEndTimeM = System.currentTimeMillis();
					System.out.println("Minors elapsed (ms)" + (iEndTimeM - iStartTimeM));
				}
				else if(!isIRPC)
				{
					// minors accumulate across the whole family
					JSONObject minorObj = new JSONObject(attrlist.toString());
					// The copy is made through toString before "minors" is put on attrlist, so the
					// copy holds no minors of its own. For members with minororder 0, 1 and 2, the
					// third member's array then holds three flat copies.
					minorsArr.put(minorObj);
				}
				if(minorsArr.length() > 0)
				{
					attrlist.put("minors", minorsArr);
				}
				jsondata.put(attrlist);
			}

		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
		return jsondata;
	}
	
	/**
	 * Follows VersionOf one level in the from direction (getTo false, getFrom true, limit 0) and
	 * takes the versionid of the first connected object. It returns null when nothing is
	 * connected.
	 */
	private String getRevisionVersionIdFromIteration(matrix.db.Context ctx, DomainObject domObj) throws Exception
	{
		String strRevisionVersionId = null;
		short recurse = 1;
		StringList busSelects = new StringList();
		busSelects.add("versionid");
		MapList objList = domObj.getRelatedObjects(ctx,
				"VersionOf",
				"*",
				busSelects, 
				DomainConstants.EMPTY_STRINGLIST,
				false,
				true,
				recurse,
				"",
				"",
				0);
		Iterator itr = objList.iterator();
		
		if(itr.hasNext()) {
			Hashtable data = (Hashtable) itr.next();
    		strRevisionVersionId = (String)data.get("versionid");    		
    	}
		
		return strRevisionVersionId;
	}
	
	// Prepare minor revisions json
	private JSONArray getMinorRevisionsJsonData(matrix.db.Context ctx, DomainObject domObj, boolean isIRPC, boolean isPROMode) throws Exception {

		JSONArray minorrevjson = new JSONArray();
		JSONObject attrlistminor = null;
		String strPID = null;

		// Asks for the revisions of domObj using the same select list the IRPC flag chooses; an
		// empty list produces an empty array.
		MapList minorRevLst = domObj.getRevisionsInfo(ctx, getRevisionsSelectClause(isIRPC), new StringList());
		if(minorRevLst.size() > 0 ) {
			Iterator itrminor = minorRevLst.iterator();
			while (itrminor.hasNext()) {					
				HashMap minorlst = (HashMap) itrminor.next();
				strPID = (String)minorlst.get("physicalid");
				attrlistminor = getAttributeListJSON(ctx,minorlst,strPID,domObj,isIRPC, isPROMode);
				minorrevjson.put(attrlistminor);
			}
		}
		return minorrevjson;
	}
	// Find the objects sharing the version id, sorted by minor order
	private MapList getERMinorRevisionsFamily(matrix.db.Context ctx, String vID, DomainObject domObj) throws Exception {
    
    // The where clause matches every object of domObj's type and vault whose versionid equals vID.
    String whereExp = "versionid" + "==" + vID;
	StringList selectBus = getRevisionsSelectClause(false);
	MapList relatedObjectList = DomainObject.findObjects(ctx, domObj.getTypeName(), domObj.getVault(ctx), whereExp, selectBus);
	// The sort is numeric, so minororder values 2, 10 and 1 come out as 1, 2, 10 rather than in
	// string order.
	relatedObjectList.addSortKey("minororder", "ascending", "integer");
	relatedObjectList.sort();
    return relatedObjectList;
}
	/**
	 * Returns the URL most recently assigned by one of the endpoints.
	 */
	@Override
	protected String getBaseURL() {
	    return baseURL;
	}

	
	/**
	 * Builds the same single-mode family as /family and then adds 3D-shape and assembly
	 * information to each member through one MQL query per member.
	 */
	@GET
	@Path("/versionFamilyData")
	public Response getVersionData(@Context HttpServletRequest request, @Context HttpServletResponse response,
			@QueryParam("physicalid") String physicalid) {

		Response results = null;
		matrix.db.Context ctx = null;
		String strCommandRes = "";
		JSONObject jsonRes = new JSONObject();
		JSONArray familyData = new JSONArray();
		
		try {
			ctx = getMatrixContext(request);
		} catch (Exception e) {
			Response.ResponseBuilder builder = Response.serverError().entity("{\"status\":\"error\", \"message\":\"" + e.getMessage() + "\"}");
			builder.header("Cache-Control", "max-age=0, no-cache, no-store, must-revalidate");
			builder.header("Pragma", "no-cache");
			builder.expires(new Date(0));
			return builder.build();
		}

		try {
			baseURL = Framework.getFullClientSideURL(request, response, "");
			BusinessObject busObj = new BusinessObject(physicalid);
			String vID = null;
			DomainObject domObj = null;
			boolean isIRPC = false;
			boolean doesExist = null != busObj && busObj.exists(ctx) && busObj.checkAccess(ctx, (short) 0);

			if(doesExist) {
				domObj = new DomainObject(busObj);
				// Existence and access are checked a second time on the DomainObject before the
				// version id is read.
				doesExist = null != domObj && domObj.exists(ctx) && domObj.checkAccess(ctx, (short) 0);
				if(doesExist) {
					vID = domObj.getInfo(ctx, "versionid");
					isIRPC = domObj.isKindOf(ctx, "PLMEntity");
				}
			}

			if(vID != null) {
				familyData = getJsonData(ctx, vID, domObj, isIRPC, true, true);
				for (int i = 0; i < familyData.length(); i++) {

					JSONObject issueObj = familyData.getJSONObject(i);
					String strId = issueObj.getString("id");

					MQLCommand mqlCommand= new MQLCommand();
					mqlCommand.open(ctx);

					// The $n placeholders are filled from strArgs in order. With dump "|", the
					// output is the selected values joined by pipes.
					String strCmdMQL = new String("print bus $1 select $2 $3 $4 dump $5");
					String strArgs[] = {strId, "from[VPMRepInstance]", "from[VPMRepInstance].to.modified", "from[VPMInstance]", "|"};

					// On failure the command is closed and its error text is thrown, which makes
					// the whole request a 500.
					if(false == mqlCommand.executeCommand(ctx, strCmdMQL, strArgs)) {
						mqlCommand.close(ctx);
						throw new MatrixException(mqlCommand.getError().trim());			
					}

					mqlCommand.close(ctx);
					strCommandRes = mqlCommand.getResult().trim();

					if(strCommandRes.length() > 0) {
						// For output "True|2024-01-05 10:00:00|False", fields 0 to 2 are the rep
						// flag, the rep's modified date and the assembly flag. For "False|True",
						// the date field is absent and the assembly flag moves to index 1.
						String listRes[] = strCommandRes.split("\\|");
						int length = listRes.length;

						Boolean hasRTVRep = false;
						String modified3DShape = null;
						Boolean isAssembly = false;

						if(length >= 1) {
							hasRTVRep = listRes[0].equalsIgnoreCase("True");
							if(hasRTVRep) {
								// The date is converted with dbDateToUTC before it is stored as
								// modified3DShape. The key is set only when a rep instance was
								// found.
								modified3DShape = dbDateToUTC(ctx, listRes[1]);
								isAssembly = listRes[2].equalsIgnoreCase("True");
							}
							else {
								isAssembly = listRes[1].equalsIgnoreCase("True");
							}
						}
						if(modified3DShape != null) {
							issueObj.put("modified3DShape", modified3DShape);
						}						
						// isAssembly is written for every member whose command output is
						// non-empty, and it defaults to false.
						issueObj.put("isAssembly", isAssembly);
					}
				}

				jsonRes.put("data", familyData);				
			}
			else
			{
				// Reached when the object is missing, unreadable, or has no version id. The
				// response is still a 200 with this error body.
				jsonRes.put("status", "Error");
				jsonRes.put("errorMessage", NLSHelper.getNLSStringS("family.error.notFound", ctx));
			}

		} catch(Exception anyExcep) {

			Response.ResponseBuilder builder = Response.serverError().entity("{\"status\":\"error\", \"message\":\"" + anyExcep.getMessage() + "\"}");
			builder.header("Cache-Control", "max-age=0, no-cache, no-store, must-revalidate");
			builder.header("Pragma", "no-cache");
			builder.expires(new Date(0));
			results = builder.build();

		} finally {
			ctx.close();
		}
		if (null == results) {
			Response.ResponseBuilder builder = Response.ok(jsonRes.toString());
			builder.header("Cache-Control", "max-age=0, no-cache, no-store, must-revalidate");
			builder.header("Pragma", "no-cache");
			builder.expires(new Date(0));
			results = builder.build();
		}
		return results;
	}	
}
