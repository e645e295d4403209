package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.itf.ENOLifecycleChangeMaturityAdapter;
import com.lanvebex.lifecycle.services.LifecycleCommandManager;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.vplm.commit.CommitRecord;
import com.lanvebex.vplm.commit.CommitReport;
import com.lanvebex.vplm.data.interfaces.PLMIDInterface;
import com.lanvebex.vplm.modeler.PLMCoreAccess;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.implementation.PLMxLifeCycleOperations;
import com.lanvebex.vplm.modeler.service.PLMIDService;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MessageUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

/**
 * Implementation of the promote operation in the context of PLMReference.
 * And this class is an implementation of the corresponding interface
 */

public class LifecycleServices_ChangeMaturity_PLMReference_default extends ENOLifecycleChangeMaturityAdapter {
	/**
	 * Set at the start of each Promote call; getResult relies on it for message lookup and for
	 * aborting the transaction.
	 */
	private Context _context;

	/**
	 * One input entry: the physical id and the target state name, as given in the request.
	 */
	private class ObjToPromote {
		public String _physicalid;
		public String _toState;

		public ObjToPromote(String p_physicalid, String p_toState) {
			_physicalid = p_physicalid;
			_toState = p_toState;
		}
	}
	
	// Error type to track pid failed  
	private class PidResultError {
		public String _pid;
		public String _msg;

		public PidResultError(String p_physicalid, String p_msg) {
			_pid = p_physicalid;
			_msg = p_msg;
		}

	}

	/** 
	 * Specific implementation for promote interface
	 * 
	 * Promote web core
	 */
	private class ChangeMaturityWebcore {
		// MEMBERS
		private PLMCoreModelerSession _modelerSession;
		private PLMCoreAccess _coreAccess;
		private PLMxLifeCycleOperations _lifeCycleOps;

		private Context _context;
		/**
		 * Filled only by getCmdResult, which runs only when at least one transition was applied
		 * and the session was committed.
		 */
		CmdResultInfo _cmdResult = null;
		// Map: pid => PLMIDInfo
		Map<String,PLMIDInfo> _mapPid2Info = new HashMap<String,PLMIDInfo>();

		private class CmdResultInfo {

			List<String> _successfulPids;
			List<PidResultError> _failedPids;
		}

		private class PLMIDInfo {
			public PLMIDInterface _plmid = null;
			public String _currentState = "";
			public String _toState = "";
			public String _policy ="";
		}

		public ChangeMaturityWebcore(Context context) {

			_context = context;
		}
		
		/**
		 * Initializing the input
		 * Adds the representation children of each input object
		 */
		private void initializeInputData(List<ObjToPromote> iObjList) throws MatrixException {
			// List of Bus
			List<Object> listBusObj = new ArrayList<Object>();
			
			// Stores desired states for each objects
			Map<String,String> childsAndStates	= new HashMap<>();
			// create coreobjets from input physical identifiers 
			for (ObjToPromote objTopromote : iObjList) {
				// The input pid is entered first. A child reached from several inputs keeps the
				// target state of the input processed last, because put overwrites.
				childsAndStates.put(objTopromote._physicalid,objTopromote._toState);
				
				BusinessObject busObj = new BusinessObject(objTopromote._physicalid);
				listBusObj.add(busObj);
				
				// Expand each input
				DomainObject dob = new DomainObject(busObj);
				// Children are added both to the state map and to the conversion list, so they are
				// promoted with the same target state as their parent.
				List<DomainObject> children = LifecycleCommandManager.getRepChildren(_context, dob, 2);
				// for all childs desired state is the same
				for (DomainObject objChild: children) {
					childsAndStates.put(objChild.getInfo(_context, "physicalid"), objTopromote._toState);
					listBusObj.add(objChild);
				}
			}

			
			// Convert to PLMID including the children of the current assy
			String[] arrayPlmId = null;
			try {
				// All objects are converted in one call. Results are matched back by pid, so the
				// order of the returned ids does not matter.
				arrayPlmId = _coreAccess.convertObjectinPLMID(listBusObj.toArray());
			} catch (PLMxModelerException e) {
				throw new MatrixException(e);
			}
			// Loop on the plmid to create PLMInfo
			for (String plmIDStr : arrayPlmId) {
				PLMIDInterface pLMId  = PLMIDService.convertToPLMID(plmIDStr);
				
				// A pid missing from the map gives a null target state.
				String desiredState = childsAndStates.get(pLMId.getPid());
				// Add promote command 
				_mapPid2Info.put(pLMId.getPid(),getPLMIDInfo(pLMId,desiredState));
			}
		
		}
		
