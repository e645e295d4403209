/*
 * Promotes PLM objects to requested maturity states for a web request and answers with a JSON
 * object holding status, results and report. The input "data" array becomes a list of ObjToPromote
 * requests after the lifecycle extension preprocessing and before-processing steps. The inner
 * ChangeMaturityWebcore then promotes them in MaturitySorter order, and getResult builds the
 * response and runs postprocessing. Promote manages the transaction itself, while Promote_Xtended
 * sets every object to one target state and leaves the transaction to its caller. The fields
 * _context, _BusinessLogic and _completionObject carry state between these steps, so getObjects
 * must run before the webcore and before getResult. Ids that LifecycleServices.isCID recognises
 * use branch selects and commands and skip the business-logic calls.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.itf.CompletionData;
import com.lanvebex.lifecycle.itf.CompletionObject;
import com.lanvebex.lifecycle.itf.ENOLifecycleChangeMaturityAdapter;
import com.lanvebex.lifecycle.itf.LifecycleExtensionServices;
import com.lanvebex.lifecycle.services.BLInput;
import com.lanvebex.lifecycle.services.BusinessLogic;
import com.lanvebex.lifecycle.services.IBusinessLogic;
import com.lanvebex.lifecycle.services.LifecycleAttributes;
import com.lanvebex.lifecycle.services.LifecycleCommandManager;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.lifecycle.utils.MaturitySorter;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MessageUtil;
import com.matrixone.apps.domain.util.PolicyUtil;
import com.matrixone.apps.framework.lifecycle.LifeCycleUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.ByteArrayInputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.ClientTask;
import matrix.db.ClientTaskList;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Webservices APIs for Change Maturity.
 *
 */
@SuppressWarnings("unused")
public class LifecycleServices_ChangeMaturity_PLMReference_default extends ENOLifecycleChangeMaturityAdapter {

	/**
	 * Marker passed with every info message that _log sends through the logger.
	 */
	public static final Marker lOGGERMARKER =  MarkerFactory.getMarker("ENOLifecycleWebServices");
	/**
	 * Created in the constructor; _log and _logCatching fall back to standard output and
	 * printStackTrace when it is null.
	 */
	private XLogger _logger = null;
    /**
     * Set by Promote on each call and used by the webcore's promote for the PLMCheckMaturity,
     * PLMActionMaturity and PLMPostCheckMaturity calls; Promote_Xtended never sets it.
     */
    private IBusinessLogic _BusinessLogic;
           
    /**
     * Select keys and JSON keys shared by input parsing, completion-table values and object
     * selects; the branch forms replace current and policy for ids isCID recognises.
     */
    private static final String PHYSICALID = "physicalid";
	private static final String TOSTATE = "tostate";
	private static final String FROMSTATE = "fromstate";
	private static final String SIGNATURE = "signature";
	private static final String RESULT = "result";
	private static final String TARGETSTATE = "targetState";
	private static final String POLICY = "policy";
	private static final String BRANCHPOLICY = "branch.policy";
	private static final String BRANCHUUID = "branch.uuid";
	private static final String CURRENT = "current";
	private static final String BRANCHCURRENT = "branch.current";
	/**
	 * Request context, assigned at the start of both public entry points and read by the inner
	 * webcore as well as by the outer methods.
	 */
	private Context _context;
	/**
	 * Replaced by getObjects on each request and read afterwards by getResult and getErrors; it
	 * stays null until getObjects has run.
	 */
	private CompletionObject _completionObject;
	
	/**
	 * One promotion request; _currentState is not set by the constructor and is filled in later by
	 * initializeInputData from current or branch.current.
	 */
	private class ObjToPromote {
		public String _pid;
		public String _toState;
		public String _fromState;
		public String _currentState;
		public String _signature;
		
		public ObjToPromote(String pid, String fromState, String signature, String toState) {
			_pid = pid;
			_toState =  toState;
			_fromState = fromState;
			_signature = signature;
		}
	}
	
	/**
	 * Pairs a physical id with the user-facing reason it was not promoted; getAllFailed uses an
	 * empty message when no reason was recorded.
	 */
	private class PidResultError {
		public String _pid;
		public String _msg;
		
		public PidResultError(String pid, String msg) {
			_pid = pid;
			_msg = msg;
		}
	}
	
	/**
	 * Only the logger is prepared here; context and business logic are bound per call by the entry
	 * points.
	 */
	public  LifecycleServices_ChangeMaturity_PLMReference_default() {
		_logger = XLoggerFactory.getXLogger(getClass().getName());
	}
	
	/**
	 * Runs one promotion: initializeInputData gathers the requested objects and matching rep
	 * children, the sorter orders them, and promote or promote_Xtended walks that order and fills
	 * _cmdResult for the getters. Both entry points create a new instance for each request.
	 */
	private class ChangeMaturityWebcore {
		/**
		 * Set only when a post-check fails after an object was promoted; Promote then aborts the
		 * transaction instead of committing.
		 */
		boolean _abortCommit;
		/**
		 * Success and failure lists of the latest run; each promote method replaces them when it
		 * starts.
		 */
		private class CmdResultInfo {
			List<String> _successfulPids;
			List<PidResultError> _failedPids;
		}
		
		CmdResultInfo _cmdResult;
		/**
		 * BLInput per physical id, covering requested objects and their rep children in the same
		 * state; its key set is what the sorter orders.
		 */
		Map<String, BLInput> _mapPid2Info;
		private MaturitySorter _sorter;  
        /**
         * Failures from initializeInputData, merged into the failed list in the finally block of
         * both promote methods so they are reported even when the run throws.
         */
        List<PidResultError> _failedPidsByRoutes;
        

		/**
		 * _context in this constructor is the enclosing class's field; both entry points assign it
		 * before constructing the webcore, so the sorter receives the same context that the
		 * assignment below stores.
		 */
		public ChangeMaturityWebcore(Context context) {
			_abortCommit = false;
			_cmdResult = null;
			_mapPid2Info = new HashMap<String, BLInput>();
			_sorter = new MaturitySorter(_context);  
	        _failedPidsByRoutes = new  ArrayList<PidResultError>();

			_context = context;
		}
		  
	    
	    
