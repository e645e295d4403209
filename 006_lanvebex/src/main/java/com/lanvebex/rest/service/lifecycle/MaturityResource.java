/*
 * Exposes three POST endpoints under /maturity that move PLM objects through their policy
 * lifecycle and describe their maturity graphs. Promote and demote follow the same path. They
 * parse the JSON body and let LifecycleCommandManager group the objects by implementation. getData
 * cuts out each group's data, which goes to the built-in default routine or to a class loaded by
 * name that implements ENOLifecycleChangeMaturityItf. The groups' results, refreshed with each
 * object's current state, and their reports are merged into one response. The state endpoint
 * returns, per object, its type, core kind, policy, current state and a graph of visible states,
 * transitions and signatures.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.lifecycle.itf.ENOLifecycleChangeMaturityItf;
import com.lanvebex.lifecycle.services.LifecycleCommandManager;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.cache.CacheManager;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import matrix.db.BusinessObject;
import matrix.db.MQLCommand;
import matrix.db.Signature;
import matrix.db.SignatureList;
import matrix.db.State;
import matrix.db.StateBranch;
import matrix.db.StateList;
import matrix.util.MatrixException;

/**
 * Each endpoint builds its own context from the request; the only instance state is stateList,
 * which getMaturity reassigns for each object it reads.
 */
@Path("/maturity")
public class MaturityResource extends RestService
{
	/**
	 * Written only by getMaturity while it walks one object's states; getCurrentState declares a
	 * local of the same name and does not touch this field.
	 */
	private StateList stateList;
	
	// *********************************************************
	// Promotes the objects of the request.
	// http call: .../maturity/promote
	// The objects are grouped by implementation ("default" or a class
	// implementing ENOLifecycleChangeMaturityItf); the top-level "options"
	// holds one option array per implementation.
	@POST
	@Path("/promote")
	@Consumes( { MediaType.APPLICATION_JSON, "application/ds-json" } )
	@Produces( { MediaType.APPLICATION_JSON, "application/ds-json" } )
	public Response maturityPromote(@Context HttpServletRequest request, String iJSONString) {
		try {
			// getContext authenticates, sets the VPLM application and connects if needed, so every
			// later database call in this request uses this context.
			matrix.db.Context context = getContext(request);
			LifecycleServices.setContextLocaleFromRequest(context, request);
			
			//set status and result
			String status = "success";
			// aResult and aReport accumulate across all implementation groups, and status stays
			// success unless at least one group reports failure.
			JSONArray aResult =  new JSONArray();
			JSONArray aReport =  new JSONArray();
			
			//parse json
			JSONObject jsonData = new JSONObject(iJSONString);
			
			//call to Promote
			JSONArray filteredObjects = (JSONArray)LifecycleCommandManager.FilterObjectsByImplementation(context, jsonData, "ChangeMaturity").get("results");
			// Each filtered element is one group holding an implementation name and its own
			// objects; for example, a default group and a custom-class group give two launches
			// whose outputs are appended in that order.
			for (int i=0; i<filteredObjects.length();i++) {		
				JSONObject objectpromote = filteredObjects.getJSONObject(i);
				String implementation = objectpromote.getString("implementation");			   
				// getData builds {data: the group's objects, options: options[implementation]}, so
				// each implementation sees only its own objects and options.
				JSONObject data = getData(objectpromote, jsonData, implementation);
				JSONObject result = launchPromote(implementation, data, context);
				// One failing group sets the overall status to failure, but later groups still run
				// and their results are kept.
				if( !isSuccess(result) ) status="failure";
				// getResult rereads each returned object's current state from the database, so the
				// response shows the state after the call rather than what the implementation
				// wrote.
				aResult = joinJSONArrays(aResult, getResult(result, context));
				aReport = joinJSONArrays(aReport, getReport(result));
			}		 
			
			JSONObject jsonOutput = new JSONObject();
			jsonOutput.put("status", status);
			jsonOutput.put("results", aResult);
			jsonOutput.put("report", aReport);
			return Response.ok(jsonOutput.toString(), MediaType.APPLICATION_JSON_TYPE).build();
		} catch (Exception exception) {		
			// An exception from any step above ends the request with a 500 whose body is a
			// JSON-like status of error plus the exception message.
			return Response.serverError().entity(new String("{\"status\":\"error\", \"message\":\"" + exception.getMessage() + "\"}")).build();
		} 
	}

