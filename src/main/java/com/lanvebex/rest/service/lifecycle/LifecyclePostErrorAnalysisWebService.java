/*
 * Serves a POST endpoint that, for one object physical id and a list of completion types, gathers
 * diagnostic data about that object and returns it as JSON. doPostErrorAnalysis authenticates and
 * reads the body, then doInitData drives the work. doCompletion runs lifecycle preprocessing per
 * completion type to find the ids each adds, doExpandUserAgent lists relationship physical ids one
 * level out from the object, and doGetAttributesUserAgent reads one flat map of select values per
 * collected id. doBuildResponse then nests those maps into JSON, and server-wide counts plus a CSE
 * flag from static helpers are appended last. Each helper that runs MQL clears client tasks,
 * starts a transaction if none is active, and pops in finally the context it pushed.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.lifecycle.itf.CompletionData;
import com.lanvebex.lifecycle.itf.CompletionObject;
import com.lanvebex.lifecycle.itf.LifecycleExtensionServices;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Combined with the method path, the endpoint answers at /analysis/postErrorAnalysis relative to
 * wherever this resource is mounted.
 */
@Path("/analysis")

public class LifecyclePostErrorAnalysisWebService extends RestService {
	/**
	 * Used only by the outer catch of doPostErrorAnalysis, which sees nothing but failures from
	 * getAuthenticatedContext, since the inner catch takes all later exceptions.
	 */
	private final XLogger	_logger 								= XLoggerFactory.getXLogger(this.getClass().getName());

	private static final 	String	DATA 							= "data";
	private static final 	String	DEFAULT 						= "default";
	private static final 	String	FAILURE 						= "failure";
	private static final 	String	OBJECTS 						= "objects";
	private static final 	String	OPTIONS 						= "options";
	private static final 	String	PHYSICAL_ID 					= "physicalid";
	private static final 	String	OBJECT_PHYSICALID 				= "objectphysicalid";
	private static final 	String	REPORT 							= "report";
	private static final 	String	RESULTS	 						= "results";
	private static final 	String	STATUS 							= "status";
	private static final 	String	SUCCESS 						= "success";

	/**
	 * Select expressions read for every id found as a business object; each entry has a response
	 * name in respAttrMap, which doBuildAttrJsonResponseForId relies on when renaming keys.
	 */
	private static final List<String> selectables =Arrays.asList(PHYSICAL_ID, "type", "owner","organization", "project", "reserved", "reservedby",
            "attribute[PLM_ExternalID]", "ownership", "ownership.access","revision","current","locked","locker","attribute[RepoPrivilege]");

	/**
	 * Passed positionally as $2 to $10 of the print connection command, so this list must keep
	 * exactly nine entries unless that command string changes too.
	 */
	private static final List<String> selectables_rel =Arrays.asList(PHYSICAL_ID, "type", "owner","organization", "project", "reserved", "reservedby",
            "attribute[PLM_ExternalID]","attribute[RepoPrivilege]");

	/**
	 * Renames each select expression to its JSON field, for example attribute[PLM_ExternalID]
	 * becomes objectexternalid; a key missing here would hand a null name to
	 * JsonObjectBuilder.add, which rejects it.
	 */
	private static final HashMap<String, String> respAttrMap = new HashMap<String, String>(){
		{
			put(PHYSICAL_ID,"objectphysicalid");
			put("type","objecttype");
			put("owner","objectowner");
			put("organization","objectorganization");
			put("project","objectProject");
			put("reserved","objectreserved");
			put("reservedby","objectreservedby");
			put("attribute[RepoPrivilege]", "objectRepoPrivilage");
			put("attribute[PLM_ExternalID]","objectexternalid");
			put("ownership","objectownership");
			put("ownership.access","objectownershipaccess");
			put("revision","objectrevision");
			put("current","objectcurrent");
			put("locked","objectlocked");
			put("locker","objectlocker");
		}
	};


	protected static final 	String	_DEFAULT 						= "_default";
	protected static final 	String	_NOPREPROCESS 					= "_nopreprocess";
	protected static final 	String	TYPE 							= "type";
	protected static final 	String	PHYSICALID 						= "physicalid";
	protected static final 	String	PHYSICALID_PLURAL 				= "physicalids";
	protected static final 	String	ERROR 							= "error";
	protected static final 	String	DOPREPROCESSING 				= "doPreprocessing";