		/**
		 * For each request, rejects it when LifeCycleUtil reports incomplete routes for its target
		 * state, records its current state and a BLInput, and for non-CID objects adds rep
		 * children found through the aggregated rep maturity filter. The first failing object is
		 * added to _failedPidsByRoutes and its exception rethrown, which ends the loop before
		 * later objects are examined. The sorter is fed only after every request passed.
		 */
		private void initializeInputData(List<ObjToPromote> list, HashMap<String, String> additionalSelect, HashMap<String, Integer> filter) throws Exception, MatrixException {   
			_log("initializeInputData");
	    	for(ObjToPromote obj: list) {
	    		BusinessObject bo = new BusinessObject(obj._pid);
	    		DomainObject domainObj = new DomainObject(bo);
	    		
	    		try {   		    	
		    		_log("LifeCycleUtil.checksToPromoteObject");
		    		if(LifeCycleUtil.hasIncompleteRoutes(_context, new StringList(obj._pid), obj._toState)) {
		    			// The localized message has its <object_title> placeholder replaced by the
		    			// object's title attribute before it is thrown.
		    			String inccompleteRoute = EnoviaResourceBundle.getProperty(_context, null, _context.getLocale(), 
		    					"emxFramework.Lifecycle.Promote.InCompleteRouteStateBlock").
		    					replace("<object_title>", domainObj.getInfo(_context, DomainObject.SELECT_ATTRIBUTE_TITLE));
		    			throw new FrameworkException(inccompleteRoute);
		    		}
	    			
	    		

		    		// CIDs read their state from branch.current instead of current.
		    		String sCURRENTSelect = CURRENT;

	    			if (LifecycleServices.isCID(obj._pid)) {
	    				sCURRENTSelect = BRANCHCURRENT;
	    			}
		    		obj._currentState = bo.select(_context, sCURRENTSelect, false);
		    		// A missing or empty from-state defaults to the current state, and rep
		    		// children must match it below; for example, no fromstate on a part in state S
		    		// gives fromState S.
		    		if(obj._fromState == null || obj._fromState.isEmpty()) {
		    			obj._fromState = obj._currentState;
		    		}		    		
					BLInput blInfo = new BLInput(_context, domainObj, obj._currentState,  obj._signature, obj._toState);
					_mapPid2Info.put(obj._pid, blInfo);
			    	  
		    		_log("LifecycleCommandManager.getRepChildren");
			    	List<DomainObject> reps = null;
	    			if (LifecycleServices.isCID(obj._pid)) {
	    				reps  = new ArrayList<DomainObject>();  //no rep children are collected for a CID
	    				_log("%d rep children", reps.size());

	    			} else {
		    			// Both callers pass freshly created empty maps, so the rep maturity filter
		    			// is built from empty selects and filters.
		    			reps = LifecycleCommandManager.getRepChildren(_context, domainObj, LifecycleCommandManager.createAggRepMaturityFilter(_context, filter, additionalSelect));
			    		_log("%d rep children", reps.size());
			    		
			    		for(DomainObject rep: reps) {
			    			String pid = rep.getInfo(_context, PHYSICALID);
			    			BusinessObject boRep = new BusinessObject(pid);
			    			DomainObject repDomainObj = new DomainObject(boRep);
			    			String repMaturity =	repDomainObj.select(_context, CURRENT, false);		
			    			// Match is case-insensitive against the parent's from-state; the rep's
			    			// BLInput reuses the parent's current state, signature and target
			    			// state, not the rep's own state.
			    			if (repMaturity.equalsIgnoreCase(obj._fromState)) {
			    				BLInput repBLInfo = new BLInput(_context, repDomainObj, obj._currentState, obj._signature, obj._toState);
			    				_mapPid2Info.put(pid, repBLInfo);
			    			}
			    			//reps whose maturity differs from the part's are not promoted
			    		}
	    			}		
	    		}
	    		catch(Exception e) {
	    			_logCatching(e);
	    			_failedPidsByRoutes.add(new PidResultError(bo.getObjectId(), e.getMessage()));
	    			throw e;
	    		}
	    	}
	    	// Every collected id, requested or rep, is handed to the sorter, and
	    	// AddParentChildToSorter must follow before GetOrdered is called by the promote
	    	// methods.
	    	_sorter.AddSelected(_mapPid2Info.keySet());
	    	_sorter.AddParentChildToSorter();
		}
	    
	    /**
	     * Sets each ordered non-CID object directly to targetState with BusinessObject.current,
	     * without business-logic calls or signature approval. A MatrixException on one object
	     * records it and ends the run, while other exceptions record the object and continue.
	     * Anything leaving the method is rethrown as a new MatrixException carrying only the
	     * message.
	     */
	    public void promote_Xtended(List<ObjToPromote> list, String targetState) throws MatrixException {
	    	BusinessObject bo = null; 
	    	DomainObject domainObj;
			String currentPid = null;
			_cmdResult = new CmdResultInfo();
			_cmdResult._successfulPids = new ArrayList<String>();
			_cmdResult._failedPids = new ArrayList<PidResultError>();
			
			_context.clearClientTasks();
	        HashMap <String, String> additionalSelect = new HashMap<String, String>();
	        HashMap<String, Integer> filter = new HashMap<String, Integer>();

	    	try { 	    	
		    	this.initializeInputData(list, additionalSelect, filter);
		    	
		    	LinkedHashSet<String> orderedSelectionPID = new LinkedHashSet<String>();    
		    	// GetOrdered fills the set in promotion order; the LinkedHashSet keeps that order
		    	// and also answers the membership test in the drawing rule below.
		    	_sorter.GetOrdered(orderedSelectionPID);    
		    	_log("Webcore promote #obj (after sort): %d", orderedSelectionPID.size());		    
		        for (String orderedPid : orderedSelectionPID) {
		        	// CIDs can appear in the ordered set because initializeInputData keys them
		        	// too, but this variant never changes their state.
		        	if (LifecycleServices.isCID(orderedPid)){    //CIDs are skipped
		        		continue;
		        	}
		         	_log("orderedSelectionPID: %s", orderedPid);
		         	currentPid = orderedPid;
		        	if(currentPid != null ) {	        		
		        		try {	
		        			bo = new BusinessObject(currentPid); 
	        				bo.open(_context);
		        		
							//A drawing attached as 3DPart to another selected object may be skipped here
			    			domainObj = new DomainObject(bo);
		        					        			
		        			// A drawing is skipped when its VPMRepInstance related object is also
		        			// in this run, has usage 3DPart, and PolicyUtil.checkState(context,
		        			// that object's id, the drawing's current state, 0) returns true. A
		        			// skipped drawing lands in neither result list, so if it was a request
		        			// getAllFailed later reports it with an empty message.
		        			if(domainObj.isKindOf(_context, "Drawing")) {
		        				StringList  objectSelectables = new StringList();
		        				objectSelectables.add("physicalid");
		        				objectSelectables.add("current");
		        				objectSelectables.add("attribute[PLMEntity.V_usage]");
			        			Map<String, String> relParentDrwAsPrt = domainObj.getRelatedObject(_context,
			        					"VPMRepInstance", false, objectSelectables, null);
			        			if (relParentDrwAsPrt != null && !relParentDrwAsPrt.isEmpty()) {
			        				String pidDrwAsPrt = relParentDrwAsPrt.get("physicalid");
			        		        String drwUsage = relParentDrwAsPrt.get("attribute[PLMEntity.V_usage]");
			
			            			if(orderedSelectionPID.contains(pidDrwAsPrt) && drwUsage != null && drwUsage.equalsIgnoreCase("3DPart")) {
			 			        		 String fromStateStr = domainObj.select(_context, "current", false);
			        		        	 boolean isVersionLastState = PolicyUtil.checkState(_context, pidDrwAsPrt, fromStateStr, 0);
			        		        	 if (isVersionLastState) {
			        		        		 continue;
			        		        	 }
			        				}
			        			}
		        			}
		        			
		        			// The same targetState is applied to every object, whatever toState
		        			// each request carried.
		        			bo.current(_context, targetState);
		 					_cmdResult._successfulPids.add(currentPid);
		        		} catch (MatrixException me) {
		        			_logger.catching(me);
		    				String userMsg = LifecycleServices.getErrorMessage(_context, me);					
		    				_cmdResult._failedPids.add(new PidResultError(currentPid, userMsg));
		    				_log("promote failure - id:%s, reson:%s", currentPid, userMsg);
		    				// Rethrowing ends the loop; the outer catch wraps the message again
		    				// and the finally block still merges route failures.
		    				throw new MatrixException(userMsg);
		        		}
		        		catch (Exception e) {
		        			// Exceptions other than MatrixException only mark this object failed,
		        			// and the loop continues with the next id.
		        			_logger.catching(e);
		    				String userMsg = LifecycleServices.getErrorMessage(_context, e);					
		    				_cmdResult._failedPids.add(new PidResultError(currentPid, userMsg));
		    				_log("promote failure - id:%s, reson:%s", currentPid, userMsg);
						}	  
		        	}
		        }
	    	} catch(Exception e) {
	    		_logCatching(e);
	    		String userMsg = e.getMessage();
	    		throw new MatrixException(userMsg);
	    	} finally {
		    	_cmdResult._failedPids.addAll(_failedPidsByRoutes);
	    	}
	    }
	    