	// *********************************************************
	// Demotes the objects of the request.
	// http call: .../maturity/demote
	// The objects are grouped by implementation ("default" or a class
	// implementing ENOLifecycleChangeMaturityItf); the top-level "options"
	// holds one option array per implementation.
	@POST
	@Path("/demote")
	@Consumes( { MediaType.APPLICATION_JSON, "application/ds-json" } )
	@Produces( { MediaType.APPLICATION_JSON, "application/ds-json" } )
	public Response maturityDemote(@Context HttpServletRequest request, String iJSONString) {
		try {
			matrix.db.Context context = getContext(request);
			LifecycleServices.setContextLocaleFromRequest(context, request);
			
			//set status
			String status = "success";
			
			//set result and report
			JSONArray aResult =  new JSONArray();
			JSONArray aReport =  new JSONArray();
			
			//parse json
			JSONObject jsonData = new JSONObject(iJSONString);
			
			//call to Demote
			JSONArray filteredObjects = (JSONArray)LifecycleCommandManager.FilterObjectsByImplementation(context, jsonData, "ChangeMaturity").get("results");
			// Same flow as promote; only the dispatch goes to launchDemote instead of
			// launchPromote.
			for (int i=0; i<filteredObjects.length();i++) {		
				JSONObject objectpromote = filteredObjects.getJSONObject(i);
				String implementation = objectpromote.getString("implementation");
               JSONObject data = getData(objectpromote, jsonData, implementation);
               // For the default implementation this first unsigns the signatures of PLM
               // references the user may demote (see defaultDemote).
               JSONObject result = launchDemote(implementation, data, context);               
               if( !isSuccess(result) ) status="failure";
               aResult = joinJSONArrays(aResult, getResult(result, context));
               aReport = joinJSONArrays(aReport, getReport(result));
			}	
			
			//format output
			JSONObject jsonOutput = new JSONObject();
			jsonOutput.put("status", status);
			jsonOutput.put("results", aResult);
			jsonOutput.put("report", aReport);
			return Response.ok(jsonOutput.toString(), MediaType.APPLICATION_JSON_TYPE).build();
		} catch (Exception exception) {		
			return Response.serverError().entity(new String("{\"status\":\"error\", \"message\":\"" + exception.getMessage() + "\"}")).build();
		} 
	}
	