		/**
		 * Get PLM type from CO ID
		 *
		 * @param coreID
		 * @return
		 */
		private String getPlmidType(PLMIDInterface coreID) {
			String type = coreID.getTypeName();
			
			// Keeps only the text after the first '/', so "A/B" becomes "B". A name without '/' is
			// returned unchanged.
			int pos = type.indexOf('/');
			if (pos >= 0)
				type = type.substring(pos + 1);	
			return type;
		}
		
		/**
		 * Utils to execute an MQL command
		 */
		private String executeMQLCommand(String command, String... args) throws MatrixException {
			MQLCommand cmd = new MQLCommand();
			cmd.open(_context);
			cmd.executeCommand(_context, command, args);
			String result = cmd.getResult();

			// An empty result counts as failure, so a query that matches no object throws with the
			// MQL error text.
			if ((result == null) || (result.length() == 0)) {
				throw new MatrixException(cmd.getError());
			}

			return result;
		}
		
		/**
		 * initialize PLM ID information
		 * get from webcore the current state and current policy
		 * 
		 * @param coreID physical identifier
		 * @param toState targeted state
		 * @return information object on lifecycle
		 * @throws MatrixException
		 */
		private PLMIDInfo getPLMIDInfo(PLMIDInterface coreID, String toState) throws MatrixException {
			PLMIDInfo pLMIDInfo = new PLMIDInfo();
			
			pLMIDInfo._plmid = coreID;
			pLMIDInfo._toState = toState;
			String delim = ",";
			// Each dumped line reads type,name,revision,current,policy. For example, "T,N,R,S,P"
			// gives current "S" and policy "P".
			String result = executeMQLCommand("temp query bus $1 $2 $3 where $4 select current policy dump $5",
					getPlmidType(coreID), "*", "*", "physicalid==" + coreID.getPid(), delim).trim();
			String[] infos = result.split(delim);
			// With fewer than two fields, the current state and policy stay empty.
			if (infos.length >=2 ) {
				pLMIDInfo._currentState = infos[infos.length -2];
				pLMIDInfo._policy= infos[infos.length -1];
			}
			return pLMIDInfo;
		}
			
		/**
		 * Gets the definition of a policy.
		 * @throws MatrixException 
         */
        private String getPolicyData(String sPolicy) throws MatrixException {
			
        	return executeMQLCommand("print policy $1", sPolicy);
        }
        
        /**
		 * Compute transition label expected by promote default operation
		 */
		private String getTransitionID(String iToState, PLMIDInterface coreID) throws MatrixException {
			String sTransitionLabel = "";
			// load information about the object and its current state
			PLMIDInfo pLMIDInfo = _mapPid2Info.get(coreID.getPid()); 
			// get signature for promote (e.g., signature prom_plmobjectpolicie_3)
			String policyData = getPolicyData(pLMIDInfo._policy);
			// Splits on a newline, two spaces and a word character, which separates the top-level
			// blocks of the policy print. The split consumes the first letter, so the prefixes are
			// matched as "tate " and "ignature ".
			String[] policyLines = policyData.split("\\n\\s\\s\\w");
			for (int ii = 0; ii < policyLines.length; ii++) {
				// Only the block of the object's current state is searched for a signature.
				if (policyLines[ii].startsWith("tate " + pLMIDInfo._currentState)) {
					String[] stateLines = policyLines[ii].split("\\n\\s\\s\\s\\s\\w");
					for (int jj = 0; jj < stateLines.length; jj++) {
						if (stateLines[jj].startsWith("ignature ")) {
							// The branch text must follow the signature name, hence > 0. If
							// several signatures match, the last one wins. If none match, the
							// label stays empty.
							if (stateLines[jj].indexOf("branch "+iToState) > 0) {
								// The label is the signature name up to the first newline in its
								// block.
								sTransitionLabel = stateLines[jj].substring("ignature ".length(), stateLines[jj].indexOf("\n"));
							}
						}
					}
				}
			}
			return sTransitionLabel;
		}
		
		/**
		 * Initialize the recordset of Web Services
		 * 
		 */
		private void initializeWebcore() throws MatrixException {
			try {
				_modelerSession = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(_context);
				_modelerSession.openSession();
				_coreAccess = (PLMCoreAccess) _modelerSession.getVPLMAccess();
				_lifeCycleOps = (PLMxLifeCycleOperations) _modelerSession.getModeler("com.lanvebex.vplm.modeler.implementation.PLMxLifeCycleOperations");
			} catch (Exception e) {
				throw new MatrixException(e);
			}
		}
		
