/*
 * Changes the lifecycle state of business objects listed in a JSON request and returns a JSON
 * result with "status", "results" and "report" keys. Promote and Promote_Xtended follow the same
 * path. They build a completion table from the requested ids and run the extension preprocessing
 * and before-processing hooks, which can add objects. They then order all ids with MaturitySorter,
 * change each object's state, and run postprocessing on the objects that changed. Demote skips the
 * sorter, the added objects and the before/post hooks, and handles the elements in request order.
 * Promote and Demote commit or abort only a transaction they started themselves. The
 * _BusinessLogic and _sorter fields are replaced at the start of each call that uses them.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.itf.CompletionData;
import com.lanvebex.lifecycle.itf.CompletionObject;
import com.lanvebex.lifecycle.itf.ENOLifecycleChangeMaturityAdapter;
import com.lanvebex.lifecycle.itf.LifecycleExtensionServices;
import com.lanvebex.lifecycle.services.BLInput;
import com.lanvebex.lifecycle.services.BusinessLogic;
import com.lanvebex.lifecycle.services.IBusinessLogic;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.lifecycle.utils.MaturitySorter;
import com.lanvebex.rest.service.lifecycle.MaturityResource;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MessageUtil;
import com.matrixone.apps.framework.lifecycle.LifeCycleUtil;
import com.matrixone.apps.framework.ui.UINavigatorUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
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
 * Promote and Demote turn any exception that escapes their main body into a failure report through
 * abortOnError. Promote_Xtended only logs such an exception, so its output stays empty when one
 * escapes before its final puts.
 */
public class LifecycleServices_ChangeMaturity_BusinessObject extends ENOLifecycleChangeMaturityAdapter
{
	/**
	 * Attached to each info message that _log writes while the logger exists, so log configuration
	 * can pick out this service's lines.
	 */
	public static final Marker lOGGERMARKER = MarkerFactory.getMarker("ENOLifecycleWebServices");
	private final XLogger _logger = XLoggerFactory.getXLogger(getClass().getName());
	/**
	 * Rebuilt from the caller's context at the start of Promote and Demote, and used there for the
	 * per-object check, action and post-check calls; Promote_Xtended never sets or uses it.
	 */
	private IBusinessLogic _BusinessLogic;
	/**
	 * The same key names serve as fields of each request data element and as value names stored in
	 * CompletionData, which is how a parent's requested states reach the objects that hooks add.
	 */
	private static final String TOSTATE = "tostate";
	private static final String FROMSTATE = "fromstate";
	private static final String SIGNATURE = "signature";
	private static final String POLICY = "policy";
	/**
	 * The branch.* selects replace current and policy for ids where LifecycleServices.isCID is
	 * true; only those ids read a branch uuid.
	 */
	private static final String BRANCHPOLICY = "branch.policy";
	private static final String BRANCHUUID = "branch.uuid";
	private static final String CURRENT = "current";
	private static final String BRANCHCURRENT = "branch.current";
	/**
	 * Default for optional fromstate, tostate and signature values; whether a value is empty
	 * decides if it is copied into an added child element.
	 */
	private static final String EMPTY_STRING = "";
	private static final String PHYSICALID = "physicalid";
	/**
	 * Hook outputs are checked for this key: when it is missing the error report lists valid and
	 * not-valid ids, and when its value is not "success" the report lists only not-valid ids.
	 */
	private static final String RESULT = "result";
	/**
	 * Catalog used to look up the "command.not.supported" text appended when markDECInvalid flags
	 * entries.
	 */
	public static final String NLS_CATALOG = "emxENOLifecycleServicesStringResource";
	
