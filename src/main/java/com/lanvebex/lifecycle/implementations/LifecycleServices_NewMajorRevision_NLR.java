/*
 * Revises a batch of objects to a new major version and reports the new versions back to the
 * client. NewMajorRevision reads the physical ids, titles, revision codes and attributes from the
 * request. It then adds the aggregated representation children and loads their selectable data,
 * and builds one version request per id through getVersionRequests and addRequest. The requests go
 * to the versioning service in one addVersions call, then optionally through completion
 * post-processing, and getResults reads the new objects and relationships back. Both public
 * methods refresh newRevisionFromOldRevisionAllowed from a schema expression, and addRequest reads
 * it, so it must be set before requests are built.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.enovia.versioning.factory.VersioningFactory;
import com.lanvebex.enovia.versioning.interfaces.IRequestAddVersion;
import com.lanvebex.enovia.versioning.interfaces.IVersioningServices;
import com.lanvebex.enovia.versioning.util.ENOVersioningException;
import com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType;
import com.lanvebex.lifecycle.itf.CompletionData;
import com.lanvebex.lifecycle.itf.CompletionObject;
import com.lanvebex.lifecycle.itf.ENOLifecycleNewMajorRevisionAdapter;
import com.lanvebex.lifecycle.itf.LifecycleExtensionServices;
import com.lanvebex.lifecycle.services.AggregatedRepChild;
import com.lanvebex.lifecycle.services.ClientTaskListMsgs;
import com.lanvebex.lifecycle.services.LifecycleCommandManager;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.matrixone.apps.domain.util.PropertyUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * This is a Lifecycle Services Implementation specific for 'NLR'. 
 *
 */
public class LifecycleServices_NewMajorRevision_NLR extends ENOLifecycleNewMajorRevisionAdapter
{

    //first, instantiate the logger and marker
    private final XLogger _logger = XLoggerFactory.getXLogger(getClass().getName());
    private static final Marker lOGGERMARKER = MarkerFactory.getMarker("ENOLifecycleWebServices");

    private static final String RESULT = "result";
    /**
     * Symbolic name that PropertyUtil.getSchemaProperty resolves to the expression deciding
     * whether a new revision may start from an older revision.
     */
    private static final String EXPR_ENABLENEWREVAUTH = "expression_EnableNewRevisionAuthoringCommands";

    /**
     * Chooses the relation each version request follows: true gives LAST, false gives EVOLUTION.
     * It is overwritten on every GetOptions and NewMajorRevision call, so the last evaluation on
     * this instance is what addRequest sees.
     */
    private boolean newRevisionFromOldRevisionAllowed = true;

    /**
     * Created on first use by getVersioningServices and then reused for the life of this instance.
     */
    private IVersioningServices versioningServices = null;


    // Returns the revision options for the client
    public JSONObject GetOptions(Context context)
    {
        JSONObject objjson = null;

        String exprName = PropertyUtil.getSchemaProperty(context, EXPR_ENABLENEWREVAUTH);
        boolean defaultOptionValue = true;
        // True is passed as the default value, so the option starts as allowed.
        this.newRevisionFromOldRevisionAllowed = LifecycleServices.getExpressionValue(context, exprName, defaultOptionValue);

        objjson = new JSONObject();
        try
        {
            JSONArray jsonArrayOptions = new JSONArray();
            JSONObject jsonObjOption = new JSONObject();
            // Produces a reply shaped like
            // {"options":[{"newRevisionFromOldRevisionAllowed":true}]}.
            jsonObjOption.put("newRevisionFromOldRevisionAllowed", this.newRevisionFromOldRevisionAllowed);

            jsonArrayOptions.put(jsonObjOption);
            objjson.put("options", jsonArrayOptions);
        }
        catch ( MatrixException e )
        {
            // A failure while filling the JSON is only printed, so the caller may get an object
            // without the options key.
            e.printStackTrace();
        }

        return objjson;
    }