	public static final String NLS_CATALOG = "emxENOLifecycleServicesStringResource";
	public static final String STRUCTURE_STRATEGIES = "emxENOServicesIncludeStructureStrategies";
	private static final String RESULT = "result";

	static SimpleDateFormat formatter = new SimpleDateFormat ("yyyy/MM/dd@HH:mm:ss:z");
	static String deletedBehaviorObjectPID = "";

	/**
	 * Sets the application and locale on the context and connects it if needed.
	 */
	private void setContextForDelete(Context context, HttpServletRequest httpServletRequest) throws Exception {
		context.setApplication("VPLM");
		LifecycleServices.setContextLocaleFromRequest(context,httpServletRequest);
		// Connects only when the context is not yet connected, so an already open session is
		// reused.
		if(!context.isConnected())
			context.connect();
	}


    /**
     * Expects a body whose data member holds objectphysicalid and a completions array, and replies
     * 200 with {status, results}. Failures after authentication give 400 with the exception
     * message, authentication failures go through LifecycleServices.getResponseFromException, and
     * a null result from doInitData gives a bare 400.
     */
    @POST
    @Path("/postErrorAnalysis")
    @Consumes ({"application/json", "application/ds-json"})
    @Produces ({"application/json", "application/ds-json"})
    public Response doPostErrorAnalysis(@jakarta.ws.rs.core.Context HttpServletRequest httpServletRequest) {
    	JsonObjectBuilder results 	= Json.createObjectBuilder();
    	Response res 				= null;

    	try {
			Context original = getAuthenticatedContext(httpServletRequest,true);
			try {

				setContextForDelete(original, httpServletRequest);

				ServletInputStream is = httpServletRequest.getInputStream();
				JsonObject jsonIn = Json.createReader(is).readObject();
				// The data member is serialized and parsed again to obtain it as a standalone
				// JsonObject; a body without data makes get return null and toString throw, which
				// the inner catch reports as 400.
				String sData = jsonIn.get(DATA).toString();
				JsonReader jd = Json.createReader(new StringReader(sData));
				JsonObject iData = jd.readObject();
				jd.close();

				results = doInitData(original, iData);

			}catch(Exception e){
				e.printStackTrace();
				res = LifecycleServices.getResponseFromException(e);
				String message = e.getLocalizedMessage();
				// Falls back to getMessage when the localized message is null or blank.
				if(null == message || message.trim().isEmpty()){
					message = e.getMessage();
				}
				return Response.status(Response.Status.BAD_REQUEST).entity(message).build();
			}
    	} catch (Exception e) {
    		_logger.catching(e);
    		return LifecycleServices.getResponseFromException(e);
    	}
    	if(results == null){
    		return Response.status(Response.Status.BAD_REQUEST).build();
    	}
    	return Response.ok(results.build(),MediaType.APPLICATION_JSON_TYPE).build();
    }