    /**
     * Recreated at the start of Promote and Promote_Xtended; every requested id is added with
     * AddSelected, then AddParentChildToSorter and GetOrdered produce the order in which objects
     * are processed.
     */
    private MaturitySorter _sorter;
    /**
	 * Promotes the objects listed in the input's data array to their target states.
	 * @param context The Matrix Context
	 * @param input the request holding the data array
	 * @return the status, results and report of the promotion
	 */
	public JSONObject Promote(Context context, JSONObject input)
	{
		// A fresh BusinessLogic bound to this call's context, so checks run against the same
		// session and transaction as the state change.
		_BusinessLogic = new BusinessLogic(context);
		JSONObject output = new JSONObject();
		_sorter = new MaturitySorter(context);
        // Keeps the sorter's order and holds each id once, so the rebuild loop below visits each
        // id a single time.
        LinkedHashSet<String> sortedSet = new LinkedHashSet<String>();	
		// Ids whose check, state change and post-check all succeeded; a nonempty list is what
		// triggers postprocessing, and only these entries are flagged as processed before it runs.
		ArrayList promotedIds = new ArrayList();

        // Carries the completion table through preprocessing, before-processing and
        // postprocessing, and is read by createFullErrorReport to list affected ids.
        CompletionObject completionObject = new CompletionObject();

        _log("%s - defaultPromote", this.getClass().getName());
		// True only when this call started the transaction; the commit and the owner-only abort
		// branches test it so a caller's transaction is not committed here.
		boolean ownTransaction = false;
		try
		{
			boolean fail = false;
			// Starting a transaction when none is active lets every state change in the batch
			// commit or abort together at the end.
			if(!context.isTransactionActive())
			{
				_log("defaultPromote - starting transaction");
				context.start(true);
				ownTransaction = true;
			}
			String status = "success";
			JSONArray results = new JSONArray();
			JSONArray reports = new JSONArray();
			JSONArray failedids = new JSONArray();
			JSONArray allids = new JSONArray();
			// Each failing object overwrites this, so the combined report carries only the last
			// failure's text while listing every failed id; for example, if A fails with m1 and B
			// with m2, the report is {error:m2, physicalids:[A,B]}.
			String lastError = "ERROR";
            // Maps a physical id to the non-blank type sent with it; passed to
            // packInitialCompletionTable and to markDECInvalid.
            HashMap<String, String> idtypemap = new HashMap<String, String>();

			// do preprocessing
            if(input.contains("data")) {
				JSONArray data = input.getJSONArray("data");

		        if (data != null) {
	            	// Only ids for which isCID is false go into the completion table; the others
	            	// skip every hook, but they are still sorted and have their state changed
	            	// below.
	            	ArrayList<String> idlist = new ArrayList<>();
	                for(int i = 0; i < data.length(); i++) {
	                    JSONObject elem = data.getJSONObject(i);
	                    if (elem != null && elem.contains(PHYSICALID)){
							String physicalid = elem.getString(PHYSICALID);
							if (physicalid != null) {
								if ( ! LifecycleServices.isCID(physicalid)){
									idlist.add(physicalid);
								}
								//add everything to the sorter because it's never been added before
								_sorter.AddSelected(physicalid);	

			        			// The type is recorded only when present and non-blank after
			        			// trimming; ids without one are absent from idtypemap.
			        			if(elem.contains("type"))
								{
			        				String ptrpltype = elem.getString("type");
									if (null != ptrpltype && !ptrpltype.trim().isEmpty())
									{
										idtypemap.put(physicalid, ptrpltype);
									}
								}
			                }
				        }
	                } //end of for loop

					systemOutIfOK("before preproces, size of inputList = " + Integer.toString(idlist.size()));

					LifecycleExtensionServices ble = LifecycleExtensionServices.getInstance();
					// When every id is one where isCID is true, the list is empty and all hooks
					// are skipped; fail stays false, so sorting and the state changes still run.
					if (idlist.size() > 0) {
						boolean pruneInvalidWebInputs = true;
						
						Hashtable inputTable = ble.packInitialCompletionTable(idlist,pruneInvalidWebInputs, idtypemap, completionObject);

						// Copies each element's requested states and signature into its completion
						// entry so the hooks and the added-child step can read them; elements
						// lacking tostate or missing from the table are left out, and a missing
						// fromstate or signature is stored as empty.
						for (int i = 0; i < data.length(); i++) {
							JSONObject elem = data.getJSONObject(i);
							if (elem.contains(PHYSICALID) && elem.contains(TOSTATE)) {
								String tempPhysicalId = elem.getString(PHYSICALID);
								if (inputTable.containsKey(tempPhysicalId)) {
									CompletionData indData = (CompletionData) inputTable.get(tempPhysicalId);
									String toState = elem.getString(TOSTATE);
									String fromState = EMPTY_STRING;
									String signature = EMPTY_STRING;
									if (elem.contains(FROMSTATE)) {
										fromState = elem.getString(FROMSTATE);
									}
									if (elem.contains(SIGNATURE)) {
										signature = elem.getString(SIGNATURE);
									}
									// Reset values
									indData.setObjectValue(TOSTATE, toState);
									indData.setObjectValue(FROMSTATE, fromState);
									indData.setObjectValue(SIGNATURE, signature);

									inputTable.put(tempPhysicalId, indData);
								}
							}
						}

						// Returns how many entries markDECInvalid flagged; any count above zero
						// fails the batch even when preprocessing reports success.
						int commandUnsupportedCount = LifecycleServices.markDECInvalid(context, idtypemap, inputTable);

						completionObject.setCompletionTable(inputTable);
						
						boolean EXTRACT_CHILDREN = false;
						JSONObject preProcessJsonOutput = new JSONObject();
						completionObject.setOrigin("Web");
						// Any hook exception is rewrapped as a MatrixException holding only its
						// message; after the stack trace is printed it escapes to the outer catch,
						// which aborts and writes the failure report.
						try {
							preProcessJsonOutput = ble.callPreprocessing(context, "Change Status", EXTRACT_CHILDREN,
									completionObject);
						} catch (Exception e) {
							MatrixException me = new MatrixException();
							me.addMessage(e.getMessage());
							e.printStackTrace();
							throw me;
						}

						systemOutIfOK("after preprocess in Change Maturity Business Object, size of compTable is "
								+ completionObject.getCompletionTable().size());

						// Missing result: the report covers valid and not-valid ids alike. The
						// next test groups as (result present and not "success") or unsupported
						// count above zero, so either condition alone fails the batch.
						if (!preProcessJsonOutput.contains(RESULT)) {
							String message = NLSHelper.getNLSStringS("maturity.change.unable", context);
							createFullErrorReport(context, reports, completionObject, message, true);
							status = "failure";
							fail = true;
						} else if (preProcessJsonOutput.contains(RESULT) && !"success".equals(preProcessJsonOutput.getString(RESULT))
								|| commandUnsupportedCount > 0) {
							String message = NLSHelper.getNLSStringS("maturity.change.unable", context);
							// A hook message takes precedence; the unsupported-command text is
							// appended only when the hook gave no message.
							if (preProcessJsonOutput.contains("message")) {
								message = message + " : " + preProcessJsonOutput.getString("message");
							} else if (commandUnsupportedCount > 0) {
								message = message + " : " + UINavigatorUtil.getI18nString("command.not.supported",
										NLS_CATALOG, MessageUtil.getLocale(context).getLanguage());
							}
							createFullErrorReport(context, reports, completionObject, message, false);

							status = "failure";
							fail = true;
						}
						// The hooks may have added entries to the table; each one that is valid
						// for the command is appended to data as a new element so it can be sorted
						// and promoted with the requested ones.
						if (!fail) {

							ArrayList addedObjectsList = ble.unpackAddedObjectsCompletionTable(inputTable,
									completionObject);
							for (int i = 0; i < addedObjectsList.size(); i++) {
								String addedObjectId = (String) addedObjectsList.get(i);
								// Find the extra values
								String tostate = EMPTY_STRING;
								String signature = EMPTY_STRING;
								String fromstate = EMPTY_STRING;
								CompletionData indData = (CompletionData) inputTable.get(addedObjectId);

								if (null != indData) {
									ArrayList commandSource = indData.getObjectSource();
									// Values are inherited from the source's own source when one
									// exists: if C came from B and B came from A, C takes A's
									// tostate, fromstate and signature; if B has no source, it
									// takes B's; if the chosen id is not in the table, all three
									// stay empty.
									if (commandSource.size() > 0) {
										String sourceObjectId = (String) commandSource.get(0);
										if (null != sourceObjectId && !sourceObjectId.trim().isEmpty()) {
											// use the grandparent ID when the source has one
											CompletionData indParentData = (CompletionData) inputTable.get(sourceObjectId);
											if (indParentData != null) {
												ArrayList grandParentIdList = indParentData.getObjectSource();
												if (grandParentIdList != null && grandParentIdList.size() > 0) {
													sourceObjectId = (String) grandParentIdList.get(0);
												}
											}

											if (inputTable.containsKey(sourceObjectId)) {
												CompletionData parentIndData = (CompletionData) inputTable
														.get(sourceObjectId);
												tostate = parentIndData.getObjectValue(TOSTATE);
												fromstate = parentIndData.getObjectValue(FROMSTATE);
												signature = parentIndData.getObjectValue(SIGNATURE);
											}
										}
									}
								}
								// Entries not valid for the command are never appended, so they
								// are not sorted or promoted.
								if (indData.getValidForCommand()) {
									JSONObject childPDOObject = new JSONObject();
									// Only add valid objects
									childPDOObject.put(PHYSICALID, addedObjectId);
									// Empty inherited values are left out of the element, so the
									// element holds only the keys that had a value.
									if (!fromstate.isEmpty()) {
										childPDOObject.put(FROMSTATE, fromstate);
									}
									if (!tostate.isEmpty()) {
										childPDOObject.put(TOSTATE, tostate);
									}
									if (!signature.isEmpty()) {
										childPDOObject.put(SIGNATURE, signature);
									}
									// Elements appended here take part in the promotion loop only
									// if their id appears in the set the sorter returns, since
									// that loop is driven by the sorted ids.
									data.put(childPDOObject);
								}
							}

							JSONObject beforeProcessOutput = null;
							boolean BEFORE = false;
							try {
								systemOutIfOK("before beforeprocess in Change Maturity Business Object, size of compTable is "
										+ completionObject.getCompletionTable().size());
								beforeProcessOutput = ble.callBeforeprocessing(context, "Change Status", BEFORE,
										completionObject);
							} catch (Exception e) {
								MatrixException me = new MatrixException();
								me.addMessage(e.getMessage());
								e.printStackTrace();
								throw me;
							}

							// Same outcomes as the preprocessing check, except that the
							// unsupported-command count is not considered here.
							if (!beforeProcessOutput.contains(RESULT)) {
								String message = NLSHelper.getNLSStringS("maturity.change.unable", context);
								createFullErrorReport(context, reports, completionObject, message, true);
								status = "failure";
								fail = true;
							} else if (beforeProcessOutput.contains(RESULT)
									&& !"success".equals(beforeProcessOutput.getString(RESULT))) {
								String message = NLSHelper.getNLSStringS("maturity.change.unable", context);
								if (beforeProcessOutput.contains("message")) {
									message = message + " : " + beforeProcessOutput.getString("message");
								}
								createFullErrorReport(context, reports, completionObject, message, false);
								status = "failure";
								fail = true;
							}

						}
					}

					//do sorting
					if(!fail)
					{
						_sorter.AddParentChildToSorter();
						_sorter.GetOrdered(sortedSet);

						// Rebuilds data in sorter order: for each sorted id every element with
						// that id is copied, so repeated elements stay repeated and elements whose
						// id is not in the set are dropped; for example, set [B,A] and data
						// [A,B,A] give [B,A,A].
						JSONArray sorteddata = new JSONArray();

						for (String sortedPhyId : sortedSet)
						{
							for(int i = 0; i < data.length(); i++) {					
								JSONObject elem = data.getJSONObject(i);
								if(elem != null && elem.contains(PHYSICALID))
								{
									String physicalid = elem.getString(PHYSICALID);
									if (physicalid.equals(sortedPhyId)) {																				
										sorteddata.put(elem);
									}
								}
							}
						}

						for (int i = 0; i < sorteddata.length(); i++) {
							JSONObject elem = sorteddata.getJSONObject(i);
							if(elem != null && elem.contains(PHYSICALID)){
								String physicalid = elem.getString(PHYSICALID);
								if (physicalid != null)
								{
									try
									{
										// An exception anywhere in this block records the id in
										// failedids and moves on to the next object; it does not
										// set fail, so other objects can still commit, and only
										// the post-check block below sets fail.
										BusinessObject businessObject = null;
										DomainObject domainObject = null;

										boolean isCID = LifecycleServices.isCID(physicalid);

										// Every attempted id is recorded here; the list is
										// reported as a whole if the final commit fails.
										allids.put(physicalid);

										//Adapt the object to work with
										businessObject = new BusinessObject(physicalid);

										businessObject.open(context);
										domainObject = new DomainObject(businessObject);
										String errorMessage = EMPTY_STRING;


										String targetState= EMPTY_STRING;
										String fromState =EMPTY_STRING;
										String signature =  EMPTY_STRING;
										if(elem != null)
										{
											targetState = elem.getString(TOSTATE);
											if(elem.contains(SIGNATURE))
											{
												signature = elem.getString(SIGNATURE);
											}
											if(elem.contains(FROMSTATE))
											{
												fromState = elem.getString(FROMSTATE);
											}
										}

										_log("LifeCycleUtil.checksToPromoteObject");
										// Incomplete routes are checked only when isCID is false;
										// the thrown exception carries the localized message with
										// the object's title substituted for the <object_title>
										// placeholder and is caught per object below.
										if (! isCID && LifeCycleUtil.hasIncompleteRoutes(context, new StringList(physicalid), targetState)) {
											String message = EnoviaResourceBundle.getProperty(context, null, context.getLocale(), "emxFramework.Lifecycle.Promote.InCompleteRouteStateBlock");
											message = message.replace("<object_title>", domainObject.getInfo(context, DomainObject.SELECT_ATTRIBUTE_TITLE));
											throw new FrameworkException(message);
										}
										else
										{									
											String currentState = null;
											String currentPolicy = null;
											String branchUUID = null;
											StringList selects = new StringList();

											// Ids where isCID is true read the branch state,
											// policy and uuid; the others read current and policy,
											// so branchUUID stays null for them when passed to
											// approveBranchSignature.
											if (isCID) {
												selects.addAll(Arrays.asList(BRANCHCURRENT, BRANCHPOLICY, BRANCHUUID));
												BusinessObjectWithSelect selectedBise = businessObject.select(context, selects);
												currentState = selectedBise.getSelectData(BRANCHCURRENT);
												currentPolicy = selectedBise.getSelectData(BRANCHPOLICY);
												branchUUID = selectedBise.getSelectData(BRANCHUUID);
											}else {
												selects.addAll(Arrays.asList(CURRENT, POLICY));
												BusinessObjectWithSelect selectedBise = businessObject.select(context, selects);
												currentState = selectedBise.getSelectData(CURRENT);
												currentPolicy = selectedBise.getSelectData(POLICY);
											}

											// fall back to the current state when no fromstate is given
											if (fromState == null || fromState.isEmpty()) {
												fromState = currentState;
											}

											BLInput blInput = null;
											// blInput stays null when isCID is true; the later
											// action and post-check calls repeat the same test, so
											// they never receive a null input.
											if(isCID == false)
											{
												//create Business Logic service inputs
												blInput = new BLInput(context, domainObject, currentState,  signature, targetState);

												//execute check
												_BusinessLogic.invokeBLCheck(context, blInput, "PLMCheckMaturity");
											}

											// Cleared when the signature approval already moved
											// the object to the target, so the explicit promote is
											// not run a second time.
											boolean doMQL = true;


											_log("Before Signature Check, Current State:%s, Target State:%s", currentState, targetState);
											// Compared case-insensitively: current "RELEASED" with
											// target "Released" counts as already there, so
											// signature, promote and the request-type test are
											// skipped, while the action and post-check below still
											// run.
											if(currentState.compareToIgnoreCase(targetState) != 0)
											{
												// if current state differs from fromState, reset signature to blank
												if (!currentState.equals(fromState)) {
													signature = "";
												}
												// The blank signature set above is passed on when
												// the object has left the requested from-state; a
												// true result leads to re-reading the state, since
												// the approval may itself have moved the object.
												boolean isSigSuccessful = LifecycleServices.approveBranchSignature(context, physicalid, branchUUID, currentPolicy, fromState, signature, targetState);
												if(isSigSuccessful)
												{
													// check to see if the signature already moved the object to the target state
													if (isCID) {
														currentState = businessObject.select(context, BRANCHCURRENT, false);
													}else {
														currentState = businessObject.select(context, CURRENT, false);
													}
													if (currentState.compareToIgnoreCase(targetState) == 0)
													{
														doMQL = false;
													}
												}

												if(doMQL)
												{
													systemOutIfOK("before promote branch in Change Maturity Business Object, physicalid = " + physicalid );
													systemOutIfOK("before promote branch in Change Maturity Business Object, branchUUID = " + branchUUID );

													MQLCommand mqlCommand = null;
													String mqlCommandString = null;
													ArrayList<String> mqlArgs = new ArrayList<String>();
													// For ids where isCID is true the change goes
													// through the MQL "promote branch $1" with the
													// branch uuid as argument, and a false return is
													// turned into the localized unable message; other
													// objects use BusinessObject.promote.
													if (isCID) {
														
														systemOutIfOK("before promote branch in Change Maturity Business Object, doing cid");
														
														String errorMessage1 = EMPTY_STRING;
														mqlCommandString = "promote branch $1";
														mqlCommand = new MQLCommand();
														mqlArgs.add(branchUUID);
														boolean result = mqlCommand.executeCommand(context, mqlCommandString, mqlArgs);
														if(!result) {
															errorMessage1 = NLSHelper.getNLSStringS("maturity.change.unable", context);
															throw new MatrixException (errorMessage1);
														}
													}else {
														
														systemOutIfOK("before promote branch in Change Maturity Business Object, doing NON-cid");
														
														businessObject.promote(context);
													}
												}
												if(isCID == false)
												{
													// Runs for non-CID objects after the promote or the
													// signature step; on value 1 it throws the no-path
													// message with the target state substituted when no
													// valid next state exists, otherwise the generic
													// unable message, and the per-object catch records
													// either one.
													int requestType = MaturityResource.getRequestType(context, physicalid, targetState);
													if(requestType == 1) // request rejected
													{
														boolean isNestValidPath = LifecycleServices.isValidNextState(context, physicalid, businessObject, currentState, targetState);
														if(!isNestValidPath) {
															errorMessage = NLSHelper.getNLSStringS("maturity.error.nopathtostate", context);
															// When the no-path text cannot be found, execution
															// falls through to the generic unable message.
															if(errorMessage != null) {
																errorMessage = MessageUtil.substituteMessageArgs(context, errorMessage, new Object[] { targetState }, MessageUtil.getLocale(context));
																throw new MatrixException(errorMessage);
															}
														}
														errorMessage = NLSHelper.getNLSStringS("maturity.change.unable", context);
														throw new Exception (errorMessage);
													}
												}
											}
						
											// The action runs after the state change, and also
											// when the object was already at the target state.
											if(isCID == false)
											{
												//execute action
												_BusinessLogic.invokeBLAction(context, blInput, "PLMActionMaturity");
											}

											// Only a post-check failure sets fail, which makes the
											// whole transaction abort at the end; the element
											// joins results only after the post-check passes.
											try
											{
												//execute Post-check
												if(isCID == false)
												{
													_BusinessLogic.invokeBLCheck(context, blInput, "PLMPostCheckMaturity");
												}
												// The request element itself gets the stamp added,
												// so the returned results reuse and extend the
												// input's objects.
												if (context.isTransactionActive())
													{
														String cestamp = context.getCEStamp();
														elem.put("cestamp", cestamp);
													}
												
												
												results.put(elem);
												promotedIds.add(physicalid);
												
											}
											catch(Exception e)
											{
												_logger.catching(e);
												lastError = LifecycleServices.getErrorMessage(context, e);
												failedids.put(physicalid);
												fail=true;
											}
										}
									}
									catch(Exception fe){
										_logger.catching(fe);
										lastError = LifecycleServices.getErrorMessage(context, fe);
										failedids.put(physicalid);
									}
								}
							}
						}
						// One combined report is written for all per-object failures, using the
						// last error text.
						if(failedids.length() > 0)
						{
							JSONObject errorreport = new JSONObject();
							status = "failure";
							errorreport.put("error", lastError);
							errorreport.put("physicalids", failedids);
							reports.put(errorreport);
						}
					}
				}

				// run after promote
	            if (promotedIds.size() > 0) {
	            	int afterPromoteCount = promotedIds.size();
					if (afterPromoteCount > 0) {
						Hashtable inputTable = completionObject.getCompletionTable();

						if (null != completionObject && null != completionObject.getCompletionTable()
								&& completionObject.getCompletionTable().size() > 0) {
							CompletionData indData = null;
							for (int i = 0; i < afterPromoteCount; i++) 
							{
								indData = (CompletionData) inputTable.get(String.valueOf(promotedIds.get(i)));
								if(null != indData)
								{
									indData.setProcessedByWebcore(true);
								}
							}
						}
					}
					
					JSONObject afterProcessOutput = new JSONObject();
					boolean AFTER = false;
					LifecycleExtensionServices ble = LifecycleExtensionServices.getInstance();
					if (null != completionObject && null != completionObject.getCompletionTable()
							&& completionObject.getCompletionTable().size() > 0) {
						try {
							// Runs only when the completion table has entries, so a batch made
							// only of ids where isCID is true never reaches postprocessing.
							afterProcessOutput = ble.callPostprocessing(context, "Change Status", AFTER, completionObject);
						} catch (Exception e) {
							MatrixException me = new MatrixException();
							me.addMessage(e.getMessage());
							e.printStackTrace();
							throw me;
						}

						// A postprocessing failure sets fail, so the commit is skipped and the
						// already changed objects are rolled back with the transaction.
						if (!afterProcessOutput.contains(RESULT)) {	
							String message = NLSHelper.getNLSStringS("maturity.change.unable", context);
							createFullErrorReport(context, reports, completionObject, message, true);
							status =  "failure";
							fail = true;
						} else if (afterProcessOutput.contains(RESULT)
								&& !"success".equals(afterProcessOutput.get(RESULT))) {
							String message = NLSHelper.getNLSStringS("maturity.change.unable", context);
							if (afterProcessOutput.contains("message")) {
								message = message + " : " + afterProcessOutput.getString("message");
							}
							
							createFullErrorReport(context, reports, completionObject, message, false);
							status =  "failure";
							fail = true;
						}
					} 
				}
				_log("post defaultPromote transaction info- type:%s, transaction:%s",context.getTransactionType(), context.isTransactionActive());
				// Commits only when this call owns an active transaction whose reported type is 2
				// and nothing set fail; otherwise one of the abort branches below runs.
				if (ownTransaction && context.isTransactionActive()
						&& context.getTransactionType()==2 && fail==false)
				{
					try {
						context.commit();
						_log("defaultPromote - commit transaction");
					} catch (Exception e) {
						// On a commit failure the transaction is aborted, results are emptied, and
						// one report lists every attempted id.
						_logger.catching(e);
						try {
							if (context.isTransactionActive()) {
								System.out.println("MATURITY: Attempting to abort the current transaction");
								context.abort();
							}
						}catch (Exception e2) {
							e2.printStackTrace();
						}
						
						JSONObject failed = new JSONObject();
						status = "failure";
						
						// Messages sent by pre-commit triggers through client tasks take
						// precedence; the exception's own error text is used only when they give
						// nothing.
						String strMessage = getPrecommitTriggerMessage(context);
						if(strMessage.isEmpty()) {
							strMessage = LifecycleServices.getErrorMessage(context, e);
						}
						
						failed.put("error", strMessage);
						failed.put("physicalids", allids);
						results = new JSONArray();
						reports.put(failed);
					}
								
				}else if (ownTransaction && context.isTransactionActive())	
				{
					System.out.println("MATURITY: Attempting to abort the current transaction");
					context.abort();
					_log("defaultPromote - abort transaction");
				}
				else if (fail)	
				{
					System.out.println("MATURITY: Attempting to abort the current transaction");
					context.abort();
					_log("defaultPromote - abort transaction");
				}

				
				// Written only when the request had a data key; without one the method returns an
				// empty object.
				output.put("status", status);
				output.put("results", results);
				output.put("report", reports);
       		} //end of if(data)
			else if (ownTransaction && context.isTransactionActive())
			{
				context.abort();
				_log("defaultPromote - abort transaction");
			}
		}
		catch(Exception ee){
			// Any exception that escapes, including rewrapped hook failures, replaces the output
			// with a single failure report through abortOnError.
			_logger.catching(ee);
			abortOnError(context, ownTransaction, output, ee);
		}
		return output;
	}

