/*
 * Exposes two POST endpoints under /mibws that search for objects from a JSON body with a
 * query_string and return a JSON object holding status, results and report. mibquery authenticates
 * the caller and may switch the session to a profile and sandbox taken from request headers. It
 * then turns the query string into a list of object ids, either taken directly from a cid: string
 * or found through a query. It looks up type, name and title values for those ids and builds one
 * result item per id. mibquery2 first collects every module/branch pair into a temporary selector
 * list, then runs the same search with that list as the profile and deletes the list afterwards.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.enovia.lifecycle.caawebservices.CAAWebServicesUtil;
import com.lanvebex.lifecycle.services.LifecycleAttributes;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.lifecycle.utils.Pair;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.MqlUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonStructure;
import javax.json.JsonValue;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.QueryParamsBase;
import matrix.util.StringList;

@Path("/mibws")
public class MIBResource extends RestService {
	
    @POST
    @Path("/mibquery")
    @Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
    @Produces({ MediaType.APPLICATION_JSON, "application/ds-json"  })
	public Response mibQuery(@Context HttpServletRequest request, @Context HttpServletResponse response, String json) {
    	JsonObject result = Json.createObjectBuilder().build();

    	try {
    		// The whole request runs on this context, which is shut down only after the search has
    		// built its result.
    		matrix.db.Context context = getAuthenticatedContext(request, true);
    		context.setApplication("VPLM");
    		LifecycleServices.setContextLocaleFromRequest(context, request);
			// Both header values are logged when present and passed on to the search as the
			// profile and sandbox to switch to.
			String value = request.getHeader("DS-Session-Profile");
			if (value != null) System.out.println("@Path(\"mibws/mibquery\") header DS-Session-Profile: " + value);
			String sandboxValue = request.getHeader("DS-Sandbox"); 
			if (sandboxValue != null) System.out.println("@Path(\"mibws/mibquery\") header DS-Sandbox: " + sandboxValue);

    		JsonReader reader = Json.createReader(new StringReader(json));
    		JsonObject input = reader.readObject();
    		// The parsed body supplies query_string, and the 3DSpace URL is handed over with the
    		// headers.
    		result = mibQuery(context, CAAWebServicesUtil.get3DSpaceURL(context), input, value, sandboxValue);
    		context.shutdown();
    	}
    	catch (Exception exception) {
			System.out.println("MIBResource Exception " + exception.toString());
			exception.printStackTrace();
			// Any parsing, context or query failure is turned into an error response by
			// LifecycleServices instead of the OK body below.
			return LifecycleServices.getResponseFromException(exception);
    	}

		return Response.ok(result.toString(), MediaType.APPLICATION_JSON_TYPE).build();
    }

    @POST
    @Path("/mibquery2")
    @Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
    @Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response mibQuery2(@Context HttpServletRequest request, @Context HttpServletResponse response, String json) {
        JsonObject result = Json.createObjectBuilder().build();
        
    	try {
	    	matrix.db.Context context = getAuthenticatedContext(request, true);
    		context.setApplication("VPLM");
    		LifecycleServices.setContextLocaleFromRequest(context, request);
    		
    		JsonReader reader = Json.createReader(new StringReader(json));
    		JsonObject input = reader.readObject();
	        // No headers are read here, because the profile comes from the temporary selector list
	        // built inside mibQuery2.
	        result = mibQuery2(context, CAAWebServicesUtil.get3DSpaceURL(context), input);
	        context.shutdown();
    	}
    	catch (Exception exception) {
			System.out.println("MIBResource Exception " + exception.toString());
			exception.printStackTrace();
			return LifecycleServices.getResponseFromException(exception);
    	}

		return Response.ok(result.toString(), MediaType.APPLICATION_JSON_TYPE).build();
    }

    
    /**
     * Resolves query_string into ids, fetches display attributes for each id and returns status,
     * results and report; status is "success" only when at least one id was found.
     */
    public JsonObject mibQuery(matrix.db.Context context, String url, JsonObject input, String mibProfileValue, String sandboxValue) throws Exception {
        JsonObjectBuilder builder = Json.createObjectBuilder();

        String queryString = "";    
        String mibProfile = "";     

        // Without query_string the string stays empty, matches neither search branch below, and
        // the answer is a "failure" with no results.
        if (input.containsKey("query_string")) queryString = input.getString("query_string");


        // The profile switch has to happen before the search so the query below runs under it; a
        // null or empty profile leaves the context as authenticated.
        if (mibProfileValue != null && !mibProfileValue.isEmpty()) {
        	mibProfile = mibProfileValue;
            String user = context.getUser();
            try {
            	if (sandboxValue != null && !sandboxValue.isEmpty()) {
            		// The $1..$3 placeholders are bound from the array in order, so user, sandbox
            		// and profile values are not spliced into the command text.
            		MqlUtil.mqlCommand(context, "set context user $1 sandbox $2 profile $3", new String[] { user, sandboxValue, mibProfile });
            	}
            	else {
            		MqlUtil.mqlCommand(context, "set context user $1 profile $2", new String[] { user, mibProfile });            		
            	}
            } catch (Exception e) {
                e.printStackTrace();
                // The failure is rethrown so the endpoint turns it into an error response rather
                // than searching under the wrong profile.
                throw e;
            }
        }

        // The context dump is only logged, for example to confirm that the profile switch took
        // effect.
        String contextDump = MqlUtil.mqlCommand(context, "print context");
        System.out.println("MIBResource print context : "+contextDump);
        
        // decorated ids are always used
        System.out.println("MIBResource withDecoratedId : true (only possible value)");

        String objectId = "";
        int findObjects = 0;
        StringList objectIds = new StringList();
        // A cid: string is used as the only id, with no lookup; for example, "cid:ABC" gives
        // objectIds ["cid:ABC"] and findObjects 1.
        if (queryString != null && queryString.startsWith("cid:")) {
	        objectId = queryString;
	        findObjects++;
	        objectIds.add(objectId);
            System.out.println("MIBResource query for id: "+objectId);
        }
        else if (queryString != null && !queryString.isEmpty()) {
	        StringList selects = new StringList();
	        selects.add("contenturl");
	        selects.add("branch");
	        selects.add("branch.uuid");
	        selects.add("physicalid");

	        // Any type and any name are matched in the MIB query scope, with the revision set to
	        // "SCOPE:MIB"; the where expression set below narrows the result.
	        Query q = new Query();
	        q.setExpandType(false);
	        q.setBusinessObjectName("*");
	        q.setQueryScope(QueryParamsBase.QueryScope.MIB);
	        q.setBusinessObjectRevision("SCOPE:MIB");
	        q.setBusinessObjectType("*");
	        // a 32 character upper case id is looked up by content url, anything else by name
	        boolean isUUID = Pattern.compile("^[A-Z0-9]{32}$").matcher(queryString).find();
	        if (!isUUID) {
		        // Each single quote, double quote or backslash becomes ?, so the text cannot end
		        // the quoted literal in the where clause; for example, O'Neil becomes the pattern
		        // '*O?Neil*'.
		        String namePattern = queryString.replaceAll("['\"\\\\]", "?");
		        // The pattern, wrapped in *, is matched against the V_Name attribute, the Title
		        // attribute or the object name, and a hit on any one of them is enough.
		        q.setWhereExpression("attribute[PLMEntity.V_Name].value ~~ '*"+namePattern+"*' OR attribute[Title].value ~~ '*"+namePattern+"*' OR name ~~ '*"+namePattern+"*'");
	        }
	        else {
			    // The cid: prefix is added back because the stored content url carries it.
			    q.setWhereExpression("contenturl == 'cid:"+queryString+"'");
	        }
            System.out.println("MIBResource query pattern: "+queryString);

            // Each row brings back the four selects listed above, which are used to build the id.
            QueryIterator iter = q.getIterator(context, selects, (short) 1024);
            while (iter.hasNext()) {
                BusinessObjectWithSelect busWithSelect = (BusinessObjectWithSelect) iter.next();
                String contentURL = busWithSelect.getSelectData("contenturl");
                String branch = busWithSelect.getSelectData("branch");
                String branchID = busWithSelect.getSelectData("branch.uuid");
                String physicalID = busWithSelect.getSelectData("physicalid");
                boolean validObject = false;
                // The id is chosen by priority: contenturl/branch.uuid, then contenturl/branch,
                // then physicalid; for example, contenturl "cid:X" with branch.uuid "B1" gives
                // "cid:X/B1". A row with none of these is skipped.
                if (!validObject && (contentURL!=null && !contentURL.isEmpty()) && (branchID!=null && !branchID.isEmpty())) {
                	objectId = contentURL +"/"+branchID;
                	validObject = true;
                }
                if (!validObject && (contentURL!=null && !contentURL.isEmpty()) && (branch!=null && !branch.isEmpty())) {
                	objectId = contentURL + "/" + branch;
                	validObject = true;
                }
                if (!validObject && (physicalID!=null && !physicalID.isEmpty())) {
                	objectId = physicalID;
                	validObject = true;
                }
                if (validObject) {
                	objectIds.add(objectId);
                	findObjects++;
                }
            }
            // The iterator and the query are closed only after every row has been read.
            iter.close();
            q.close(context);
        }
        System.out.println("MIBResource findObjects: "+findObjects);
        
        Set sandboxIds = new HashSet();
        
        // These six selects are the only values read back into each result item below.
        StringList selects = new StringList();
        if (!selects.contains("type")) selects.add("type");
        if (!selects.contains("displayType")) selects.add("displayType");
        if (!selects.contains("name")) selects.add("name");
        if (!selects.contains("attribute[PLMEntity.V_Name]")) selects.add("attribute[PLMEntity.V_Name]");
        if (!selects.contains("attribute[Title]")) selects.add("attribute[Title]");
        if (!selects.contains("Title")) selects.add("Title");
        
        // The map is keyed by the same id strings as objectIds, and an id with no entry gets an
        // item with only its objectId.
        Map<String,List<Pair<String,String>>> objectAttributes = LifecycleAttributes.getAttributes(context, objectIds, selects);

        JsonArrayBuilder searchResultItems = Json.createArrayBuilder();
        JsonArrayBuilder perfData = Json.createArrayBuilder();
        
        String status = "failure";
        // Each id, in the order it was found, gives exactly one result item, even when no
        // attributes came back for it.
        for (Iterator<String> oidIter = objectIds.iterator();oidIter.hasNext();) {
        	String resultId = oidIter.next();
        	JsonObjectBuilder searchResultItem = Json.createObjectBuilder();
        	searchResultItem.add("objectId", resultId);
        	List<Pair<String,String>> attributes = objectAttributes.get(resultId);
        	if (attributes != null) {
        		String objectType = "";
        		String displayType = "";
        		String title = "";
        		String title2 = "";
        		String name = "";
        		String plainName = "";
        		// When a key appears twice in the list, the later value overwrites the earlier
        		// one.
        		for (Pair<String,String> attribute : attributes) {
        			if (attribute.first.equals("type")) objectType = attribute.second;
        			if (attribute.first.equals("displayType")) displayType = attribute.second;
        			if (attribute.first.equals("name")) plainName = attribute.second;
        			if (attribute.first.equals("attribute[PLMEntity.V_Name]")) name = attribute.second;
        			if (attribute.first.equals("Title")) title = attribute.second;
        			if (attribute.first.equals("attribute[Title]")) title2 = attribute.second;
        		}
	        	searchResultItem.add("objectType", objectType);
	        	searchResultItem.add("displayType", displayType);
	        	// displayName is taken from Title, then attribute[Title], then V_Name, then the
	        	// plain name, and is left out when all four are empty.
	        	if (!title.isEmpty()) searchResultItem.add("displayName", title);
	        	else if (!title2.isEmpty()) searchResultItem.add("displayName", title2);
	        	else if (!name.isEmpty()) searchResultItem.add("displayName", name);
	        	else if (!plainName.isEmpty()) searchResultItem.add("displayName", plainName);
	        	if (sandboxIds.contains(resultId)) {
	        		searchResultItem.add("sandbox", true);
	        	}
        	}
        	searchResultItems.add(searchResultItem);
        }
        
        JsonArray searchResultArray = searchResultItems.build();
        // The item count equals the number of ids, so any found id counts as success even if its
        // attributes are missing.
        if (searchResultArray.size()>0) status = "success";

        builder.add("status", status);
        
        builder.add("results", searchResultArray);

        builder.add("report", perfData);
        
        return builder.build();
    }
    
    
    /**
     * Limits the search to every known module/branch pair by passing a temporary selector list as
     * the profile. A cid: query skips this and goes straight to mibQuery.
     */
    public JsonObject mibQuery2(matrix.db.Context context, String url, JsonObject input) throws Exception {
        JsonObjectBuilder builder = Json.createObjectBuilder();

        String queryString = "";    

        if (input.containsKey("query_string")) queryString = input.getString("query_string");

        if (queryString != null && queryString.startsWith("cid:")) {
        	// Null profile and sandbox mean mibQuery makes no context switch for a direct id.
        	return mibQuery(context, url, input, null, null);
        }
        
        // The module listing runs under the pushed context, which is popped on both the success
        // path and the failure path below.
        ContextUtil.pushContext(context);

        StringList selectorLists = new StringList();
        
        try {
        	String moduleCommand = "list module select name branch dump json";
        	
	        String moduleResult = MqlUtil.mqlCommand(context, true, moduleCommand, true);
	        // Empty output is replaced with "[]" so the JSON reader gets a valid empty array
	        // instead of failing.
	        if (moduleResult.isEmpty()) moduleResult = "[]";

	        JsonReader reader = Json.createReader(new StringReader(moduleResult));
	        JsonStructure jsonStructure = reader.read();
        	reader.close();
            JsonArray moduleResults = Json.createArrayBuilder().build();
        	// A single object is wrapped into a one-element array, while any other JSON type
        	// leaves the list empty.
        	if (jsonStructure.getValueType() == JsonValue.ValueType.ARRAY) {
        		moduleResults = (JsonArray) jsonStructure; 
        	}
        	else if (jsonStructure.getValueType() == JsonValue.ValueType.OBJECT) {
        		JsonObject singleResult = (JsonObject) jsonStructure;
        		JsonArrayBuilder singleBuilder = Json.createArrayBuilder();
        		singleBuilder.add(singleResult);
        		moduleResults = singleBuilder.build();
        	}
        	
	        for (int idx=0; idx<moduleResults.size(); idx++) {
	        	JsonObject jsonObject = moduleResults.getJsonObject(idx);
	        	// Entries without selectdata, name or branch add no selector.
	        	if (jsonObject.containsKey("selectdata")) {
	        		JsonObject selectData = jsonObject.getJsonObject("selectdata");
	        		if (selectData.containsKey("name") && selectData.containsKey("branch")) {
	        			String moduleName = selectData.getString("name");
	        			List<String> moduleBranches = new ArrayList();
	        			// branch may be a single string or an array; for example, name "M1" with
	        			// branch ["A","B"] yields the selectors "M1/A" and "M1/B".
	        			if (selectData.get("branch").getValueType()==JsonValue.ValueType.STRING) {
	        				moduleBranches.add(selectData.getString("branch"));
	        			}
	        			else {
	        				JsonArray branchArray = selectData.getJsonArray("branch");
	        				for (int i = 0; i < branchArray.size(); i++) {
	        					moduleBranches.add(branchArray.getString(i));
	        				}
	        			}
	        			for (String moduleBranch : moduleBranches) {
	        				selectorLists.add(moduleName+"/"+moduleBranch);
	        			}
	        		}
	        	}
	        }
        }
        catch (Exception e) {
            e.printStackTrace();
            // The context is popped before rethrowing so the push is undone even when the listing
            // fails.
            ContextUtil.popContext(context);
    		throw e;
        }

        ContextUtil.popContext(context);

        // With no module/branch pairs, a "failure" answer is returned at once and no selector list
        // is created.
        if (selectorLists.size()==0) {
	        String status = "failure";
	        builder.add("status", status);        
	        JsonArrayBuilder emptyResults = Json.createArrayBuilder();
	        builder.add("results", emptyResults);
	        JsonArrayBuilder perfData = Json.createArrayBuilder();
	        builder.add("report", perfData);
	        return builder.build();        	
        }
        
        // create a temporary selector list with a random name component
        String user = context.getUser();
        // A random UUID of 36 characters loses its four hyphens, leaving 32 uppercase hex digits,
        // which keeps the list name unique for each call.
        String cuid = UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();
        String selectorListName = user+"-tmpselectorlist-query2-"+cuid;

        // The list is created with the property "temporary" before any selector is added to it.
        MqlUtil.mqlCommand(context, "add selectorlist $1 property $2", new String[] { selectorListName, "temporary" });
        for (Iterator iter = selectorLists.iterator(); iter.hasNext();) {
        	String selectorElement = (String) iter.next();
            // Each module/branch string is added to the list as one selector element.
            MqlUtil.mqlCommand(context, "modify selectorlist $1 add element selector $2", new String[] { selectorListName, selectorElement });
        }
                
        // mibQuery sees "selectorlist:<name>" as the profile and runs "set context user ...
        // profile ..." with it, with no sandbox.
        JsonObject resultObjects = mibQuery(context, url, input, "selectorlist:"+selectorListName, null);
        
        // The temporary list is deleted once the search has returned its result.
        MqlUtil.mqlCommand(context, "delete selectorlist $1", new String[] { selectorListName });        

        return resultObjects;
    }
    
}
