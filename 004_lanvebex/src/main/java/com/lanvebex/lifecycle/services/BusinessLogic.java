/*
 * Runs knowledge Business Logic on PLM business objects, both for initialization after cloning or
 * creation and for check or action rules. The initialization methods read each object's
 * selectables in one batch call and wrap the rows as knowledge instances. They then build a
 * parameter map (OperationId, OperationDetail, CopyFrom and optional extras) and pass it, with the
 * target, to initializeProxyWithBusinessLogic. The check and action methods first ask
 * isBLRuleDeployed, which caches its answer per type and rule name in an instance map. They then
 * build an OpeningsParam through reflection in getOpeningsParam, call the OpeningsServices
 * validation or action step, and turn rule errors into MatrixExceptions with messages translated
 * by NLSHelper.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.i3dx.lwc.LWCKweKernelObjectWrapper;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.knowledge_itfs.IKweBRServices;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.IPLMKweFactoryWithBLs;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.lifecycle.utils.Logger;
import com.lanvebex.lifecycle.utils.PCSLogger;
import com.matrixone.apps.domain.DomainObject;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Holds one Logger and a per-instance deployment cache, so rule lookups made through the same
 * BusinessLogic object reuse earlier answers.
 */
public class BusinessLogic implements IBusinessLogic
{
	/**
	 * Log sink used by the methods below for progress and failure lines; it is created once in the
	 * constructor.
	 */
	Logger _log;
	
	/**
	 * The context argument is not kept; every method takes its own context.
	 */
	public BusinessLogic(Context i_context)
	{
		_log = new Logger();
	}

	/**
	 * Interface entry with an empty body: calling it reads nothing and runs no Business Logic.
	 */
	@Override
	 public void initializeClones(Context i_context, BLInput[] i_inputs) throws Exception
	{
	}