    /**
     * This is the Major Revision Command Implementation for NLR.
     * Handles post processing, as well as the title and other modified attributes of the revised objects.
     *
     * Request example:
     *		{"limit":500,"includeRels":true,
     *		   "data":[
     *		      {"physicalid":"...","title":"test revise title","modifiedAttributes":{"revision":"Major","attrA":"Attr A value","attrB":"Attr B value"}}
     *		]}
     * Note that the revision code is part of the modifiedAttributes. In this sample, it is: "revision":"Major".
     * The other custom attributes are "attrA":"Attr A value","attrB":"Attr B value". A "name" entry is ignored.
     */
    public JSONObject NewMajorRevision(Context context, JSONObject inputJson)
    {
        // Paired with the exit call at the end, which logs whichever result is returned on the
        // normal and error paths alike.
        _logger.entry(inputJson);
        JSONObject jsonResult=new JSONObject();
        
        Map<String, IRequestAddVersion> versionRequests = null;
		// Created outside the try block so that its collected messages can still be added to the
		// error result in the catch block.
		ClientTaskListMsgs ctm = new ClientTaskListMsgs(context);
		try{
			String status = "success";
			JSONArray clientMsgs = new JSONArray();
			JSONArray report = new JSONArray();
			
	        String exprName = PropertyUtil.getSchemaProperty(context, EXPR_ENABLENEWREVAUTH);
	        boolean defaultOptionValue = true;
	        // Must be refreshed before getVersionRequests runs, because addRequest picks the
	        // relation type from this field.
	        this.newRevisionFromOldRevisionAllowed = LifecycleServices.getExpressionValue(context, exprName, defaultOptionValue);
	        
			// Holds the input ids in request order; aggregated children are appended to the same
			// list further down.
			List<String> envIds = new ArrayList<String>();
			Map<String, String> titlesMap = new HashMap<String, String>();
			
		    Map<String, String> modifiedRevisionsMap = new HashMap<String, String>();
		    Map<String, AttributeList> modifiedAttributesMap = new HashMap<String, AttributeList>();
			//get envid(s) and titles
			JSONArray jsondata = inputJson.getJSONArray("data");
			for(int i=0;i<jsondata.length();i++){
				JSONObject jsobj = jsondata.getJSONObject(i);
				// Every data entry must carry a physicalid; a missing one makes getString fail and
				// the whole call ends in the error result.
				String pid = jsobj.getString("physicalid");
				envIds.add(pid);
				
				if(jsobj.contains("title")){
					String x = jsobj.getString("title");
					// Empty titles are not stored, so addRequest leaves PLMEntity.V_Name untouched
					// for that object.
					if(x != null && !x.isEmpty()){ 
						titlesMap.put(pid, x);
					}
				}
				if(jsobj.contains("modifiedAttributes")){
				    AttributeList al = new AttributeList();
					JSONObject jsAttr = jsobj.getJSONObject("modifiedAttributes");
					Iterator<?> itr = jsAttr.keys();
					while(itr.hasNext()) {
						String sKey = (String)itr.next();
						String sVal = jsAttr.getString(sKey);
						if(sKey.equals("name"))  //never revise name
						{
							continue;
						}
						else if(sKey.equals("revision"))  // if include revision in the modifiedAttributes object, use it
						{
						    // The revision entry is kept apart from the attributes and later
						    // passed as the version code to newRequestAddVersion.
						    modifiedRevisionsMap.put(pid, sVal);
						}
						else {
							// Every other key becomes an attribute, with the key used as the
							// attribute type name.
							al.add(new Attribute(new AttributeType(sKey), sVal));
						}
					}
					// Only non-empty lists are stored, so getVersionRequests passes null for
					// objects that bring no custom attributes.
					if (al.size() > 0)
					{
					        modifiedAttributesMap.put(pid, al);
 					}
				}    
			}

			_logger.info(lOGGERMARKER, "Retrieving aggregated children for {} objects", envIds.size());
			List<AggregatedRepChild> aggChildren = new ArrayList<AggregatedRepChild>();
			for(String pid : envIds) {
				// Children are collected for each input object, one lookup per id.
				aggChildren.addAll(LifecycleCommandManager.getRepChildrenImpl(context, pid));
			}
			_logger.info(lOGGERMARKER, "Found {} aggregated children", aggChildren.size());
			
			for(AggregatedRepChild aggChild : aggChildren) {
				// Skips ids already present. Children that were not in the input get no title,
				// revision or attributes. Example: input [A] with children [B, A] gives envIds [A,
				// B].
				if(!envIds.contains(aggChild.pid)) {
					envIds.add(aggChild.pid);
				}
			}
			
			//With all the ids available now build a map of pid and BusinessObjectWithSelect
			Map<String, BusinessObjectWithSelect> busObjectsSelectsMap = LifecycleServices.getSelectBusObjectData(context, envIds,  getObjectSelects(),"physicalid");
			//Create a request list to send envids to creation service
			versionRequests = getVersionRequests(context, envIds, busObjectsSelectsMap, titlesMap, modifiedRevisionsMap, modifiedAttributesMap);
			_logger.info(lOGGERMARKER, "VersionServices.addVersions input count: {}", versionRequests.size());
			

			boolean limitExceeded = false;
			if (inputJson.contains("limit")) {
				// The limit is checked against the request count after children are added.
				// Example: one input with three children gives four requests, so a limit of 3
				// fails. A missing, zero or negative limit disables the check.
				Integer limit = (Integer)inputJson.get("limit");
				if (limit != null && limit > 0)
					if (versionRequests.size() > limit)
						limitExceeded = true;
			}

			if (limitExceeded)
			{
				JSONObject jsonResult2=new JSONObject();
				jsonResult2.put("status", "failure");
				jsonResult2.put("ErrorCode", "LCERROR500003");
				
				// Returned before addVersions, so no version is created and the reply has no
				// results key.
				return jsonResult2;
			}
			else
			{
			    //Call the version service
				IVersioningServices vsvc = getVersioningServices();
				// The later steps read the new ids from these same request objects through
				// getNewVersionId, so they must run after this call.
				vsvc.addVersions(context, vsvc.initializeOptions(null, 192), versionRequests);
				_logger.info(lOGGERMARKER, "VersionServices.addVersions output count: {}", versionRequests.size());
				
				// post processing runs unless disabled through the environment
				boolean disablePostprocessing = System.getenv("NLV_CALL_POSTPROCESS") != null;
				if(disablePostprocessing == false) {
					CompletionObject completionObj = new CompletionObject();
					completionObj.setOrigin("Web");
					handleCompletionPostProcessing(completionObj, context, versionRequests);
				}
				
				boolean includeRels = true;
				if(inputJson.contains("includeRels")) {
					// Parsed from the string form of the value; when the key is absent,
					// relationships are included and relResults is added.
					includeRels = Boolean.parseBoolean(inputJson.getString("includeRels"));
				}
	
				//Create a result map for response handling. It contains both json bo and relationship objects.
				_logger.info(lOGGERMARKER, "Creating result");
				Map<String, JSONArray> results = getResults(context, versionRequests, includeRels);
				_logger.info(lOGGERMARKER, "Result created");
				JSONArray boArray = results.get("bos");
				jsonResult.put("status", status);
				jsonResult.put("results", boArray);
				// The report array is sent empty.
				jsonResult.put("report", report);
				if(includeRels) {
					jsonResult.put("relResults", results.get("rels"));
				}
			}
		}
		catch(Exception e){
			_logger.catching(e);
		    e.printStackTrace();


			// versionRequests is still null when the failure happens before the requests are
			// built.
			if(versionRequests!=null) {
    				System.out.println("NewMajorRevision error. Request list is :\n" + versionRequests.toString());
			}

			String errorCode = null;
			String msg = "";
			if(ctm.hasMessages())
				msg = ctm.getMessages();
			// The message is the text collected by ctm, or empty when it holds none; the error
			// code passed is null.
			jsonResult = LifecycleServices_Common.createResultFromException(context, e, getClass().getName(), errorCode, msg);
		}
		_logger.exit(jsonResult);
		return jsonResult;
	}
    