	    /**
	     * Promotes each ordered object toward its own requested state. It re-reads the state and
	     * policy, skips qualifying drawings, runs PLMCheckMaturity, asks LifecycleServices to
	     * approve the branch signature, and promotes only if the object is still short of its
	     * target. For non-CID objects the action and post-check business logic follow. A
	     * MatrixException ends the run, while other per-object exceptions and post-check failures
	     * record the object and continue.
	     */
	    public void promote(List<ObjToPromote> list) throws MatrixException {
			BusinessObject bo = null; 
			BLInput blInfo = null;
			String currentPid = null;
			Object boBranch  = null;
			_cmdResult = new CmdResultInfo();
			_cmdResult._successfulPids = new ArrayList<String>();
			_cmdResult._failedPids = new ArrayList<PidResultError>();
	        HashMap <String, String> additionalSelect = new HashMap<String, String>();
	        HashMap<String, Integer> filter = new HashMap<String, Integer>();
	    	// Clearing pending client tasks here means those Promote reads after a failed commit
	    	// were added during this run.
	    	_context.clearClientTasks();

			try {
		    	this.initializeInputData(list, additionalSelect, filter);

		    	LinkedHashSet<String> orderedSelectionPID = new LinkedHashSet<String>();    
		    	_sorter.GetOrdered(orderedSelectionPID);
		    	_log("Webcore promote #obj (after sort): %d", orderedSelectionPID.size());		    
		        for (String orderedPid : orderedSelectionPID) {
		         	_log("orderedSelectionPID: %s", orderedPid);
		         	// blInfo is the BLInput stored by initializeInputData, and its _bo is opened
		         	// and reused instead of building a new BusinessObject.
		         	blInfo =  _mapPid2Info.get(orderedPid);
		         	currentPid = orderedPid;
		         	String policyStr = null;
		         	boolean checkPromote = false;
		        	if(currentPid != null) {		        		
		            	boBranch  = null;
       		        	try {
	    					boolean isCID = LifecycleServices.isCID(currentPid);
	        		        bo = blInfo._bo;        			        		        			        		        
		        			bo.open(_context);
		        			DomainObject domainObj = new DomainObject(bo);
		        			StringList sl = null;
		        			Object tempBranch = null;
		        			// CIDs select branch.current, branch.policy and branch.uuid, and the
		        			// branch uuid later becomes the argument of the MQL promote branch
		        			// command; other objects select current and policy, leaving boBranch
		        			// null.
		        			if (isCID){
		        				sl = new StringList();
		   	        		    sl.addAll(Arrays.asList( new String[] { BRANCHCURRENT, BRANCHPOLICY, BRANCHUUID }));

		        		        BusinessObjectWithSelect bt = bo.select(_context, sl);		        		        
		        		        blInfo._currentState = bt.getSelectData(BRANCHCURRENT);
		        		        policyStr = bt.getSelectData(BRANCHPOLICY);
		        		        tempBranch = bt.getSelectData(BRANCHUUID);
		        		        if (tempBranch != null){
		        		        	boBranch = tempBranch;
		        		        }
		        			} else {
		        				sl = new StringList();
		   	        		    sl.addAll(Arrays.asList( new String[] { CURRENT, POLICY }));


		        		        BusinessObjectWithSelect bt = bo.select(_context, sl);	
		        		        blInfo._currentState = bt.getSelectData(CURRENT);
		        		        policyStr = bt.getSelectData(POLICY);
		        			}		        			
		        			
			        		// Same drawing rule as in promote_Xtended, checked against the state
			        		// selected just above; a skipped drawing is counted neither as success
			        		// nor as failure.
			        		if(!LifecycleServices.isCID(currentPid) && domainObj.isKindOf(_context, "Drawing")) {
		        				StringList  objectSelectables1 = new StringList();
		        				objectSelectables1.add("physicalid");
		        				objectSelectables1.add("current");
		        				objectSelectables1.add("attribute[PLMEntity.V_usage]");
			        			Map<String, String> relParentDrwAsPrt = domainObj.getRelatedObject(_context,
			        					"VPMRepInstance", false, objectSelectables1, null);
			        			if (relParentDrwAsPrt != null && !relParentDrwAsPrt.isEmpty()) {
			        				String pidDrwAsPrt = relParentDrwAsPrt.get("physicalid");
			        		        String drwUsage = relParentDrwAsPrt.get("attribute[PLMEntity.V_usage]");
			
			            			if(orderedSelectionPID.contains(pidDrwAsPrt) && drwUsage != null && drwUsage.equalsIgnoreCase("3DPart")) {
			        					//a drawing attached as 3DPart to another selected object may be skipped here
			        		        	 boolean isVersionLastState = PolicyUtil.checkState(_context, pidDrwAsPrt, blInfo._currentState, 0);
			        		        	 if (isVersionLastState) {
			        		        		 continue;
			        		        	 }
			        				}
			        			}
		        			}
	        				// Comparison ignores case, so current RELEASED with toState released
	        				// gives false; such objects skip checks, approval and promotion and go
	        				// straight to the success list below.
	        				if(blInfo._currentState.compareToIgnoreCase(blInfo._toState) == 0) {
	        			        checkPromote = false;        					
	        				} else {	    						
	        			        checkPromote = true;        					
	        				}	
		        			
	        				if(checkPromote){
	        					if (isCID == false) { 
			        				// Only non-CID objects run PLMCheckMaturity before approval; a
			        				// failure there reaches the per-object catch blocks.
			        				_BusinessLogic.invokeBLCheck(_context, blInfo, "PLMCheckMaturity");
	        					}
	        				}  				

	        				//approve the branch signature
	        				if (checkPromote){
		        				boolean isApproved = true;
		        				try 
		        				{
									// For non-CID objects boBranch is null and the cast passes
									// null along; any exception here whose message contains
									// trigger is replaced by the localized privilege error and
									// rethrown as a MatrixException, which ends the run.
									isApproved = LifecycleServices.approveBranchSignature(_context, currentPid, (String) boBranch, policyStr, blInfo._currentState, blInfo._signature, blInfo._toState);
								} catch (Exception e) {
									e.printStackTrace();
									String retMsg = LifecycleServices.getErrorMessage(_context, e);
									if (retMsg.contains("trigger")) {
										retMsg = NLSHelper.getNLSStringS("lifecycle.error.privilege", _context); 
									} 
	        						throw new MatrixException(retMsg);
								}
		        				// Approval can move the object itself, so the state is re-read,
		        				// and an object that approval brought to its target needs no
		        				// explicit promote.
		        				if(isApproved) {
			        				if(LifecycleServices.isCID(currentPid)) {
			        					blInfo._currentState = domainObj.select(_context, BRANCHCURRENT, false);			        		      
			        				} else {		        				
				        				blInfo._currentState = domainObj.select(_context, CURRENT, false);		
			        				}
			        				
			        				if(blInfo._currentState.compareToIgnoreCase(blInfo._toState) == 0) { //approval already reached the target state
			        					checkPromote = false;        					
			        				}		    								
		        				}
	        				}
	    				
	        				
	        				if(checkPromote) {
					    		// These lines print only when the JVM runs with a debugger agent,
					    		// as checked by isDebugging.
					    		systemOutIfOK("before promote branch in Change Maturity Business Object, physicalid = " +currentPid);
					    		systemOutIfOK("before promote branch in Change Maturity Business Object, branchUUID = " +boBranch);
					    		List <String> args = new ArrayList<String>();
					            String argString = null;						        		
					            
					            if(isCID) {
					            	systemOutIfOK("before promote branch in Change Maturity Business Object, doing cid"); 
					        		// For CIDs the branch is promoted through MQL with $1 bound to
					        		// the branch uuid, and a false return from executeCommand
					        		// becomes the localized unable-to-change error.
					        		argString = "promote branch $1";	    
						            String boBranchStr =  (String)boBranch;
					     
							        MQLCommand objPromote = new MQLCommand();	
					                args.add(boBranchStr);
									if (!objPromote.executeCommand(_context, argString, args))
									{
										String errStr = NLSHelper.getNLSStringS("maturity.change.unable", _context);
										throw new MatrixException(errStr);
									}
					                
					            } else {
					            	systemOutIfOK("before promote branch in Change Maturity Business Object, doing NON cid");
									bo.promote(_context);
					            }
		        				
		        				// The BLInput is set to the target before the action and
		        				// post-check run, so both business-logic calls see the requested
		        				// state as current.
		        				blInfo._currentState = blInfo._toState;			        				
		        				if(!isCID) {
		      						_BusinessLogic.invokeBLAction(_context, blInfo, "PLMActionMaturity");
		        				}
		        				
		        				// A post-check failure leaves the object promoted inside the open
		        				// transaction but marks it failed and sets _abortCommit, which
		        				// makes Promote abort instead of commit.
		        				try {
		            				if(!isCID) {	//no post check for cid
		            					_BusinessLogic.invokeBLCheck(_context, blInfo, "PLMPostCheckMaturity");
		            				}
			    					_cmdResult._successfulPids.add(currentPid);
		            				
		        				} catch (Exception e)
		        				{
		        					_logger.catching(e);
		    						String retMsg = LifecycleServices.getErrorMessage(_context, e);
									_cmdResult._failedPids.add(new PidResultError(currentPid, retMsg));
				    				_log("promote failure - id:%s, reson:%s", currentPid, retMsg);
		        					_abortCommit = true;			        					
		        				}    					
	        				} else {
	        					// Objects already at their target, including those moved there by
	        					// approval, count as successful without a promote call.
	        					_cmdResult._successfulPids.add(currentPid);
	        				}
	        			
		        		} catch (MatrixException me) {
		        			
		        			_logger.catching(me);
		    				String userMsg = LifecycleServices.getErrorMessage(_context, me);					
		    				_cmdResult._failedPids.add(new PidResultError(currentPid, userMsg));
		    				_log("promote failure - id:%s, reson:%s", currentPid, userMsg);
		    				// Rethrown to end the loop; the outer catch wraps the message again
		    				// and the finally block merges route failures.
		    				throw new MatrixException(userMsg);
		        		}
		        		catch (Exception e) {
		        			_logger.catching(e);
		    				String userMsg = LifecycleServices.getErrorMessage(_context, e);					
		    				_cmdResult._failedPids.add(new PidResultError(currentPid, userMsg));
		    				_log("promote failure - id:%s, reson:%s", currentPid, userMsg);
						}	      					
	        		}
	        	}
	    	} catch(Exception e) {
	    		_logCatching(e);
	    		String userMsg = e.getMessage();
	    		throw new MatrixException(userMsg);
	    	} finally {
		    	_cmdResult._failedPids.addAll(_failedPidsByRoutes);
	    	}
	    }
	    