	/**
	 * Tries to move an object by approving a signature instead of promoting it. This works only
	 * when exactly one signature guards the transition from the current state to iToState, and the
	 * policy reports that signature's branch as iToState, compared case-insensitively. In that
	 * case the signature is approved with an empty comment and true is returned. Otherwise nothing
	 * changes, and false tells the caller to promote normally.
	 */
	private boolean approveBranchSignature(matrix.db.Context iMatrixCtx, BusinessObject iBusinessObject, String iToState) throws matrix.util.MatrixException{
		
		String policyName = iBusinessObject.getPolicy(iMatrixCtx).getName();
		String curState = getCurrentState(iMatrixCtx,iBusinessObject);
		
		SignatureList signatures=iBusinessObject.getSignatures(iMatrixCtx,curState, iToState);
		// Zero or several signatures fall through to false, leaving the caller to run a plain
		// promote.
		if(signatures.size()==1){
			Signature curSignature=(Signature)signatures.getElement(0);
			
			// check if the branch of the signature is the same as the target state
			String signName=curSignature.getName();
			MQLCommand mqlCmd = new MQLCommand();
			mqlCmd.open(iMatrixCtx);
			// The selectable asks the policy which branch this signature leads to from the current
			// state, e.g. state[A].signature[S].branch; policy and selectable are passed as $1 and
			// $2 rather than placed in the command text.
			String mqlCmdSelectable = "state[" + curState + "].signature[" + signName + "].branch";
			String mqlCmdStr = "print policy $1 select $2 dump";
			mqlCmd.executeCommand(iMatrixCtx, mqlCmdStr, new String[] {policyName, mqlCmdSelectable});
			// The trim drops surrounding whitespace from the dump output so the equality test
			// against iToState can match.
			String result = mqlCmd.getResult().trim();
			if ( iToState.equalsIgnoreCase(result)){
				iBusinessObject.approveSignature(iMatrixCtx, curSignature, "");
				return true;
			}			
		}
		return false;
	}
	
	
	/**
	 * Built-in promote. For each data entry with a physicalid, it opens the object, approves a
	 * branch signature toward tostate or else promotes it, and records the resulting current state
	 * on the entry. A failing object is logged and does not stop the loop. If data is absent, or
	 * an exception escapes the per-object handling, the returned object is empty, which isSuccess
	 * treats as success.
	 */
	private JSONObject defaultPromote(matrix.db.Context iMatrixCtx, JSONObject jsonData){
		JSONObject jsonOutput = new JSONObject();
		try{
			String errorMessage = "Promote failed";
			String status = "success";
			JSONArray aResult =  new JSONArray();
			JSONArray aReport =  new JSONArray();
			
			if(jsonData.contains("data"))
			{
				JSONArray dataArr = jsonData.getJSONArray("data");
				if(null!=dataArr)
				{
					JSONArray physIds = new JSONArray();
	   			for(int ii=0;ii<dataArr.length();ii++)
	   			{
	   				JSONObject pidObj = (JSONObject)dataArr.getJSONObject(ii);
	   				if(pidObj!=null && pidObj.contains("physicalid"))
	   				{
	   					String physId = (String)pidObj.getString("physicalid");
	   					if(physId!=null)
	   					{
	   						try{
	   							BusinessObject businessObject = new BusinessObject(physId);
	   							businessObject.open(iMatrixCtx);
	   							
	   							// The signature path is tried first, so a transition guarded by
	   							// one branch signature toward tostate moves by approval; otherwise
	   							// a standard promote is issued.
	   							if(!approveBranchSignature(iMatrixCtx, businessObject, (String)pidObj.getString("tostate"))){
	   								businessObject.promote(iMatrixCtx);
	   							}
	   							// The state is read back after the change, so the entry reports
	   							// where the object actually ended up.
	   							pidObj.put("current",getCurrentState(iMatrixCtx,businessObject));
	   							aResult .put(pidObj);	   							
	   						} catch (Exception ex){
	   							// Every caught failure overwrites the message, so a report always
	   							// carries the text of the last failed object.
	   							errorMessage=LifecycleServices.getErrorMessage(iMatrixCtx, ex);
	   							// The failed id is listed and the loop goes on; objects already
	   							// changed earlier in the loop stay changed.
	   							physIds.put(physId);   							
	   						}
	   					}
	   				}
	   			}
					// All failures share one report entry; e.g. two failed ids give {error: last
					// message, physicalids: [id1, id2]} and status failure.
					if (physIds.length()>0){
						JSONObject jObj = new JSONObject();
						status = "failure";
						jObj.put("error", errorMessage);
						jObj.put("physicalids", physIds);
						aReport.put(jObj);					
					}					
				}							
				jsonOutput.put("status", status);
				jsonOutput.put("results", aResult);
				jsonOutput.put("report", aReport);
			}
		} catch (Exception exception) {		}
		return jsonOutput;
	}
	
	
	/**
	 * Built-in demote: it first clears signatures on demotable PLM references, then demotes each
	 * data entry with a physicalid and records its new current state. Failures are collected as in
	 * defaultPromote, in one report entry with the last error message. Unlike promote, no
	 * signature approval is attempted.
	 */
	private JSONObject defaultDemote(matrix.db.Context iMatrixCtx, JSONObject jsonData){
		JSONObject jsonOutput = new JSONObject();
		try{
			String errorMessage = "Demote failed";
			String status = "success";
			JSONArray aResult =  new JSONArray();
			JSONArray aReport =  new JSONArray();
			
			// We will unsign all signatures for the PLM References the user may demote before calling the demote.         
			UnsignSignaturesForPLMReferences(iMatrixCtx, jsonData);
			
			if(jsonData.contains("data"))
			{
				JSONArray dataArr = jsonData.getJSONArray("data");
				if(null != dataArr) 
				{
					JSONArray physIds = new JSONArray();
	   			for(int ii=0;ii<dataArr.length();ii++)
	   			{
	   				JSONObject pidObj = (JSONObject)dataArr.getJSONObject(ii);
	   				if(pidObj!=null && pidObj.contains("physicalid"))
	   				{
	   					String physId = (String)pidObj.getString("physicalid");
	   					if(physId!=null)
	   					{
	   						try{
	   							BusinessObject businessObject = new BusinessObject(physId);
	   							businessObject.open(iMatrixCtx);
	   							// Runs after UnsignSignaturesForPLMReferences, so references the
	   							// user may demote have no signatures left at this point.
	   							businessObject.demote(iMatrixCtx);
	   							pidObj.put("current",getCurrentState(iMatrixCtx,businessObject));
	   							aResult .put(pidObj);	   							
	   						} catch (Exception ex){
	   							errorMessage=LifecycleServices.getErrorMessage(iMatrixCtx, ex);
	   							physIds.put(physId);   							
	   						}
	   					}
	   				}
	   			}
					if (physIds.length()>0){
						JSONObject jObj = new JSONObject();
						status = "failure";
						jObj.put("error", errorMessage);
						jObj.put("physicalids", physIds);
						aReport.put(jObj);					
					}
				}
				jsonOutput.put("status", status);
				jsonOutput.put("results", aResult);
				jsonOutput.put("report", aReport);
			}
		} catch (Exception exception) {		}
		return jsonOutput;
	}	
	