    /**
     * Create a map of IRequestAddVersion objects. This list will be used in versioning services.
     * @param context
     * @param envIds
     * @param busObjectsSelectsMap
     * @param titlesMap List of titles. Not every objects has titles.
     * @param modifiedRevisionsMap List of revisions passed by user. Not every objects has revision.
     * @param modifiedAttributesMap List of modified attributes. Not every objects has them.
     * @return
     * @throws MatrixException
     * @throws ENOVersioningException
     */
    private Map<String, IRequestAddVersion> getVersionRequests(Context context, List<String> envIds, Map<String, BusinessObjectWithSelect> busObjectsSelectsMap, Map<String, String> titlesMap, Map<String, String> modifiedRevisionsMap, Map<String, AttributeList> modifiedAttributesMap)
            throws MatrixException, ENOVersioningException
    {
        Map<String, IRequestAddVersion> versionRequests = new HashMap<String, IRequestAddVersion>();
        // Shared by every addRequest call of this batch so that each id yields exactly one
        // request.
        List<String> alreadyDoneEnvIds = new ArrayList<String>();
        // Requests go into a HashMap keyed by id, so later loops over the map do not follow the
        // input order.
        for (Iterator<?> iterator = envIds.iterator(); iterator.hasNext();)
        {
            String envId = (String) iterator.next();
            String title = null;
            if(titlesMap.containsKey(envId))
            {
                title = titlesMap.get(envId);
            }

            String modifiedRevision = null;
            if(modifiedRevisionsMap.containsKey(envId))
            	modifiedRevision = modifiedRevisionsMap.get(envId);

            AttributeList modifiedAttributes = null;
            if(modifiedAttributesMap.containsKey(envId))
            	modifiedAttributes = modifiedAttributesMap.get(envId);
            addRequest(context, envId, alreadyDoneEnvIds, versionRequests, busObjectsSelectsMap, title, modifiedRevision, modifiedAttributes);
        }
        return versionRequests;
    }