	    /**
	     * Valid only after a promote method has started, since _cmdResult is null before that; the
	     * lists returned are the live ones, so a caller that adds to them changes the run's
	     * results.
	     */
	    public List<String> getCmdSuccessful() { return _cmdResult._successfulPids; };
	    public List<PidResultError> getCmdFailed() { return _cmdResult._failedPids; }; 
	    public boolean isAbortCommit() { return _abortCommit; }
	}
	
	/**
	 * Returns the physical id of the first data entry that has one, or null when data is missing
	 * or no entry carries an id; the entry points use it to name an object in error reports.
	 */
	private String getPIDFromInput(JSONObject jsInput) throws MatrixException {
    	String pid = "";
    	if(jsInput.contains("data")) {
    		JSONArray jsMaturities = jsInput.getJSONArray("data");
    		for (int i = 0; i < jsMaturities.length(); i++) {
    			JSONObject jsMaturityInfo = jsMaturities.getJSONObject(i);
    			if(jsMaturityInfo.contains(PHYSICALID)) {
    				return jsMaturityInfo.getString(PHYSICALID);
    			}    
    		}
    	}
	    
	    return null;
	}
	
	/**
	 * Turns the input data into promotion requests through the lifecycle extension completion
	 * steps. With at least one non-CID id, the table is packed, seeded with each entry's states
	 * and signature, and run through preprocessing, the added-objects step and before-processing;
	 * otherwise requests come straight from the input. A missing or failing result from either
	 * extension call throws a MatrixException, while a partial preprocessing result returns an
	 * empty list and moves the invalid entries into errorsFromCompletionStep.
	 */
	private List<ObjToPromote> getObjects(JSONObject jsInput, List<PidResultError> errorsFromCompletionStep) throws MatrixException {
		List<ObjToPromote> ret = new ArrayList<ObjToPromote>();
    	JSONArray jsMaturities = jsInput.getJSONArray("data");
		ArrayList<String> inputList = new ArrayList<String>();
    	// CIDs stay out of the completion table and rejoin the request list later, taken directly
    	// from the input.
    	for (int i = 0; i < jsMaturities.length(); i++) {
    		JSONObject jsMaturityInfo = jsMaturities.getJSONObject(i);
    		if(jsMaturityInfo.contains(PHYSICALID)) {
    			String pid = jsMaturityInfo.getString(PHYSICALID);
    			if (LifecycleServices.isCID(pid) == false) 
    			{
    				inputList.add(pid);	
    			} 
    		}
    	}
		
		systemOutIfOK("before preproces, size of inputList = " + Integer.toString(inputList.size()));
		_completionObject = new CompletionObject();
	    Hashtable<String, CompletionData> completionTable = new Hashtable<String, CompletionData>();
		_completionObject.setCompletionTable(completionTable);

		if (inputList.size() > 0) {
			LifecycleExtensionServices lifecycleExtensions = LifecycleExtensionServices.getInstance();
			// The table returned by packing is the one seeded below and stored back into the
			// completion object before preprocessing.
			completionTable = lifecycleExtensions.packInitialCompletionTable(inputList, null, true, _completionObject);
	    	
			/* We need to update completion table before calling pre and beforeActionExecution */
			for (int i = 0; i < jsMaturities.length(); i++) {
	    		JSONObject jsMaturityInfo = jsMaturities.getJSONObject(i);
	    		// Seeds each table entry with tostate, fromstate and signature from the input,
	    		// using empty strings for the optional two; entries without tostate, or ids absent
	    		// from the table, are left unseeded.
	    		if(jsMaturityInfo.contains(PHYSICALID) && jsMaturityInfo.contains(TOSTATE)) {
	    			String toState = "", fromState = "", signature ="", pid="";
	    			pid = jsMaturityInfo.getString(PHYSICALID);
	    			if (completionTable.containsKey(pid)){
	    				CompletionData objDataValue  = completionTable.get(pid);
    					
	    				toState = jsMaturityInfo.getString (TOSTATE);
	    				
	    				if(jsMaturityInfo.contains(FROMSTATE)) {
	    					fromState = jsMaturityInfo.getString (FROMSTATE);
	    				}
	    				
	    				if(jsMaturityInfo.contains(SIGNATURE)) {
	    					signature = jsMaturityInfo.getString (SIGNATURE);
	    				}
	    				objDataValue.setObjectValue(TOSTATE, toState);
	    				objDataValue.setObjectValue(FROMSTATE, fromState);
	    				objDataValue.setObjectValue(SIGNATURE, signature);
	    				completionTable.put(pid, objDataValue);
	    			}
	    		}
	    	}
			
			_completionObject.setCompletionTable(completionTable);

			    	
	    	JSONObject jsOutput = new JSONObject();
	    	_completionObject.setOrigin("Web");	
	    	
			//Call Pre-processing
			try {
				// Any preprocessing exception becomes a MatrixException carrying only the original
				// message.
				jsOutput = lifecycleExtensions.callPreprocessing(_context, "Change Status", false, _completionObject);     
			}
			catch(Exception e){
				_logCatching(e);
				MatrixException me = new MatrixException();
				me.addMessage(e.getMessage());
				e.printStackTrace();
				throw me;
			}
			
			//check if jsOutput contains result success, failure or partial
            if(!jsOutput.contains(RESULT))
            {
            	// A response without a result key is treated as a failure and reported with the
            	// localized unable message alone.
            	MatrixException me = new MatrixException();
            	me.addMessage(NLSHelper.getNLSStringS("maturity.change.unable", _context));
            	throw me;
            }
            
            // A failure result throws the localized unable message, with the extension's message
            // appended after a colon when present.
            if(jsOutput.contains(RESULT) && "failure".equals(jsOutput.getString(RESULT)))
            {
    			MatrixException me = new MatrixException();
            	String errorMessage = NLSHelper.getNLSStringS("maturity.change.unable", _context);
            	if(jsOutput.contains("message"))
            		errorMessage = errorMessage + " : " + jsOutput.getString("message");
            	me.addMessage(errorMessage);
            	throw me;
            }
	        
	        // On a partial result nothing is promoted: the invalid entries become errors and the
	        // empty request list leads Promote to report only those errors.
	        if(jsOutput.contains(RESULT) && "partial".equals(jsOutput.getString(RESULT)))
	        {
	        	getErrors(errorsFromCompletionStep);
	    		return ret;
	        }
 
			//refresh completion table
	    	ArrayList addToTable = lifecycleExtensions.unpackAddedObjectsCompletionTable(completionTable, _completionObject);

			// Each id returned here takes tostate, fromstate and signature from its source entry,
			// or from that source's own source when it has one. For example, C sourced from B,
			// with B sourced from input object A, gets A's values; if B has no source, C gets B's.
			// When the resolved source is not in the table the values stay empty strings.
			for ( int ii=0; ii < addToTable.size(); ii++) {
				String physicalid = (String) addToTable.get(ii);
				String fromState = "", toState = "", signature = "";
				CompletionData objCompletionData  = (CompletionData) completionTable.get(physicalid);
				if (null == objCompletionData) continue;
				
				if (null != objCompletionData) {
					ArrayList objectSource = objCompletionData.getObjectSource();
					if (objectSource.size() > 0){
						String source_pid= (String) objectSource.get(0);
						if (null != source_pid && !source_pid.trim().isEmpty()) {
							CompletionData objData = (CompletionData) completionTable.get(source_pid);
							if (objData != null) {
								ArrayList objectSource2 = objData.getObjectSource();
								if (objectSource2 != null && objectSource2.size() > 0) {
									source_pid = (String) objectSource2.get(0);
								}
							}
							if (completionTable.containsKey(source_pid)){
								CompletionData objDataValue  = (CompletionData) completionTable.get(source_pid);
								
								toState = objDataValue.getObjectValue(TOSTATE);
								fromState = objDataValue.getObjectValue(FROMSTATE);
								signature = objDataValue.getObjectValue(SIGNATURE);

					        	}
						}
			        }
				}

				// Only ids still valid for the command become requests; invalid ones are dropped
				// here without adding an error entry.
				if(objCompletionData.getValidForCommand()) 
				{ 
	    			ret.add(new ObjToPromote(physicalid,fromState, signature, toState)); 
	    			   		}				
			
		 	}  	    			
			/******** INSERT CODE TO CALL BEFOREACTIONEXECUTION******************/
		    for (int i = 0; i < jsMaturities.length(); i++) {
	    		JSONObject jsMaturityInfo = jsMaturities.getJSONObject(i);
	    		if(jsMaturityInfo.contains(PHYSICALID) && jsMaturityInfo.contains(TOSTATE)) {
	    			String pid = jsMaturityInfo.getString(PHYSICALID);
	    			CompletionData objDataValue = null;
	    			boolean isCID = LifecycleServices.isCID(pid);
					String fromState = "";
	    			String signature = "";
	    			String toState = "";
					if (isCID == false) { 
					    objDataValue  = completionTable.get(pid);
			        	if (objDataValue.getValidForCommand() == true) {
				    		toState = objDataValue.getObjectValue(TOSTATE);
							fromState = objDataValue.getObjectValue(FROMSTATE);
							signature = objDataValue.getObjectValue(SIGNATURE);
			        	}
					} else 
					{ //cid data is taken from the input
						toState = jsMaturityInfo.getString (TOSTATE);
						
						if(jsMaturityInfo.contains(FROMSTATE)) {
							fromState = jsMaturityInfo.getString (FROMSTATE);
						}
						
						if(jsMaturityInfo.contains(SIGNATURE)) {
							signature = jsMaturityInfo.getString (SIGNATURE);
						}
					}
			    	
					//all cids are added; other objects only when valid for the command
					if (isCID || objDataValue.getValidForCommand()) {
						ret.add(new ObjToPromote(jsMaturityInfo.getString(PHYSICALID), fromState, signature, toState));
			      	}
	    		}
	    	}
			
			
			/******END CODE TO BEFOREACTIONEXECUTION*********************/
			JSONObject jsLCControlOutput = null;
	    	try {
	    		// Before-processing runs on the same completion object; its result must be exactly
	    		// success, otherwise the unable message is thrown, extended by the extension's
	    		// message when present.
	    		jsLCControlOutput = lifecycleExtensions.callBeforeprocessing(_context, "Change Status", false, _completionObject);     

	    	}
	    	catch(Exception e){
	    		_logCatching(e);
				MatrixException me = new MatrixException();
	        	me.addMessage(e.getMessage());
	        	e.printStackTrace();
	        	throw me;
	    		 	
	    	}
	        
	        
	      //check if input JSON jsLCControlOutput contains result success or any other error message
	         if(!jsLCControlOutput.contains(RESULT))
	         {
	         	MatrixException me = new MatrixException();
	         	me.addMessage(NLSHelper.getNLSStringS("maturity.change.unable", _context));
	         	throw me;
	         }

	         else if(jsLCControlOutput.contains(RESULT) && !"success".equals(jsLCControlOutput.getString(RESULT)))
	         {
	  			MatrixException me = new MatrixException();
	         	String errorMessage = NLSHelper.getNLSStringS("maturity.change.unable", _context);
	         	if (jsLCControlOutput.contains("message"))
	         		errorMessage = errorMessage + " : " + jsLCControlOutput.getString("message");
	         	me.addMessage(errorMessage);
	         	throw me;
	         } 


		} else {
			
			// With no non-CID ids, no extension call is made and every entry with physicalid and
			// tostate becomes a request, with fromstate and signature defaulting to empty strings.
			for (int i = 0; i < jsMaturities.length(); i++) {
	    		JSONObject jsMaturityInfo = jsMaturities.getJSONObject(i);
	    		if(jsMaturityInfo.contains(PHYSICALID) && jsMaturityInfo.contains(TOSTATE)) {
	    			String fromState = "", signature ="";
	    			if(jsMaturityInfo.contains(FROMSTATE)) {
	    				fromState = jsMaturityInfo.getString (FROMSTATE);
	    			}
    				if(jsMaturityInfo.contains(SIGNATURE)) {
    					signature = jsMaturityInfo.getString (SIGNATURE);
    				}
    				ret.add(new ObjToPromote(jsMaturityInfo.getString(PHYSICALID), fromState, signature,jsMaturityInfo.getString(TOSTATE)));
	    		}
			}
		}
    	return ret;
    }
	