     /**
     * Calls the initialization Business Logic on each cloned target business object, passing its source as "CopyFrom".
     * 
     * When a target is the 3D shape of a cloned 3DPart, that 3DPart is passed as "CoupledRef" and "AggregatingReference".
     * If the source name equals its external id and the Business Logic changed the external id of the target,
     * the target business object is renamed to the new external id.
     * 
     * In the ODT environment (ADL_ODT_IN set and FORCE_INITIALIZECLONES_THROW not set) failures are printed and ignored.
     *                      
     * @param i_context The current context
     * @param i_nestedPartIndex Passed as "IdCloningString" when not null
     * @param i_operationDetail Passed as "OperationDetail", "None" when null
     * @param i_inputs An array of elements mapping the source and target physical ids
     * 
     * @throws Exception An exception is raised if the inputs cannot be read or the Business Logic fails.
     */
	 @Override
     public void initializeClones_2(Context i_context, String i_nestedPartIndex, String i_operationDetail, BLInput[] i_inputs) throws Exception
     { 
        _log.Log("initializeClones 2");
	        
        // Timing logger: StartSub/StopSub pairs bracket the read phase (InitWrapper) and the rule
        // phase (callBLInit), and Stop closes it at the end.
        PCSLogger Log=new PCSLogger("BusinessLogic2");
	        
        Log.StartSub("InitWrapper");
 
        // The inputs are split into parallel arrays because the batch select takes an array of
        // ids; index i of both arrays comes from i_inputs[i].
        String[] SrcPids=new String[i_inputs.length];
        String[] TargetPids=new String[i_inputs.length];

        // 3DPart targets paired with the physical id of their 3D shape
        StringList listOfSrcShapePids = new StringList();
        // Index k of both lists describes one pair: listOfSrcShapePids holds a target 3DPart's
        // physical id and listOfTargetShapePathes holds the physical id of its 3D shape, so the
        // main loop can go from a shape back to its part.
        StringList listOfTargetShapePathes = new StringList();
        int i =0;        
        for (BLInput listElement:i_inputs)
           {
        	SrcPids[i]=listElement.SrcPid;
        	TargetPids[i]=listElement.TargetPid;
        	i++;
           }
        
        // Selectables loaded for every source and target row before wrapping; the V_usage value is
        // read below to spot 3DPart targets.
        StringList selects = new StringList();
		selects.add("physicalid");
		selects.add("logicalid");
		selects.add("majorid");
		selects.add("type");
		selects.add("name");
		selects.add("interface");
		selects.add("owner");
		selects.add("organization");
		selects.add("project");
		selects.add("originated");
		selects.add("modified");
		selects.add("reserved");
		selects.add("reservedby");
		selects.add("current");
		selects.add("policy");
		selects.add("description");
		selects.add("majorrevision");
		selects.add("locker");
		selects.add("ispublished");
		selects.add("isbestsofar");
		selects.add("locked");
		selects.add("policy");
		selects.add("minorrevision");
		selects.add("revision");
		selects.add("revindex");
		selects.add("cestamp");
		selects.add("updatestamp");
		selects.add("versionid");
		selects.add("attribute[].value");
		selects.add("attribute[PLMEntity.V_usage]");
		
		
    	// Source wrappers keyed by physical id, so each BLInput's SrcPid finds its source in the
    	// main loop.
    	Map<String,IKweInstance> SrcInstances=new HashMap<String, IKweInstance>();
 
		try {
			BusinessObjectWithSelectList objSrcList=BusinessObject.getSelectBusinessObjectData(i_context, SrcPids, selects);
			// A size mismatch is only logged; ids that returned no row are skipped later because
			// their map lookup yields null.
			if (objSrcList.size() != SrcPids.length) {
				_log.Log("ERROR: initializeClones step 1 / all PIDs are not existing");
			}
			for (int j=0;j<objSrcList.size();j++)
			{
				BusinessObjectWithSelect bo=objSrcList.get(j);
				SrcInstances.put(bo.getSelectData("physicalid"),new LWCKweKernelObjectWrapper(i_context, bo));
			}
		} catch (Exception e) {
			throw e;
		}
		// Target wrappers keyed by physical id, looked up by TargetPid in the main loop.
		Map<String,IKweInstance> TargetInstances=new HashMap<String, IKweInstance>();
		try {
			BusinessObjectWithSelectList objTargetList=BusinessObject.getSelectBusinessObjectData(i_context, TargetPids, selects);
			if (objTargetList.size() != SrcPids.length) {
				_log.Log("ERROR: initializeClones step 2 / all PIDs are not existing");
			}
			for (int j=0;j<objTargetList.size();j++)
			{
				BusinessObjectWithSelect bo=objTargetList.get(j);
				String physicalid=bo.getSelectData("physicalid");
				IKweInstance TargetObj=new LWCKweKernelObjectWrapper(i_context, bo);
				TargetInstances.put(physicalid,TargetObj);
				
				// Only VPMReference kinds whose V_usage is 3DPart are probed for a 3D shape; the
				// shape's physical id is then recorded with the part's id.
				if (TargetObj.getType().isaKindOf("VPMReference") && bo.getSelectData("attribute[PLMEntity.V_usage]").equals("3DPart")) {
					// A null result, or an empty string from an empty dump, skips the pairing for
					// this part.
					String target_contenturl = get3DShapePathFrom3DPart(i_context, physicalid);
					if (target_contenturl != null && !target_contenturl.isEmpty()) {
						listOfSrcShapePids.add(physicalid);
						listOfTargetShapePathes.add(target_contenturl);
					}
				}
			}
		} catch (Exception e) {
			throw e;
		}
    	
	    Log.StopSub("InitWrapper");
	      	            
	            
    	Log.StartSub("callBLInit");
    	
    	// One factory runs the initialization rule; the other builds the knowledge values passed
    	// to it as parameters.
    	IPLMKweFactoryWithBLs KweFactory = KweInterfacesServices.getPLMKweFactoryWithBLs();      	
		IKweValueFactory ValueFactory = KweInterfacesServices.getKweValueFactory();
		
		// The operation values are built once and shared by every call's parameter map.
		IKweValue _OperationId = ValueFactory.createString(i_context,"Cloning");
		IKweValue _OperationDetail;
		// A null detail becomes the string None, so OperationDetail is always present.
		if (i_operationDetail==null)
			_OperationDetail = ValueFactory.createString(i_context,"None");
		else
			_OperationDetail = ValueFactory.createString(i_context,i_operationDetail);
		
		IKweValue _NestedPartIndex = null;
		if (i_nestedPartIndex!=null) 
			_NestedPartIndex = ValueFactory.createString(i_context,i_nestedPartIndex);
			    	
    	for (BLInput listElement:i_inputs)
    	{
    		
    		IKweInstance InputTarget=null;
    		
    		String SrcPid=listElement.SrcPid;
    		String TargetPid=listElement.TargetPid;  
    		
    		// When this target is the 3D shape recorded for a 3DPart target, fetch that part. For
    		// example, lists [P1] and [S1] with TargetPid S1 give index 0 and InputTarget =
    		// wrapper of P1; for any other target indexOf returns -1 and InputTarget stays null.
    		int targetShapeIdx = listOfTargetShapePathes.indexOf(TargetPid);
    		if (targetShapeIdx >=0 ) {
    			InputTarget =TargetInstances.get(listOfSrcShapePids.get(targetShapeIdx));
    		}
    		
    		
    		IKweInstance InputSource=SrcInstances.get(SrcPid);
    		IKweInstance toInitialize=TargetInstances.get(TargetPid);
    		// Inputs whose source or target row was not found are skipped without any call.
    		if ( InputSource!=null && toInitialize!=null)
    		{
	    		try 
	    		{	        
	    			// A fresh map per object, so entries such as CoupledRef set for one shape
	    			// never reach the next target's call.
	    			Map <String,IKweValue> parameters=new HashMap<String,IKweValue>();
	    			        
	    			IKweValue obj=ValueFactory.createValueFromInstance(i_context, InputSource);
	    			      
	    			parameters.put("OperationId", _OperationId);
	    			parameters.put("OperationDetail", _OperationDetail);
	    			parameters.put("CopyFrom", obj);
	    			
	    			if (i_nestedPartIndex!=null) 
	    				parameters.put("IdCloningString",_NestedPartIndex);
	    			
	    			
	    			// The owning 3DPart is passed under two names, both bound to the same value.
	    			if (InputTarget!=null) {
	    				obj=ValueFactory.createValueFromInstance(i_context, InputTarget);
	    				parameters.put("CoupledRef", obj);
	    				parameters.put("AggregatingReference", obj);
	    			}
	    			
	    			String oldTargetExternalId="";
	    			String newTargetExternalId="";
	    			String Name="";
	    			
	    			// Both values come from the source and are read before the rule runs; the
	    			// target's external id is read after the call to detect a change.
	    			IKweValue targetExternalId = InputSource.getValue(i_context, "PLM_ExternalID");
	    			IKweValue SourceName = InputSource.getValue(i_context, "name");
	    			if  (targetExternalId!=null && !targetExternalId.isNull())
	    				oldTargetExternalId = targetExternalId.asString();
	    			if  (SourceName!=null && !SourceName.isNull())
	    				Name = SourceName.asString();

	    			KweFactory.initializeProxyWithBusinessLogic(i_context, parameters, toInitialize);
	    			
	    			targetExternalId = toInitialize.getValue(i_context, "PLM_ExternalID");
	    			if  (targetExternalId!=null && !targetExternalId.isNull())
	    				newTargetExternalId = targetExternalId.asString();
	    			
	    			// Rename only when the source's name was its external id and the rule produced
	    			// a different one. For example, source name and external id P-1 with a new
	    			// target external id P-1.1 renames the target to P-1.1; an unchanged id leaves
	    			// the name alone.
	    			if (Name.equals(oldTargetExternalId) && !oldTargetExternalId.equals(newTargetExternalId)) {
	    				// The wrapper's real object is the BusinessObjectWithSelect row wrapped
	    				// when the targets were read; it is opened before change and closed after.
	    				BusinessObjectWithSelect LW = (BusinessObjectWithSelect) ((LWCKweKernelObjectWrapper)toInitialize.getRealObject()).getObject();
	    				LW.open(i_context);
	    				// change keeps type, revision, vault and policy and sets only the name.
	    				LW.change(i_context, LW.getTypeName(), newTargetExternalId, LW.getRevision(), LW.getVault(), LW.getPolicy().getName());
	    				LW.close(i_context);
	    			}
	    		} 
	    		catch (Throwable e) 
	    		{
					// Throwable is caught so that errors, not only exceptions, are logged with the
					// source type and id before the rethrow decision.
					System.out.println("initializeClones_2 failed for " + InputSource.getType() + " " + SrcPid);
					System.out.println(e);
					_log.Log("initializeClones_2 failed for " + InputSource.getType() + " " + SrcPid);
					_log.Log(e.toString());
					
	    			// The failure is swallowed only when ADL_ODT_IN is set and
	    			// FORCE_INITIALIZECLONES_THROW is not; otherwise it propagates and the
	    			// remaining inputs are not processed.
	    			String envODTIn= System.getenv("ADL_ODT_IN");
	    			String forceThrow= System.getenv("FORCE_INITIALIZECLONES_THROW");
	    			//if we are in ODT case we don't want to rethrow the exception.
	    			if (envODTIn!=null && forceThrow==null)
	    			{
	    				System.out.println("IGNORING this error in the ODT case");
	    			}
	    			else
	    				throw e;
	    		}
    		}
    	}

    	Log.StopSub("callBLInit");
    	Log.Stop();
	}
     