    /**
     * Builds the version request for one object, once per id.
     * @param context
     * @param id
     * @param alreadyDoneEnvIds
     * @param versionRequests
     * @param busObjectsSelectsMap
     * @param title
     * @param revision
     * @param attrList
     * @throws MatrixException
     * @throws ENOVersioningException
     */
    private void addRequest(Context context, String id, List<String> alreadyDoneEnvIds, Map<String, IRequestAddVersion> versionRequests, Map<String, BusinessObjectWithSelect> busObjectsSelectsMap, String title, String revision, AttributeList attrList)
            throws MatrixException, ENOVersioningException
    {
        // The first request built for an id wins; later occurrences are ignored.
        if (alreadyDoneEnvIds.contains(id))
            return;

        alreadyDoneEnvIds.add(id);

        Map<String, ENOVersioningSemanticRelationType> relationsToFollow = new HashMap<String, ENOVersioningSemanticRelationType>();
		
		// EVOLUTION is used unless the option allows starting from an old revision, in which case
		// LAST is followed.
		ENOVersioningSemanticRelationType relOption = ENOVersioningSemanticRelationType.EVOLUTION;
		if(this.newRevisionFromOldRevisionAllowed)
			relOption = ENOVersioningSemanticRelationType.LAST;
        relationsToFollow.put(id, relOption);

        // The user's revision code, possibly null, is handed to the versioning service together
        // with the relation to follow for this id.
        IRequestAddVersion requestAddVersion = getVersioningServices().newRequestAddVersion(revision, relationsToFollow);

        if(title!=null && !title.isEmpty()) {
        	// The client title is written to PLMEntity.V_Name of the new version.
        	requestAddVersion.putAttributeValue("PLMEntity.V_Name", (short)1, title);
        }
        
        if (attrList != null)
        {
        	Iterator<?> itr = attrList.iterator();
        	while(itr.hasNext())
        	{
        		Attribute attr = (Attribute) itr.next();
        		// Each attribute keeps the name and type from the list built in NewMajorRevision.
        		requestAddVersion.putAttributeValue(attr.getName(), attr.getType(), attr.getValue());
        	}
        }

        // Keyed by the source id, which the post-processing and result steps use to tell business
        // objects from entries containing "cid:".
        versionRequests.put(id, requestAddVersion);
    }