	/**
	 * Collects ids in a fixed order: completion results first, then the object itself and its
	 * expanded relationship ids, so attributes can be read in one pass over a deduplicated list.
	 * Returns null, which the caller turns into 400, when no completion type is given; an
	 * exception from doCompletion propagates out to the caller's catch.
	 */
	@SuppressWarnings("deprecation")
	private  JsonObjectBuilder doInitData(Context context, JsonObject jsonInput) throws Exception{

		JsonObjectBuilder opBuilder = Json.createObjectBuilder();
		String sStatus = SUCCESS;
        JsonArrayBuilder opDataBuilder = Json.createArrayBuilder();
        JSONObject jsonIn = new JSONObject(jsonInput.toString());
        JSONArray completionList = new JSONArray();

        HashMap<String, HashMap<String, ArrayList<String>>> hmInfo = new HashMap<>();
        String objectID = "";
        int selectedCounter = 0;
        String objectID_String = null;
        ArrayList<String> objectIds = new ArrayList<>();

        /********** USER AGENT VARIABLES *****************/
        ArrayList<String> tempIds =new ArrayList<>();
        StringList userAgentResults = new StringList();

        HashMap<String, ArrayList <String>> hmUserAgentIds = new HashMap<>();

        ArrayList<String> userAgentIds =new ArrayList<>();
        HashMap<String, HashMap<String, String>> attrMap = null;

		objectID 			= jsonInput.getString("objectphysicalid");

		if(null == objectID){
			return null;
		}
		// objectIds only ever holds this one id, so every later loop over it runs once.
		objectIds.add(objectID);

        completionList= jsonIn.getJSONArray("completions");
        List<String> lCompletions = new StringList();
		if(null != completionList ){
			for(int i=0; i <completionList.length(); i++){
				lCompletions.add(completionList.getString(i));
			}

		}

		int sizeCompletions = lCompletions.size();

		// An empty or missing completions list ends the request here, before any transaction is
		// started.
		if(sizeCompletions==0){
			return null;
		}
        // Clears pending client tasks and opens a transaction only if none is running, the same
        // preamble every helper below repeats.
        context.clearClientTasks();
     	if(!context.isTransactionActive()) {
			context.start(true);
		}
     	ArrayList<String> arrCompletedObjects = null;

     	JSONArray jarrCompletions = new JSONArray();
     	for(String selected:objectIds){
     		for(int i=0; i <lCompletions.size(); i++){
				String completionBusType = lCompletions.get(i);
				// Each completion type is run on a fresh one-element list, so its result can be
				// filed under that type alone.
				ArrayList<String> singleCompletedObject = new ArrayList<>();
				singleCompletedObject.add(selected);
				arrCompletedObjects = doCompletion(context,completionBusType,singleCompletedObject);
				if(arrCompletedObjects != null && arrCompletedObjects.size()>0){
					userAgentIds.addAll(arrCompletedObjects);
					HashMap<String, ArrayList<String>> hmTemp = new HashMap<>();
					hmTemp.put(selected, arrCompletedObjects);
					// hmInfo maps completion type to {selected id to added ids}; a type that added
					// nothing gets no entry and so no key in the response completions.
					hmInfo.put(completionBusType,hmTemp);
				}
			}
     		DomainObject dObj = new DomainObject(selected);
     		// Only an id that exists as a business object is itself read and expanded; otherwise
     		// it gets no hmUserAgentIds entry and, lacking attributes, no entry in the response
     		// objects.
     		if(null!=dObj && dObj.exists(context)){
     			userAgentIds.add(selected);
     			ArrayList<String> tempUserAgentExpandedIds = doExpandUserAgent(context, selected);
     			if(!tempUserAgentExpandedIds.isEmpty()){
     				tempIds.addAll(tempUserAgentExpandedIds);
     			}
     			// Removing the object keeps it from being listed among its own instances.
     			if(tempIds.contains(selected)){
     				tempIds.remove(selected);
     			}
     			if(userAgentIds.contains(selected)){
     				userAgentIds.addAll(tempIds);
     			}
     			hmUserAgentIds.put(selected, tempIds);
     		}
     	}
		// For example, completions adding [A, B], an existing object S and expansion ids [R1, R2]
		// give [A, B, S, R1, R2]; the set drops repeats, and the lost order does not matter
		// because attributes are keyed by id.
		HashSet<String> hsFinalAttrIds = new HashSet<>(userAgentIds);  //REMOVE DUPLICATES FROM USER AGENT IDS
        userAgentIds = new ArrayList<>(hsFinalAttrIds);

        attrMap = doGetAttributesUserAgent(context, userAgentIds);

		// attrMap is null only when no id was collected, and then objects is sent as an empty
		// array.
		if(attrMap!=null){
			opDataBuilder =  doBuildResponse(context, objectIds,hmInfo, hmUserAgentIds,attrMap);
		}

		JsonObjectBuilder opTotalDataBuilder = Json.createObjectBuilder();
		opTotalDataBuilder.add("objects",opDataBuilder.build());

		// Each value defaults to false or 0 before the call, and every helper also returns those
		// defaults when its own query fails.
		boolean isCSE = false;
		isCSE = isCSEServer(context);
		int numTotalCreds = 0;
		numTotalCreds = doCountCredentials(context);
		int numTotalOrgs = 0;
		numTotalOrgs=doCountOrganizations(context);
		int numUserCreds =0;
		numUserCreds = doCountUserCredentials(context);
		int numTotalCSS = 0;
		numTotalCSS = doCountProjects(context);


		JsonObjectBuilder serverBuilder = Json.createObjectBuilder();
		serverBuilder.add("isCSE",isCSE);
		serverBuilder.add("numusercredentials",numUserCreds);
		serverBuilder.add("numtotalcredentials",numTotalCreds);
		serverBuilder.add("numtotalorgs",numTotalOrgs);
		serverBuilder.add("numtotalorgs",numTotalOrgs);
		serverBuilder.add("numtotalcss",numTotalCSS);

		opTotalDataBuilder.add("server",serverBuilder.build());
		opBuilder.add(STATUS, sStatus);
		opBuilder.add("results", opTotalDataBuilder.build());
		return opBuilder;
	}