     /**
      * Calls the initialization Business Logic on a target wrapper built for each supplied business object, passing the object itself as "CopyFrom".
      * 
      * In the ODT environment (ADL_ODT_IN set and FORCE_INITIALIZECLONES_THROW not set) failures are printed and ignored.
      *                      
      * @param i_context The current context
      * @param i_nestedPartIndex Passed as "IdCloningString" when not null
      * @param i_operationDetail Passed as "OperationDetail", "None" when null
      * @param pids The source pids
      * @param i_modifiedAttributes If not null, will receive a list of modified attributes where each entry maps a PID to a list of attributes of type <String, IKweValue>
      * 
      * @throws Exception An exception is raised if the inputs cannot be read or the Business Logic fails.
      */
      public void initializeClones_2(Context i_context, String i_nestedPartIndex, String i_operationDetail, String[] pids, Map<String, Map<String, IKweValue>> i_modifiedAttributes) throws Exception
      { 
         _log.Log("initializeClones 2");
 	        
         PCSLogger Log=new PCSLogger("BusinessLogic2");
 	        
         Log.StartSub("InitWrapper");
  	            
         // Same selectables as the BLInput variant plus contenturl, branch and branch.uuid, which
         // build the map key below; V_usage is not read here.
         StringList selects = new StringList();
 		selects.add("physicalid");
		selects.add("contenturl");
		selects.add("branch");
		selects.add("branch.uuid");
 		selects.add("logicalid");
 		selects.add("majorid");
 		selects.add("type");
 		selects.add("name");
 		selects.add("interface");
 		selects.add("owner");
 		selects.add("organization");
 		selects.add("project");
 		selects.add("originated");
 		selects.add("modified");
 		selects.add("reserved");
 		selects.add("reservedby");
 		selects.add("current");
 		selects.add("policy");
 		selects.add("description");
 		selects.add("majorrevision");
 		selects.add("locker");
 		selects.add("ispublished");
 		selects.add("isbestsofar");
 		selects.add("locked");
 		selects.add("policy");
 		selects.add("minorrevision");
 		selects.add("revision");
 		selects.add("revindex");
 		selects.add("cestamp");
 		selects.add("updatestamp");
 		selects.add("versionid");
 		selects.add("attribute[].value");
 		
     	// Both maps use the same key, so a source and the target wrapper built from it are found
     	// together.
     	Map<String,LWCKweKernelObjectWrapper> SrcInstances=new HashMap<String, LWCKweKernelObjectWrapper>();
     	Map<String,BusinessLogicLWTargetObjectWrapper> TargetInstances=new HashMap<String, BusinessLogicLWTargetObjectWrapper>();

 		// Dictionary handed to every target wrapper; it is obtained once for the whole batch.
 		IPLMDictionaryPublicItf dictionary = new IPLMDictionaryPublicFactory().getDictionary();
 		
 		try {
 			BusinessObjectWithSelectList objSrcList=BusinessObject.getSelectBusinessObjectData(i_context, pids, selects);
 			if (objSrcList.size() != pids.length) {
 				_log.Log("ERROR: initializeClones step 1 / all PIDs are not existing");
 			}
 			for (int i=0;i<objSrcList.size();i++)
 			{
 				BusinessObjectWithSelect bo=objSrcList.get(i);

				String physicalId = bo.getSelectData("physicalid");
				String contenturl = bo.getSelectData("contenturl");
				String branch = bo.getSelectData("branch");
				String branchId = bo.getSelectData("branch.uuid");
				String pid = physicalId;
				String type = bo.getSelectData("type");
				// The key is the physical id unless the object has both a content url and a
				// branch; decorated CID contexts use branch.uuid instead of branch. For example,
				// contenturl C and branch B give key C/B.
				if (LifecycleServices.isDecoratedCID(i_context)) {
					if (!contenturl.isEmpty() && !branchId.isEmpty()) {
						pid = contenturl + "/" + branchId;
					}
				}
				else {
					if (!contenturl.isEmpty() && !branch.isEmpty()) {
						pid = contenturl + "/" + branch;
					}
				}

 				// The source wrapper is also the basis of the target: the target wrapper receives
 				// the dictionary, the type and this source.
 				LWCKweKernelObjectWrapper SourceObj = new LWCKweKernelObjectWrapper(i_context, bo);

				SrcInstances.put(pid ,SourceObj);
				TargetInstances.put(pid ,new BusinessLogicLWTargetObjectWrapper(i_context, dictionary, type, SourceObj));
 			}
 		} catch (Exception e) {
 			throw e;
 		}
 		
 		Log.StopSub("InitWrapper");
 	      	            
 	    Log.StartSub("callBLInit");
     	
     	IPLMKweFactoryWithBLs KweFactory = KweInterfacesServices.getPLMKweFactoryWithBLs();      	
 		IKweValueFactory ValueFactory = KweInterfacesServices.getKweValueFactory();
 		
 		IKweValue _OperationId = ValueFactory.createString(i_context,"Cloning");
 		IKweValue _OperationDetail;
 		if (i_operationDetail==null)
 			_OperationDetail = ValueFactory.createString(i_context,"None");
 		else
 			_OperationDetail = ValueFactory.createString(i_context,i_operationDetail);
 		
 		IKweValue _NestedPartIndex = null;
 		if (i_nestedPartIndex!=null) 
 			_NestedPartIndex = ValueFactory.createString(i_context,i_nestedPartIndex);
 			    	
     		// Objects are looked up by the caller's pid strings, so an object stored under a
     		// contenturl/branch key is found only when the caller passes that composed key.
     		for (String pid : pids)
     	{
    		IKweInstance InputSource=SrcInstances.get(pid);
    		IKweInstance InputTarget=null;
    		InputTarget=TargetInstances.get(pid);

    		if ( InputSource!=null && InputTarget!=null)
    		{
	    		try 
	    		{	        
	    			Map <String,IKweValue> parameters=new HashMap<String,IKweValue>();
	    			        
	    			IKweValue obj=ValueFactory.createValueFromInstance(i_context, InputSource);
	    			      
	    			parameters.put("OperationId", _OperationId);
	    			parameters.put("OperationDetail", _OperationDetail);
	    			parameters.put("CopyFrom", obj);
	    			
	    			if (i_nestedPartIndex!=null) 
	    				parameters.put("IdCloningString",_NestedPartIndex);
	    			
	    			// Here the target is a BusinessLogicLWTargetObjectWrapper, and no rename or
	    			// CoupledRef handling follows the call.
	    			KweFactory.initializeProxyWithBusinessLogic(i_context, parameters, InputTarget);
	    			
	    			// The attributes the rule changed on the wrapper are returned per pid; a pid
	    			// whose call failed and was ignored in the ODT case gets no entry.
	    			if (i_modifiedAttributes != null) {
	    				i_modifiedAttributes.put(pid, ((BusinessLogicLWTargetObjectWrapper)InputTarget).getModifiedAttributes());
	    			}
	    		} 
	    		catch (Throwable e) 
	    		{
					System.out.println("initializeClones_2 failed for " + InputSource.getType() + " " + pid);
					System.out.println(e);
					_log.Log("initializeClones_2 failed for " + InputSource.getType() + " " + pid);
					_log.Log(e.toString());
					
	    			// Same ODT rule as the BLInput variant: swallow only with ADL_ODT_IN set and
	    			// FORCE_INITIALIZECLONES_THROW unset.
	    			String envODTIn= System.getenv("ADL_ODT_IN");
	    			String forceThrow= System.getenv("FORCE_INITIALIZECLONES_THROW");
	    			//if we are in ODT case we don't want to rethrow the exception.
	    			if (envODTIn!=null && forceThrow==null)
	    			{
	    				System.out.println("IGNORING this error in the ODT case");
	    			}
	    			else
	    				throw e;
	    		}
    		}
    	}

    	Log.StopSub("callBLInit");
    	Log.Stop();
	}
     