    /**
     * Expects addVersions to have run, since it reads the new version ids from the requests.
     */
    private void handleCompletionPostProcessing(CompletionObject completionObj, Context context, Map<String, IRequestAddVersion> versionRequests)  throws Exception{
		// An empty request map skips post-processing entirely.
		if(versionRequests.size() > 0) {
        	JSONObject jsonInValue  = null;
        	ArrayList<String> newVersionIds = new ArrayList<String>();

        	for(Iterator<Map.Entry<String, IRequestAddVersion>> itVRs = versionRequests.entrySet().iterator(); itVRs.hasNext();) {

    			Map.Entry<String, IRequestAddVersion> pairs = (Map.Entry<String, IRequestAddVersion>)itVRs.next();
    			IRequestAddVersion requestAddressVersion = (IRequestAddVersion) pairs.getValue();
    			String objId = (String) pairs.getKey();
    			//if there is no envid, i.e. new object...don't add it to the completion data
    			if(!objId.contains("cid:"))
    			{
    				// Only these new ids are packed into the completion table below.
    				newVersionIds.add(requestAddressVersion.getNewVersionId());
    			}
			}

	        LifecycleExtensionServices lcServices = LifecycleExtensionServices.getInstance();
	        //pack completion data
	        Hashtable completionTable = lcServices.packPostWebcoreCompletionTable(newVersionIds, completionObj);

	        //clean up completion table with oid instead of envid
        	for(Iterator<Map.Entry<String, IRequestAddVersion>> itVRs = versionRequests.entrySet().iterator(); itVRs.hasNext();) {

    			Map.Entry<String, IRequestAddVersion> pairs = (Map.Entry<String, IRequestAddVersion>)itVRs.next();

    			IRequestAddVersion requestAddressVersion = (IRequestAddVersion) pairs.getValue();
    			String objId = (String) pairs.getKey();

    			// The table is keyed by new version id. Entries containing "cid:" are not packed,
    			// and their lookup result is not used.
    			CompletionData result = (CompletionData) completionTable.get(requestAddressVersion.getNewVersionId()); 
    			ArrayList<String> clonedIdList = new ArrayList<String>();
    			if(!objId.contains("cid:"))
    			{
	    			clonedIdList.add(objId);
	    			// Records the source id so that post-processing can relate each new version to
	    			// the object it came from.
	    			result.setObjectSource(clonedIdList);
    			}
			}

            _logger.info(lOGGERMARKER, "NewMajorRevision, calling postprocessing");
	        // Runs the "Revise" post-processing with the packed completion data.
	        JSONObject result = lcServices.callPostprocessing(context, "Revise", false, completionObj);
        	// A missing or failed result is only printed; it does not undo the revisions or change
        	// the reply.
        	if(result.contains("result") == false) {
        		System.out.println("NewMajorRevision NLR - handleCompletionPostProcessing error : " + result.toString());
        	}
        	else if("failure".equals(result.get("result")) == true){
        		System.out.println("NewMajorRevision NLR - handleCompletionPostProcessing failed : " + result.toString());
        	}
		}
    }

    //Add all future list to collect them in one request.
    private StringList getObjectSelects()
    {
        // Fetched once, in a single bulk query for all ids, before the requests are built.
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
        objectSelects.add("branch.uuid");

        return objectSelects;
    }