	/**
	 * Each step has its own try, so the failure report is still written when the abort throws; the
	 * report's id list is empty because the failing objects are unknown at this point.
	 */
	private void abortOnError(Context context, boolean ownTransaction, JSONObject output, Exception ee) {
		try {
			if (ownTransaction && context.isTransactionActive()) {
				System.out.println("MATURITY: Attempting to abort the current transaction");
				context.abort();
			}
		} catch (Exception e2) {
			_logger.catching(e2);
		}
		try {
			JSONArray reports = new JSONArray();
			createErrorReport(reports, LifecycleServices.getErrorMessage(context, ee), new JSONArray());
			output.put("status", "failure");
			output.put("results", new JSONArray());
			output.put("report", reports);
		} catch (Exception e3) {
			_logger.catching(e3);
		}
	}

	/**
	 * Prints to standard output only when isDebugging finds a debug argument among the JVM's
	 * startup arguments.
	 */
	private void systemOutIfOK(String message) {
        if (isDebugging()) {
            String stringToPrint = "QZT Debug: "+message;
            System.out.println(stringToPrint);;
        }
    }
	
	
	/**
	 * Matched against each JVM input argument; a match anywhere inside an argument, such as an
	 * agent option containing jdwp, counts.
	 */
	private static final Pattern debugPattern = Pattern.compile("-Xdebug|jdwp");
	private static boolean isDebuggingBoolean =false;
	private static boolean hasCheckedForDebugging = false;
	private static final Object isDebuggingLock = new Object();
	