    /**
     * Calls the initialization Business Logic with OperationId "New" and OperationDetail "Create" on each supplied business object.
     * 
     * Failures of the Business Logic are printed and ignored.
     *                      
     * @param i_context The current context
     * @param i_targetPids The physical ids of the business objects to initialize
     * 
     * @throws Exception An exception is raised if the business objects cannot be read.
     */
	@Override
	public void initializeNew(Context i_context, String[] i_targetPids) throws Exception 
	{
    	_log.Log("initializeNew");
		
    	PCSLogger Log=new PCSLogger("BusinessLogic2");
    	
    	// Only physical id and type are selected; creation passes no source values to the rule.
    	StringList attributes = new StringList();
    	attributes.add("physicalid");
    	attributes.add("type");
    	
    	// The wrappers are held in a HashSet, so its iteration order decides the order in which
    	// the rule runs.
    	Set<IKweInstance> IWs=new HashSet<IKweInstance>();
    	try
		{
    		BusinessObjectWithSelectList TargetObjs=BusinessObject.getSelectBusinessObjectData(i_context, i_targetPids, attributes);

    		for (int i=0;i<TargetObjs.size();i++)
    		{
    			BusinessObjectWithSelect bo=TargetObjs.get(i);
    			IWs.add(new LWCKweKernelObjectWrapper(i_context, bo));
    		}
		}
		catch (Exception e)
		{
			throw e;
		}
    	
    	Log.StartSub("callBLInit");
    	
    	IPLMKweFactoryWithBLs KweFactory = KweInterfacesServices.getPLMKweFactoryWithBLs();      	
		IKweValueFactory ValueFactory = KweInterfacesServices.getKweValueFactory();
		
		// Creation parameters: no CopyFrom is passed, only OperationId New and OperationDetail
		// Create.
		IKweValue _OperationId = ValueFactory.createString(i_context,"New");
		IKweValue _OperationDetail = ValueFactory.createString(i_context, "Create");
		
		for (IKweInstance InputTarget:IWs)
    	{
    		if (InputTarget!=null)
    		{
	    		
	    		try 
	    		{
	    			Map <String,IKweValue> parameters=new HashMap<String,IKweValue>();

	    			parameters.put("OperationId", _OperationId);
	    			parameters.put("OperationDetail", _OperationDetail);
	    			
	    			KweFactory.initializeProxyWithBusinessLogic(i_context, parameters, InputTarget);
	    		} 
	    		catch (Throwable e) 
	    		{
					
					// Failures are printed and never rethrown, so one object's rule error does not
					// stop the others.
					System.out.println("initializeNew failed");
					System.out.println(e);
	    		}
	    		
    		}
    	}

    	Log.StopSub("callBLInit");
    	Log.Stop();	
	}
	
