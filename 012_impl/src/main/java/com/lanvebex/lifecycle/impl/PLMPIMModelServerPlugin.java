/*
 * Extends lifecycle commands such as Delete, Lock and Revise by walking the completion table of
 * object ids passed in with the command. It acts only on objects whose knowledge type is a kind of
 * SIMITF or METRIC. For each such id, Preprocess calls completeSimitf or completeMetric, which use
 * the command name to choose one of three paths: pull related elements into the table through
 * complete, accept the object as is, or mark it as refused through forbid. Both helpers write into
 * one working copy of the table, which is merged back into the caller's table after the loop. The
 * outcome is returned as a small JSON string whose result is success, partial or failure.
 */
package com.lanvebex.lifecycle.impl;

import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.lifecycle.itf.CompletionData;
import com.lanvebex.lifecycle.itf.CompletionObject;
import com.lanvebex.lifecycle.itf.ENOLifecycleExtensionItf;
import com.lanvebex.plmpim.nav.factory.PLMPIMModelNavFactory;
import com.lanvebex.plmpim.nav.interfaces.IPLMPIMModelNavOnServer;
import com.lanvebex.plmpim.nav.interfaces.IPLMPIMModelNavOnServer.TYPES;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class PLMPIMModelServerPlugin implements ENOLifecycleExtensionItf {
	/**
	 * Origin tag set on every CompletionData this class creates, both in complete and in forbid.
	 */
	private static final String OBJECT_ORIGIN_COMPLETION = "Completion";
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(PLMPIMModelServerPlugin.class);

	@Override
	public String Preprocess(Context context, String command, boolean isPartial, CompletionObject completionObject) {
		LOGGER.info(
				"!!!!!!!!!!!--------Starting preprocess by PLMPIMModelServerPlugin | Command : {}---------!!!!!!!!!",
				command);
		String strCommand = command;

		// A null table is treated as empty, so the loop runs zero times and the method returns
		// success.
		Hashtable<String, CompletionData> completionTable = completionObject.getCompletionTable() != null ? completionObject.getCompletionTable() : new Hashtable<String, CompletionData>();
		printDebug(context, strCommand, completionTable, true, true);

		try {
			// Helpers add to this copy rather than to completionTable because Hashtable iterators
			// are fail-fast. Putting a new key into the table being walked would throw
			// ConcurrentModificationException.
			Hashtable<String, CompletionData> newCompletionTable = new Hashtable<String, CompletionData>(completionTable);
			Set<Entry<String, CompletionData>> entrySetTable = completionTable.entrySet();
			int simitfCount = 0;
			int metricCount = 0;
			for (Entry<String, CompletionData> entryIssue : entrySetTable) {
				String sIssueKeyId = entryIssue.getKey();
				// Only the type attribute of the single id is read and resolved against the
				// knowledge dictionary. Ids whose type the dictionary does not know, or that are
				// neither kind, are left untouched.
				BusinessObjectWithSelectList objectCompletionList = BusinessObject.getSelectBusinessObjectData(context,
						new String[] { sIssueKeyId }, StringList.create("type"));

				if (false == objectCompletionList.isEmpty()) {
					for (int i = 0, size = objectCompletionList.size(); i < size; i++) {
						BusinessObjectWithSelect objectCompletion = (BusinessObjectWithSelect) objectCompletionList
								.get(i);
						String objectCompletionType = objectCompletion.getSelectData("type");

						IKweType kwetypeCompletion = KweInterfacesServices.getKweDictionary().findType(context,
								objectCompletionType);

						if (kwetypeCompletion != null) {

							// Only a FORBIDDEN status is counted. OK, and the
							// INTERNAL_SERVER_ERROR returned for an empty id or an unhandled
							// command, pass without effect on the result.
							if (kwetypeCompletion.isaKindOf(TYPES.SIMITF.toString())) {
								Response.Status simutifStatus = Status.INTERNAL_SERVER_ERROR;
								try {
									simutifStatus = completeSimitf(context, sIssueKeyId, strCommand, newCompletionTable);
								} catch (Exception e) {
									return "{\"result\": \"failure\", \"message\": \"Error in interference simulation completion.\"}";
								}
								if(simutifStatus.equals(Status.FORBIDDEN)){
									simitfCount++;
								}
							} else if (kwetypeCompletion.isaKindOf(TYPES.METRIC.toString())) {
								Response.Status metricStatus = Status.INTERNAL_SERVER_ERROR;
								try {
									metricStatus = completeMetric(context, sIssueKeyId, strCommand, newCompletionTable);
								} catch (Exception e) {
									return "{\"result\": \"failure\", \"message\": \"Error in interference metric completion.\"}";
								}
								if(metricStatus.equals(Response.Status.FORBIDDEN)){
									metricCount++;									
								}
							}
						}
					}
				}
			}

			// The copy holds every original key plus the ids added by complete, and entries
			// written by forbid replace the originals at the same key.
			completionTable.putAll(newCompletionTable);
			if(Integer.sum(simitfCount, metricCount) > 0){
				String retour = "";
				
				// The size is taken after the merge, so added entries count too. Example: three
				// ids, two of them SIMITF, command Revise. forbid replaces two entries in place,
				// so the size stays 3; 2 of 3 gives partial, while 3 of 3 would give failure.
				if(Integer.sum(simitfCount, metricCount) == completionTable.entrySet().size()){
					retour = "failure";
				}else{
					retour = "partial";
				}
				
				String objectCompletionTypeMessage = "";
				
				if(simitfCount > 0 && metricCount > 0){
					objectCompletionTypeMessage = " not supported on " + TYPES.SIMITF.toString() + " and "+TYPES.METRIC.toString();
				}else if(simitfCount > 0 && metricCount == 0){
					objectCompletionTypeMessage = " not supported on " + TYPES.SIMITF.toString();
				}else if(simitfCount == 0 && metricCount > 0){
					objectCompletionTypeMessage = " not supported on " + TYPES.METRIC.toString();
				}
					
				
				// The message is the command followed by the unsupported type names, for example
				// Revise plus " not supported on " and SIMITF's string form. Returning here skips
				// the closing printDebug call and log line.
				return "{\"result\": \""+ retour+"\", \"message\": \"" + strCommand+objectCompletionTypeMessage+"\"}";
			}

		} catch (Exception e) {
			return "{\"result\": \"failure\", \"message\": \"Error retrieving completion key types.\"}";
		}

		printDebug(context, strCommand, completionTable, false, true);

		LOGGER.info(
				"!!!!!!!!!!!--------End preprocess by PLMPIMModelServerPlugin | Command : {} ---------!!!!!!!!!",
				strCommand);
		return "{\"result\": \"success\"}";
	}

	@Override
	public String Postprocess(Context context, String command, boolean isPartial,
			CompletionObject completionObject) {
		return "{\"result\": \"success\"}";
	}

	@Override
	public boolean isValidType(Context context, String strType) {
		// Every type is accepted, so the filtering by knowledge type happens inside Preprocess
		// instead.
		return true;
	}

	private Status completeSimitf(Context context, String sIssueKeyId, String strCommand,
			Hashtable<String, CompletionData> completionTable) throws Exception {
		// If the id is empty, or the command matches no case, this INTERNAL_SERVER_ERROR is
		// returned. Preprocess neither counts it nor treats it as an error.
		Response.Status status = Status.INTERNAL_SERVER_ERROR;
		if (sIssueKeyId.isEmpty()) {
			return status;
		}

		switch (strCommand) {
		case "Delete":
		case "Transfer":
			// Delete and Transfer pull in the interference references and representations reached
			// from the simulation, while Lock pulls in only the simulation definitions.
			status = complete(context, sIssueKeyId, TYPES.SIMITF, TYPES.allInterferenceRefsandReps(),
					completionTable);
			break;

		case "Lock":
			status = complete(context, sIssueKeyId,TYPES.SIMITF, TYPES.allSimuDefintion(), completionTable);
			break;
		case "Change Status":
			status = Status.OK;
			break;
		case "Revise":
		case "Duplicate":
		case "New Revision From":
		case "Advance Duplicate":
			// forbid always returns OK, so these four commands always yield FORBIDDEN, which
			// Preprocess counts toward partial or failure.
			status = forbid(context, sIssueKeyId,strCommand, TYPES.SIMITF, completionTable);
			if(status==Status.OK){
				status = Status.FORBIDDEN;
			}
			break;
		default:
		}
		return status;
	}
	
	private Status completeMetric(Context context, String sIssueKeyId, String strCommand,
			Hashtable<String, CompletionData> completionTable) throws Exception {
		Response.Status status = Status.INTERNAL_SERVER_ERROR;
		if (sIssueKeyId.isEmpty()) {
			return status;
		}

		switch (strCommand) {
		case "Lock":
			// For a metric, only Lock pulls in related elements, limited to connections. Delete,
			// Change Status and Transfer are accepted without changing the table.
			status = complete(context, sIssueKeyId, TYPES.METRIC, TYPES.onlyConnections(),
					completionTable);
			break;
		case "Delete":
		case "Change Status":
		case "Transfer":
			status = Status.OK; 
			break;
		case "Revise":
		case "Duplicate":
		case "Advance Duplicate":
		case "New Revision From":
			status = forbid(context, sIssueKeyId,strCommand, TYPES.METRIC, completionTable);
			if(status==Status.OK){
				status = Status.FORBIDDEN;
			}
			break;
		default:
		}
		return status;
	}


	/**
	 * Asks the navigation service for elements related to the object, grouped by the id each was
	 * reached from, and adds every new id to the table with that id as its source.
	 */
	private Status complete(Context context, String sUsedCompletionObjectId, TYPES sOriginType, EnumSet<TYPES> listOfTargetType,
			Hashtable<String, CompletionData> completionTable) throws Exception {
		Response.Status status = Response.Status.INTERNAL_SERVER_ERROR;
		IPLMPIMModelNavOnServer _IPLMPIMModelNav = PLMPIMModelNavFactory.getIPLMPIMModelNavOnServer();
		Map<String, List<String>> navigate = null;


		if (sOriginType == TYPES.SIMITF) {
			try {
				navigate = _IPLMPIMModelNav.getElementsFromSimu(context, sUsedCompletionObjectId,listOfTargetType);
			} catch (Exception e) {
				e.printStackTrace();
				// The wrapped exception propagates through completeSimitf or completeMetric to
				// Preprocess, which turns it into the failure JSON.
				throw new Exception("Error in getElementsFromSimu", new Throwable("UNKNOWN_ERROR"));
			}
		} else if(sOriginType == TYPES.METRIC){
			try {
				navigate = _IPLMPIMModelNav.getElementsFromMetric(context, sUsedCompletionObjectId,listOfTargetType);
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception("Error in getElementsFromMetric", new Throwable("UNKNOWN_ERROR"));
			}
		}

		// Any origin type other than SIMITF or METRIC leaves navigate null, giving
		// UNSUPPORTED_MEDIA_TYPE, which Preprocess does not count.
		if (navigate == null) {
			return Status.UNSUPPORTED_MEDIA_TYPE;
		}else{

			Set<Entry<String, List<String>>> startFromEntries = navigate.entrySet();
			for (Entry<String, List<String>> entry : startFromEntries) {
				List<String> entryList = entry.getValue();
				for (String Id : entryList) {
					CompletionData tmp = completionTable.get(Id);
					// An id that already has an entry keeps it, so the first source wins, and the
					// origin object itself is skipped with a case-insensitive match. Example:
					// navigate {A: [B, C, X]} with X the origin and C already present adds only B,
					// with source [A] and the origin type.
					if (tmp == null) {
						if (Id != null) {
							if(!Id.equalsIgnoreCase(sUsedCompletionObjectId))
							{
								CompletionData objectCompletionData = new CompletionData();
				
								objectCompletionData.setObjectOrigin(OBJECT_ORIGIN_COMPLETION);
								objectCompletionData.setObjectSource(new ArrayList<String>(Arrays.asList(entry.getKey())));
								objectCompletionData.setObjectType(sOriginType.toString());
								completionTable.put(Id, objectCompletionData);
							}
						}
					}
				}
			}
		}
		status = Response.Status.OK;
		return status;
	}

	/**
	 * Replaces the entry at the object's own id with one marked invalid for the command, whose
	 * message is the command plus " not supported on this data". The callers then turn the OK
	 * returned here into FORBIDDEN.
	 */
	private Status forbid(Context context, String sUsedCompletionObjectId,String strCommand,TYPES type,  
			Hashtable<String, CompletionData> completionTable) throws Exception {
		
		Response.Status status = Status.INTERNAL_SERVER_ERROR;
		CompletionData objectCompletionData = new CompletionData();
		objectCompletionData.setObjectOrigin(OBJECT_ORIGIN_COMPLETION);
		objectCompletionData.setObjectSource(new ArrayList<String>(Arrays.asList(sUsedCompletionObjectId)));
		objectCompletionData.setObjectType(type.toString());
		objectCompletionData.setValidForCommand(false);
		objectCompletionData.setValidForCommandMessage(strCommand + " not supported on this data");
		completionTable.put(sUsedCompletionObjectId, objectCompletionData);
		status = Response.Status.OK;
		return status;
	}


	/**
	 * The body is empty, so the calls before and after processing leave the command and the table
	 * unchanged.
	 */
	private void printDebug(Context context, String strCommand, Hashtable<String, CompletionData> completionTable,
			boolean _beforeProcess, boolean _deep) {
	}

	
	
}