    /**
     * Returns "bos", holding one entry per new business object or composition, and "rels", holding
     * the new relationships (filled only when includeRels is true).
     */
    private Map<String, JSONArray> getResults(Context context, Map<String, IRequestAddVersion> requests , boolean includeRels) throws Exception {
        Map<String, JSONArray> results = new HashMap<String, JSONArray>();
        JSONArray boArray = new JSONArray();
        JSONArray rArray = new JSONArray();

        List<String> ids = new ArrayList<String>();

        Map<String, String> derivedFromMap = new HashMap<String, String>();

        for(Iterator<Map.Entry<String, IRequestAddVersion>> itVRs = requests.entrySet().iterator(); itVRs.hasNext();) {

			Map.Entry<String, IRequestAddVersion> pairs = (Map.Entry<String, IRequestAddVersion>)itVRs.next();
			IRequestAddVersion requestAddressVersion = (IRequestAddVersion) pairs.getValue();
	    
			// 'B' business object, 'M' composition, 'R' relationship
			if(requestAddressVersion.getType() == 'B'){
				// Business objects use the new version id directly, and the id they were copied
				// from becomes derivedfromphysicalid.
				ids.add(requestAddressVersion.getNewVersionId());
				derivedFromMap.put(requestAddressVersion.getNewVersionId(), requestAddressVersion.getCopyFromId());
			}
			else if(requestAddressVersion.getType() == 'M')
			{
			    //Construct proper physical id for compositions
			    if(requestAddressVersion.getCopyFromId().contains("/branch:"))
			    {
	                    String envId = requestAddressVersion.getNewVersionId();

                    String pid = requestAddressVersion.getCopyFromId().substring(0, 37) +  envId;
	                    ids.add(pid);
	                    derivedFromMap.put(pid, requestAddressVersion.getCopyFromId());

			    }
			    else
			    {
				String pid = requestAddressVersion.getCopyFromId().substring(0, 37) + requestAddressVersion.getNewVersionCode();
				ids.add(pid);
				derivedFromMap.put(pid, requestAddressVersion.getCopyFromId());
				}
			}
			else if(includeRels){ 
				// Relationship requests are gathered only when includeRels is true; otherwise they
				// are dropped from the reply.
				if(requestAddressVersion.getType() == 'R'){
					JSONObject rObj = new JSONObject();
					rObj.put("physicalid", requestAddressVersion.getNewVersionId());
					rObj.put("sourcePid", requestAddressVersion.getCopyFromId());
					rArray.put(rObj);
				}
			}
		}
        
        StringList busSelects = new StringList();
        busSelects.add("physicalid");
        busSelects.add("attribute[PLMReference.V_DerivedFrom]");
        busSelects.add("majorid");
        busSelects.add("logicalid");
        busSelects.add("versionid");
        busSelects.add("revision");
        busSelects.add("branch");

        // Reads every collected id in one bulk query keyed by physical id.
        Map<String, BusinessObjectWithSelect> busMap = LifecycleServices.getSelectBusObjectData(context, ids, busSelects, "physicalid");

		for(Iterator<String> itBs = ids.iterator(); itBs.hasNext();) {
			String pid = (String) itBs.next();
			// Each id is expected to be found; bs is used without a null check.
			BusinessObjectWithSelect bs = (BusinessObjectWithSelect) busMap.get(pid);
			String derivedPid = bs.getSelectData("attribute[PLMReference.V_DerivedFrom]");
			String majorId    = bs.getSelectData("majorid");
			String logicalId  = bs.getSelectData("logicalid");
			String versionId  = bs.getSelectData("versionid");
			JSONObject boObj = new JSONObject();
           
            boObj.put("physicalid", pid);
            
			// The derived-from attribute is omitted from the entry when it is empty.
			if(derivedPid!=null && !derivedPid.isEmpty())
            {
                boObj.put("attribute[PLMReference.V_DerivedFrom]", derivedPid);
            }            
            boObj.put("majorid", majorId);
            boObj.put("logicalid", logicalId);
            boObj.put("versionid", versionId);
            // Ids containing "cid:" report their branch as the revision instead of the revision
            // field.
            if(pid.contains("cid:"))
            	boObj.put("revision", bs.getSelectData("branch"));
            else
            	boObj.put("revision", bs.getSelectData("revision"));
            boObj.put("derivedfromphysicalid", derivedFromMap.get(pid));
            boArray.put(boObj);
        }
		results.put("bos", boArray);
		results.put("rels", rArray);
		return results;
	}

    /**
     * Created on first call through VersioningFactory and cached in the field for reuse.
     */
    private IVersioningServices getVersioningServices() throws ENOVersioningException
    {
        if (versioningServices == null)
            versioningServices = VersioningFactory.getVersioningServices();

        return versioningServices;
    }

}