	/**
	 * Queries the physical ids of the objects reached through VPMRepInstance from the given part.
	 * A single id is returned as is; with several, each is queried for V_usage and the first whose
	 * value is 3DPart is returned, else null.
	 */
	static public String get3DShapePathFrom3DPart(Context i_context, String i_pid) throws Exception
	{
		String result = null;
		
        try
        {
  	           MQLCommand cmd1 = new MQLCommand();     
  	           // $1 to $3 are bound from the array, so the pid is passed as a parameter to the
  	           // command.
  	           cmd1.executeCommand(i_context, "print bus $1 select $2 dump $3", new String[]{i_pid, "from[VPMRepInstance].to.physicalid", "|"});   
  	           String res = cmd1.getResult();   
  	           
  	           if (res!=null) {
  	        	   // The dump separator is |, so a result such as S1|S2 splits into two
  	        	   // candidates; an empty result splits into one empty string, which is returned
  	        	   // as is.
  	        	   String[] electedPaths = res.trim().split("\\|");
  	        	   if (electedPaths != null && electedPaths.length > 0) {
	  	            	if (electedPaths.length > 1) {
	  	            		// Several shapes: keep the one whose usage is 3DPart

	  	            		for (String p : electedPaths) {
		  	  	            	MQLCommand cmd2 = new MQLCommand();     
		  	  	            	cmd2.executeCommand(i_context, "print bus $1 select $2 dump $3", new String[]{p, "attribute[V_usage]", "|"});   
		  	  	            	String value = cmd2.getResult();   
		  	  	      	        // Take the text after the last |; for a plain value such as 3DPart
		  	  	      	        // lastIndexOf gives -1, so substring starts at 0 and the whole
		  	  	      	        // trimmed string is compared.
		  	  	      	        if (value!=null && 0 == value.substring(value.lastIndexOf("|")+1).trim().compareTo("3DPart")) {
		  	  	      	        	result = p;
		  	  	      	        	break;
		  	  	      	        }
	  	            		}
	  	            	}
	  	            	else {
	  	            		result = electedPaths[0];
	  	            	} 
  	        	   }
  	           }
        }
        catch (Exception e) {
        	throw e;
        }        
		return result;
	}
	
	/**
	 * Instantiates through the public constructor whose parameter types exactly match
	 * i_argumentsTypes; a constructor that throws surfaces as InvocationTargetException, which the
	 * invoke methods treat as a rule error.
	 */
	private Object createNewClassInstance(Class<?> i_class, Class<?>[] i_argumentsTypes, Object[] i_argumentsValues) throws Exception
	{
		Constructor<?> constructor = i_class.getConstructor(i_argumentsTypes);
		Object ret = constructor.newInstance(i_argumentsValues);
		return ret;
	}
	