	/**
	 * Every request starts as failed with an empty message, successes are removed, and recorded
	 * failures overwrite or add entries, including ids that were never requests. Example: inputs
	 * A, B and C, ok [A] and ko [C "x"] give B with "" and C with "x".
	 */
	private List<PidResultError> getAllFailed(List<ObjToPromote> inputs, List<String> ok, List<PidResultError> ko){
		Map<String, PidResultError> allFailed = new HashMap<String, PidResultError>();
		for(ObjToPromote input: inputs) {
			allFailed.put(input._pid, new PidResultError(input._pid, ""));
		}
		
		for(String pidOk: ok) {
			allFailed.remove(pidOk);
		}
		
		for(PidResultError input: ko) {
			allFailed.put(input._pid, input);
		}
		
		return new ArrayList<PidResultError>(allFailed.values());
	}

    /**
     * Builds the response object with status, results and report. When successes exist and the
     * completion table is non-empty, postprocessing runs after the processed flags are set; a
     * missing or failure result then moves every success into the report, empties results, sets
     * failure and aborts the active transaction. Any exception aborts the transaction and returns
     * failure with empty results, and report may then be missing.
     */
    private JSONObject getResult(List<ObjToPromote> inputs, List<String> pidsOK, List<PidResultError> pidsKO){
    	JSONObject jsReturn = new JSONObject();
    	try {
    		List<PidResultError> allPidsKO = getAllFailed(inputs, pidsOK, pidsKO);
    		String status = "failure";
    		// Example: ok [A] with no failures gives success, while an empty ok list gives failure
    		// even with no failures.
    		if(!pidsOK.isEmpty() && allPidsKO.isEmpty()) {
    			status = "success";
    		}
        	JSONArray jsResults = new JSONArray();   	
        	List<String> listSuccessfulLifecyclePromotion = new ArrayList<String>();
    	    
     	    for(String pid: pidsOK) { 
     	    	JSONObject jsResult = new JSONObject();
     	    	jsResult.put(PHYSICALID, pid);     	    	
     	    	// cestamp is added only while a transaction is active.
     	    	if (_context.isTransactionActive())
     	    		jsResult.put("cestamp", _context.getCEStamp());
     	    	
     	    	listSuccessfulLifecyclePromotion.add(pid);
     	    	jsResults.put(jsResult);
     	    }
     	  
    	    JSONArray jsReport = new JSONArray();
    	    
	    	if (listSuccessfulLifecyclePromotion.size() > 0) 
	    	{ 	
	    		int num = listSuccessfulLifecyclePromotion.size();
				
	    		//If the Successful elements list is not empty then
 				if (num > 0)
	 	        {
	    			// Marks each successful id's completion entry as processed by the webcore
	    			// before postprocessing sees the table; ids without an entry are skipped.
	    			if (null!= _completionObject && null!= _completionObject.getCompletionTable() && _completionObject.getCompletionTable().size()>0)
			 		{
				 			Hashtable <String, CompletionData > completionTable = _completionObject.getCompletionTable();  	 		
				 			CompletionData objDataValue;
				       		for (int i = 0; i < num; i++) 
			 			{
				       			objDataValue = 		completionTable.get(listSuccessfulLifecyclePromotion.get(i));
				       			if(null != objDataValue)
				       				objDataValue.setProcessedByWebcore(true);
			 	        }
			 		}
	 	        	    			 		
	 	        }
    			
				LifecycleExtensionServices lifecycleExtensions = LifecycleExtensionServices.getInstance();
    	 	    if(null != _completionObject && null != _completionObject.getCompletionTable() && _completionObject.getCompletionTable().size() > 0){
    	    	
    	    		JSONObject jsOutput = lifecycleExtensions.callPostprocessing(_context, "Change Status", false, _completionObject);
    	        
    	    		// check if jsOutput contains result success or failure
    	    		if(!jsOutput.contains(RESULT)) //no result: report every promoted object and roll back the transaction
    	    		{
    	        	
    	    			String errorMessage = NLSHelper.getNLSStringS("maturity.change.unable", _context);
    	    			status = "failure";
    	    			jsResults = new JSONArray();
					  
    	    			for (int i = 0; i < num; i++)
    	        		{
    	    				createErrorReport(jsReport, errorMessage, listSuccessfulLifecyclePromotion.get(i));
    	        		}
    	    			if (_context.isTransactionActive() == true)
    	    				_context.abort();
			        
    	    		} 
    	    		else if( jsOutput.contains(RESULT) && "failure".equals(jsOutput.get(RESULT)))
    	    		{
    	    			String errorMessage = NLSHelper.getNLSStringS("delete.delete.genericFailure",_context);
    	    			status = "failure";
    	    			jsResults = new JSONArray();
    	    			if(jsOutput.contains("message"))
			        	 		errorMessage = errorMessage + " : " + jsOutput.getString("message");
						
    	    			for (int i = 0; i < num; i++)
    	    			{
    	    				createErrorReport(jsReport, errorMessage, listSuccessfulLifecyclePromotion.get(i));
    	        		}
    	    			
    	    			if (_context.isTransactionActive() == true)
    	    				_context.abort();
    	    		}
    	    	}
			} 
    	    
    	    // Each failure gets its own report entry. When the recorded message already contains
    	    // the object's V_Name value it is used alone; otherwise the localized
    	    // maturity.promote.failed text is filled with the id and the message is appended after
    	    // a colon. Unlike createErrorReport, physicalids here is the id string itself rather
    	    // than an array.
    	    for(PidResultError pidKO: allPidsKO) {
    	    	JSONObject jsReportItem = new JSONObject();
    	    	
    	    	String errorMessage = NLSHelper.getNLSStringS("maturity.promote.failed",_context); 
    	    	
    			String partTitle = LifecycleAttributes.getAttribute(_context, pidKO._pid, "attribute[PLMEntity.V_Name]");
    	    	String partAddition = "";
    	    	if(pidKO._msg!= null && pidKO._msg.contains(partTitle)) {
    		    	partAddition = pidKO._msg + "\n";
    	    	} else {
    	    		partAddition = MessageUtil.substituteValues(_context, errorMessage, pidKO._pid, (MessageUtil.getLocale(_context)).getLanguage());
    	    		if (pidKO._msg != null && pidKO._msg.length() > 0) {
        	    		partAddition += ": " + pidKO._msg + "\n";
        	    	}
    	    	}
    	    	jsReportItem.put("error", partAddition);
    	    	jsReportItem.put("physicalids", pidKO._pid);
    	    	jsReport.put(jsReportItem);
    	    }
    	    
    	    jsReturn.put("status", status);
    	    jsReturn.put("results", jsResults);
    	    jsReturn.put("report", jsReport);
    	} catch(Exception e) {
    		_logCatching(e);
    		e.printStackTrace();
    		try {
    			if (_context.isTransactionActive())
    				_context.abort();
    			jsReturn.put("status", "failure");
    			jsReturn.put("results", new JSONArray());
    		} catch(Exception e1) { _logCatching(e1); }
    	} 
    	
    	return jsReturn;
    }

	
	/**
	 * Promotes the objects listed in the input to their target states.
	 * 
	 * @param context - the eMatrix Context Object for Session
	 * @param jsInput - the input JSONObject whose "data" array holds the physical ids
	 *            and target states of the objects to promote.
	 * @return JSONObject - the status, the promoted objects and the error report.
	 */
	public JSONObject Promote(Context context, JSONObject jsInput)
    {		
		// Context and business logic are bound anew on every call, and a new webcore is built
		// below, so run state from an earlier request does not carry over.
		_context = context;
		_BusinessLogic = new BusinessLogic(context);
		_log("%s - promote", getClass().getName());  
		   
		String UserAndRole= "(" + context.getUser() + "/" + context.getRole() + ")";
		_log("promote - context:%s", UserAndRole);
    	
    	JSONObject jsFinalOutput = new JSONObject();
    	List<ObjToPromote> inputObjects = new ArrayList<ObjToPromote>(); 
    	ChangeMaturityWebcore webCoreChangeMaturity = new ChangeMaturityWebcore(_context); 
		try {
			
			List<PidResultError> allKOFromCompletionStep= new ArrayList<PidResultError>();
			inputObjects = getObjects(jsInput, allKOFromCompletionStep);
			_log("promote - num after preprocess completion:%d", inputObjects.size());

			_log("pre promote transaction info- type:%s, transaction:%s", context.getTransactionType(), context.isTransactionActive());
			// A transaction is opened only when the caller has none, and bLocalTransaction then
			// decides whether this method commits or aborts it.
			boolean bLocalTransaction = false;
			if(!_context.isTransactionActive()) {
			    _log("promote - starting transaction");
				_context.start(true);
				bLocalTransaction = true;
			}
    	
			List<String> successfulPids = new  ArrayList<String>();
			List<PidResultError> failedPids =  new  ArrayList<PidResultError>();
    	    	    	
	    	// With no requests the webcore does not run, and the result is built from
	    	// completion-step errors alone.
	    	if(inputObjects.size() > 0) { 
		        webCoreChangeMaturity.promote(inputObjects);
		    	successfulPids = webCoreChangeMaturity.getCmdSuccessful();
		    	failedPids = webCoreChangeMaturity.getCmdFailed();   	
	    	}
	    	
	    	boolean abortPromote = webCoreChangeMaturity.isAbortCommit();
	    	// failedPids is the webcore's live list after a run, so completion-step errors are
	    	// appended to it directly.
	    	failedPids.addAll(allKOFromCompletionStep); //consolidate maturity failures and error one from the completion step
	    	_log("promote - numOK:%d, numKO:%d", successfulPids.size(), failedPids.size());
	    	jsFinalOutput = getResult(inputObjects, successfulPids, failedPids);			
	    	
	    	_log("post promote transaction info- type:%s, transaction:%s", context.getTransactionType(), context.isTransactionActive());
            // Commits only when this method opened the transaction, it is still active,
            // getTransactionType returns 2 and no post-check failed; every other case goes to the
            // else branch below.
            if (bLocalTransaction && _context.isTransactionActive() && _context.getTransactionType() == 2 && abortPromote == false) {  //close, commit
            	try {
            		_context.commit();
            		_log("promote - commit transaction");
            	} catch(Exception e) {
            		e.printStackTrace();
		
            		// Updating the client tasks to get the webToFSMPMessage
        			_context.updateClientTasks();
        			ClientTaskList clientTasks = _context.getClientTasks();
        			if (clientTasks == null)
        				throw new MatrixException(e.toString());
        			if (clientTasks != null )
        			{
        				_log("+++++++++++++ Maturity - start traces for Client task +++++++++++++++");
        				StringBuilder sError = new StringBuilder(100);
        				Iterator itr = clientTasks.iterator();
        				while ((itr != null) && itr.hasNext())
        				{
        					
        					ClientTask clientTask = (ClientTask) itr.next();
        					if (clientTask != null) 
        					{
        						String taskData = clientTask.getTaskData();
        						_log(taskData);
        						//<FSMP> <UXMessage>
        						if (taskData != null && taskData.contains("#FSMP#")) {
        							
        							// The added 6 skips the six characters of the #FSMP# marker
        							// itself.
        							taskData = taskData.substring(taskData.indexOf("#FSMP#")+6);
        							_log(taskData);
        					    	JsonReader reader = Json.createReader(
        					    				new ByteArrayInputStream(taskData.getBytes(
        					    	            StandardCharsets.UTF_8)));
        					        JsonObject jsonObject = reader.readObject();
        					        if ("UXMessage".equals(jsonObject.getString("type"))) {
        					        	JsonObject jsonDataObject = jsonObject.getJsonObject("data");
        					        	if( jsonDataObject != null) {
        					        		String messgae = jsonDataObject.getString("message");
        					        		if( messgae != null) {
        					        			sError.append(messgae);
        					        		}
        					        	}
        					        }
        							
        						}
        					
        					}
        				}
        				
        				// Tasks are cleared once read, and the exception thrown next reaches the
        				// outer catch, which aborts the transaction and reports its message.
        				_context.clearClientTasks();
    					
        				String sMsg = sError.toString();
	        			if (!sMsg.isEmpty()) {
	        				_log("+++++++++++++ Maturity throw error for Client task +++++++++++++++");
		        			throw new MatrixException(sMsg);
	        			} else {
	        				// Without task messages, the commit error has its TRANSACTION OK and
	        				// java.lang.RuntimeException: fragments removed when both occur;
	        				// otherwise the full exception string is used.
	        				if (e != null && e.getMessage() != null && e.getMessage().contains("TRANSACTION OK")
	        						&& e.getMessage().contains("java.lang.RuntimeException:")) {
	        					String updatedMsg = e.getMessage().replace("TRANSACTION OK", "").replace("java.lang.RuntimeException:", "");
	        					throw new MatrixException(updatedMsg);
	        				} else {
	                			throw new MatrixException(e.toString());
	        				}
	        			}
        			} 			
            		
            	}
            } else {
            	// A post-check failure aborts the transaction even when the caller opened it, and
            	// the response is rebuilt with no successes, so every request is reported as
            	// failed. A local transaction that was not committed is also aborted.
            	if (abortPromote != false) {
            		_context.abort();  
            		successfulPids = new  ArrayList<String>();
            		jsFinalOutput = getResult(inputObjects, successfulPids, failedPids);
            	} else if( bLocalTransaction && _context.isTransactionActive()) {
	            	_context.abort();	            	
            	}	     
            }

		} catch(Exception e) {
			// Any exception aborts whatever transaction is active and replaces the response with
			// one report entry carrying the exception text. The entry names the webcore's first
			// failed id, or else the first id in the input, and if building it throws a
			// MatrixException a plain failure result is built instead.
			try {
				if(_context.isTransactionActive()) {
					_context.abort();
				}
			} catch(Exception e1) { e1.printStackTrace(); }
			
			_logCatching(e);
			e.printStackTrace();

	    	String errorMessage = e.toString();
	    	
    	    if((errorMessage==null)||errorMessage.trim().isEmpty())
	        {
	        	jsFinalOutput = getResult(inputObjects, new ArrayList<String>(), new ArrayList<PidResultError>());
 			}
    	    else
 			{
	        	try {
		        	JSONArray jsFinalArr = new JSONArray();
	 	        	String pid = "";
	 	        	if(inputObjects.size() > 0) {
	 	        		List<PidResultError> failedPids = webCoreChangeMaturity.getCmdFailed();
	 	        		if(failedPids.size() > 0)
	 	        		{
	 	        			pid = failedPids.get(0)._pid;
	 	        		}
	 	        		else
	 	        		{
	 	        			pid = getPIDFromInput(jsInput);
	 	        		}
	 	        	} else {
	 	        		pid = getPIDFromInput(jsInput);
	 	        	}
	        	
		        	createErrorReport(jsFinalArr, errorMessage, pid);
	
		        	jsFinalOutput.put("status", "failure");
		        	jsFinalOutput.put("report", jsFinalArr);
					jsFinalOutput.put("results", new JSONArray());
				} catch (MatrixException me) {
					jsFinalOutput = getResult(inputObjects, new ArrayList<String>(), new ArrayList<PidResultError>());
				}
 			}
		}
        return jsFinalOutput;
    }
	