		/**
		 * Promote Webcore operation
		 * Try to promote a set of identifier in one go
		 * 
		 * @param iObjList input list of object to be promoted
		 * @throws MatrixException
		 */
		public void promote(List<ObjToPromote> iObjList) throws MatrixException {

			try {
				// INITIALIZE Modeler services
				initializeWebcore();

				// INITIALIZE data based on input object list 
				initializeInputData(iObjList);

				//Execute PLMXLifeCycleOperation apply transition
				boolean isPromote = false;
				// Every transition is applied in the session before a single commit. The commit
				// happens only if at least one applyTransition returned non-null.
				for (PLMIDInfo pLMIDInfo : _mapPid2Info.values()) {
					// compute transition label for current state and target state definition in the input
					String tLabel = getTransitionID(pLMIDInfo._toState,pLMIDInfo._plmid);
					// try to promote 
					if (_lifeCycleOps.applyTransition(pLMIDInfo._plmid, tLabel) != null)
						isPromote = true;
				}
				if (isPromote)
					getCmdResult(_modelerSession.commitSession(false));
			} catch (Exception e) {
				e.printStackTrace();
				throw new MatrixException(e);
			} finally {
				// DISABLE MODELER SESSION
				if (_modelerSession != null) {
					// CLOSE SESSION
					try {
						// Always runs. A close failure is only logged, so any earlier exception
						// still propagates.
						_modelerSession.closeSession(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		/** 
		 * Fill the report information
		 */
		private void getCmdResult(CommitReport commitReport) {
			_cmdResult = new CmdResultInfo();
			_cmdResult._successfulPids = new ArrayList<String>();
			_cmdResult._failedPids = new ArrayList<PidResultError>();

			// Each record is sorted by status. Failures carry a localized message built from the
			// record's error code and catalog.
			for (CommitRecord commitRecord : commitReport.getErrorRecordsAndUpdates()) {
				PLMIDInterface aPLMIDInterface = PLMIDService.convertToPLMID(commitRecord.getPLMObjectIdentifier());

				if (commitRecord.getStatus().equals(CommitReport.SUCCEEDED)) {
					_cmdResult._successfulPids.add(aPLMIDInterface.getPid());
				} else {
					String strMsg = NLSHelper.getNLSStringS(commitRecord.getErrorCode(),
																								commitRecord.getErrorCatalog(),_context);
					_cmdResult._failedPids.add(new PidResultError(aPLMIDInterface.getPid(), strMsg));
				}
			}
		}

		public List<String> getCmdSuccessful() {
			return _cmdResult._successfulPids;
		}

		public List<PidResultError> getCmdFailed() {
			return _cmdResult._failedPids;
		}
	}
	/**
	 * Default constructor
	 */
	public LifecycleServices_ChangeMaturity_PLMReference_default() {
		super();
	}
	
	/**
	 * Pre-treatment on the iInput of the Promote operation
	 * Input format would provide JSON formatted input with a key "physicalid".
	 *{
 	 *      data: [
 	 *    	{physicalid : "5EFD2F6E00007F97597792280002F59A",tostate : "Pre-Release"},
	 *      {physicalid : "5F57CC3100022137611605BC0002E9CB",tostate : "Pre-Release"},
	 *   		.
	 *   		.
	 *  	 ]
	 *	}
 	 * @throws MatrixException 
	 */
	private List<ObjToPromote> getObjects(JSONObject iInput) throws MatrixException {
		// LIST of input objects
		List<ObjToPromote> inputObjList = new ArrayList<ObjToPromote>();

		// Get list of json object
		JSONArray data = (JSONArray)iInput.getJSONArray("data");

		// For every json object get physicalid
		for (int ii = 0; ii < data.length(); ii++) {
			JSONObject currentObj = data.getJSONObject(ii);
			inputObjList.add(new ObjToPromote(
					(String) currentObj.getString("physicalid"),
					(String) currentObj.getString("tostate")));
		}
		return inputObjList;
	}

	/**
	 * Utils to fill all failed with promote result
	 * It's either a failure or non existing one
	 */
	private List<PidResultError> getAllFailed(List<ObjToPromote> inputPids, List<String> successPids,
			List<PidResultError> failedPids) {
		// MAPS
		Map<String, PidResultError> mapAllFailed = new HashMap<>();

		// FILL concatenation from Webcore call
		for (ObjToPromote currentPid : inputPids) {
			// Every input starts as failed with an empty message, and pids reported as successful
			// are then removed. An input absent from the commit report therefore stays failed.
			mapAllFailed.put(currentPid._physicalid, new PidResultError(currentPid._physicalid, ""));
		}

		// REMOVE SUCCESSFUL
		for (String currentPid : successPids) {
			mapAllFailed.remove(currentPid);
		}

		// ADD FAILED
		for (PidResultError currentPidResultError : failedPids) {
			// Commit errors replace the placeholder, or add entries for children that were not in
			// the input.
			mapAllFailed.put(currentPidResultError._pid, currentPidResultError);
		}

		List<PidResultError> allFailed = new ArrayList<>(mapAllFailed.values());

		return allFailed;
	}

	/**
	 * Fill the report JSonobject by using promote Webcore 
	 * 
	 * @param inputPids			: objects to be promoted (physicalid)
	 * @param successPids	: promoted object
	 * @param failedPids	: failed to promote with exception message (if any)
	 *                     
	 * @return the JSON formatted result
	 */
	private JSONObject getResult(List<ObjToPromote> inputPids, List<String> successPids, List<PidResultError> failedPids) {
		// BUILD JSON OBJECT WITH RESULT
		JSONObject result = new JSONObject();

		try {
			List<PidResultError> allFailed = getAllFailed(inputPids, successPids, failedPids);
			// PROCESS
			String status = "failure";
			// Empty input or no success gives "failure", even when nothing failed.
			if (!successPids.isEmpty() && allFailed.isEmpty()) {
				status = "success";
			}

			// CREATE RESULTS LIST
			JSONArray results = new JSONArray();
			for (String currentPid : successPids) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("physicalid", currentPid);
				results.put(jsonObject);
			}

			// CREATE REPORT LIST
			JSONArray report = new JSONArray();
			for (PidResultError currentPidResultError : allFailed) {
				JSONObject jsonObject = new JSONObject();

				// The template gets the pid substituted in. The commit error text is appended
				// after ": " when there is one.
				String strMsgTmp = NLSHelper.getNLSStringS("revise.major.failed",_context);
				String strMsg= MessageUtil.substituteValues(_context, strMsgTmp, currentPidResultError._pid,MessageUtil.getLocale(_context).getLanguage());
				
				if (currentPidResultError._msg.length() > 0) {
					strMsg = strMsg+": "+ currentPidResultError._msg;
				}

				jsonObject.put("error", strMsg);
				jsonObject.put("physicalids", currentPidResultError._pid);
				report.put(jsonObject);
			}

			// RETURN OBJECT
			result.put("status", status);
			result.put("results", results);
			result.put("report", report);

		} catch (Exception e) {
			e.printStackTrace();
			try {
				// A failure while building the report rolls back the work of the promote.
				if (_context.isTransactionActive()){
					_context.abort();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			result = LifecycleServices_Common.createResultFromException(e);
		}

		return result;
	}

	/**
	 * Promote implementation
	 * 
	 * @param iContext the user context
	 * @param iInput the objects list
	 * @return JSONObject the formatted result information
	 */
	@Override
	public JSONObject Promote(Context iContext,JSONObject iInput) {
		this._context = iContext;
		// RESULT OBJECT
		JSONObject result = new JSONObject();
		List<ObjToPromote> inputPids = new ArrayList<ObjToPromote>();
		
		try {
			// RETRIEVE OBJECT INFO
			inputPids = getObjects(iInput);

			// START TRANSACTION
			if (_context.isTransactionActive()){
				// Any transaction already open on the context is discarded so the promote runs in
				// its own update transaction.
				_context.abort();
			}
			_context.start(true);
			
			// PROMOTE CALL
			ChangeMaturityWebcore changeMaturity = new ChangeMaturityWebcore(_context);
			changeMaturity.promote(inputPids);

			// GET DATA FROM PROMOTE
			List<String> successPids = changeMaturity.getCmdSuccessful();
			List<PidResultError> failedPids = changeMaturity.getCmdFailed();

			// FILL RESULT
			result = getResult(inputPids, successPids, failedPids);

			if (_context.isTransactionActive()){
				// Committed only after the result is built, so a failure in getResult still
				// aborts.
				_context.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (_context.isTransactionActive()){
					_context.abort();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Every input is reported as failed with no detail. If getObjects threw, inputPids is
			// empty and the report is empty too.
			result = getResult(inputPids, new ArrayList<>(), new ArrayList<>());
		}

		return result;
	}
}