    private static Hashtable<String, String> typePackageMap=new Hashtable<String, String>();
	
	/**
	 * Builds the IPMLEntry reflectively: its constructor takes the business object id and a
	 * package/type entry string, then the current state and, for PLMEntity kinds, the transition
	 * are set.
	 */
	private Object getIPMLEntry(Context i_context, Class<?> i_IPMLEntryClass, BLInput i_input) throws Exception
	{
		String type = i_input._type;
		boolean isAPLMEntiy = i_input._bo.isKindOf(i_context, "PLMEntity");
		String packageName = "";
		
		// A null or empty input type is filled from the business object's type name.
		if (null == i_input._type || i_input._type.isEmpty()) {
			DomainObject obj = new DomainObject(i_input._bo);
			type = obj.getTypeName();
		}
		
		String p_entry="";
		if (typePackageMap.contains(type)) {
			// Entity instance
			packageName = (String) typePackageMap.get(type);
			p_entry = packageName + "/" + type;
		}
		else {
			// For PLMEntity kinds the package comes from the type definition through MQL, and an
			// empty answer raises a MatrixException carrying the MQL error; for package P and type
			// T the entry is P/T. Other kinds use Class/T.
			if (isAPLMEntiy) {
				// Entity instance
				MQLCommand mqlCommand = new MQLCommand();
				mqlCommand.open(i_context);
				mqlCommand.executeCommand(i_context, "print type $1 select package dump", new String[]{ type });		
				packageName = mqlCommand.getResult().trim();
				
				if (packageName == null || packageName.length() == 0)
				{
					MatrixException e = new MatrixException(mqlCommand.getError());
					throw e;
				}
				else {
					packageName = packageName + "/";
				}
				p_entry = packageName + type;
			}
			else {
				// Non entity instance
				packageName="Class";
				p_entry = packageName + "/" + type;
			}
		}		
		
	    Object objInstance = createNewClassInstance(i_IPMLEntryClass, new Class<?>[]{String.class, String.class}, new Object[]{ i_input._bo.getId(i_context), p_entry });
	    
	    String state = i_input._currentState;
	    Method setCurrentStateMethod = i_IPMLEntryClass.getMethod("setCurrentState", new Class[] {String.class});
	    setCurrentStateMethod.invoke(objInstance, state);	    
	    
        // The transition is set only for PLMEntity kinds: the input's signature when non-empty,
        // otherwise getTransitionID.
        if (isAPLMEntiy) {
	        String signature = i_input._signature;
	        if (null != signature && ! signature.isEmpty()) {
	    	    Method setTransitionMethod = i_IPMLEntryClass.getMethod("setTransition", new Class[] {String.class});
	    	    setTransitionMethod.invoke(objInstance, signature);	
	        }
	        else {
	        	// compute signature from transition
	        	String transition = i_input.getTransitionID(i_context);
	    	    Method setTransitionMethod = i_IPMLEntryClass.getMethod("setTransition", new Class[] {String.class});
	    	    setTransitionMethod.invoke(objInstance, transition);	
	        }
        }
	    
	    return objInstance;
	}
	
	/**
	 * Assembles the OpeningsParam for an ApplyEvent rule. The PLMQL and EKL classes are loaded by
	 * name at run time, so a missing class shows up as ClassNotFoundException inside the caller's
	 * try.
	 */
	private Object getOpeningsParam(Context i_context, IKweBRServices i_kweBRServices, BLInput i_input, String CheckRuleName) throws Exception
	{
		StringList attributes = new StringList();
    	attributes.add("physicalid");
    	attributes.add("logicalid");
    	attributes.add("majorid");
    	attributes.add("interface");
    	attributes.add("type");

    	// Selected row used below to build the object-with-select passed to the rule.
    	BusinessObjectWithSelect objList=i_input._bo.select(i_context, attributes);
		
		//Retrieve PLMQL jar classes
		Class<?> IPMLEntryClass = Class.forName("com.matrixone.ipml.commands.common.ekl.IPMLEntry");
		Class<?> PLMDataSetWriterClass = Class.forName("com.matrixone.plmql.cmd.stream.PLMDataSetWriter");
 	    Class<?> IPMLSessionClass = Class.forName("com.matrixone.ipml.IPMLSession");
 	    Class<?> IPMLObjWithSelectClass = Class.forName("com.matrixone.ipml.util.UObjectWithSelect"); 	 
	   	Class<?> EKLOpeningsParamClass = Class.forName("com.lanvebex.EKLEngine.openings.lib.OpeningsParam");
 	    
 	   //Make operation input
 	    
 	    Object entry = getIPMLEntry(i_context, IPMLEntryClass, i_input);
	   	// The writer's output goes to an in-memory stream that is not read afterwards; the session
	   	// wraps the writer, and the object-with-select wraps the session and the row, so they are
	   	// built in this order.
	   	Object plmdw = createNewClassInstance(PLMDataSetWriterClass, new Class<?>[]{Context.class, OutputStream.class}, new Object[]{ i_context, new ByteArrayOutputStream()});
	   	Object session = createNewClassInstance(IPMLSessionClass, new Class<?>[]{Context.class, OutputStream.class}, new Object[]{ i_context, plmdw });
	    Object uobjWithSelect = createNewClassInstance(IPMLObjWithSelectClass, new Class<?>[]{ IPMLSessionClass, BusinessObjectWithSelect.class }, new Object[]{ session, objList });
	   	
	   	 	    
 	    Object objOpeningsParam = createNewClassInstance(EKLOpeningsParamClass, new Class<?>[]{ IKweBRServices.class, String.class, String.class, Context.class, IPMLEntryClass, IPMLObjWithSelectClass}, 
	   			new Object[]{ i_kweBRServices, "ApplyEvent", CheckRuleName, i_context, entry, uobjWithSelect });
	    
	    return objOpeningsParam;
	}