	@SuppressWarnings("deprecation")
	private ArrayList<String> doExpandUserAgent(Context context, String selected) throws Exception{
		ArrayList<String> arrIds = new ArrayList<>();

		if(selected.isEmpty()){
			return arrIds;
		}

		try {
		String  busCMD = "expand bus ";

		String rel = " from  relationship * recurse to 1 ";
		String dump = " select rel physicalid dump | terse;";

		context.clearClientTasks();
     	if(!context.isTransactionActive()) {
			context.start(true);
		}
        ContextUtil.pushContext(context);
        DomainObject dObj = new DomainObject(selected);
        String mqlResult ="";
        if(null!=dObj && dObj.exists(context)){
    			// For id X this builds expand bus X from relationship * recurse to 1 select rel
    			// physicalid dump | terse;
    			String cmd = busCMD +selected+rel+dump;
	        System.out.println("cmd:" + cmd);

			matrix.db.MQLCommand mqlCmd = new matrix.db.MQLCommand();
	        mqlCmd.executeCommand(context,cmd);
	        mqlResult = mqlCmd.getResult();
	        System.out.println("mqlResult:" + mqlResult);

	        if(mqlResult != null && mqlResult.length()>0 ){
	        	 // One output line per relationship; each line is split on the pipe separator set
	        	 // by the dump clause.
	        	 StringTokenizer st = new StringTokenizer(mqlResult,"\n");
	        	 if(st.countTokens() == 0){
	        		 String []arrResult = mqlResult.split("\\|");
	        		 if(arrResult.length>4){
	        			 arrIds.add(arrResult[4]);
	        		 }
	        	 }else {
	        		 while(st.hasMoreTokens()){
		        		 String oneElem = st.nextToken();
		        		 String []arrResult = oneElem.split("\\|");
		        		 // The length check guards index 4, so lines with fewer than five fields
		        		 // are skipped.
		        		 if(arrResult.length>4){
		        			 arrIds.add(arrResult[4]);
		        		 }
	        		 }

	        	 }
	        }

        	}

		} catch (MatrixException e) {
			e.printStackTrace();
		}finally {
			// The pop runs in finally so the caller's context is restored even when the MQL
			// command fails.
			ContextUtil.popContext(context);
		}
		return arrIds;

	}

	/**
	 * Runs lifecycle preprocessing of one completion type over the given ids and returns the ids
	 * it added, excluding the inputs. Returns null for an empty id list or when the preprocessing
	 * output lacks a result or reports failure or partial; an exception from callPreprocessing is
	 * rethrown as a MatrixException carrying its message, which makes the whole request fail with
	 * 400.
	 */
	private ArrayList<String> doCompletion(Context context, String completionBusType,
			ArrayList<String> objectIds) throws Exception{
		CompletionObject completionObj = new CompletionObject();
		ArrayList<String> addedObjects = null;
		Hashtable<String, CompletionData>		completionTable;
		completionObj.setCompletionTable(new Hashtable<String, CompletionData>());
        if (objectIds.size() > 0){
        	LifecycleExtensionServices lifecycleExt = LifecycleExtensionServices.getInstance();
        	// The table packed from the input ids is set on completionObj again after
        	// preprocessing and is the one unpacked at the end.
        	completionTable = lifecycleExt.packInitialCompletionTable(objectIds, null, true, completionObj);
			completionObj.setCompletionTable(completionTable);
        	JSONObject completionOp = new JSONObject();

    		completionObj.setOrigin("Web");

		    	try{
		    		completionOp = lifecycleExt.callPreprocessing(context, completionBusType, false, completionObj);
		    	}catch (Exception e) {
		    		MatrixException matEx = new MatrixException();
		    		matEx.addMessage(e.getMessage());
		    		e.printStackTrace();
		        	throw matEx;
		        }

		    	completionObj.setCompletionTable(completionTable);
		    	// No result, failure and partial all return null, which doInitData treats the same
		    	// as an empty result: the type is left out of hmInfo.
		    	if( ! completionOp.contains("result") )
				{
		      		MatrixException matEx = new MatrixException();
		      		matEx.addMessage(NLSHelper.getNLSStringS("maturity.change.unable", context));
		    		for(int j=0;j< objectIds.size();j++){
		    			System.out.println("########## " + objectIds.get(j).toString() +":     ERROR Completion NO RESULT ");
		    		}

		      		return addedObjects;
				}
		    	else if (completionOp.contains("result") && FAILURE.equals(completionOp.getString("result"))){

		      		MatrixException matEx = new MatrixException();
		      		String message = NLSHelper.getNLSStringS("maturity.change.unable", context);
		      		if(completionOp.contains("message")){
		      			message += " : " + completionOp.getString("message");
		      		}
		    		for(int j=0;j< objectIds.size();j++){
		    			System.out.println("########## " + objectIds.get(j).toString() +":     ERROR MESSAGE  : " + message);
		    		}

		    		matEx.addMessage(message);
		    		return addedObjects;
				}else if( completionOp.contains("result") && "partial".equals(completionOp.getString("result")) )
		    	{
		    		return addedObjects;
		    	}
		    	addedObjects = lifecycleExt.unpackAddedObjectsCompletionTable(completionTable, completionObj);
		    	// Input ids are removed so only objects the completion brought in remain, for
		    	// example input [S] with unpacked [S, A] gives [A].
		    	for(String id : objectIds){
			    	if(addedObjects.contains(id))
			    	{
			    		addedObjects.remove(id);
			    	}
		    	}


        	}
		return addedObjects;
	}


