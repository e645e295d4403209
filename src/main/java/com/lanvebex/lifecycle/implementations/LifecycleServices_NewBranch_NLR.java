/*
 * Creates new branches or duplicates of business objects through the versioning services and
 * answers with a JSON object holding "status", "results" and "report". executeBasicNewBranch and
 * executeAdvancedNewBranch take the same path: drop the input ids marked as reused, map each
 * remaining id to a branch id, collect per-branch names, attributes or relation choices, build one
 * IRequestAddVersion per distinct branch id, run addVersions, optionally run the "NewBranch"
 * post-processing, then turn the created ids into result entries with getResults. The basic path
 * takes one intent for every object, or infers it from the semantics all objects are authorized
 * for. The advanced path picks the intent per object from its "branch" or "duplicate" operation.
 * Any exception along the way is turned into a failure object by createResultFromException.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.enovia.versioning.factory.VersioningFactory;
import com.lanvebex.enovia.versioning.interfaces.IRequestAddVersion;
import com.lanvebex.enovia.versioning.interfaces.IVersioningServices;
import com.lanvebex.enovia.versioning.util.ENOVersioningException;
import com.lanvebex.enovia.versioning.util.ENOVersioningOptions;
import com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType;
import com.lanvebex.lifecycle.itf.CompletionData;
import com.lanvebex.lifecycle.itf.CompletionObject;
import com.lanvebex.lifecycle.itf.LifecycleExtensionServices;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.matrixone.apps.domain.util.MqlUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.ErrorMessage;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class LifecycleServices_NewBranch_NLR
{
	// logger Object
	private final XLogger _logger = XLoggerFactory.getXLogger("ENOLifecycleWebServices_NewBranch");

	/**
	 * Marker passed to many of the log calls below, so those messages can be filtered apart from
	 * the logger name.
	 */
	private static final Marker lOGGERMARKER = MarkerFactory.getMarker("ENOLifecycleWebServices");

	/**
	 * Returns the short semantic codes a command may lead to, with a case-insensitive match on the
	 * command: "Revise" gives "E", plus "LAST" when branchFrom is true; "NewBranch" gives "S", "F"
	 * and "D"; any other command gives an empty list.
	 */
	private List<String> _possibleBranchSemantics(String command, boolean branchFrom)
	{
		List<String> possible = new StringList();

		if (command.equalsIgnoreCase("Revise"))
		{
			possible.add("E");
			if (branchFrom)
			{
				possible.add("LAST");
			}
		}
		else if (command.equalsIgnoreCase("NewBranch"))
		{
			possible.add("S");
			possible.add("F");
			possible.add("D");
		}
		return possible;
	}

	/**
	 * The "NewBranch" set of codes ("S", "F", "D"). computeBasicAddVersionsRequest uses it as the
	 * starting candidate list when it has to infer an intent.
	 */
	private List<String> _possibleBranchSemantics()
	{
		return _possibleBranchSemantics("NewBranch", false);
	}

	/**
	 * Basic new-branch flow. The intent string is handed on as the command, and null or empty
	 * means it is inferred. prefix goes into the versioning options, and
	 * testWithNoInitializationBL turns the initialization baseline off. Ids in resolvedIdList are
	 * skipped entirely. On success it returns status "success" with one result per created object;
	 * on any exception it returns the failure object instead.
	 */
	public JsonObject executeBasicNewBranch(Context context, String intent, String prefix, List<JsonObject> input, boolean testWithNoInitializationBL, Set<String> resolvedIdList)
	{
		_logger.entry("executeBasicNewBranch");
		if (_logger.isDebugEnabled())
		{
			for (JsonObject in : input)
			{
				_logger.debug(lOGGERMARKER, in.toString());
			}
			for (String pid : resolvedIdList)
			{
				_logger.debug(lOGGERMARKER, "marked as reused {}", pid);
			}
		}

		JsonObjectBuilder output = Json.createObjectBuilder();

		String status = null;
		try
		{
			// Only logs; the flow goes on whatever the transaction state is.
			if (!context.isTransactionActive())
				_logger.warn(lOGGERMARKER, "executeBasicNewBranch: transaction inactive at begining!!!!!");

			List<String> objectIds = new ArrayList<>();
			for (JsonObject inputObj : input)
			{
				// When both keys are present, "objectId" wins because it is read second. An input
				// with neither key contributes an empty-string id.
				String objectId = "";
				if (inputObj.containsKey("physicalid"))
				{
					objectId = inputObj.getString("physicalid");
				}
				if (inputObj.containsKey("objectId"))
				{
					objectId = inputObj.getString("objectId");
				}
				// build list of physical ids to create an IRequestAddVersion
				if (resolvedIdList.contains(objectId))
				{
					// do not do anything for reused files
					continue;
				}
				objectIds.add(objectId);
			}

			// One fetch for all remaining ids, keyed on physicalid. Only "branch.uuid" is read
			// from it, and only for "cid:" ids.
			Map<String, BusinessObjectWithSelect> idSelectBusObjectDataMap = LifecycleServices.getSelectBusObjectData(context, objectIds, getObjectSelects(), "physicalid");

			Map<String, String> businessObjectsToBranchId = new HashMap<>();
			for (String sourceId : objectIds)
			{
				String branchId = sourceId;
				// Example: a "cid:" id whose branch.uuid is "abc" maps to "branch:abc", and a uuid
				// already starting with "branch:" is kept as it is. Every other id maps to itself,
				// so several inputs on the same branch share one branch id.
				if (branchId.startsWith("cid:"))
				{
					BusinessObjectWithSelect busObjWsel = idSelectBusObjectDataMap.get(sourceId);
					String sourceBranchId = busObjWsel.getSelectData("branch.uuid");
					if (sourceBranchId.startsWith("branch:"))
					{
						branchId = sourceBranchId;
					}
					else
					{
						branchId = "branch:" + sourceBranchId;
					}
				}
				businessObjectsToBranchId.put(sourceId, branchId);
			}

			// new names, revisions, branch titles and attributes requested per branch id
			Map<String, String> mapNameToRename = new HashMap<>();
			Map<String, String> mapRevisionToRename = new HashMap<>();
			Map<String, String> mapNameToRenameBranch = new HashMap<>();
			Map<String, AttributeList> mapStudy = new HashMap<>();

			for (JsonObject json : input)
			{
				// Same precedence as the first loop: "objectId", then "physicalid", then "". This
				// keeps the lookups into businessObjectsToBranchId consistent.
				String objectId = json.getString("objectId", json.getString("physicalid", ""));
				// do not do anything for reused files
				if (resolvedIdList.contains(objectId))
					continue;

				AttributeList al = new AttributeList();

				// All per-object maps are keyed on branch id. When two inputs resolve to the same
				// branch, the later input's values overwrite the earlier ones.
				String branchId = businessObjectsToBranchId.get(objectId);
				if (json.containsKey("modifiedAttributes"))
				{
					JsonObject modifiedAttributes = json.getJsonObject("modifiedAttributes");
					Set<String> jsonAttributesKey = modifiedAttributes.keySet();
					for (String jsonAttributeKey : jsonAttributesKey)
					{
						String jsonAttributeValue = modifiedAttributes.getString(jsonAttributeKey);
						// name, revision and branch title are handled apart from the other attributes

						if (jsonAttributeKey.equals("name"))
						{

							// Becomes the new version label in getBoInput_ExecuteNewBranch;
							// "revision" becomes the new version code and "branchTitle" the branch
							// info.
							mapNameToRename.put(branchId, jsonAttributeValue);
						}
						else if (jsonAttributeKey.equals("revision"))
						{
							mapRevisionToRename.put(branchId, jsonAttributeValue);
						}
						else if (jsonAttributeKey.equals("branchTitle"))
						{
							mapNameToRenameBranch.put(branchId, jsonAttributeValue);
						}
						else
						{
							// The JSON key is used directly as the attribute type name. A
							// non-string JSON value makes getString throw ClassCastException, and
							// the catch turns that into the failure result.
							al.add(new Attribute(new AttributeType(jsonAttributeKey), jsonAttributeValue));
						}
					}
				}
				else if (json.containsKey("title"))
				{
					// "title" is only looked at when "modifiedAttributes" is absent; it is stored
					// as PLMEntity.V_Name.
					String jsonAttributeValue = json.getString("title");
					al.add(new Attribute(new AttributeType("PLMEntity.V_Name"), jsonAttributeValue));
				}

				// Only non-empty lists are stored. Objects with nothing to set reach
				// getBoInput_ExecuteNewBranch with a null list, and no attribute values are put on
				// their request.
				if (al.size() > 0)
				{
					mapStudy.put(branchId, al);
				}
			}

			IVersioningServices vService = VersioningFactory.getVersioningServices();

			// build IRequestAddVersion
			Map<String, IRequestAddVersion> mIRequestAddVersion = computeBasicAddVersionsRequest(context, vService, intent, businessObjectsToBranchId.values(), mapNameToRename, mapRevisionToRename, mapNameToRenameBranch, mapStudy);

			if (_logger.isDebugEnabled())
			{
				_logger.debug("before add versions");
				for (Entry<String, IRequestAddVersion> e : mIRequestAddVersion.entrySet())
				{
					_logger.debug("pid: " + e.getKey());
					for (Entry<String, ?> rName : e.getValue().getVersionIntents().entrySet())
					{
						_logger.debug("            " + rName.getKey() + " - " + rName.getValue());
					}
				}
			}

			if (!context.isTransactionActive())
				System.out.println("before addVersions: transaction inactive!!!!!");
			// Runs every request in one call: the prefix is set, the initialization baseline is on
			// unless testWithNoInitializationBL is true, and file copy is always on. Afterwards
			// each request exposes getCopyFromId, getNewVersionId, getType and getReason, which
			// the later steps read.
			vService.addVersions(context, new ENOVersioningOptions().setPrefix(prefix).setAuthoringOptionValue(ENOVersioningOptions.ENOVersioningAuthoringOption.WITH_INITIALIZATION_BL, !testWithNoInitializationBL)
					.setAuthoringOptionValue(ENOVersioningOptions.ENOVersioningAuthoringOption.WITH_FILE_COPY, Boolean.TRUE), mIRequestAddVersion);
			if (!context.isTransactionActive())
				System.out.println("after addVersions: transaction inactive!!!!!");

			if (_logger.isDebugEnabled())
			{
				for (Entry<String, IRequestAddVersion> e : mIRequestAddVersion.entrySet())
				{
					IRequestAddVersion obsReq = e.getValue();
					String oldObjId = obsReq.getCopyFromId();
					String out = obsReq.getNewVersionId();
					char reason;
					char type;
					reason = obsReq.getReason();
					type = obsReq.getType();

					_logger.debug("duplicated pid: " + oldObjId + " => " + out + ", type: " + type + ", reason: " + reason);
					for (Entry<String, ?> rName : e.getValue().getVersionIntents().entrySet())
					{
						_logger.debug("                " + rName.getKey() + " - " + rName.getValue());
					}
				}
			}

			// If NLV_CALL_POSTPROCESS is set to any value, even an empty one, post-processing is
			// skipped; if it is unset, post-processing runs.
			boolean doNotCallPostProcess = System.getenv("NLV_CALL_POSTPROCESS") != null;
			if (!doNotCallPostProcess)
			{
				// call postprocess explicitly
				ArrayList<String> pidList = new ArrayList<>();
				for (Entry<String, IRequestAddVersion> e : mIRequestAddVersion.entrySet())
				{
					IRequestAddVersion obsReq = e.getValue();
					// ignore "reference branch" case
					if (obsReq.getCopyFromId().startsWith("cid:") || obsReq.getCopyFromId().startsWith("branch:"))
					{
						continue;
					}
					String out = obsReq.getNewVersionId();
					pidList.add(out);
				}

				LifecycleExtensionServices lifecycleServices = LifecycleExtensionServices.getInstance();
				CompletionObject obsdata = new CompletionObject();
				obsdata.setOrigin("Web");
				// Packs completion entries for the new version ids into obsdata and returns them
				// keyed by new id; the next loop finds each entry through getNewVersionId.
				Hashtable<String, CompletionData> hTable = lifecycleServices.packPostWebcoreCompletionTable(pidList, obsdata);

				// set source ids from input
				for (Entry<String, IRequestAddVersion> e : mIRequestAddVersion.entrySet())
				{
					IRequestAddVersion obsReq = e.getValue();
					// ignore "reference branch" case
					if (obsReq.getCopyFromId().startsWith("cid:") || obsReq.getCopyFromId().startsWith("branch:"))
					{
						continue;
					}
					String sourceId = e.getKey(); // ! map is indexed on sources
					CompletionData completionData = hTable.get(obsReq.getNewVersionId());
					ArrayList<String> sourceList = new ArrayList<>();
					sourceList.add(sourceId);
					// Each completion entry gets exactly one source, the request map key of its
					// request.
					completionData.setObjectSource(sourceList);
				}

				_logger.info(lOGGERMARKER, "NewBranch, calling postprocessing");
				// The post-processing answer is turned into text and parsed back as JSON. A
				// missing "result" or a "failure" result only logs a warning, and the method still
				// reports success. Text that does not parse as JSON throws into the catch.
				String callPostProcessResultString = lifecycleServices.callPostprocessing(context, "NewBranch", true, obsdata).toString();
				JsonObject resultJsonObject = Json.createReader(new StringReader(callPostProcessResultString)).readObject();
				if (!resultJsonObject.containsKey("result"))
				{
					_logger.warn(lOGGERMARKER, "NewBranch - handleCompletionPostProcessing error : " + resultJsonObject.toString());
				}
				else
				{
					if ("failure".equals(resultJsonObject.getString("result")))
					{
						_logger.warn(lOGGERMARKER, "NewBranch - handleCompletionPostProcessing failed : " + resultJsonObject.toString());
					}
				}

			}

			// Status is only set once every earlier step has passed. On success the report array
			// stays empty.
			status = "success";
			JsonArrayBuilder reportArrayBuilder = Json.createArrayBuilder();
			JsonArrayBuilder results = getResults(context, mIRequestAddVersion, businessObjectsToBranchId);
			output.add("status", status);
			output.add("results", results);
			output.add("report", reportArrayBuilder);

		}
		catch (Exception e1)
		{

			_logger.error("executeBasicNewBranch failed because of exception:");
			e1.printStackTrace();
			// Returning from the catch skips the final debug dump and _logger.exit(). The failure
			// message starts with the localized "newBranch.failed" text.
			JsonObject result = createResultFromException(e1, NLSHelper.getNLSStringS("newBranch.failed", context));
			_logger.error("executeBasicNewBranch returning : " + result.toString());
			return result;
		}
		JsonObject outputObject = output.build();
		if (_logger.isDebugEnabled())
			_logger.debug(lOGGERMARKER, outputObject.toString());
		_logger.exit();
		return outputObject;
	}

	/**
	 * Advanced new-branch flow: each input must carry "physicalid", and its "operation" chooses
	 * between a branch and a duplicate. There is no intent or prefix parameter here; the prefix
	 * passed to the versioning options is null. Reused ids and inputs with any other operation are
	 * dropped, and the output has the same shape as the basic flow.
	 */
	public JsonObject executeAdvancedNewBranch(Context context, List<JsonObject> input, boolean testWithNoInitializationBL, Set<String> resolvedIdList)
	{
		_logger.entry("executeAdvancedNewBranch");
		if (_logger.isDebugEnabled())
		{
			for (JsonObject in : input)
			{
				_logger.debug(lOGGERMARKER, in.toString());
			}
			for (String pid : resolvedIdList)
			{
				_logger.debug(lOGGERMARKER, "marked as reused {}", pid);
			}
		}

		JsonObjectBuilder output = Json.createObjectBuilder();

		String status = null;

		try
		{
			if (!context.isTransactionActive())
				_logger.warn(lOGGERMARKER, "executeAdvancedNewBranch: transaction inactive at begining!!!!!");

			List<String> objectIds = new ArrayList<>();
			for (JsonObject inputObj : input)
			{
				String objectId = inputObj.getString("physicalid");
				// build list of physical ids to create an IRequestAddVersion
				if (resolvedIdList.contains(objectId))
				{
					// do not do anything for reused files
					continue;
				}
				// Inputs without "operation" are kept, but they get no operationMap entry later.
				// Their request is then built with an empty intent map.
				if (inputObj.containsKey("operation"))
				{
					String operation = inputObj.getString("operation");
					// only branch or duplicate possible here
					if (!operation.equals("branch") && !operation.equals("duplicate"))
					{
						continue;
					}
				}
				objectIds.add(objectId);
			}

			Map<String, BusinessObjectWithSelect> idSelectBusObjectDataMap = LifecycleServices.getSelectBusObjectData(context, objectIds, getObjectSelects(), "physicalid");

			Map<String, String> businessObjectsToBranchId = new HashMap<>();
			for (String sourceId : objectIds)
			{
				String branchId = sourceId;
				if (branchId.startsWith("cid:"))
				{
					BusinessObjectWithSelect busObjWsel = idSelectBusObjectDataMap.get(sourceId);
					String sourceBranchId = busObjWsel.getSelectData("branch.uuid");
					if (sourceBranchId.startsWith("branch:"))
					{
						branchId = sourceBranchId;
					}
					else
					{
						branchId = "branch:" + sourceBranchId;
					}
				}
				businessObjectsToBranchId.put(sourceId, branchId);
			}

			// AdvancedNewBranch specific
			Map<String, Set<String>> mapRelationsToDuplicate = new HashMap<>();
			Map<String, Set<String>> mapExcludedRelations = new HashMap<>();
			Map<String, String> rootFilterMap = new HashMap<>();

			Map<String, String> operationMap = new HashMap<>();
			Map<String, AttributeList> mapStudy = new HashMap<>();

			// prefetch root filter so we can handle rootid too
			for (JsonObject json : input)
			{
				if (!json.containsKey("filterSpec"))
				{
					continue;
				}
				// for those supposed to have a rootFilter -> translate into branch id
				String rootFilter = json.getString("filterSpec");
				rootFilterMap.put(businessObjectsToBranchId.get(json.getString("physicalid")), rootFilter);
			}

			for (JsonObject json : input)
			{
				String objectId = json.getString("physicalid");
				String branchId = businessObjectsToBranchId.get(objectId);
				AttributeList al = new AttributeList();
				// do not do anything for reused files
				if (resolvedIdList.contains(objectId))
					continue;

				if (json.containsKey("operation"))
				{
					String operation = json.getString("operation");
					// only branch or duplicate possible here
					if (!operation.equals("branch") && !operation.equals("duplicate"))
					{
						continue;
					}

					if (operation.equals("branch"))
					{
						operationMap.put(branchId, "branch");
					}
					if (operation.equals("duplicate"))
					{
						operationMap.put(branchId, "duplicate");
					}

					if (json.containsKey("relations"))
					{
						JsonArray advancedRelations = json.getJsonArray("relations");
						Set<String> selectedRelsToDuplicate = new HashSet<>();
						Set<String> selectedRelsToExclude = new HashSet<>();
						// A relation entry whose "operation" is "exclude" is excluded; any other
						// value, not just "duplicate", marks it for duplication. Each entry must
						// carry "physicalid" and "operation".
						for (int i = 0; i < advancedRelations.size(); i++)
						{
							JsonObject advancedRelation = advancedRelations.getJsonObject(i);
							String relId = advancedRelation.getString("physicalid");
							String relOperation = advancedRelation.getString("operation");
							if (relOperation.equals("exclude"))
							{
								selectedRelsToExclude.add(relId);
							}
							else
							{
								selectedRelsToDuplicate.add(relId);
							}
						}

						// Both sets are stored only when the input has "relations". Otherwise
						// computeAdvancedAddVersionsRequest falls back to empty sets.
						mapRelationsToDuplicate.put(branchId, selectedRelsToDuplicate);
						mapExcludedRelations.put(branchId, selectedRelsToExclude);
					}

				}
				// handle rootid
				if (json.containsKey("rootid"))
				{
					// rootFilterMap is keyed on branch ids, so the rootid has to equal the root's
					// branch id for a match. Example: if root R has filterSpec "F" under key K, a
					// child with rootid K also gets "F". An empty filter is not copied.
					String rootid = json.getString("rootid");
					String rootFilter = rootFilterMap.get(rootid);
					if (rootFilter != null && !rootFilter.isEmpty())
					{
						rootFilterMap.put(branchId, rootFilter);
					}
				}

				if (json.containsKey("title"))
				{
					String jsonAttributeValue = json.getString("title");
					String attributeName = "PLMEntity.V_Name";
					// A duplicate is titled through "Title", while a branch keeps
					// PLMEntity.V_Name.
					if (json.getString("operation", "").equals("duplicate"))
					{
						attributeName = "Title";
					}
					al.add(new Attribute(new AttributeType(attributeName), jsonAttributeValue));
				}
				if (json.containsKey("versionComment"))
				{
					String jsonAttributeValue = json.getString("versionComment");
					al.add(new Attribute(new AttributeType("PLMReference.V_versionComment"), jsonAttributeValue));
				}
				// Unlike the basic flow, the list is stored even when it is empty.
				mapStudy.put(branchId, al);
			}

			IVersioningServices vService = VersioningFactory.getVersioningServices();

			// build IRequestAddVersion
			Map<String, IRequestAddVersion> mIRequestAddVersion = computeAdvancedAddVersionsRequest(vService, businessObjectsToBranchId.values(), mapRelationsToDuplicate, mapExcludedRelations, rootFilterMap, operationMap, mapStudy);

			if (_logger.isDebugEnabled())
			{
				_logger.debug("before add versions");
				for (Entry<String, IRequestAddVersion> e : mIRequestAddVersion.entrySet())
				{
					_logger.debug("pid: " + e.getKey());
					for (Entry<String, ?> rName : e.getValue().getVersionIntents().entrySet())
					{
						_logger.debug("            " + rName.getKey() + " - " + rName.getValue());
					}
				}
			}

			if (!context.isTransactionActive())
				System.out.println("before addVersions: transaction inactive!!!!!");
			// The same options as the basic flow, except that no prefix is passed.
			vService.addVersions(context,
					new ENOVersioningOptions().setPrefix(null).setAuthoringOptionValue(ENOVersioningOptions.ENOVersioningAuthoringOption.WITH_INITIALIZATION_BL, !testWithNoInitializationBL)
							.setAuthoringOptionValue(ENOVersioningOptions.ENOVersioningAuthoringOption.WITH_FILE_COPY, Boolean.TRUE),
					mIRequestAddVersion);
			if (!context.isTransactionActive())
				System.out.println("after addVersions: transaction inactive!!!!!");

			if (_logger.isDebugEnabled())
			{
				for (Entry<String, IRequestAddVersion> e : mIRequestAddVersion.entrySet())
				{
					IRequestAddVersion obsReq = e.getValue();
					String oldObjId = obsReq.getCopyFromId();
					String out = obsReq.getNewVersionId();
					char reason = obsReq.getReason();
					char type = obsReq.getType();
					_logger.debug("duplicated pid: " + oldObjId + " => " + out + ", type: " + type + ", reason: " + reason);

					for (Entry<String, ?> rName : e.getValue().getVersionIntents().entrySet())
					{
						_logger.debug("                " + rName.getKey() + " - " + rName.getValue());
					}
				}
			}

			// Post-processing follows the same rule and steps as in the basic flow.
			boolean doNotCallPostProcess = System.getenv("NLV_CALL_POSTPROCESS") != null;
			if (!doNotCallPostProcess)
			{
				// call postprocess explicitly
				ArrayList<String> pidList = new ArrayList<>();
				for (Entry<String, IRequestAddVersion> e : mIRequestAddVersion.entrySet())
				{
					IRequestAddVersion obsReq = e.getValue();
					// ignore "reference branch" case
					if (obsReq.getCopyFromId().startsWith("cid:") || obsReq.getCopyFromId().startsWith("branch:"))
					{
						continue;
					}
					String out = obsReq.getNewVersionId();
					pidList.add(out);
				}

				LifecycleExtensionServices lifecycleServices = LifecycleExtensionServices.getInstance();
				CompletionObject obsdata = new CompletionObject();
				obsdata.setOrigin("Web");
				Hashtable<String, CompletionData> hTable = lifecycleServices.packPostWebcoreCompletionTable(pidList, obsdata);

				// set source ids from input
				for (Entry<String, IRequestAddVersion> e : mIRequestAddVersion.entrySet())
				{
					IRequestAddVersion obsReq = e.getValue();
					// ignore "reference branch" case
					if (obsReq.getCopyFromId().startsWith("cid:") || obsReq.getCopyFromId().startsWith("branch:"))
					{
						continue;
					}
					String sourceId = e.getKey(); // ! map is indexed on sources
					CompletionData completionData = hTable.get(obsReq.getNewVersionId());
					ArrayList<String> sourceList = new ArrayList<>();
					sourceList.add(sourceId);
					completionData.setObjectSource(sourceList);
				}

				_logger.info(lOGGERMARKER, "NewBranch, calling postprocessing");
				String callPostProcessResultString = lifecycleServices.callPostprocessing(context, "NewBranch", true, obsdata).toString();
				JsonObject resultJsonObject = Json.createReader(new StringReader(callPostProcessResultString)).readObject();
				if (!resultJsonObject.containsKey("result"))
				{
					_logger.warn(lOGGERMARKER, "NewBranch - handleCompletionPostProcessing error : " + resultJsonObject.toString());
				}
				else
				{
					if ("failure".equals(resultJsonObject.getString("result")))
					{
						_logger.warn(lOGGERMARKER, "NewBranch - handleCompletionPostProcessing failed : " + resultJsonObject.toString());
					}
				}

			}

			status = "success";
			JsonArrayBuilder reportArrayBuilder = Json.createArrayBuilder();
			JsonArrayBuilder results = getResults(context, mIRequestAddVersion, businessObjectsToBranchId);
			output.add("status", status);
			output.add("results", results);
			output.add("report", reportArrayBuilder);

		}
		catch (Exception e1)
		{

			_logger.error("executeAdvancedNewBranch failed because of:");
			JsonObject result = createResultFromException(e1, NLSHelper.getNLSStringS("newBranch.failed", context));
			_logger.error("executeAdvancedNewBranch returning : " + result.toString());
			return result;
		}
		JsonObject outputObject = output.build();
		if (_logger.isDebugEnabled())
			_logger.debug(lOGGERMARKER, outputObject.toString());
		_logger.exit();
		return outputObject;
	}

	/**
	 * Builds one request per distinct branch id, keyed on it. A "branch" operation asks for PSTUDY
	 * on the source. A "duplicate" operation asks for DUPLICATE under a null key plus SPINOFF on
	 * the source. Each request also gets the chosen and excluded relations, the root filter and
	 * the attribute values for its id.
	 */
	private Map<String, IRequestAddVersion> computeAdvancedAddVersionsRequest(IVersioningServices vService,
			Collection<String> listObjToDuplicate, Map<String, Set<String>> mapRelationsToDuplicate,
			Map<String, Set<String>> mapExcludedRelations, Map<String, String> rootFilterMap,
			Map<String, String> operationMap, Map<String, AttributeList> mapAttributesToSet)
			throws Exception, MatrixException, ENOVersioningException {

		Map<String, IRequestAddVersion> res = new HashMap<>();

		// These fixed relation type names go to setRelsToDuplicate as a second argument, alongside
		// the selected relation ids.
		String duplicateOption = "VPMInstance,VPMRepInstance,SpecificationDocument";

		String[] duplicateOptions = duplicateOption.split(",");
		Set<String> mapRelationsToDupl = new HashSet<>();
		for (String relType : duplicateOptions) {
			mapRelationsToDupl.add(relType);
		}

		/////////// naive implementation, for now data should not conflict (duplicate twice the same object ...)
		List<String> prevIndexed = new ArrayList<>();
		// prevIndexed is a list, so each contains check is a linear scan. Repeated ids are skipped
		// and the first one wins.
		for (String oldObjId : listObjToDuplicate) {
			// creating entry for new branch
			if (prevIndexed.contains(oldObjId)) {
				// already handled
				continue;
			}
			prevIndexed.add(oldObjId);

			// Defaults are empty sets and an empty filter, so each setter below is called even
			// when the id has no entries in the maps.
			Set<String> relationsToDupl = new HashSet<>();
			Set<String> excludedRelations = new HashSet<>();
			String branchFilterString = "";

			String customerOperation = operationMap.get(oldObjId);
			// dynamic semantic creation
			Map<String, ENOVersioningSemanticRelationType> hVersionIntent = new HashMap<>();
			if(customerOperation == "branch") {
				hVersionIntent.put(oldObjId, ENOVersioningSemanticRelationType.PSTUDY);
			} else if (customerOperation == "duplicate") {
				hVersionIntent.put(null, ENOVersioningSemanticRelationType.DUPLICATE);
				hVersionIntent.put(oldObjId, ENOVersioningSemanticRelationType.SPINOFF);
			}

			IRequestAddVersion addVersionRequest = vService.newRequestAddVersion(null, hVersionIntent);

			if (mapRelationsToDuplicate != null && mapRelationsToDuplicate.containsKey(oldObjId)) {
				relationsToDupl = mapRelationsToDuplicate.get(oldObjId);
			}
			//specific wildcard for instances and reps ...
			addVersionRequest.setRelsToDuplicate(relationsToDupl, mapRelationsToDupl);

			if (mapExcludedRelations != null && mapExcludedRelations.containsKey(oldObjId)) {
				excludedRelations = mapExcludedRelations.get(oldObjId);
			}
			addVersionRequest.setExcludedRels(excludedRelations);

			if (rootFilterMap != null && rootFilterMap.containsKey(oldObjId)) {
				branchFilterString = rootFilterMap.get(oldObjId);
			}
			// Only the filter is passed here; the branch title and the middle argument are empty
			// strings.
			addVersionRequest.setBranchInfo("", "", branchFilterString);

			// copy the requested attribute values onto the request
			if (mapAttributesToSet != null && mapAttributesToSet.containsKey(oldObjId)) {
				AttributeList attributesToUpdate = mapAttributesToSet.get(oldObjId);
				Iterator<Attribute> attrIterator = attributesToUpdate.iterator();
				while (attrIterator.hasNext()) {
					Attribute a = attrIterator.next();
					addVersionRequest.putAttributeValue(a.getName(), a.getType(), a.getValue());
				}
			}

			res.put(oldObjId, addVersionRequest);
		}

		return res;
	}

	/**
	 * Selects fetched for the source objects; of these, only "branch.uuid" is read, to resolve
	 * "cid:" ids.
	 */
	private StringList getObjectSelects() {

		StringList selects = new StringList();

		selects.add("physicalid");
		selects.add("type");
		selects.add("name");
		selects.add("revision");
		selects.add("attribute[PLMEntity.V_Name]");
		selects.add("Title");
		selects.add("contenturl");
		selects.add("branch");
		selects.add("branch.uuid");

		return selects;
	}

	/**
	 * Settles the intent, then delegates to getInput_ExecuteNewBranch. A null or empty command is
	 * replaced by an intent inferred from the objects' authorized semantics. Null name, revision
	 * and attribute maps are replaced with empty maps; renamedBranches is passed on as it is and
	 * null-checked downstream.
	 */
	private Map<String, IRequestAddVersion> computeBasicAddVersionsRequest(Context context, IVersioningServices service,
			String command, Collection<String> objects, Map<String, String> renamedNames,
			Map<String, String> renamedRevisions, Map<String, String> renamedBranches,
			Map<String, AttributeList> mapStudy)
			throws Exception {

		// Determine correct intent
		// If intent is not set, we try to set an intent, depending on allowed possibilities!

		if (command == null || command.isEmpty()) {
			// retrieve the authorized semantics for each object; only those common to all objects are kept
			Map<String, List<String>> commonPrivPonibleSemantics = new HashMap<>();
			for (String obj : objects) {
				// Each object starts with an empty list, which getAuthorizedSemanticVersionIntent
				// fills with its authorized codes.
				List<String> l = new ArrayList<>();
				commonPrivPonibleSemantics.put(obj, l);
			}

			_logger.info(lOGGERMARKER, "IVersioningServices.getAuthorizedSemanticVersionIntent");
			service.getAuthorizedSemanticVersionIntent(context, commonPrivPonibleSemantics);
			_logger.debug(lOGGERMARKER, "IVersioningServices.getAuthorizedSemanticVersionIntent output: {}",
					commonPrivPonibleSemantics);

			// Intersects the candidates with every object's list. Example: if A allows S and F and
			// B allows S, the result is [S] and the command becomes "STUDY". If both allow S and
			// F, two candidates remain, so the warning is logged.
			List<String> possible = _possibleBranchSemantics();
			for (List<String> onePrivSet : commonPrivPonibleSemantics.values()) {
				List<String> common = new StringList();
				for (String s : possible) {
					if (onePrivSet.contains(s)) {
						common.add(s);
					}
				}
				possible = common;
			}

			// now check what are our possibles

			command = "";
			// one command S?
			if (possible.size() == 1 && possible.contains("S")) {
				command = "STUDY";
			}
			// one command F
			else if (possible.size() == 1 && possible.contains("F")) {
				command = "FIX";
			}
			// one command D
			else if (possible.size() == 1 && possible.contains("D")) {
				command = "DERIVATIVE";
			}
			// one command SPLIT
			else if (possible.size() == 1 && possible.contains("SP")) {
				command = "SPLIT";
			} else {
				_logger.warn(lOGGERMARKER,
						"computeBasicAddVersionsRequest: intent in input is not set and failed to determine default intent "
								+ possible.toString());
			}

		}

		if (renamedNames == null) {
			renamedNames = new HashMap<>();
		}
		if (renamedRevisions == null) {
			renamedRevisions = new HashMap<>();
		}
		if (mapStudy == null) {
			mapStudy = new HashMap<>();
		}
		return getInput_ExecuteNewBranch(context, objects, command,
				renamedNames, renamedRevisions, renamedBranches, mapStudy);

	}

	/**
	 * Makes one request per distinct id, keyed on that id. For each id it picks the new name,
	 * revision, branch title and attribute list from the maps, using null when the id has no
	 * entry.
	 */
	private Map<String, IRequestAddVersion> getInput_ExecuteNewBranch(Context context, Collection<String> objectIdsIn,
			String command, Map<String, String> renamedNames, Map<String, String> renamedRevisions,
			Map<String, String> renamedBranches, Map<String, AttributeList> mapStudy)
					throws MatrixException, ENOVersioningException {

		Map<String, IRequestAddVersion> res = new HashMap<>();

		// A list, not a set, so repeated ids are found by a linear scan; the first one is kept.
		List<String> alreadyListedObjects = new ArrayList<>();
		for (String pid : objectIdsIn) {
			if (alreadyListedObjects.contains(pid)) {
				continue;
			}
			alreadyListedObjects.add(pid);

			String nameToSet = null;
			if (renamedNames != null && renamedNames.containsKey(pid)) {
				nameToSet = renamedNames.get(pid);
			}
			String revisionToSet = null;
			if (renamedRevisions != null && renamedRevisions.containsKey(pid)) {
				revisionToSet = renamedRevisions.get(pid);
			}
			String branchToSet = null;
			if (renamedBranches != null && renamedBranches.containsKey(pid)) {
				branchToSet = renamedBranches.get(pid);
			}
			AttributeList listOfAttrToSetForObj = null;
			if (mapStudy != null && mapStudy.containsKey(pid)) {
				listOfAttrToSetForObj = mapStudy.get(pid);
			}

			IRequestAddVersion addVersionRequest = getBoInput_ExecuteNewBranch(context, pid, command, nameToSet, revisionToSet,
					branchToSet, listOfAttrToSetForObj);
			res.put(pid, addVersionRequest);
		}

		return res;
	}

	/**
	 * Maps the command to one semantic intent on branchToClone. Short and long forms ("F"/"FIX",
	 * "S"/"STUDY", "D"/"DERIVATIVE", "SP"/"SPLIT") match case-insensitively. A null or unknown
	 * command throws MatrixException. Non-empty name, revision and branch title set the version
	 * label, version code and branch info, and every given attribute is put on the request.
	 */
	private IRequestAddVersion getBoInput_ExecuteNewBranch(Context context, String branchToClone, String command,
			String newobjectname, String newobjectvalue, String newBranchName, AttributeList listOfAttrToSet)
					throws MatrixException, ENOVersioningException {

		// branchToClone has to be in branch format

		IVersioningServices service = VersioningFactory.getVersioningServices();

		Map<String, ENOVersioningSemanticRelationType> hVersionIntent = new HashMap<>();
		// intents are: split, derivative, fix, study (short or long form)
		if (command == null) {
			_logger.warn(lOGGERMARKER, "invalid null intent in input of getBoInput_NewBranch");
			throw new MatrixException("invalid intent (null value)");
		} else if (command.equalsIgnoreCase("SP")
				|| command.equalsIgnoreCase("SPLIT")) {
			hVersionIntent.put(branchToClone, ENOVersioningSemanticRelationType.SPLIT);
		} else if (command.equalsIgnoreCase("D")
				|| command.equalsIgnoreCase("DERIVATIVE")) {
			hVersionIntent.put(branchToClone, ENOVersioningSemanticRelationType.DERIVATIVE);
		} else if (command.equalsIgnoreCase("F")
				|| command.equalsIgnoreCase("FIX")) {
			hVersionIntent.put(branchToClone, ENOVersioningSemanticRelationType.FIX);
		} else if (command.equalsIgnoreCase("S")
				|| command.equalsIgnoreCase("STUDY")) {
			hVersionIntent.put(branchToClone, ENOVersioningSemanticRelationType.STUDY);
		} else {
			_logger.warn(lOGGERMARKER, "invalid intent (" + command + ") in input of getBoInput_NewBranch");
			throw new MatrixException("invalid intent: " + command);
		}

		IRequestAddVersion requestAddVersion = service.newRequestAddVersion(null, hVersionIntent);

		if (newobjectname != null && newobjectname.length() > 0) {
			_logger.info(lOGGERMARKER, "setNewVersionLabel: {}", newobjectname);

			requestAddVersion.setNewVersionLabel(newobjectname);
		}

		if (newobjectvalue != null && newobjectvalue.length() > 0) {
			_logger.info(lOGGERMARKER, "setNewVersionCode: {}", newobjectvalue);

			requestAddVersion.setNewVersionCode(newobjectvalue);
		}

		if (newBranchName != null && newBranchName.length() > 0) {
			_logger.info(lOGGERMARKER, "setBranchInfo: {}", newBranchName);

			requestAddVersion.setBranchInfo(newBranchName, null, null);
		}

		// copy the requested attribute values onto the request
		if (listOfAttrToSet != null) {
			Iterator<Attribute> attrIterator = listOfAttrToSet.iterator();
			while (attrIterator.hasNext())
			{
				Attribute a = attrIterator.next();
				requestAddVersion.putAttributeValue(a.getName(), a.getType(), a.getValue());
			}
		}

		return requestAddVersion;
	}

	/**
	 * Turns the executed requests into result objects. It walks the source-to-branch-id map and
	 * reads each branch id's request type to get the created id. It then fetches the new objects
	 * in one call and writes one JSON entry per created id, with derivedfromphysicalid set to its
	 * source id.
	 */
	private JsonArrayBuilder getResults(Context context, Map<String, IRequestAddVersion> ret,
			Map<String, String> businessObjectsToBranchId) throws Exception
	{

		JsonArrayBuilder resultsArrayBuilder = Json.createArrayBuilder();
		ArrayList<String> objectIdsOut = new ArrayList<>();
		HashMap<String, String> newObjectId2SourceId = new HashMap<>();
		HashMap<String, String> cacheOfBranchNames = new HashMap<>();

		for (Entry<String, String> e : businessObjectsToBranchId.entrySet())
		{
			String originalId = e.getKey();
			String branchId = e.getValue();
			// Sources whose branch id has no request, such as reused or filtered ones, are not
			// reported.
			if (!ret.containsKey(branchId))
				continue;
			IRequestAddVersion obsReq = ret.get(branchId);
			char type = obsReq.getType();
			// Only types 'B' and 'M' produce an entry. For 'B' the new version id is reported as
			// it is.
			if (type == 'B')
			{
				String sourceId = originalId;
				String out = obsReq.getNewVersionId();
				objectIdsOut.add(out);
				newObjectId2SourceId.put(out, sourceId);
			}
			if (type == 'M')
			{
				String out = obsReq.getNewVersionId();
				// Example: a new id "branch:XYZ" gives "XYZ", which is then joined to the first 36
				// characters of the original id.
				String objectId = out.substring("branch:".length());
				// Originals containing "/branch:" get the new id as "/branch:XYZ". Other originals
				// need the new branch's name, read with an MQL print and joined with "/".
				if (originalId.contains("/branch:"))
				{
					String suffix = originalId.substring(0, 36);
					objectIdsOut
							.add(suffix + "/" + "branch:" + objectId);
					newObjectId2SourceId
							.put(suffix + "/" + "branch:" + objectId, originalId);
				}
				else
				{
					String branchName = null;
					// Sources that share a branch id share one request and one new id, so the
					// cache saves repeating the MQL query for the same branch.
					if (cacheOfBranchNames.containsKey(out))
					{
						branchName = cacheOfBranchNames.get(out);
					}
					else
					{
						String cmd = "print branch " + "branch:" + objectId + " select name dump |";
						branchName = MqlUtil.mqlCommand(context, true, cmd, true);
						cacheOfBranchNames.put(out, branchName);
					}
					String newBranchId = originalId.substring(0, 36) + "/" + branchName;
					objectIdsOut.add(newBranchId);
					newObjectId2SourceId.put(newBranchId, originalId);
				}
			}
		}

		// Selects read below for each created object; the lookup is keyed on physicalid, matching
		// the ids built above.
		StringList selectables = new StringList();
		selectables.add("type");
		selectables.add("name");
		selectables.add("physicalid");
		selectables.add("logicalid");
		selectables.add("attribute[PLMReference.V_DerivedFrom]");
		selectables.add("contenturl");
		selectables.add("branch");

		Map<String, BusinessObjectWithSelect> busSelect = LifecycleServices.getSelectBusObjectData(context, objectIdsOut,
				selectables, "physicalid");

		// now we have the informations we need :
		for (String objid : objectIdsOut)
		{

			String derivedFromPhysId = newObjectId2SourceId.get(objid);
			BusinessObjectWithSelect bws = busSelect.get(objid);

			String objType = bws.getSelectData("type");
			String objName = bws.getSelectData("name");
			String contentUrl = bws.getSelectData("contenturl");
			String objBranch = bws.getSelectData("branch");
			String logicalId = bws.getSelectData("logicalid");

			String DFPhysId = bws.getSelectData("attribute[PLMReference.V_DerivedFrom]");

			JsonObjectBuilder rObjectObjectBuilder = Json.createObjectBuilder();
			rObjectObjectBuilder.add("type", objType);
			rObjectObjectBuilder.add("name", objName);
			rObjectObjectBuilder.add("physicalid", objid);

			// contenturl and branch are only written when they are non-empty. logicalid and
			// PLMReference.V_DerivedFrom are only written when contenturl is empty.
			if (!contentUrl.isEmpty())
				rObjectObjectBuilder.add("contenturl", contentUrl);
			if (!objBranch.isEmpty())
				rObjectObjectBuilder.add("branch", objBranch);

			if (contentUrl.isEmpty())
				rObjectObjectBuilder.add("logicalid", logicalId);
			if (contentUrl.isEmpty())
				rObjectObjectBuilder.add("attribute[PLMReference.V_DerivedFrom]", DFPhysId);

			rObjectObjectBuilder.add("derivedfromphysicalid", derivedFromPhysId);
			resultsArrayBuilder.add(rObjectObjectBuilder);
		}

		return resultsArrayBuilder;
	}

	/**
	 * Builds the failure object: status "failure", an empty results array and a report with a
	 * single error entry. The message comes from getMessage, or toString when that is null.
	 */
	public static JsonObject createResultFromException(Exception e, String desiredMessageStart)
	{
		String errorMessage = e.getMessage();
		if (errorMessage == null)
			errorMessage = e.toString();
		String errorDescription = "";

		ENOVersioningException lce = null;

		// An ENOVersioningException keeps its own message and adds its error number and message as
		// extra report fields.
		if (e instanceof ENOVersioningException)
		{
			lce = (ENOVersioningException) e;
		}
		else if (e instanceof MatrixException || e.getCause() instanceof MatrixException)
		{
			MatrixException matrixException = null;
			if (e instanceof MatrixException)
				matrixException = (MatrixException) e;
			else
				matrixException = (MatrixException) e.getCause();
			Vector v = matrixException.getMessages();
			if (v.size() > 0)
			{
				ErrorMessage v_msg = (ErrorMessage) v.get(0);
				errorMessage = v_msg.getMessage();
				if (v_msg.getErrorCode() > 0)
				{
					String severity = "Severity: " + v_msg.getSeverity();
					String errorCode = "ErrorCode: " + v_msg.getErrorCode();
					errorDescription = severity + " " + errorCode;
				}
			}
		}

		// Example: a start of "Branch creation failed" and the message "X" give "Branch creation
		// failed. X". A null or empty start leaves the message as it is.
		if (desiredMessageStart != null && !desiredMessageStart.isEmpty())
		{
			errorMessage = desiredMessageStart + ". " + errorMessage;
		}

		JsonObjectBuilder result = Json.createObjectBuilder();

		JsonObjectBuilder rErrorObjectBuilder = Json.createObjectBuilder();
		rErrorObjectBuilder.add("error", errorMessage);
		rErrorObjectBuilder.add("description", errorDescription);
		if (lce != null)
		{
			rErrorObjectBuilder.add("enoversioning_errornumber", lce.getErrorNumber());
			rErrorObjectBuilder.add("enoversioning_message", lce.getMessage());
		}
		JsonArrayBuilder report = Json.createArrayBuilder();
		report.add(rErrorObjectBuilder);
		result.add("status", "failure");
		result.add("results", Json.createArrayBuilder().build());
		result.add("report", report);
		return result.build();
	}

}