	/**
	 * Method.invoke with a null receiver works only for a static method; an exception thrown by
	 * validationStep arrives wrapped in InvocationTargetException.
	 */
	private Object callOpeningsServicesValidationStep(Object i_objOpeningsParam) throws Exception
	{
		Class<?> EKLOpeningsServicesClass = Class.forName("com.lanvebex.EKLEngine.openings.lib.OpeningsServices");
		Class<?> EKLOpeningsParamClass = Class.forName("com.lanvebex.EKLEngine.openings.lib.OpeningsParam");
	    Method runCheckRuleMethod = EKLOpeningsServicesClass.getMethod("validationStep", new Class[] { EKLOpeningsParamClass });	
	    return runCheckRuleMethod.invoke(null, i_objOpeningsParam);
	}
	
	/**
	 * Same reflective pattern for the static actionStep.
	 */
	private Object callOpeningsServicesActionStep(Object i_objOpeningsParam) throws Exception
	{
		Class<?> EKLOpeningsServicesClass = Class.forName("com.lanvebex.EKLEngine.openings.lib.OpeningsServices");
		Class<?> EKLOpeningsParamClass = Class.forName("com.lanvebex.EKLEngine.openings.lib.OpeningsParam");
	    Method runCheckRuleMethod = EKLOpeningsServicesClass.getMethod("actionStep", new Class[] { EKLOpeningsParamClass });	
	    return runCheckRuleMethod.invoke(null, i_objOpeningsParam);
	}
	
	/**
	 * Cache of rule deployment keyed by the plain concatenation of type and rule name; it lives as
	 * long as this instance and is never cleared.
	 */
	private HashMap<String, Boolean> BLRuleDeployedOnType=new HashMap<String, Boolean>();

	/**
	 * Overload keyed by the BLInput's _type; on a miss it delegates to the string overload and
	 * stores its answer.
	 */
	private boolean isBLRuleDeployed(Context i_context, IKweBRServices i_kweBRServices, BLInput i_input, String i_CheckRuleName)
	{
		boolean isBLRuleDeployed;
		
		String type = i_input._type;
		String mapKey = type + i_CheckRuleName;
		
		if (BLRuleDeployedOnType.containsKey(mapKey)) {			
			isBLRuleDeployed = (boolean) BLRuleDeployedOnType.get(mapKey);
		}
		else {
			isBLRuleDeployed = isBLRuleDeployed(i_context, i_kweBRServices, type, i_CheckRuleName );
			BLRuleDeployedOnType.put(mapKey, isBLRuleDeployed);
		}
		return isBLRuleDeployed;
	}
	
	/**
	 * A rule counts as deployed when hasOpening returns an index of 0 or more for the dictionary
	 * type; a negative result stores false, so each key is looked up only once.
	 */
	private boolean isBLRuleDeployed(Context i_context, IKweBRServices i_kweBRServices, String i_Type, String i_CheckRuleName)
	{
		boolean isBLRuleDeployed = false;
		
		String mapKey = i_Type + i_CheckRuleName;
		if (BLRuleDeployedOnType.containsKey(mapKey)) {			
			isBLRuleDeployed = (boolean) BLRuleDeployedOnType.get(mapKey);
		}
		else {	        
		
		    // Check if this rule is overridden on this type branch
	        if (0 <= i_kweBRServices.hasOpening(i_context, i_CheckRuleName, KweInterfacesServices.getKweDictionary().findType(i_context, i_Type), null)) {
			    isBLRuleDeployed = true;
			}
		    
		    BLRuleDeployedOnType.put(mapKey, isBLRuleDeployed);
		}
		return isBLRuleDeployed;
	}