	/**
	 * Reads one map of select values per id, querying ids that exist as business objects through
	 * getSelectBusinessObjectData and all others as connections through MQL. Returns null for an
	 * empty list so doInitData skips building objects. Per-id failures are printed and leave that
	 * id with a partial or empty map, yet every id reached still gets an entry.
	 */
	@SuppressWarnings("deprecation")
	private HashMap<String, HashMap<String, String>> doGetAttributesUserAgent(Context context,
			ArrayList<String> userAgentIds) throws MatrixException {
		HashMap<String, HashMap<String, String>> resultsMap = new HashMap<>();

		if(userAgentIds.size()==0){
			return null;
		}
		String printCMD = "print ";
		String busCMD = "bus";
		String connCMD = "connection";
		String selectCMD = "select ";
		String dump = "dump ~";
		String terse = " terse ;";
		String pidSelect = "";

		String space =" ";

		ArrayList<String> sbBusIds=new ArrayList<>();
		ArrayList<String> sbRelIds=new ArrayList<>();

		try {
			context.clearClientTasks();
	     	if(!context.isTransactionActive()) {
				context.start(true);
			}
	        // Everything below runs under the pushed context, which the finally block pops once
	        // after the whole loop.
	        ContextUtil.pushContext(context);
		for(String cid:userAgentIds){
			HashMap<String, String> attrMap = new HashMap<>();

    		DomainObject dObj = new DomainObject(cid);
        	if(null!=dObj && dObj.exists(context)){

        		try {

        			StringList slSelectables = new StringList();
        			for (int i=0;i<selectables.size(); i++){
        				slSelectables.add(selectables.get(i));
        			}

        			// Fetches all fifteen selectables for this one id in a single call; element 0
        			// is its only row.
        			matrix.db.BusinessObjectWithSelectList busObjWithSelectList = matrix.db.BusinessObject.getSelectBusinessObjectData(context, new String[] {cid}, slSelectables);
        			matrix.db.BusinessObjectWithSelect busObjWithSelect = (matrix.db.BusinessObjectWithSelect) busObjWithSelectList.elementAt(0);

        			StringList list = new StringList();
        			String ownershipAccessValue="";

	        			for (int j=0;j<selectables.size(); j++){
			        		String selectable = selectables.get(j);
			        		String returnValue = busObjWithSelect.getSelectData(selectable);
			        		// The ownership value is split on dashes only to learn whether any
			        		// ownership exists, which decides whether ownership.access is read
			        		// again below.
			        		if(selectable.equalsIgnoreCase("ownership") && null!= returnValue && !returnValue.isEmpty()){

				        			StringTokenizer tk = new StringTokenizer(returnValue,"-");
				        			while(tk.hasMoreElements()){
			        					list.add((String) tk.nextElement());
				        			}
			        		}
						// Null select values are stored as empty strings so every key carries a
						// string value.
						if (returnValue==null)
						{
							returnValue="";
						}
						attrMap.put(selectable, returnValue);
	        			}
	        			// Rereads ownership.access through MQL and joins the pipe-separated values
	        			// with a trailing comma each, so read|modify becomes read,modify,
	        			// replacing the value from the select list. If the command reports an
	        			// error, the exception is printed and the earlier value stays.
	        			if(list.size()>0){
	        				try{
	        					String cmdAccess = "print bus "+ cid +" select  ownership.access";

	        					String mqlResult_Access="";
	        	        		cmdAccess +=" dump | terse";
	        	        		MQLCommand mqlCmdAccess= new MQLCommand();

		     	        		mqlCmdAccess.executeCommand(context, cmdAccess);
	        					String error = mqlCmdAccess.getError();
		     	            	if (error.length() != 0)
		     	            	{
		     	            		Exception e =new Exception(error);
		     	            		e.printStackTrace();
		     	            		throw e;

		     	            	}
		     	            	mqlResult_Access = mqlCmdAccess.getResult();

	         	            	StringTokenizer stk = new StringTokenizer(mqlResult_Access, "|");
		         	             if(stk.countTokens() == 0){
		         	            	ownershipAccessValue = mqlResult_Access;
		         	             }else {
		         	            	 while(stk.hasMoreTokens()){
		         	            		ownershipAccessValue += stk.nextToken()+",";
		         	            	 }
		         	             }
			         	  		 attrMap.put("ownership.access", ownershipAccessValue);
	        				}catch (Exception e) {
	        					e.printStackTrace();
	        				}

	        			}
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}else{
    			try {
    				// $1 is the id, $2 to $10 the nine selectables_rel entries and $11 the pipe
    				// used as the dump separator.
    				String cmd = "print connection $1 select $2 $3 $4 $5 $6 $7 $8 $9 $10 dump $11";
    				System.out.println("################# MQL CMD String = " +cmd);
    				String mqlResult = MqlUtil.mqlCommand(context, cmd, cid, selectables_rel.get(0), selectables_rel.get(1), selectables_rel.get(2), selectables_rel.get(3)
    						, selectables_rel.get(4), selectables_rel.get(5), selectables_rel.get(6),selectables_rel.get(7),selectables_rel.get(8),"|");
    				// Newlines are stripped so the single result line tokenizes cleanly; an empty
    				// result throws, is printed, and leaves this id with an empty map.
    				mqlResult = mqlResult.replace("\n", "").trim();
    				int idx=0;
    				if(mqlResult.isEmpty()){
    					throw new Exception("Unable to query connection id of the business connection '"+cid+"'.");
    				}

            		StringTokenizer st1 = new StringTokenizer(mqlResult, "|");

    	            int elementLength = st1.countTokens();
    	            // Tokens are matched to selectables_rel by position only when there are at
    	            // most nine; with more, none are stored and only the blank fill below applies.
    	            if(elementLength <= selectables_rel.size()){
    	           	 while(st1.hasMoreTokens()){
    	           		String mqlResponse = st1.nextToken();
    	           		if(null==mqlResponse){
    	           			attrMap.put(selectables_rel.get(idx),"");
    	           		}else
								attrMap.put(selectables_rel.get(idx), mqlResponse);

		         		 	idx++;
				}
	            	// Trailing selectables with no token are set to empty strings, for example
	            	// four tokens leave the last five keys blank.
	            	if(idx<selectables_rel.size()){
	            		for(int k=idx;k<selectables_rel.size();k++){
	            			attrMap.put(selectables_rel.get(k),"");
	            		}
	            	}
    	            }for(int k2=0;k2<selectables.size();k2++){
    	            	// Filling every remaining selectable with an empty string gives a
    	            	// connection the same fifteen keys as a business object, so ownership or
    	            	// revision appear blank rather than missing.
    	            	attrMap.putIfAbsent(selectables.get(k2),"");
    	            }
				} catch (Exception e) {
					e.printStackTrace();
				}
    		}//else end
    		// Stored even when reading failed, so doBuildResponse finds every collected id,
    		// possibly with an empty map.
    		resultsMap.put(cid, attrMap);
		}//main for end
		} catch (Exception e) {
			e.printStackTrace();
		}
			finally {
				ContextUtil.popContext(context);
			}


		return resultsMap;
	}

	/**
	 * Reports true unless the SOLUTION property value of the current role's project contains Team;
	 * an empty role or any failure leaves it true.
	 */
	public static boolean isCSEServer(Context context) throws Exception
	{
		boolean isCSE=true;
		try
		{
			context.clearClientTasks();
	     	if(!context.isTransactionActive()) {
				context.start(true);
			}
			// The role is read before pushContext so the value comes from the context as received,
			// not from the pushed one.
			String role = context.getRole();
	        ContextUtil.pushContext(context);
			String mqlResult ="";
			if(role!=null && !role.isEmpty()){
				String mqlCmd = "print role $1 select $2 dump";
				MQLCommand mqlCmdCSE = new MQLCommand();

				mqlResult = MqlUtil.mqlCommand(context, mqlCmd, role, "project.property[SOLUTION].value");
				if(mqlResult!=null && !mqlResult.isEmpty() && mqlResult.contains("Team")){
					isCSE=false;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}finally {
			ContextUtil.popContext(context);
		}


		return isCSE;
	}


	/**
	 * Counts Business Role objects by evaluating count(TRUE) over a temp query and parsing the
	 * single number MQL prints; any failure, including a non-numeric reply, is printed and gives
	 * 0.
	 */
	@SuppressWarnings("deprecation")
	private static int doCountCredentials(Context context) throws Exception{
		int iSize = 0;

		try {
		context.clearClientTasks();
     	if(!context.isTransactionActive()) {
			context.start(true);
		}
        ContextUtil.pushContext(context);

		String mqlCmd = "eval expression 'count(TRUE)' on temp query bus \"Business Role\" * *;";
		String mqlResult = MqlUtil.mqlCommand(context, mqlCmd);

		if(mqlResult !=null && !mqlResult.isEmpty()){
			iSize = Integer.parseInt(mqlResult);
		}
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			ContextUtil.popContext(context);
		}

		return iSize;
	}


	@SuppressWarnings("deprecation")
	private static int doCountOrganizations(Context context) throws Exception{
		int iSize = 0;
		try {
		context.clearClientTasks();
		if(!context.isTransactionActive()) {
			context.start(true);
		}
        ContextUtil.pushContext(context);

		String mqlCmd = "eval expression 'count(TRUE)' on temp query bus \"Organization\" * *;";
		String mqlResult = MqlUtil.mqlCommand(context, mqlCmd);

		if(mqlResult !=null && !mqlResult.isEmpty()){
			iSize = Integer.parseInt(mqlResult);
		}
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			ContextUtil.popContext(context);
		}

		return iSize;
	}

	@SuppressWarnings("deprecation")
	private static int doCountProjects(Context context) throws Exception{
		int iSize = 0;
		try {
		context.clearClientTasks();
		if(!context.isTransactionActive()) {
			context.start(true);
		}
        ContextUtil.pushContext(context);
		String mqlCmd = "eval expression 'count(TRUE)' on temp query bus \"PnOProject\" * *;";
		String mqlResult = MqlUtil.mqlCommand(context, mqlCmd);

		if(mqlResult !=null && !mqlResult.isEmpty()){
			iSize = Integer.parseInt(mqlResult);
		}
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			ContextUtil.popContext(context);
		}

		return iSize;
	}



	@SuppressWarnings("deprecation")
	private static int doCountUserCredentials(Context context) throws Exception{
		int iSize = 0;
		try {
			context.clearClientTasks();
			if(!context.isTransactionActive()) {
				context.start(true);
			}
			// The user is read before pushContext so the count is for the caller rather than the
			// pushed context.
			String user=context.getUser();
		    ContextUtil.pushContext(context);
			if(user!=null && !user.isEmpty()){
				String mqlCmd = "print person $1 select assignment dump ~ ;";
				String mqlResult = MqlUtil.mqlCommand(context, mqlCmd, new String[]{user});
		        System.out.println("mqlResult:" + mqlResult);

		        if(mqlResult != null && mqlResult.length()>0 ){
		        	System.out.println("## MQL REsult:       "+mqlResult);
		        	StringTokenizer st = new StringTokenizer(mqlResult,"~");
		        	iSize=st.countTokens();

		        	}
				}
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			ContextUtil.popContext(context);
		}


		return iSize;
	}


	/**
	 * Builds one JSON object per requested id that has attributes: its own renamed fields, a
	 * completions array holding one single-key object per completion type, and, when the object
	 * was expanded, an instances array with one object per relationship id.
	 */
	private JsonArrayBuilder doBuildResponse(Context context,
			ArrayList<String> objectIds,
			HashMap<String, HashMap<String, ArrayList<String>>> hmInfo,
			HashMap<String, ArrayList<String>> hmUserAgentIds,
			HashMap<String, HashMap<String, String>> attrMap
			) throws Exception{

		StringReader stringReader = new StringReader("");
		jakarta.json.JsonReader jsonReader =Json.createReader(stringReader);
		JsonArrayBuilder opTotalArrayBuilder = Json.createArrayBuilder();
		JSONObject jsonMainRootObject = new JSONObject();

		// doInitData never reaches this, since it passes one id and calls only with a non-null
		// attribute map.
		if(objectIds.size()==0 || attrMap==null){
			jsonMainRootObject.put("error", "cannot complete rewuest");
			return null;
		}


		for(String selected:objectIds){

			// Ids with no attribute map, such as an object that was not found, are left out of the
			// array entirely.
			if(attrMap.containsKey(selected)){
				Set<String> attr = respAttrMap.keySet();



				JsonObjectBuilder objTotal = null;
				objTotal = doBuildAttrJsonResponseForId(selected,attrMap);
				Set<String> completionsKeys = hmInfo.keySet();
				Iterator<String> itComplete=completionsKeys.iterator();

				JsonArrayBuilder opChildrenArryBuilder = Json.createArrayBuilder();

				// Every completion type in hmInfo gets an entry even if this id added nothing
				// under it, for example [{"TypeA":[{...},{...}]},{"TypeB":[]}].
				for (Map.Entry<String, HashMap<String,ArrayList<String>>> entry: hmInfo.entrySet()){
					String key = entry.getKey();
					HashMap<String,ArrayList<String>> completionMap_Value =  entry.getValue();
					if(null!=completionMap_Value){
						JsonObjectBuilder objCompl = null;
						JsonArrayBuilder conditionArryBuilder = Json.createArrayBuilder();
						ArrayList<String> oneCompletionObj = completionMap_Value.get(selected);
						if(oneCompletionObj!=null){
							for(String compl : oneCompletionObj){
								objCompl = doBuildAttrJsonResponseForId(compl,attrMap);
								conditionArryBuilder.add(objCompl.build());
							}
						}

						JsonObjectBuilder opChildrenBuilderObj = Json.createObjectBuilder();
						opChildrenBuilderObj.add(key,conditionArryBuilder.build());
						opChildrenArryBuilder.add(opChildrenBuilderObj.build());
					}
				}
				objTotal.add("completions",opChildrenArryBuilder.build());

				//for each userAgent
				ArrayList<String> userAgentArray = hmUserAgentIds.get(selected);

				JsonObjectBuilder obj = null;
				// instances appears only for an object that existed and was expanded; an empty
				// expansion still gives an empty array.
				if(userAgentArray!=null){
					JsonArrayBuilder opChildrenUserAgentArryBuilder = Json.createArrayBuilder();
						for(String uAgentObj : userAgentArray){
							obj = doBuildAttrJsonResponseForId(uAgentObj,attrMap);
							opChildrenUserAgentArryBuilder.add(obj.build());

						}
						objTotal.add("instances",opChildrenUserAgentArryBuilder.build());

				}
				opTotalArrayBuilder.add(objTotal.build());
			}
		}

		return opTotalArrayBuilder;

	}


	/**
	 * Finds the id's map by case-insensitive comparison against every key and renames each entry
	 * through respAttrMap; an id without a map gives an empty JSON object.
	 */
	private JsonObjectBuilder doBuildAttrJsonResponseForId(String selected,
			HashMap<String, HashMap<String, String>> attrMap) throws MatrixException {

		JsonObjectBuilder objUserAgent = Json.createObjectBuilder();

		System.out.println("The iterator values are: ");
		int i=0;
		for (Map.Entry<String, HashMap<String,String>> entry: attrMap.entrySet()){
			String key = entry.getKey();
			if(key.equalsIgnoreCase(selected)){


			HashMap<String,String> map2 =  entry.getValue();
			if(null!=map2){

				for (Map.Entry<String, String> entry1 : map2.entrySet()) {
					String key1 = entry1.getKey();
					String value1 = entry1.getValue();

					// For example, the entry owner with value Jones is emitted as objectowner:
					// Jones.
					objUserAgent.add(respAttrMap.get(key1), value1);
        		}//for each map2
			}//if map != null
			}
      	}
		return objUserAgent;
	}

}