	/**
	 * Scans the JVM arguments once under the lock and caches the answer in the static fields; the
	 * second test inside the lock stops two threads that passed the first test from scanning
	 * twice.
	 */
	public static boolean isDebugging() {
		if (false==hasCheckedForDebugging) {
			synchronized (isDebuggingLock) {
				if (false==hasCheckedForDebugging) {
					for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
						if (debugPattern.matcher(argument).find()){
					        isDebuggingBoolean = true;
					        break;
					    }
					}
					hasCheckedForDebugging=true;
				}
			}
		}
		return isDebuggingBoolean;
	}
	
	/**
	 * Mirrors Promote but processes elements in request order with no sorter, no added objects,
	 * and no before- or post-processing. It also skips the incomplete-route, signature and
	 * request-type steps; an object already at the target is not demoted, but its check, action
	 * and post-check still run.
	 */
	public JSONObject Demote(Context context, JSONObject input)
	{
		_BusinessLogic = new BusinessLogic(context);
		JSONObject output = new JSONObject();
        CompletionObject completionObject = new CompletionObject();
		_log("%s - defaultDemote", this.getClass().getName());
		boolean ownTransaction = false;
		try
		{
			boolean fail = false;
			if(!context.isTransactionActive())
			{
				_log("defaultDemote - starting transaction");
				context.start(true);
				ownTransaction = true;
			}
			String status = "success";
			JSONArray results = new JSONArray();
			JSONArray reports = new JSONArray();
			JSONArray failedids = new JSONArray();
			JSONArray allids = new JSONArray();
			String lastError = "Demote failed";
			HashMap<String, String> idtypemap = new HashMap<String, String>();

			if(input.contains("data"))
			{
				JSONArray data = input.getJSONArray("data");

		        if (data != null) 
		        {
	            	ArrayList<String> idlist = new ArrayList<>();
	
	                for(int i = 0; i < data.length(); i++) 
	                {
	                    JSONObject elem = data.getJSONObject(i);
	                    if (elem != null && elem.contains(PHYSICALID)){
							String physicalid = elem.getString(PHYSICALID);
							// Ids where isCID is true are kept out of the completion table, as in
							// Promote.
							if (physicalid != null && ! LifecycleServices.isCID(physicalid)){
								idlist.add(physicalid);
			                }

							if(elem.contains("type"))
							{
								String ptrpltype = elem.getString("type");
								if (null != ptrpltype && !ptrpltype.trim().isEmpty())
								{
									idtypemap.put(physicalid, ptrpltype);
								}
							}
				        }
	                } //end of for loop

					systemOutIfOK("before preproces, size of inputList = " + Integer.toString(idlist.size()));

					// Only preprocessing runs in Demote; even when it fails, the loop below still
					// demotes each object, and the fail flag then causes the abort at the end and
					// empties results.
					if (idlist.size() > 0) {
						LifecycleExtensionServices ble = LifecycleExtensionServices.getInstance();

						boolean pruneInvalidWebInputs = true;
						Hashtable inputTable = ble.packInitialCompletionTable(idlist, pruneInvalidWebInputs, idtypemap,
								completionObject);

						int commandUnsupportedCount = LifecycleServices.markDECInvalid(context, idtypemap, inputTable);
						completionObject.setCompletionTable(inputTable);

						boolean EXTRACT_CHILDREN = false;
						JSONObject preProcessJsonOutput = new JSONObject();
						completionObject.setOrigin("Web");
						try {
							preProcessJsonOutput = ble.callPreprocessing(context, "Change Status", EXTRACT_CHILDREN,
									completionObject);
						} catch (Exception e) {
							MatrixException me = new MatrixException();
							me.addMessage(e.getMessage());
							e.printStackTrace();
							throw me;
						}

						if (!preProcessJsonOutput.contains(RESULT)) {
							String message = NLSHelper.getNLSStringS("maturity.change.unable", context);
							createFullErrorReport(context, reports, completionObject, message, true);
							status = "failure";
							fail = true;
						} else if (preProcessJsonOutput.contains(RESULT) && !"success".equals(preProcessJsonOutput.getString(RESULT))
								|| commandUnsupportedCount > 0) {
							String message = NLSHelper.getNLSStringS("maturity.change.unable", context);
							if (preProcessJsonOutput.contains("message")) {
								message = message + " : " + preProcessJsonOutput.getString("message");
							} else if (commandUnsupportedCount > 0) {
								message = message + " : " + UINavigatorUtil.getI18nString("command.not.supported",
										NLS_CATALOG, MessageUtil.getLocale(context).getLanguage());
							}
							createFullErrorReport(context, reports, completionObject, message, false);
							status = "failure";
							fail = true;
						}
					}
		                
		                for(int i = 0; i < data.length(); i++) 
		                {
		                    JSONObject elem = data.getJSONObject(i);
		                    if (elem != null && elem.contains(PHYSICALID)){
								String physicalid = elem.getString(PHYSICALID);
								if (physicalid != null)
								{
									try
									{
										BusinessObject businessObject = null;
										DomainObject domainObject = null;
										boolean isCID = LifecycleServices.isCID(physicalid);
	
										allids.put(physicalid);
										//Adapt the object to work with
										businessObject = new BusinessObject(physicalid);
	
										businessObject.open(context);
										domainObject = new DomainObject(businessObject);
										String errorMessage = EMPTY_STRING;
	
	
										String targetState= EMPTY_STRING;
										String fromState = EMPTY_STRING;
	
										String signature =  EMPTY_STRING;
										
										try
										{
											targetState = elem.getString(TOSTATE);
											if(elem.contains(FROMSTATE))
											{
												fromState = elem.getString(FROMSTATE);
											}
											if(elem.contains(SIGNATURE))
											{
												signature = elem.getString(SIGNATURE);
											}
	
											if(fromState==null || fromState.isEmpty())
											{
												fromState = domainObject.select(context, CURRENT, false);
											}
	
										}
										catch(MatrixException e)
										{
											e.printStackTrace();
										}
										_log("LifeCycleUtil.checksToPromoteObject");
	
										boolean doMQL = true;
	
										String currentState = null;
										String branchPolicy = null;
										String branchUUID = null;
										StringList selects = new StringList();
	
										if (isCID) {
											selects.addAll(Arrays.asList(BRANCHCURRENT, BRANCHPOLICY, BRANCHUUID));
											BusinessObjectWithSelect bwse = businessObject.select(context, selects);
											currentState = bwse.getSelectData(BRANCHCURRENT);
											branchPolicy = bwse.getSelectData(BRANCHPOLICY);
											branchUUID = bwse.getSelectData(BRANCHUUID);
										}else {
											selects.addAll(Arrays.asList(CURRENT, POLICY));
											BusinessObjectWithSelect bwse = businessObject.select(context, selects);
											currentState = bwse.getSelectData(CURRENT);
											branchPolicy = bwse.getSelectData(POLICY);
										}
	
										// An empty or missing target leaves doMQL true, so a
										// demote is still attempted.
										if(targetState!=null && !targetState.isEmpty() && currentState.compareToIgnoreCase(targetState) == 0)
										{
											// already in the target state (to demote to). Mark as don't do
											// MQL, but will still require running the
											// check, action, post-check methods.
											doMQL = false;
										}
										BLInput blInput = null;
	
										if(isCID == false)
										{
											//create Business Logic service inputs
											blInput = new BLInput(context, domainObject, fromState,  signature, targetState);
	
											//execute check
											_BusinessLogic.invokeBLCheck(context, blInput, "PLMCheckMaturity");
										}
	
										if(doMQL)
										{
											MQLCommand mqlCommand = null;
											String mqlCommandString = null;
											ArrayList<String> mqlArgs = new ArrayList<String>();
	
											// Ids where isCID is true are demoted through the MQL
											// "demote branch $1" using the branch uuid; a false
											// return becomes the localized unable message.
											if (isCID) {
												String errorMessage1 = EMPTY_STRING;
												mqlCommandString = "demote branch $1";
												mqlCommand = new MQLCommand();
												mqlArgs.add(branchUUID);
												boolean result = mqlCommand.executeCommand(context, mqlCommandString, mqlArgs);
												if(!result) {
													errorMessage1 = NLSHelper.getNLSStringS("maturity.change.unable", context);
													throw new MatrixException (errorMessage1);
												}
											}else {
												businessObject.demote(context);
											}
										}
										if(isCID == false)
										{
											//execute action
											_BusinessLogic.invokeBLAction(context, blInput, "PLMActionMaturity");
										}
	
										// As in Promote, only a post-check failure sets fail;
										// earlier failures are recorded per object and leave the
										// transaction eligible for commit.
										try
										{
											//execute Post-check
											if(isCID == false)
											{
												_BusinessLogic.invokeBLCheck(context, blInput, "PLMPostCheckMaturity");
											}
	
											if (context.isTransactionActive())
											{
											String cestamp = context.getCEStamp();
											elem.put("cestamp", cestamp);
											}
											results.put(elem);
										}
										catch(Exception e)
										{
											_logger.catching(e);
											lastError = LifecycleServices.getErrorMessage(context, e);
											failedids.put(physicalid);
											fail = true;
										}
									}
									catch(Exception fe){
										_logger.catching(fe);
										lastError = LifecycleServices.getErrorMessage(context, fe);
										failedids.put(physicalid);
									}
								}
		                    }
		                }

                if(failedids.length() > 0)
                {
                	JSONObject errorreport = new JSONObject();
                	status = "failure";
                	errorreport.put("error", lastError);
                	errorreport.put("physicalids", failedids);
                	reports.put(errorreport);
                }
                } //end of if(data)
                

						_log("post defaultDemote transaction info- type:%s, transaction:%s",context.getTransactionType(), context.isTransactionActive());
			// Same commit rule as Promote; a commit failure aborts, clears results and reports
			// every attempted id with the trigger or exception message.
			if (ownTransaction && context.isTransactionActive() && context.getTransactionType()==2 && fail==false)
			{
				try {
					context.commit();
					_log("defaultDemote - commit transaction");
				} catch (Exception e) {
					_logger.catching(e);
					try {
						if (context.isTransactionActive()) {
							System.out.println("MATURITY: Attempting to abort the current transaction");
							context.abort();
						}
					}catch (Exception e2) {
						e2.printStackTrace();
					}
					
					JSONObject failed = new JSONObject();
					status = "failure";
					
					
					String strMessage = getPrecommitTriggerMessage(context);
					if(strMessage.isEmpty()) {
						strMessage = LifecycleServices.getErrorMessage(context, e);
					}
					failed.put("error", strMessage);
					failed.put("physicalids", allids);
					results = new JSONArray();
					reports.put(failed);
				}
			}else if (fail)	
			{
				System.out.println("MATURITY: Attempting to abort the current transaction");
				context.abort();
				results = new JSONArray();
				_log("defaultDemote - abort transaction");
			}else if (ownTransaction && context.isTransactionActive())	
			{
				System.out.println("MATURITY: Attempting to abort the current transaction");
				context.abort();
				_log("defaultDemote - abort transaction");
			}

			output.put("status", status);
			output.put("results", results);
			output.put("report", reports);
			}
			else if (ownTransaction && context.isTransactionActive())
			{
				context.abort();
				_log("defaultDemote - abort transaction");
			}
		}
		catch(Exception ee){
			_logger.catching(ee);
			abortOnError(context, ownTransaction, output, ee);
		}
		return output;
	}
	
	
	
	/**
	 * Sets each listed object directly to its target state, without
	 * business logic checks, signatures or transaction commit.
	 * 
	 * @param context The Matrix Context
	 * @param input the request holding the data array
	 * @return the status, results and report of the state change
	 */
	public JSONObject Promote_Xtended(Context context, JSONObject input)
	{
		// Does not create _BusinessLogic; no business logic check, action or post-check runs on
		// this path.
		JSONObject output = new JSONObject();
		_sorter = new MaturitySorter(context);
		LinkedHashSet<String> sortedSet = new LinkedHashSet<String>();	
		ArrayList promotedIds = new ArrayList();

		CompletionObject completionObject = new CompletionObject();

		_log("%s - defaultPromote", this.getClass().getName());
		try
		{
			boolean fail = false;
			// Local to the try block; the transaction started here is neither committed nor
			// aborted by this method.
			boolean ownTransaction = false;
			if(!context.isTransactionActive())
			{
				_log("defaultPromote - starting transaction");
				context.start(true);
				ownTransaction = true;
			}
			String status = "success";
			JSONArray results = new JSONArray();
			JSONArray reports = new JSONArray();
			JSONArray failedids = new JSONArray();
			JSONArray allids = new JSONArray();
			String lastError = "ERROR";
			HashMap<String, String> idtypemap = new HashMap<String, String>();

			// do preprocessing
			if(input.contains("data")) {
				JSONArray data = input.getJSONArray("data");

				if (data != null) {
					ArrayList<String> idlist = new ArrayList<>();
					for(int i = 0; i < data.length(); i++) {
						JSONObject elem = data.getJSONObject(i);
						if (elem != null && elem.contains(PHYSICALID)){
							String physicalid = elem.getString(PHYSICALID);
							if (physicalid != null) {
								if ( ! LifecycleServices.isCID(physicalid)){
									idlist.add(physicalid);
								}
								//add everything to the sorter because it's never been added before
								_sorter.AddSelected(physicalid);	

								if(elem.contains("type"))
								{
									String ptrpltype = elem.getString("type");
									if (null != ptrpltype && !ptrpltype.trim().isEmpty())
									{
										idtypemap.put(physicalid, ptrpltype);
									}
								}
							}
						}
					} //end of for loop

					systemOutIfOK("before preproces, size of inputList = " + Integer.toString(idlist.size()));

					LifecycleExtensionServices ble = LifecycleExtensionServices.getInstance();
					if (idlist.size() > 0) {
						boolean pruneInvalidWebInputs = true;

						Hashtable inputTable = ble.packInitialCompletionTable(idlist,pruneInvalidWebInputs, idtypemap, completionObject);

						for (int i = 0; i < data.length(); i++) {
							JSONObject elem = data.getJSONObject(i);
							if (elem.contains(PHYSICALID) && elem.contains(TOSTATE)) {
								String tempPhysicalId = elem.getString(PHYSICALID);
								if (inputTable.containsKey(tempPhysicalId)) {
									CompletionData indData = (CompletionData) inputTable.get(tempPhysicalId);
									String toState = elem.getString(TOSTATE);
									String fromState = EMPTY_STRING;
									String signature = EMPTY_STRING;
									if (elem.contains(FROMSTATE)) {
										fromState = elem.getString(FROMSTATE);
									}
									if (elem.contains(SIGNATURE)) {
										signature = elem.getString(SIGNATURE);
									}
									// Reset values
									indData.setObjectValue(TOSTATE, toState);
									indData.setObjectValue(FROMSTATE, fromState);
									indData.setObjectValue(SIGNATURE, signature);

									inputTable.put(tempPhysicalId, indData);
								}
							}
						}

						int commandUnsupportedCount = LifecycleServices.markDECInvalid(context, idtypemap, inputTable);

						completionObject.setCompletionTable(inputTable);

						boolean EXTRACT_CHILDREN = false;
						JSONObject preProcessJsonOutput = new JSONObject();
						completionObject.setOrigin("Web");
						try {
							preProcessJsonOutput = ble.callPreprocessing(context, "Change Status", EXTRACT_CHILDREN,
									completionObject);
						} catch (Exception e) {
							MatrixException me = new MatrixException();
							me.addMessage(e.getMessage());
							e.printStackTrace();
							throw me;
						}

						systemOutIfOK("after preprocess in Change Maturity Business Object, size of compTable is "
								+ completionObject.getCompletionTable().size());

						if (!preProcessJsonOutput.contains(RESULT)) {
							String message = NLSHelper.getNLSStringS("maturity.change.unable", context);
							createFullErrorReport(context, reports, completionObject, message, true);
							status = "failure";
							fail = true;
						} else if (preProcessJsonOutput.contains(RESULT) && !"success".equals(preProcessJsonOutput.getString(RESULT))
								|| commandUnsupportedCount > 0) {
							String message = NLSHelper.getNLSStringS("maturity.change.unable", context);
							if (preProcessJsonOutput.contains("message")) {
								message = message + " : " + preProcessJsonOutput.getString("message");
							} else if (commandUnsupportedCount > 0) {
								message = message + " : " + UINavigatorUtil.getI18nString("command.not.supported",
										NLS_CATALOG, MessageUtil.getLocale(context).getLanguage());
							}
							createFullErrorReport(context, reports, completionObject, message, false);

							status = "failure";
							fail = true;
						}
						if (!fail) {

							ArrayList addedObjectsList = ble.unpackAddedObjectsCompletionTable(inputTable,
									completionObject);
							for (int i = 0; i < addedObjectsList.size(); i++) {
								String addedObjectId = (String) addedObjectsList.get(i);
								// Find the extra values
								String tostate = EMPTY_STRING;
								String signature = EMPTY_STRING;
								String fromstate = EMPTY_STRING;
								CompletionData indData = (CompletionData) inputTable.get(addedObjectId);

								if (null != indData) {
									ArrayList commandSource = indData.getObjectSource();
									if (commandSource.size() > 0) {
										String sourceObjectId = (String) commandSource.get(0);
										if (null != sourceObjectId && !sourceObjectId.trim().isEmpty()) {
											// use the grandparent ID when the source has one
											CompletionData indParentData = (CompletionData) inputTable.get(sourceObjectId);
											if (indParentData != null) {
												ArrayList grandParentIdList = indParentData.getObjectSource();
												if (grandParentIdList != null && grandParentIdList.size() > 0) {
													sourceObjectId = (String) grandParentIdList.get(0);
												}
											}

											if (inputTable.containsKey(sourceObjectId)) {
												CompletionData parentIndData = (CompletionData) inputTable
														.get(sourceObjectId);
												tostate = parentIndData.getObjectValue(TOSTATE);
												fromstate = parentIndData.getObjectValue(FROMSTATE);
												signature = parentIndData.getObjectValue(SIGNATURE);
											}
										}
									}
								}
								if (indData.getValidForCommand()) {
									JSONObject childPDOObject = new JSONObject();
									// Only add valid objects
									childPDOObject.put(PHYSICALID, addedObjectId);
									if (!fromstate.isEmpty()) {
										childPDOObject.put(FROMSTATE, fromstate);
									}
									if (!tostate.isEmpty()) {
										childPDOObject.put(TOSTATE, tostate);
									}
									if (!signature.isEmpty()) {
										childPDOObject.put(SIGNATURE, signature);
									}
									data.put(childPDOObject);
								}
							}

							JSONObject beforeProcessOutput = null;
							boolean BEFORE = false;
							try {
								systemOutIfOK("before beforeprocess in Change Maturity Business Object, size of compTable is "
										+ completionObject.getCompletionTable().size());
								beforeProcessOutput = ble.callBeforeprocessing(context, "Change Status", BEFORE,
										completionObject);
							} catch (Exception e) {
								MatrixException me = new MatrixException();
								me.addMessage(e.getMessage());
								e.printStackTrace();
								throw me;
							}

							if (!beforeProcessOutput.contains(RESULT)) {
								String message = NLSHelper.getNLSStringS("maturity.change.unable", context);
								createFullErrorReport(context, reports, completionObject, message, true);
								status = "failure";
								fail = true;
							} else if (beforeProcessOutput.contains(RESULT)
									&& !"success".equals(beforeProcessOutput.getString(RESULT))) {
								String message = NLSHelper.getNLSStringS("maturity.change.unable", context);
								if (beforeProcessOutput.contains("message")) {
									message = message + " : " + beforeProcessOutput.getString("message");
								}
								createFullErrorReport(context, reports, completionObject, message, false);
								status = "failure";
								fail = true;
							}

						}
					}

					//do sorting
					if(!fail)
					{
						_sorter.AddParentChildToSorter();
						_sorter.GetOrdered(sortedSet);

						JSONArray sorteddata = new JSONArray();

						for (String sortedPhyId : sortedSet)
						{
							for(int i = 0; i < data.length(); i++) {					
								JSONObject elem = data.getJSONObject(i);
								if(elem != null && elem.contains(PHYSICALID))
								{
									String physicalid = elem.getString(PHYSICALID);
									if (physicalid.equals(sortedPhyId)) {																				
										sorteddata.put(elem);
									}
								}
							}
						}

						for (int i = 0; i < sorteddata.length(); i++) {
							JSONObject elem = sorteddata.getJSONObject(i);
							if(elem != null && elem.contains(PHYSICALID)){
								String physicalid = elem.getString(PHYSICALID);
								if (physicalid != null)
								{
									try
									{
										BusinessObject businessObject = null;
										DomainObject domainObject = null;

										boolean isCID = LifecycleServices.isCID(physicalid);

										allids.put(physicalid);

										//Adapt the object to work with
										businessObject = new BusinessObject(physicalid);

										businessObject.open(context);
										domainObject = new DomainObject(businessObject);
										String errorMessage = EMPTY_STRING;


										String targetState= EMPTY_STRING;
										String fromState =EMPTY_STRING;
										String signature =  EMPTY_STRING;
										// Only tostate is read; fromstate and signature stay empty
										// and are not used on this path.
										targetState = elem.getString(TOSTATE);

										_log("LifeCycleUtil.checksToPromoteObject");
										_log("Before Signature Check,  Target State:%s", targetState);

										try
										{
											// set the target state directly
											businessObject.current(context, targetState);
											results.put(elem);
											promotedIds.add(physicalid);
										}
										catch(Exception e)
										{
											_logger.catching(e);
											lastError = LifecycleServices.getErrorMessage(context, e);
											failedids.put(physicalid);
											// Besides the per-id failedids entry, each failure
											// also adds a report built from the completion table's
											// not-valid ids, so one failing object can produce
											// several report entries.
											createFullErrorReport(context, reports, completionObject, lastError, false);
										}
									}
									catch(Exception fe){
										_logger.catching(fe);
										lastError = LifecycleServices.getErrorMessage(context, fe);
										createFullErrorReport(context, reports, completionObject, lastError, false);
										failedids.put(physicalid);
									}
								}
							}
						}
						// A combined report is still appended, so per-object failures appear both
						// individually and together.
						if(failedids.length() > 0)
						{
							JSONObject errorreport = new JSONObject();
							status = "failure";
							errorreport.put("error", lastError);
							errorreport.put("physicalids", failedids);
							reports.put(errorreport);
						}
					}
				}


				// run after promote
				if (promotedIds.size() > 0) {
					int afterPromoteCount = promotedIds.size();
					if (afterPromoteCount > 0) {
						Hashtable inputTable = completionObject.getCompletionTable();

						if (null != completionObject && null != completionObject.getCompletionTable()
								&& completionObject.getCompletionTable().size() > 0) {
							CompletionData indData = null;
							for (int i = 0; i < afterPromoteCount; i++) 
							{
								indData = (CompletionData) inputTable.get(String.valueOf(promotedIds.get(i)));
								if(null != indData)
								{
									indData.setProcessedByWebcore(true);
								}
							}
						}
					}
					
					JSONObject afterProcessOutput = new JSONObject();
					boolean AFTER = false;
					LifecycleExtensionServices ble = LifecycleExtensionServices.getInstance();
					if (null != completionObject && null != completionObject.getCompletionTable()
							&& completionObject.getCompletionTable().size() > 0) {
						try {
							afterProcessOutput = ble.callPostprocessing(context, "Change Status", AFTER, completionObject);
						} catch (Exception e) {
							MatrixException me = new MatrixException();
							me.addMessage(e.getMessage());
							e.printStackTrace();
							throw me;
						}

						// Postprocessing failures only change status here; no fail flag is
						// consulted after this point.
						if (!afterProcessOutput.contains(RESULT)) {	
							String message = NLSHelper.getNLSStringS("maturity.change.unable", context);
							createFullErrorReport(context, reports, completionObject, message, true);
							status =  "failure";
						} else if (afterProcessOutput.contains(RESULT)
								&& !"success".equals(afterProcessOutput.get(RESULT))) {
							String message = NLSHelper.getNLSStringS("maturity.change.unable", context);
							if (afterProcessOutput.contains("message")) {
								message = message + " : " + afterProcessOutput.getString("message");
							}

							createFullErrorReport(context, reports, completionObject, message, false);
							status =  "failure";
						}
					} 
				}

				output.put("status", status);
				output.put("results", results);
				output.put("report", reports);
			} //end of if(data)
		}
		catch(Exception ee){
			_logger.catching(ee);
		}
		return output;
	}
	
	/**
	 * Lists the entries that are not valid for the command, and also the valid ones when
	 * doValidForCommand is true, then adds one report entry with that id list and the message;
	 * errors from createErrorReport are logged, not thrown.
	 */
	private void createFullErrorReport(Context context, JSONArray reportArray, CompletionObject completionObject, String stringErrorMessage, boolean doValidForCommand) {
		LifecycleExtensionServices ble = LifecycleExtensionServices.getInstance();
		Hashtable inputTable = completionObject.getCompletionTable();
		
	    ArrayList ids = ble.unpackNotValidCompletionTable(inputTable, completionObject);
	    
	    if (doValidForCommand) {
	    	ids.addAll(ble.unpackValidCompletionTable(inputTable, completionObject));
	    }
	    
		int idIndexCount = ids.size();
		JSONArray idsArray = new JSONArray();
		for (int i = 0; i < idIndexCount; i++) {
			idsArray.put( (String) ids.get(i));
		}

		try {
			createErrorReport(reportArray, stringErrorMessage, idsArray);
		} catch (MatrixException mex) {
			_logger.catching(mex);
		}
	}
	
	/**
	 * Refreshes the context's client tasks and concatenates the message of every UXMessage payload
	 * without separators; for example, tasks carrying "a" and "b" give "ab". Returns "" when there
	 * are no tasks or on any exception.
	 */
	private String getPrecommitTriggerMessage(Context context) throws MatrixException
	{
		try
		{
			context.updateClientTasks();
			ClientTaskList clientTasks = context.getClientTasks();
			if (clientTasks == null)
			{
				return "";
			}
			_log("+++++++++++++ Maturity - start traces for Client task +++++++++++++++");
			StringBuilder messages = new StringBuilder(100);
			for (Iterator iterator = clientTasks.iterator(); iterator.hasNext();)
			{
				ClientTask task = (ClientTask) iterator.next();
				if (task != null)
				{
					String taskData = task.getTaskData();
					_log(taskData);
					// the JSON payload follows the #FSMP# marker
					if (taskData != null && taskData.contains("#FSMP#"))
					{
						// Adding 6 skips the marker's six characters so that only the JSON after
						// it is parsed.
						String payload = taskData.substring(taskData.indexOf("#FSMP#") + 6);
						_log(payload);
						JsonObject payloadObject = Json.createReader(new ByteArrayInputStream(payload.getBytes(StandardCharsets.UTF_8)))
								.readObject();
						// A missing "type" key or an unparseable payload throws, which ends the
						// scan and returns "" without clearing the tasks.
						if ("UXMessage".equals(payloadObject.getString("type")))
						{
							JsonObject payloadData = payloadObject.getJsonObject("data");
							if (payloadData != null)
							{
								String message = payloadData.getString("message");
								if (message != null)
								{
									messages.append(message);
								}
							}
						}
					}
				}
			}
			// Cleared after reading so the same trigger messages are not picked up again on a
			// later call.
			context.clearClientTasks();
			return messages.toString();
		}
		catch (Exception e)
		{
			return "";
		}
	}
	
	/**
	 * Appends one entry of the form {error: message, physicalids: ids} to the given report array.
	 */
	private void createErrorReport(JSONArray reportArray, String stringErrorMessage, JSONArray idsArray) throws MatrixException {
		JSONArray errorArray = new JSONArray();
		errorArray.put(idsArray);
		JSONObject errorreport = new JSONObject();
		errorreport.put("error", stringErrorMessage);
		errorreport.put("physicalids", idsArray);
		reportArray.put(errorreport);
	}
	
	/**
	 * Calls with only a message resolve to the single-argument overload, so text such as raw task
	 * data is logged without format parsing.
	 */
	private void _log(String format , Object ...args)
	{
		_log (String.format(format, args));
	}
	
	/**
	 * Falls back to standard output when the logger field is null.
	 */
	private void _log(String msg)
	{
		if (_logger != null)
		{
			_logger.info(lOGGERMARKER, msg);
		}
		else
		{
			System.out.println(msg);
		}
	}
}
