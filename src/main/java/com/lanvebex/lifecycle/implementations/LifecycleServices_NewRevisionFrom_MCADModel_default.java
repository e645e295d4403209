/*
 * Runs the new-revision-from operation for MCADModel objects through ServerAPI_DEC and makes sure
 * the reply lists the new revisions. NewRevisionFrom turns a failure status into an exception. If
 * the reply lacks both results and folderlist, verifyResults rebuilds them from the request data:
 * first the top-level object that is not also a child, then each child.
 * getDerivedFromAndNewRevisionObject maps each of these ids to its latest revision. Any exception
 * becomes an error result built by LifecycleServices_Common.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.itf.ENOLifecycleNewRevisionFromAdapter;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.lifecycle.services.ServerAPI_DEC;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.StringList;

public class LifecycleServices_NewRevisionFrom_MCADModel_default extends ENOLifecycleNewRevisionFromAdapter{

	static final String TREE_LEVEL = "level";
	static final String TREE_ORDER_ATTRIBUTE = "attribute[TreeOrder]";
	static final String SELECT_PHYSICALID = "physicalid";
	static final String SELECT_FROM_PHYSICALID = "from.physicalid";
	static final String SELECT_TO_PHYSICALID = "to.physicalid";
	static final String SELECT_RELATIONSHIP_PHYSICALID = "physicalid[connection]";

	/**
	 * Implementation of new Revision From command for MCADModel
	 */

	public LifecycleServices_NewRevisionFrom_MCADModel_default() throws Exception  {
		
	}

	public JSONObject NewRevisionFrom(Context ctx, JSONObject jobj){
		JSONObject jresult = new JSONObject();
		try{
			jresult = new ServerAPI_DEC(ctx).callDECLifecycleOperation("newRevisionFrom", jobj);
			if(jresult != null && jresult.contains("status")){
				// A failure status uses the reply's error text when present, and the localized
				// revise.from.failed message otherwise.
				if("failure".equals(jresult.getString("status"))){
					if(jresult.contains("error"))
						throw new Exception(jresult.getString("error"));
					throw new Exception(NLSHelper.getNLSStringS("revise.from.failed", ctx));
				}
			}
			// May still fail when the top-level object has no newer revision.
			verifyResults(ctx, jobj, jresult);
		}catch(Exception e){
			e.printStackTrace();
			jresult =  LifecycleServices_Common.createResultFromException(e);
		}
		return jresult;
	}
	
	private void verifyResults(Context ctx, JSONObject jobj, JSONObject jresult) throws Exception{
		StringList firstLevelPhysicalIds = new StringList();
		StringList childIds = new StringList();
		// A reply that already has either key is kept as it is.
		if(jresult.contains("results") || jresult.contains("folderlist"))
			return;
		JSONArray jsonArrayResults = new JSONArray();
		// The empty arrays are attached before the data checks, so the reply carries both keys
		// even when the request has no usable data.
		jresult.put("results", jsonArrayResults);
		JSONArray jsonArrayFolderlist = new JSONArray();
		jresult.put("folderlist", jsonArrayFolderlist);
		if(!jobj.contains("data"))
			return;
		JSONArray jsonArrayData = (JSONArray) jobj.get("data");
		if(jsonArrayData == null)
			return;
		for(int k=0; k< jsonArrayData.length(); k++) {

			JSONObject jsobjData = (JSONObject) jsonArrayData.getJSONObject(k);
			if(jsobjData == null)
				continue;
			if(jsobjData.contains("physicalid")){
				String sPhysicalid = (String)jsobjData.get(SELECT_PHYSICALID);
				firstLevelPhysicalIds.add(sPhysicalid);
				System.out.println("firstLevelPhysicalIds:"+sPhysicalid);
			}
			if(jsobjData.contains("children")){
				JSONArray jsonArrayChildren =  (JSONArray) jsobjData.get("children");
				if(jsonArrayChildren == null)
					continue;
				for(int c=0; c< jsonArrayChildren.length(); c++) {
					JSONObject jsobjChild = jsonArrayChildren.getJSONObject(c);
					if(jsobjChild == null)
						continue;
					if(!jsobjChild.contains("physicalid"))
						continue;
					String sPhysicalid = (String)jsobjChild.get(SELECT_PHYSICALID);
					// Child ids are collected without duplicates, across all data entries.
					if(!childIds.contains(sPhysicalid)){
						childIds.add(sPhysicalid);
						System.out.println("childphysicalid:"+sPhysicalid);
					}
				}			
			}
		}

		//Check validity of physicalids

		firstLevelPhysicalIds.removeAll(childIds);
		// Removing the child ids leaves the top-level objects. Example: data [{physicalid:P,
		// children:[{physicalid:C1},{physicalid:C2}]}] leaves [P], and the results list P's new
		// revision followed by those of C1 and C2.
		JSONObject jsonObject = getDerivedFromAndNewRevisionObject(ctx, (String)firstLevelPhysicalIds.firstElement());
		// A top-level object without a newer revision fails the call, while children without one
		// are simply left out.
		if(null == jsonObject)
			throw new Exception(NLSHelper.getNLSStringS("revise.from.failed", ctx));
		jsonArrayResults.put(jsonObject);
		// The same entry goes into both results and folderlist.
		jsonArrayFolderlist.put(jsonObject);
		int childCount = childIds.size();
		for(int i=0; i< childCount; i++)
		{
			String sChildId =  (String)childIds.getElement(i);
			jsonObject = getDerivedFromAndNewRevisionObject(ctx, sChildId);
			if(null != jsonObject){
				jsonArrayResults.put(jsonObject);
				jsonArrayFolderlist.put(jsonObject);
			}
		}

		System.out.println("#####REVFROM VERIFYRESULTS#####");
		System.out.println(jresult);
		System.out.println("#################");
	}
	
	private JSONObject getDerivedFromAndNewRevisionObject(Context ctx, String sActualPid) throws Exception {
		
		JSONObject jsobjData = null;
		if(sActualPid == null || sActualPid.isEmpty())
			return jsobjData;
		DomainObject doParent = new DomainObject(sActualPid);
		// The object's last revision is taken as the newly created revision.
		BusinessObject boLatestRev = doParent.getLastRevision(ctx);
		if(boLatestRev == null || !boLatestRev.exists(ctx))
			return jsobjData;
		DomainObject doLatestRev = new DomainObject(boLatestRev);
		if(doLatestRev == null || !doLatestRev.exists(ctx))
			return jsobjData;
		String sNewPid = doLatestRev.getInfo(ctx, "physicalid");
		// When the last revision is the object itself, no new revision exists and null is
		// returned.
		if(sNewPid.equals(sActualPid))
			return jsobjData;
		jsobjData = new JSONObject();
		jsobjData.put("physicalid", sNewPid);
		jsobjData.put("derivedfromphysicalid", sActualPid);
		return jsobjData;
	}
}
