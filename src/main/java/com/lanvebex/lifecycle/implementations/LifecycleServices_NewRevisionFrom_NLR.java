/*
 * Turns the rows of a JSON request into new object versions and returns one JSON description per
 * created version. NewRevisionFrom first gathers every physical id the rows name and bulk-selects
 * their data. It then converts each row into an add-version or replace-object request keyed by the
 * row's physicalid_dup, submits all requests in one versioning call, and may run completion
 * postprocessing. Last, it reads the new version ids back from the requests to build the results.
 * The title lookup depends on the earlier bulk select, and the results depend on the requests
 * after the versioning call. One versioning service instance is created lazily and shared by every
 * method.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.enovia.versioning.factory.VersioningFactory;
import com.lanvebex.enovia.versioning.interfaces.IRequestAddVersion;
import com.lanvebex.enovia.versioning.interfaces.IRequestReplaceObject;
import com.lanvebex.enovia.versioning.interfaces.IVersioningServices;
import com.lanvebex.enovia.versioning.util.ENOVersioningException;
import com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType;
import com.lanvebex.lifecycle.itf.CompletionData;
import com.lanvebex.lifecycle.itf.CompletionObject;
import com.lanvebex.lifecycle.itf.ENOLifecycleNewRevisionFromAdapter;
import com.lanvebex.lifecycle.itf.LifecycleExtensionServices;
import com.lanvebex.lifecycle.services.ClientTaskListMsgs;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class LifecycleServices_NewRevisionFrom_NLR extends ENOLifecycleNewRevisionFromAdapter {
	private final XLogger _logger  = XLoggerFactory.getXLogger(this.getClass().getName());

	private static final Marker lOGGERMARKER = MarkerFactory.getMarker("ENOLifecycleWebServices");
	private static final String RESULT = "result";
	/**
	 * Cached service instance, null until getVersioningServices first runs; the helpers and
	 * NewRevisionFrom all reuse it.
	 */
	private IVersioningServices versioningServices = null;


	/**
	 * Returns an object with "results" and status "success", or, on any exception, the error
	 * object built by LifecycleServices_Common from a localized "revise.from.failed" message plus
	 * any collected client task messages.
	 */
	public JSONObject NewRevisionFrom(Context context, JSONObject JSOData) {
		_logger.entry(JSOData);
		JSONObject jsonReturn = new JSONObject();
		ClientTaskListMsgs clientTaskListMsgs = new ClientTaskListMsgs(context);
		Map<String, IRequestAddVersion> addVersionRequests = new HashMap<>();
		HashMap<String, IRequestReplaceObject> replaceVersionRequests = new HashMap<>();
		
		try {
			// The id map passed here is discarded; only the list matters, and it holds both
			// duplicate and source ids so a single select covers every row.
			List<String> physIds = getPhysIds(JSOData, new HashMap<>());
			boolean useSourceTitle = getUseSourceTitle(JSOData);
			Map<String, BusinessObjectWithSelect> selectDataMap =
					LifecycleServices.getSelectBusObjectData(context, physIds, getObjectSelects(), "physicalid");
			getVersionRequests(context, JSOData, selectDataMap, addVersionRequests, replaceVersionRequests, useSourceTitle);
			
			// Fewer than ten requests are printed to standard output; larger sets go to the logger
			// under the web-services marker instead.
			if(addVersionRequests.size()<10) {
				System.out.println("VersionServices.addVersions input:\n" + addVersionRequests.toString());
			} else {
				_logger.info(lOGGERMARKER,"VersionServices.addVersions input: {}", addVersionRequests);
			}
			IVersioningServices versioningServices = getVersioningServices();
			// Both request maps go to the service in one call, and the add-version requests are
			// read again afterwards for their new version ids.
			versioningServices.addVersions(context, versioningServices.initializeOptions(null, 192), addVersionRequests, replaceVersionRequests);
			
			if(addVersionRequests.size()<10) {
				System.out.println("VersionServices.addVersions output:\n" + addVersionRequests.toString());	
			}
			else {
				_logger.info(lOGGERMARKER,"VersionServices.addVersions output: {}", addVersionRequests);
			}
			
			// Postprocessing runs here only when NLV_CALL_POSTPROCESS is absent from the
			// environment; any value, even an empty one, skips it.
			boolean isLCXEnabled = System.getenv("NLV_CALL_POSTPROCESS") != null;
			if(!isLCXEnabled){
				CompletionObject completionObj = new CompletionObject();
				completionObj.setOrigin("Web");
				handleCompletionPostProcessing(completionObj, context, addVersionRequests);
			}
			
			JSONArray results = getResults(context, addVersionRequests);
			jsonReturn.put("results", results);
			jsonReturn.put("status", "success");
			
		} catch (Exception e) {
			_logger.catching(e);
			e.printStackTrace();
			if(addVersionRequests != null) {				
				System.out.println("NewRevisionFrom error. Request list is :\n" + addVersionRequests.toString());
			}
			final String errorMessage = NLSHelper.getNLSStringS("revise.from.failed", context);
			String taskMsgs = "";
			if(clientTaskListMsgs.hasMessages()){
				taskMsgs = clientTaskListMsgs.getMessages();
			}
			jsonReturn = LifecycleServices_Common.createResultFromException(context, e, this.getClass().getName(), errorMessage, taskMsgs);
		}
		_logger.exit(jsonReturn);
		return jsonReturn;
	}

	/**
	 * Visits each top-level row and one level of "children"; rows nested deeper are not read. The
	 * physIds list is shared across all rows, so only the first row for a given physicalid_dup
	 * produces a request.
	 */
	private void getVersionRequests(Context context, JSONObject data,
			Map<String, BusinessObjectWithSelect> selectDataMap, Map<String, IRequestAddVersion> addVersionRequests,
			Map<String, IRequestReplaceObject> replaceVersionRequests, boolean useSourceTitle) throws MatrixException, ENOVersioningException {
		List<String> physIds = new ArrayList<>();
		JSONArray rows = data.getJSONArray("data");
		for (int i = 0; i < rows.length(); i++) {
			JSONObject jsonRow = rows.getJSONObject(i);
			addRequest(context, jsonRow, physIds, addVersionRequests, replaceVersionRequests, selectDataMap, useSourceTitle);
			
			if(jsonRow.contains("children")) {
				JSONArray children = (JSONArray) jsonRow.get("children");
				if(children != null) {
					for (int j = 0; j < children.length(); j++) {
						jsonRow = children.getJSONObject(j);
						addRequest(context, jsonRow, physIds, addVersionRequests, replaceVersionRequests, selectDataMap, useSourceTitle);
					}
				}	
			}			
		}
		
	}

	/**
	 * Maps one row to at most one request stored under physicalid_dup. "exclude" and "reuse"
	 * produce nothing, "reuse_reference" produces a replace request, and "insertnew" produces a
	 * STUDY intent on the duplicate id itself. Any other operation gives LAST on the source and,
	 * when the two ids differ, INTEGRATE or SPINOFF on the duplicate. Example: revise with
	 * physicalid A and physicalid_dup B in the same family yields intents {A: LAST, B: INTEGRATE}
	 * under key B. Operation names are compared without regard to case.
	 */
	private void addRequest(Context context, JSONObject jsonRow, List<String> physIds, 
			Map<String, IRequestAddVersion> addVersionRequests, Map<String, IRequestReplaceObject> replaceVersionRequests, 
			Map<String, BusinessObjectWithSelect> selectDataMap, boolean useSourceTitle) throws MatrixException, ENOVersioningException {
		String operation = jsonRow.getString("operation");
		
		if (operation.equalsIgnoreCase("exclude")) {
			return;
		}
		if (operation.equalsIgnoreCase("reuse")) {
			return;
		}
		boolean insertNew = operation.equalsIgnoreCase("insertnew");
		boolean isRevise = operation.equalsIgnoreCase("revise");
		boolean isReuseReference = operation.equalsIgnoreCase("reuse_reference");				
		String physIdDup = jsonRow.getString("physicalid_dup");
		String physId = insertNew ? physIdDup : jsonRow.getString("physicalid");
		// The duplicate check runs before the replace branch, so a reuse_reference row also blocks
		// later rows with the same physicalid_dup.
		if (physIds.contains(physIdDup)) {
			return;
		}
		physIds.add(physIdDup);		
		Map<String, ENOVersioningSemanticRelationType> versionIntents = new HashMap<>();
		IVersioningServices versioningServices = getVersioningServices();
		
		if(isReuseReference) {
			replaceVersionRequests.put(physIdDup, versioningServices.newRequestReplaceObject(physIdDup, physId));
			return;
		} else if(insertNew) { 
			versionIntents.put(physId, ENOVersioningSemanticRelationType.STUDY);
		} else {
			
			versionIntents.put(physId, ENOVersioningSemanticRelationType.LAST);
			String id1 = physIdDup;
			String id2 = physId;
			if(!id1.equals(id2)) {
				// same family: integrate, otherwise spin off
				if(getVersioningServices().sameFamily(context, id1, id2)) {
					versionIntents.put(id1, ENOVersioningSemanticRelationType.INTEGRATE);						
				} else {
					versionIntents.put(id1, ENOVersioningSemanticRelationType.SPINOFF);
				}	
			}
		}	
		
		IRequestAddVersion newRequest = versioningServices.newRequestAddVersion(null, versionIntents);		
		if(useSourceTitle) { // copy the title of the source object onto the new version
			// For insertnew, physId is the duplicate id, which getPhysIds also selected, so the
			// lookup key was always requested. A missing entry would throw NullPointerException,
			// which NewRevisionFrom reports as an error result.
			String title = selectDataMap.get(physId).getSelectData("attribute[PLMEntity.V_Name]");
			if(!(title == null || title.isEmpty())) {
				short propertyWriteOptions = (short)0;
				newRequest.putAttributeValue("PLMEntity.V_Name", propertyWriteOptions, title);
			}				
		}
		addVersionRequests.put(physIdDup, newRequest);
	}
	/**
	 * Fills the completion table before postprocessing. For each type 'B' request that has a
	 * copy-from id, the original id is recorded with origin "Input" and the new version with
	 * origin "Command" and the original as its source. Requests without a copy-from id are
	 * skipped. A reply lacking "result", or reporting "failure", is only printed, so the caller
	 * still builds its results.
	 */
	private void handleCompletionPostProcessing(CompletionObject completionObj, Context context,
			Map<String, IRequestAddVersion> addVersionRequests) throws Exception {

		Hashtable completionTable = completionObj.getCompletionTable();		
		IRequestAddVersion req = null;
		CompletionData newCompletionData = null;
		String originalPid = null;
		String replacementPid = null;
		Iterator it = addVersionRequests.entrySet().iterator();
		while(it.hasNext()) {
	        Map.Entry pair = (Map.Entry)it.next();
	        req = (IRequestAddVersion) pair.getValue();
	        if(req.getType() == 'B'){
	        	originalPid = req.getCopyFromId();
	            if(originalPid == null){
	            	continue;
	            }
	        	replacementPid = req.getNewVersionId();

				newCompletionData = new CompletionData();
				newCompletionData.setObjectOrigin("Input");
				completionTable.put(originalPid, newCompletionData);

				newCompletionData = new CompletionData();
				newCompletionData.setObjectOrigin("Command");
				ArrayList orgSourceArr = new ArrayList();
				orgSourceArr.add(originalPid);
				newCompletionData.setObjectSource(orgSourceArr);
				completionTable.put(replacementPid, newCompletionData);
	        }
		}
			
		System.out.println("NewRevisionFrom, calling postprocessing");
		LifecycleExtensionServices extensionServices =  LifecycleExtensionServices.getInstance();
		JSONObject jsonResultObject = extensionServices.callPostprocessing(context,  "New Revision From", true, completionObj);
		if(!jsonResultObject.contains(RESULT)){
			System.out.println("NewRevisionFrom NLR - handleCompletionPostProcessing error : " + jsonResultObject.toString());
		}
		else {
			Object status = jsonResultObject.get(RESULT);
			if("failure".equals(status)){
				System.out.println("NewRevisionFrom NLR - handleCompletionPostProcessing failed : " + jsonResultObject.toString());
			}
		}
	}
	/**
	 * Works in two passes. The first collects new version ids from type 'B' requests with intents
	 * and maps each one to the id carrying its LAST, EVOLUTION or STUDY intent. INTEGRATE and
	 * SPINOFF keys are ignored, so a revise from A maps to A. The second pass bulk-selects the new
	 * objects and emits one JSON object per id.
	 */
	private JSONArray getResults(Context context, Map<String, IRequestAddVersion> addVersionRequests) throws Exception {
		JSONArray results = new JSONArray();
		Iterator it = addVersionRequests.entrySet().iterator();		
		IRequestAddVersion req = null;
		ArrayList<String> newVersionId = new ArrayList<String>();
		Map<String, ENOVersioningSemanticRelationType> versionIntents = null;	
		String derivedFromPhysId = null;
		Map derivedFromIdMap = new HashMap<>();
		
		while(it.hasNext()) {
	        Map.Entry pair = (Map.Entry)it.next();
	        req = (IRequestAddVersion) pair.getValue();
	        
	        if(req.getType() == 'B'){
	        	versionIntents = req.getVersionIntents();
	        	if(versionIntents == null) {
	        		System.out.println("NewRevisionFrom NLR - getResults. ignoring req result with invalid intents: " + req.toString());
	        		continue;
	        	}
	        	newVersionId.add(req.getNewVersionId());
	        	// Reset for each request so that one lacking all three intents maps to null
	        	// instead of inheriting the previous request's source.
	        	derivedFromPhysId = null;
	        	Iterator it2 = versionIntents.entrySet().iterator();
	        	while(it2.hasNext()){
	        		Map.Entry<String, ENOVersioningSemanticRelationType> entry = (Map.Entry<String, ENOVersioningSemanticRelationType>)it2.next();
	        		if(entry.getValue() == ENOVersioningSemanticRelationType.LAST) {
	        			derivedFromPhysId = entry.getKey();
	        		}
	        		if(entry.getValue() == ENOVersioningSemanticRelationType.EVOLUTION) {
	        			derivedFromPhysId = entry.getKey();
	        		}
	        		if(entry.getValue() == ENOVersioningSemanticRelationType.STUDY) {
	        			derivedFromPhysId = entry.getKey();
	        		}
	        	}
	        	derivedFromIdMap.put(req.getNewVersionId(), derivedFromPhysId);
	        }
		}



		StringList busSelects = new StringList();
		busSelects.add("physicalid");
		busSelects.add("attribute[PLMReference.V_DerivedFrom]");
		busSelects.add("majorid");
		busSelects.add("logicalid");
		busSelects.add("versionid");
		busSelects.add("revision");

		String dataSel = null;
		String majorid = null;
		String logicalid = null;
		String versionid = null;
		String revisionid = null;
		Map<String, BusinessObjectWithSelect> selectDataMap =
				LifecycleServices.getSelectBusObjectData(context, newVersionId, busSelects, "physicalid");
		Iterator it1 = newVersionId.iterator();
        while(it1.hasNext()) {
			String physId = (String) it1.next();
        	BusinessObjectWithSelect busSelect = selectDataMap.get(physId);
        	dataSel = busSelect.getSelectData("attribute[PLMReference.V_DerivedFrom]");
        	majorid = busSelect.getSelectData("majorid");
        	logicalid = busSelect.getSelectData("logicalid");
        	versionid = busSelect.getSelectData("versionid");
        	revisionid = busSelect.getSelectData("revision");        	

			JSONObject jsonReturn = new JSONObject();
			jsonReturn.put("physicalid", physId);
			// The derived-from attribute is added only when non-empty, while the other fields are
			// put as selected, null included.
			if(!(dataSel == null || dataSel.isEmpty())) {
				jsonReturn.put("attribute[PLMReference.V_DerivedFrom]", dataSel);				
			}
			
			jsonReturn.put("majorid", majorid);
			jsonReturn.put("logicalid", logicalid);
			jsonReturn.put("versionid", versionid);
			jsonReturn.put("revision", revisionid);
			
			if(derivedFromIdMap.containsKey(physId)) {
				jsonReturn.put("derivedfromphysicalid", derivedFromIdMap.get(physId));
			}
			results.put(jsonReturn);
        }   

		return results;
	}

	/**
	 * Selects fetched for source and duplicate objects; this class itself reads only the
	 * PLMEntity.V_Name title, in addRequest.
	 */
	private StringList getObjectSelects() {
		StringList objectSelects = new StringList();
		objectSelects.add("physicalid");
		objectSelects.add("last.physicalid");
		objectSelects.add("majorid.lastmajorid.bestsofar.physicalid");
		objectSelects.add("type");
		objectSelects.add("name");
		objectSelects.add("revision");
		objectSelects.add("majororder");
		objectSelects.add("vault");
		objectSelects.add("attribute[PLMEntity.V_Name]");
		objectSelects.add("versionid");
		return objectSelects;
	}

	/**
	 * Uses the same id choice as addRequest but skips only "exclude", so ids from "reuse" rows are
	 * still selected though no request is built for them. The map keeps the first source id seen
	 * for each duplicate id.
	 */
	private void addPhysIds(JSONObject jsonRow, List<String> physIds, Map<String, String> physIdMap) throws MatrixException {
		String operation = jsonRow.getString("operation");

		if (operation.equalsIgnoreCase("exclude")) {
			return;
		}
		boolean insertNew = operation.equalsIgnoreCase("insertnew");
		String physIdDup = jsonRow.getString("physicalid_dup");
		String physId = insertNew ? physIdDup : jsonRow.getString("physicalid");		
		if(!physIdMap.containsKey(physIdDup))
			physIdMap.put(physIdDup, physId);
		
		if(!physIds.contains(physIdDup))
			physIds.add(physIdDup);
		if (!insertNew) {
			if(!physIds.contains(physId))
				physIds.add(physId);
		}
	}
	
	/**
	 * Walks rows exactly as getVersionRequests does, top level plus one level of children,
	 * returning ids in first-seen order without duplicates.
	 */
	private List<String> getPhysIds(JSONObject JSOData, Map<String, String> physIdMap) throws MatrixException {
		List<String> physIds = new ArrayList<>();
		JSONArray rows = JSOData.getJSONArray("data");
		
		for (int i = 0; i < rows.length(); i++) {
			JSONObject jsonRow = rows.getJSONObject(i);
			addPhysIds(jsonRow, physIds, physIdMap);	
			
			if(jsonRow.contains("children")) {
				JSONArray children = (JSONArray) jsonRow.get("children");
				if(children != null) {
					for (int j = 0; j < children.length(); j++) {
						jsonRow = children.getJSONObject(j);
						addPhysIds(jsonRow, physIds, physIdMap);
					}
				}	
			}			
		}
		return physIds;
	}
	
	/**
	 * Defaults to false when the key is absent; a present value that is not a Boolean fails the
	 * cast and ends in the error result.
	 */
	private boolean getUseSourceTitle(JSONObject JSOData) throws MatrixException {
		return (JSOData.contains("useSourceTitle")) ? (boolean)JSOData.get("useSourceTitle") : false;
	}
	
	/**
	 * Fetched from VersioningFactory on first use, then returned from the field on every later
	 * call.
	 */
	private IVersioningServices getVersioningServices() throws ENOVersioningException {
		if(versioningServices == null)
			versioningServices = VersioningFactory.getVersioningServices();
		return versioningServices;
	}
}