	/**
	 * Class loads a class which implementing ENOLifecycleChangeMaturityItf and 
	 * calls a Promote by the loaded impl.class
	 * @param implementation	- "default" or the name of the implementing class
	 * @param data				- data containing the basic data
	 * @param iMatrixCtx		- ENOVIA context 
	 * @return JSONObject with the result
	*/		
	private JSONObject launchPromote(String implementation, JSONObject data, matrix.db.Context iMatrixCtx) throws Exception {
		
		//set result
		JSONObject result = new JSONObject();
		// Only the exact string default selects the built-in routine. Any other value is taken as
		// a fully qualified class name, instantiated anew on each call through its no-argument
		// constructor and cast to the interface. A missing class or a failed cast throws, and that
		// exception aborts the whole request.
		if (implementation.equals("default")){
			result = defaultPromote(iMatrixCtx, data);
		} else {
		
			//load class
			ENOLifecycleChangeMaturityItf itfChangeMaturity = (ENOLifecycleChangeMaturityItf)Class.forName(implementation).newInstance();
			if(  itfChangeMaturity != null )  {
				//call to Promote
				result = itfChangeMaturity.Promote(iMatrixCtx, data);
			}
		}
		// With default and no data key, this is the empty object returned by defaultPromote.
		return result;
	}	
	
	/**
	 * Class loads a class which implementing ENOLifecycleChangeMaturityItf and 
	 * calls a Demote by the loaded impl.class
	 * @param implementation	- "default" or the name of the implementing class
	 * @param data				- data containing the basic data
	 * @param iMatrixCtx		- ENOVIA context 
	 * @return JSONObject with the result
	*/
	private JSONObject launchDemote(String implementation, JSONObject data, matrix.db.Context iMatrixCtx) throws Exception {
		
		//set result
		JSONObject result = new JSONObject();
		// Same dispatch rule as launchPromote, calling Demote on a freshly created instance.
		if (implementation.equals("default")){
			result = defaultDemote(iMatrixCtx, data);
		} else {		
			
			//load class
			ENOLifecycleChangeMaturityItf itfChangeMaturity = (ENOLifecycleChangeMaturityItf)Class.forName(implementation).newInstance();
			if(  itfChangeMaturity != null )  {
				//call to Demote
				result = itfChangeMaturity.Demote(iMatrixCtx, data);
			}
		}
		return result;
	}
	
	/**
	 * Joins two JSONArrays elements into one 
	 * @param obj1		- first jsonArray 
	 * @param obj2		- second jsonArray
	 * @return unified JSONArray
	*/		
	private JSONArray joinJSONArrays(JSONArray obj1 , JSONArray obj2) throws matrix.util.MatrixException {
		
		//joins jsonarrays
		for (int i=0; i<obj2.length();i++) {
			// Appends in place: obj1 itself is modified and returned, which is why callers assign
			// the return value back to their accumulator.
			obj1.put(obj2.get(i));
		}
		return obj1;
	}
	