	/**
	 * Runs the validation step of a deployed rule and turns failures into MatrixException; with no
	 * deployed rule it returns without checking.
	 */
	@Override
	public void invokeBLCheck(Context i_context, BLInput i_Input,String i_CheckRuleName) throws MatrixException
	{
		IKweBRServices kweBRServices = KweInterfacesServices.getBRServicesWithCacheForCtx(i_context);
		
		if (!isBLRuleDeployed(i_context, kweBRServices, i_Input, i_CheckRuleName ))
		{
			return;
		}
		
		try {
			callOpeningsServicesValidationStep(getOpeningsParam(i_context, kweBRServices, i_Input, i_CheckRuleName));
		} catch( InvocationTargetException invocationTargetException) {
			// Catch Openings rule errors
			Throwable tableCause = invocationTargetException.getCause();
			
			String ERROR_CODE = "";
			List<String> errorParamList = new ArrayList<String>();
			// If the cause is not an IPMLException, the reflective calls fail, the trace is
			// printed, and the code and parameter list keep their initial values.
			try {
				Method getErrorCodeMethod = Class.forName("com.matrixone.ipml.IPMLException").getMethod("getErrorCode");
				ERROR_CODE = (String) getErrorCodeMethod.invoke(tableCause);
				
				Method getDiagnosticParamsMethod = Class.forName("com.matrixone.ipml.IPMLException").getMethod("getDiagnosticParams");
				errorParamList = (List<String>) getDiagnosticParamsMethod.invoke(tableCause);					
			} catch(Exception e) { e.printStackTrace();}
			
			String translateString = NLSHelper.getNLSStringS(ERROR_CODE, i_context);
			
			// The generic PLM_RuleValidationFailed code, compared ignoring case, is replaced by
			// the generic check message.
			if (ERROR_CODE.compareToIgnoreCase("PLM_RuleValidationFailed") == 0) {
				// generic rule failure gets the generic check message
				translateString = NLSHelper.getNLSStringS("bl.checkrule.validation.failed", i_context);
			}
			
			// Each diagnostic parameter is appended on its own line; for example, params a and b
			// give the message, then a newline and a, then a newline and b.
			for (String param:errorParamList)
			{
				translateString += "\n" + param;
			}
			MatrixException me = new MatrixException(translateString);
			throw me;
		}
		catch (Exception e) {
			e.printStackTrace();
			MatrixException me = new MatrixException(e.getMessage());			
			throw me;
		}
	}
	
	/**
	 * Runs the action step of a deployed rule, with the same error translation as invokeBLCheck,
	 * except that other failures get the generic action message instead of the original text.
	 */
	@Override
	public void invokeBLAction(Context i_context, BLInput i_Input,String i_CheckRuleName) throws MatrixException
	{
		IKweBRServices kweBRServices = KweInterfacesServices.getBRServicesWithCacheForCtx(i_context);
		
		if (!isBLRuleDeployed(i_context, kweBRServices, i_Input, i_CheckRuleName ))
		{
			return;
		}
		
		try {
			callOpeningsServicesActionStep(getOpeningsParam(i_context, kweBRServices, i_Input, i_CheckRuleName));
		} catch( InvocationTargetException invocationTargetException) {
			// Catch Openings rule errors
			Throwable tableCause = invocationTargetException.getCause();
			
			String ERROR_CODE = "";
			List<String> errorParamList = new ArrayList<String>();
			try {
				Method getErrorCodeMethod = Class.forName("com.matrixone.ipml.IPMLException").getMethod("getErrorCode");
				ERROR_CODE = (String) getErrorCodeMethod.invoke(tableCause);
				
				Method getDiagnosticParamsMethod = Class.forName("com.matrixone.ipml.IPMLException").getMethod("getDiagnosticParams");
				errorParamList = (List<String>) getDiagnosticParamsMethod.invoke(tableCause);					
			} catch(Exception e) { e.printStackTrace();}
			
			String translateString = NLSHelper.getNLSStringS(ERROR_CODE, i_context);
			
			if (ERROR_CODE.compareToIgnoreCase("PLM_RuleValidationFailed") == 0) {
				// generic rule failure gets the generic action message
				translateString = NLSHelper.getNLSStringS("bl.actionrule.execution.failed", i_context);
			}
			
			for (String param:errorParamList)
			{
				translateString += "\n" + param;
			}
			MatrixException me = new MatrixException(translateString);
			throw me;
		}
		catch (Exception e)
		{
			String translateString = NLSHelper.getNLSStringS("bl.actionrule.execution.failed", i_context);
			MatrixException me = new MatrixException(translateString);	
			throw me;
		}
	}

	/**
	 * Returns the validation step's boolean result; an undeployed rule counts as passed, so true
	 * is returned. Rule errors become a MatrixException with the translated code only, without
	 * diagnostic parameters.
	 */
	@Override
	public boolean invokeBLCheckWithReturn(Context i_context, BLInput i_Input, String i_CheckRuleName) throws MatrixException
	{

		
		IKweBRServices kweBRServices = KweInterfacesServices.getBRServicesWithCacheForCtx(i_context);

		if (!isBLRuleDeployed(i_context, kweBRServices, i_Input, i_CheckRuleName ))
		{
			return true;
		}
		
		try {
			return (boolean) callOpeningsServicesValidationStep(getOpeningsParam(i_context, kweBRServices, i_Input, i_CheckRuleName));
		} catch( InvocationTargetException invocationTargetException) {
			// Catch Openings rule errors
			Throwable tableCause = invocationTargetException.getCause();
			
			String ERROR_CODE = "";
			
			try {
				Method getErrorCodeMethod = Class.forName("com.matrixone.ipml.IPMLException").getMethod("getErrorCode");
				ERROR_CODE = (String) getErrorCodeMethod.invoke(tableCause);
			} catch(Exception e) { e.printStackTrace();}
			
			String translateString = NLSHelper.getNLSStringS(ERROR_CODE, i_context);
			
			if (ERROR_CODE.compareToIgnoreCase("PLM_RuleValidationFailed") == 0) {
				// generic rule failure gets the generic check message
				translateString = NLSHelper.getNLSStringS("bl.checkrule.validation.failed", i_context);
			}
			
			throw new MatrixException(translateString);
		}
		catch (Exception e)
		{
			// Other failures always yield the generic validation-failed message.
			String translateString = NLSHelper.getNLSStringS("bl.checkrule.validation.failed", i_context);
			throw new MatrixException(translateString);
		}

	}
	
}