	/**
	 * Prints the message with a fixed prefix to standard output, only when isDebugging reports a
	 * debugger option among the JVM arguments.
	 */
	private void systemOutIfOK(String info){
		if (isDebugging()) {
			String dbgInfo = "YXF Debug: " +info;
			System.out.println(dbgInfo);
		}		
	}
	
	/**
	 * Matches JVM input arguments that turn on debugging, such as -Xdebug or a jdwp agent option.
	 */
	private static final Pattern debugPattern = Pattern.compile("-Xdebug|jdwp");
	private static boolean isDebuggingBoolean = false;
	private static boolean hasCheckedForDebugging = false;
	private static final Object isDebuggingLock = new Object();
	
	/**
	 * Scans the JVM input arguments once, with a second check inside isDebuggingLock so concurrent
	 * first calls scan only once, and caches the answer for the life of the process.
	 */
	public static boolean isDebugging(){		
	    if (false == hasCheckedForDebugging) {
	        synchronized (isDebuggingLock) {
	            if (false == hasCheckedForDebugging) {
	                for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
	                	java.util.regex.Matcher matcher = debugPattern.matcher(arg);
	                	
	                	if (matcher.find()) {
	                    	isDebuggingBoolean = true;
	                    	break;
	                    }
	                }
	                hasCheckedForDebugging = true;
                }
            }
        }
	    return isDebuggingBoolean;
    }
	
	/**
	 * Same request flow as Promote, but every object is set directly to the input's targetState
	 * and no business logic is bound. The transaction is neither started nor committed here; only
	 * getResult may abort it. An empty targetState returns an empty JSON object at once, while a
	 * missing key leaves it empty and continues.
	 */
	public JSONObject Promote_Xtended(Context context, JSONObject jsInput)
    {		
		_context = context;
		_log("%s - promote", getClass().getName());  
		   
		String UserAndRole= "(" + context.getUser() + "/" + context.getRole() + ")";
		_log("promote - context:%s", UserAndRole);
    	
    	JSONObject jsFinalOutput = new JSONObject();
    	String targetState = "";
    	List<ObjToPromote> inputObjects = new ArrayList<ObjToPromote>(); 
		try {
			List<PidResultError> allKOFromCompletionStep= new ArrayList<PidResultError>();
			if (jsInput.contains(TARGETSTATE)){
				targetState = (String)jsInput.get(TARGETSTATE);
				if (targetState.isEmpty())
					return jsFinalOutput;
			}

			// getObjects receives only the data array, wrapped in a new object.
			JSONArray jsMaturities = (JSONArray)jsInput.get("data");           	
			JSONObject jsInput2 = new JSONObject();
			jsInput2.put("data", jsMaturities);
			inputObjects = getObjects(jsInput2, allKOFromCompletionStep);
			
			_log("promote - num after preprocess completion:%d", inputObjects.size());
			_log("pre promote transaction info- type:%s, transaction:%s", context.getTransactionType(), context.isTransactionActive());
			// The webcore is built after getObjects, so an exception there leaves no webcore, and
			// the error report below names the first request instead.
			ChangeMaturityWebcore webCoreChangeMaturity = new ChangeMaturityWebcore(_context); 

			List<String> successfulPids = new  ArrayList<String>();
			List<PidResultError> failedPids =  new  ArrayList<PidResultError>();
    	    	    	
	    	if(inputObjects.size() > 0) { 
		        webCoreChangeMaturity.promote_Xtended(inputObjects, targetState);
		    	successfulPids = webCoreChangeMaturity.getCmdSuccessful();
		    	failedPids = webCoreChangeMaturity.getCmdFailed();   	
	    	}
	    	
	    	failedPids.addAll(allKOFromCompletionStep); //consolidate maturity failures and error one from the completion step
	    	_log("promote - numOK:%d, numKO:%d", successfulPids.size(), failedPids.size());
	    	jsFinalOutput = getResult(inputObjects, successfulPids, failedPids);			
	    	
	    	_log("post promote transaction info- type:%s, transaction:%s", context.getTransactionType(), context.isTransactionActive());
            
		} catch(Exception e) {
			_logCatching(e);
			e.printStackTrace();

	    	String errorMessage = e.toString();
	    	
    	    if((errorMessage==null)||errorMessage.trim().isEmpty())
	        {
	        	jsFinalOutput = getResult(inputObjects, new ArrayList<String>(), new ArrayList<PidResultError>());
 			}
    	    else
 			{
	        	try {
		        	JSONArray jsFinalArr = new JSONArray();
	 	        	String pid = "";
	 	        	if(inputObjects.size() > 0) {
	 	        		// Error reports here name the first request's id rather than a failed one.
	 	        		pid = inputObjects.get(0)._pid;
	 	        	} else {
	 	        		pid = getPIDFromInput(jsInput);
	 	        	}
	        	
		        	createErrorReport(jsFinalArr, errorMessage, pid);
	
		        	jsFinalOutput.put("status", "failure");
		        	jsFinalOutput.put("report", jsFinalArr);
					jsFinalOutput.put("results", new JSONArray());
				} catch (MatrixException me) {
					jsFinalOutput = getResult(inputObjects, new ArrayList<String>(), new ArrayList<PidResultError>());
				}
			

 			}
		}
        return jsFinalOutput;
    }
	
    
    /**
     * Adds one error per completion-table entry marked invalid for the command, carrying that
     * entry's validity message; nothing is added when there is no completion object, no table or
     * an empty table.
     */
    private void getErrors(List<PidResultError> errorsFromCompletionStep){
    	if(null!= _completionObject && null!= _completionObject.getCompletionTable() && _completionObject.getCompletionTable().size()>0)
 		  {
 			  	Hashtable <String, CompletionData > completionTable = _completionObject.getCompletionTable();
 			    CompletionData objDataValue;
 			    PidResultError KOPid = null;
 	 			for (Object key : completionTable.keySet()) {
 	 				objDataValue = 		completionTable.get(key);
 	 				if(objDataValue.getValidForCommand() == false)
 	 				{
 	 					KOPid = new PidResultError((String)key, objDataValue.getValidForCommandMessage());
 	 					errorsFromCompletionStep.add(KOPid);
 	 				}
 	 			}
 		  }
 	}
    
    
    /**
     * Appends one report entry whose physicalids value is a one-element array holding pid.
     */
    private void createErrorReport(JSONArray jsReport, String errorMessage, String pid) throws MatrixException {
     	JSONArray jsPhysicalidsArr = new JSONArray();
     	jsPhysicalidsArr.put(pid);
  	
     	JSONObject jsRemoveObj = new JSONObject();
     	jsRemoveObj.put("error", errorMessage);
     	jsRemoveObj.put("physicalids", jsPhysicalidsArr);
  	
     	jsReport.put(jsRemoveObj);   	
    }
    
    
  	/**
  	 * Formats the arguments with String.format and passes the text to the single-string overload.
  	 */
  	private void _log(String format, Object ... args) {		
		_log(String.format(format, args));		
	}
	
	/**
	 * Logs at info level with the class marker, or prints to standard output when no logger
	 * exists.
	 */
	private void _log(String msg) {
		if (_logger != null) {
			_logger.info(lOGGERMARKER, msg);			
		} else {
			System.out.println(msg);
		}
	}
	
	/**
	 * Passes the exception to the logger's catching call, or prints its stack trace when no logger
	 * exists.
	 */
	private void _logCatching(Exception e) {
		
		if (_logger != null) {
			_logger.catching(e);			
		} else {
			e.printStackTrace();			
		}
	}
}