	/**
	 * Check is the JSOBObject success or not  
	 * @param jsonObj		- jsonobject with the status "success"/"failure" 
	 * @return false if status is failed
	*/		
	private boolean isSuccess(JSONObject jsonObj) throws matrix.util.MatrixException { 
		
		// Only an explicit failure counts; a missing status or any other value, such as error, is
		// treated as success.
		if(jsonObj.contains("status") && ((String)jsonObj.get("status")).equals("failure")) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Get report from the result of the Promote/Demote methods
	 * @param result		- json with the result
	 * @return report in JSONArray
	*/
	private JSONArray getReport(JSONObject result) throws matrix.util.MatrixException {
		
		// Copies the report entries into a fresh array; a result without a report gives an empty
		// array.
		JSONArray aReport =  new JSONArray();
		if(result.contains("report"))
		{
			JSONArray arrResultReport = result.getJSONArray("report");
			for(int ii=0;ii<arrResultReport.length();ii++)
			{
				JSONObject obj = (JSONObject)arrResultReport.getJSONObject(ii);
				aReport.put(obj);
			}
		}
		return aReport;
	}
		
	/**
	 * Get result of the Promote/Demote methods
	 * @param result		- json with the result
	 * @return result in JSONArray
	*/	
	private JSONArray getResult(JSONObject result, matrix.db.Context iMatrixCtx) throws matrix.util.MatrixException {
		
		JSONArray aResult =  new JSONArray();
		if(result.contains("results"))
		{
			JSONArray arrResult = result.getJSONArray("results");
			for(int ii=0;ii<arrResult.length();ii++)
			{
				JSONObject obj = (JSONObject)arrResult.getJSONObject(ii);
				// Entries without a physicalid pass through unchanged; the others get current
				// overwritten by a fresh read, which becomes the empty string if that read fails.
				if (obj.contains("physicalid")){
					String physId = obj.getString("physicalid");
					if(physId!=null)
					{
						obj.put("current",getCurrentState(physId,iMatrixCtx));
					}
				}
				aResult.put(obj);
			}
		}
		return aResult;
	}
	
	/**
	 * Method cuts data for each implementation
	 * @param item				- item for getting physical id's	
	 * @param jsonData			- jsonobject with all general data
	 * @param implementation	- implementation whose options are taken
	 * @return data in JSONObject format
	*/
	private JSONObject getData(JSONObject item, JSONObject jsonData, String implementation) throws matrix.util.MatrixException {
		
		// The returned object is exactly what an implementation receives: the group's objects
		// under data and its option array under options.
		JSONObject dataJSON = new JSONObject();
		
		//append physical ids
		if(item.contains("objects"))
		{
			JSONArray dataArr = (JSONArray)item.getJSONArray("objects");
			if(null!=dataArr)
			{
				dataJSON.put("data",dataArr);
			}
		}
		
		//append options
	    if (jsonData.contains("options")) {
	    	JSONObject options = jsonData.getJSONObject("options");
	    	if (options != null) {
	    		// Options are keyed by implementation name; e.g. options {"default": [...]} gives
	    		// the default group that array.
	    		dataJSON.put("options", options.getJSONArray(implementation));
	    	}
	    }
		
		return dataJSON;
	}
	

	/**
	 * Authenticates through the RestService base, sets the application to VPLM and connects the
	 * context when it is not yet connected; errors propagate to the endpoint's catch.
	 */
	private matrix.db.Context getContext (HttpServletRequest iRequest ) throws IOException, matrix.util.MatrixException
	{
		matrix.db.Context context  = authenticate (iRequest);
		
		context.setApplication("VPLM");
		
		if( !context.isConnected()){
			context.connect();			
		}
		return context;
	}
	
	
	/**
	 * Opens the object by physical id and returns its current state name, or the empty string if
	 * opening or reading fails.
	 */
	private String getCurrentState(String iPhysId, matrix.db.Context iMatrixCtx){

		String status="";
		try 
		{
			matrix.db.BusinessObject businessObject = new  matrix.db.BusinessObject(iPhysId);
			businessObject.open(iMatrixCtx);	    	
			status=getCurrentState(iMatrixCtx,businessObject);
		}
		catch (Exception ex){status="";}
		return (status);
		
	}
	
	/**
	 * Scans every state of the object's policy and returns the name of the one marked current. If
	 * none is marked, it returns the empty string; if several were, the last would win.
	 */
	private String getCurrentState(matrix.db.Context iMatrixCtx, BusinessObject iBusinessObject) throws matrix.util.MatrixException{
		String currentState="";
		StateList stateList = iBusinessObject.getStates(iMatrixCtx);
		for (Iterator iter = stateList.iterator();iter.hasNext();){
			State state = (State) iter.next();
			if(state.isCurrent())
				currentState=state.getName();	
		}
		return currentState;		
	}
	
	/**
	 * For each data entry whose type is a kind of PLMReference and which the user may demote,
	 * removes all signatures on the object. The MQL runs under the context pushed by ContextUtil.
	 * Any exception ends the loop without reporting, and the demote that follows still runs.
	 */
	private void UnsignSignaturesForPLMReferences(matrix.db.Context iMatrixCtx, JSONObject jsonData){

		try
		{						
			if(jsonData.contains("data"))
			{
				JSONArray dataArr = (JSONArray)jsonData.get("data");
				if(null!=dataArr)
				{
					for(int ii=0;ii<dataArr.length();ii++)
					{
						JSONObject pidObj = (JSONObject)dataArr.getJSONObject(ii);					
						if(pidObj!=null && pidObj.contains("physicalid"))
						{
							String physId = (String)pidObj.get("physicalid");
							if(physId!=null && !physId.isEmpty())
							{
								DomainObject domainObject = new DomainObject(physId);  
								if (domainObject!= null)
								{					
									// Check if the object involved is a core reference
									String objectType = domainObject.getType(iMatrixCtx);
									// The type name is looked up in the core dictionary; only
									// kinds of PLMReference lose their signatures, and other types
									// keep theirs.
									if(new IPLMDictionaryCoreFactory().getDictionary().getClass(iMatrixCtx, objectType).isKindOf(iMatrixCtx, "PLMReference"))
									{
										BusinessObject businessObject = new BusinessObject(physId);
										businessObject.open(iMatrixCtx);											
										// only the objects the user may demote lose their signatures
										if (!FrameworkUtil.hasAccess(iMatrixCtx, businessObject, "demote"))
											continue;
										// unsign as super user
										ContextUtil.pushContext(iMatrixCtx);									
										// The finally pops the pushed context even if the unsign
										// fails, so later calls run under the caller's own context
										// again.
										try {
										MQLCommand mqlCmd = new MQLCommand();
										mqlCmd.open(iMatrixCtx);
										String mqlCmdString = "unsign businessobject $1 signature all";
										mqlCmd.executeCommand(iMatrixCtx, mqlCmdString, new String[] {businessObject.getObjectId()});									
										} finally {
										ContextUtil.popContext(iMatrixCtx);
										}
									}
								}
							}
						}
					}
				}					
			}
		} catch (Exception exception) {}
	}	
	
	
	/**
	 * Returns each input object enriched with its type, core kind, policy, current state and
	 * maturity graph. Processing stops at the first entry that lacks physicalid or names a missing
	 * object. Entries handled before that point are still returned, and status carries code 1 and
	 * the message. Exceptions produce a plain-text 500 body, and this endpoint's context is not
	 * connect-checked.
	 */
	@POST
	@Path("/state")
	@Consumes( { MediaType.APPLICATION_JSON, "application/ds-json" } )
	@Produces( { MediaType.APPLICATION_JSON, "application/ds-json" } )
	public Response getMaturity(@Context HttpServletRequest request, String iJSONString) {
		Response output = null;
		// code 0 means success and 1 marks an input or existence error; both code and errorMsg are
		// written into status again at the end.
		int code=0;
		String errorMsg = "";
		
		try {
			matrix.db.Context matrixCtx = getMatrixContext(request);
			LifecycleServices.setContextLocaleFromRequest(matrixCtx, request);
			
			JSONArray results = new JSONArray();
			
			JSONObject status = new JSONObject();
			status.put("code",code);
			status.put("errorMsg","Successful");
			
			//parse json
			JSONObject jsonObj = new JSONObject(iJSONString);
			if(jsonObj.contains("data"))
			{
				JSONArray dataArr = (JSONArray)jsonObj.get("data");
	
				for( int jj=0; jj<dataArr.length(); jj++)
				{
					JSONObject pidObj = (JSONObject)dataArr.getJSONObject(jj);
					
					// A missing physicalid stops the whole loop; objects already processed stay in
					// results.
					if(!pidObj.contains("physicalid"))
					{
						code=1;
						errorMsg="incorrect input format: \"physicalid\" not defined";
						break;
					}
					String physId = (String)pidObj.get("physicalid");
					
					BusinessObject businessObject = new  BusinessObject(physId);
					if(businessObject != null) {
						
						if(!businessObject.exists(matrixCtx))
						{
							code=1;
							errorMsg=NLSHelper.getNLSStringS("lifecycle.error.notExist",matrixCtx);
							break;
						}
						MQLCommand mqlCmd = new MQLCommand();
				    	mqlCmd.open(matrixCtx);
				    	// Reads the type name through MQL; the newline in the dump output is
				    	// removed below before the name is used as a dictionary key.
				    	String comandStr = "print bus $1 select type dump";
				    	String res= null;
	
				    	mqlCmd.executeCommand(matrixCtx, comandStr, new String[]{physId});
					    res = mqlCmd.getResult();
					    mqlCmd.close(matrixCtx);
	
					    res = res.replace("\n", "");
						pidObj.put("type",  res);
				
						// A type absent from the public dictionary gets coretype No and a warning
						// message, but its graph is still built.
						IPLMDictionaryPublicClassItf coreType = new IPLMDictionaryPublicFactory().getDictionary().getClass(matrixCtx, res);
						String coreTypeStr = "No";
						if (coreType!=null){
							coreTypeStr="Entity";
							if(coreType.isKindOf(matrixCtx, "PLMReference") ) {
								coreTypeStr="Reference";
							}
						} else {
							errorMsg="Warning: type \""+res+"\" not exposed, promote and demote are not available";
						}
					
						pidObj.put("coretype",  coreTypeStr);
						ArrayList excludeArray = new ArrayList();
						// coreTypeStr is one of these three values at this point, so every
						// existing object gets a policy and a graph.
						if (coreTypeStr.equalsIgnoreCase("Entity") || coreTypeStr.equalsIgnoreCase("Reference") || coreTypeStr.equalsIgnoreCase("No")){	
						
							String policyName = businessObject.getPolicy(matrixCtx).getName();
							pidObj.put("policy",  policyName);
							
							// Lookup hidden states
							List excludeStates =(java.util.List) CacheManager.getInstance().getValue(matrixCtx,
										CacheManager._entityNames.HIDDEN_STATES, new String[]{policyName});
					
							// excludeStates holds the policy's hidden states from the cache; they
							// are skipped entirely, so they get no visuorder and their outgoing
							// branches are not listed.
							JSONObject mgraph = new JSONObject();
							JSONArray mstates = new JSONArray();
							JSONArray transitions = new JSONArray(); 						
							// visOrder counts only shown states; e.g. states A, hidden B and C get
							// orders 0 and 1.
							int visOrder=0;
							stateList = businessObject.getStates(matrixCtx);
	
							for (Iterator iter = stateList.iterator();iter.hasNext();){    
								//create state
								State state = (State) iter.next();
								String stateName = state.getName();
								System.out.println("stateName: " + stateName);
								if (excludeStates.contains(stateName)) {
									continue;
								}
								JSONObject currentStateObj = new JSONObject();	    		
								currentStateObj.put("stateSysName", stateName);
								// The display name comes from the key
								// emxFramework.State.<policy>.<state> with spaces turned into
								// underscores; e.g. policy My Policy and state In Work give
								// emxFramework.State.My_Policy.In_Work.
								currentStateObj.put("stateUserName",  NLSHelper.getNLSStringFrameworkS(("emxFramework.State."+policyName+"."+stateName).replace(" ", "_"),matrixCtx));
								currentStateObj.put("visuorder",  visOrder);
								currentStateObj.put("isCurrent",state.isCurrent());								
								visOrder++;
								if (state.isCurrent()){
									pidObj.put("current",  stateName);								
								}
								mstates.put(currentStateObj);
	
								// associated branches
								Iterator itrStateBranch = state.getBranches().iterator();
								while(itrStateBranch.hasNext()){    			
									StateBranch stateBranch = (StateBranch) itrStateBranch.next();
									String stateBranchName = stateBranch.getName();
									System.out.println("stateBranchName: " + stateBranchName);	
								
									JSONObject transitionObj = new JSONObject();	    		
									transitionObj.put("sourceState", stateName);								
									transitionObj.put("targetState", stateBranchName); 														
									
									// signatures for each transition
									Iterator itrBranchSignature = stateBranch.getSignatures().iterator();
									JSONArray signatureArr = new JSONArray();
									while(itrBranchSignature.hasNext()){    			
										Signature signature = (Signature) itrBranchSignature.next();									
										JSONObject signatureObj = new JSONObject();
										System.out.println("Signature: " + signature.getName());
										signatureObj.put("name",signature.getName());
										signatureObj.put("signer",signature.getSigner());
										signatureObj.put("comment",signature.getComment());
										signatureObj.put("signed",signature.isSigned());
										signatureObj.put("approved",signature.isApproved());
										signatureObj.put("rejected",signature.isRejected());
										signatureObj.put("ignored",signature.isIgnored());
										signatureArr.put(signatureObj);									
	
									}
									transitionObj.put("signatures",signatureArr);
									transitions.put(transitionObj);
								}
								
							}
					
							// Prune the branches for core references
							if (coreTypeStr.equalsIgnoreCase("Reference")){
								// Pruning for references: each pass excludes every state not yet
								// excluded that is not current and is the target of no transition,
								// and passes repeat until one excludes nothing. E.g. with A
								// current, A->B and C->B, C has no incoming transition, so C is
								// excluded while A and B stay.
								int countExclude = 1;
								while (countExclude!=0){
									countExclude =0 ;
									for(int iSt=0; iSt < mstates.length(); iSt++){
										String stateName = mstates.getJSONObject(iSt).getString("stateSysName");
										if( excludeArray.indexOf(stateName) ==-1 ){
											String isCurrent = mstates.getJSONObject(iSt).getString("isCurrent");
											int found =0;
											for (int iBr = 0;iBr < transitions.length(); iBr++){
												if (stateName.equals(transitions.getJSONObject(iBr).getString("targetState"))){
													found=1;												
												}
											}
											if(found==0 && !isCurrent.equalsIgnoreCase("true")){
												countExclude=1;
												excludeArray.add(stateName);
											}
										}
									}
								}
							}
					
							// Filter the branches removing the one with excluded states		
							JSONArray  outputStateList = new JSONArray();
							// Transitions touching an excluded state at either end are dropped, as
							// are the excluded states; for non-reference objects excludeArray is
							// empty, so everything built above is kept.
							JSONArray outputTransitionList = new JSONArray();
							for(int iBr = 0;iBr < transitions.length(); iBr++) {
								JSONObject trans = transitions.getJSONObject(iBr);
								String target = trans.getString("targetState");
								String source = trans.getString("sourceState");
								if (excludeArray.indexOf(target) ==-1  && excludeArray.indexOf(source) ==-1){
									outputTransitionList.put(trans);
								}
							}
	
							for(int iSt=0; iSt < mstates.length(); iSt++)
							{
								JSONObject st = mstates.getJSONObject(iSt);
								String stateName = st.getString("stateSysName");
								if( excludeArray.indexOf(stateName) ==-1 ){
									outputStateList.put(st);								
								}
							}
	
							// Form output
							mgraph.put("states",outputStateList);
							mgraph.put("transitions",outputTransitionList);
					
							pidObj.put("maturityGraph",  mgraph);
						}
						// end entity
						results.put(pidObj);
					}
				}
			    	
			} else {
				code=1;
				errorMsg="incorrect input format: \"data\" not defined";
			}		
			// These overwrite the initial values, so a successful call ends with an empty
			// errorMsg, or with the warning for the last unexposed type.
			status.put("code",code);
			status.put("errorMsg",errorMsg);
			
			JSONObject jsonOutput = new JSONObject();
			jsonOutput.put("data", results);
	
			jsonOutput.put("status", status);
			
			output = Response.ok(jsonOutput.toString()).build();
		} 
		catch (Exception exception) 
		{		
			// Unlike promote and demote, the error body is exception.toString() rather than a JSON
			// object.
			output = Response.serverError().entity(exception.toString()).build();
		} 
		return output;		
	} 
	
	
	/**
	 * Authenticates and sets the VPLM application; a failure to set it is printed and ignored, and
	 * the context is returned without a connection check.
	 */
	private matrix.db.Context getMatrixContext (HttpServletRequest iRequest ) throws IOException{
		matrix.db.Context context = null;
		
		context = authenticate (iRequest);
		try {
			context.setApplication("VPLM");
		} catch (MatrixException e) {
			e.printStackTrace();
		}
		return context;
			
	}
}
