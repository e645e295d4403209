/*
 * Creates new branch or duplicate versions of objects through the versioning service and reports
 * the created objects as JSON. Both public entry points follow the same path: drop reused ids,
 * load the objects and map each input id to a branch key, build one add-version request per
 * distinct key, then run all requests in a single addVersions call. Unless the
 * NLV_CALL_POSTPROCESS environment variable is set, post-processing then runs on the new ids.
 * getResults reads back the created objects, and any exception becomes a failure object from
 * createResultFromException with the same status/results/report shape.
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

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;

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

public class LifecycleServices_NewBranch_NLR {

	/**
	 * Per-instance logger. Both public methods log entry on it, and they log exit only on the
	 * success path.
	 */
	private final XLogger _logger = XLoggerFactory.getXLogger("ENOLifecycleWebServices_NewBranch");
	/**
	 * Shared marker attached to most warn, debug and info lines so they can be filtered together.
	 */
	private static final Marker lOGGERMARKER = MarkerFactory.getMarker("ENOLifecycleWebServices");

	/**
	 * Returns the branch semantic codes an action can use, compared case-insensitively: "Revise"
	 * gives E, plus LAST when showLast is true; "NewBranch" gives S, F, D. Any other action gives
	 * an empty list.
	 */
	private List<String> _possibleBranchSemantics(String action, boolean showLast) {
		List<String> res = new StringList();
		if (action.equalsIgnoreCase("Revise")) {
			res.add("E");
			if (showLast)
				res.add("LAST");
		} else if (action.equalsIgnoreCase("NewBranch")) {
			res.add("S");
			res.add("F");
			res.add("D");
		}
		return res;
	}
	/**
	 * Gives the NewBranch codes S, F, D. computeBasicAddVersionsRequest intersects these with what
	 * the versioning service authorizes.
	 */
	private List<String> _possibleBranchSemantics() {
		return _possibleBranchSemantics("NewBranch", false);
	}
	
	/**
	 * @param newBranchActionMode
	 * 		possible Intent values: FIX, DERIVATIVE, STUDY, SPLIT or null
	 * @param reusedIds : physicalids of objects to skip;
	 *                    physicalid is objectid or compound businessgraphid : objid/branch:uuid
	 */
	public JsonObject executeBasicNewBranch(
			matrix.db.Context ctx,
			String newBranchActionMode,
			String versionLabel,
			List<JsonObject> objectsToProcess,
			boolean skipInitialization,
			Set<String> reusedIds) {
		_logger.entry("executeBasicNewBranch");
		// Inputs are serialized only at debug level, so the toString cost is not paid otherwise.
		if (_logger.isDebugEnabled()) {
			for (JsonObject jo : objectsToProcess)
				_logger.debug(lOGGERMARKER, jo.toString());
			for (String ru : reusedIds) {
				_logger.debug(lOGGERMARKER, "marked as reused {}", ru);
			}
		}

		JsonObjectBuilder results = Json.createObjectBuilder();

		try {
			// A missing transaction is only logged, and processing carries on.
			if (!ctx.isTransactionActive())
				_logger.warn(lOGGERMARKER, "executeBasicNewBranch: transaction inactive at begining!!!!!");

			//filter out reused objects
			List<String> papersToProcess = new ArrayList<>();
			// Resolves each input id; objectId wins over physicalid when both are present.
			// Example: {physicalid:"p1", objectId:"o1"} yields "o1". With neither key the id stays
			// "" and is still processed unless "" is in reusedIds.
			for (JsonObject jo : objectsToProcess) {
				String pid = "";
				if (jo.containsKey("physicalid")) {
					pid = jo.getString("physicalid");
				}
				if (jo.containsKey("objectId")) {
					pid = jo.getString("objectId");
				}
				if (reusedIds.contains(pid)) {
					continue;
				} else {
					papersToProcess.add(pid);
				}
			}

			//map paper business graph id to existing branch physical id
			Map<String, BusinessObjectWithSelect> loadedBozs = LifecycleServices.getSelectBusObjectData(ctx, papersToProcess, getObjectSelects(), "physicalid");
			// Maps each input id to the branch key that every later map uses. Ids starting "cid:"
			// are replaced by their loaded branch.uuid, prefixed with "branch:" unless it already
			// is; other ids map to themselves. Example: "cid:abc" with branch.uuid "u1" gives
			// "branch:u1". Each cid: id is expected to be present in loadedBozs.
			Map<String, String> mapBgIdToBranch = new HashMap<>();
			for (String pid : papersToProcess) {
				String bg = pid;
				if(bg.startsWith("cid:")) {
					BusinessObjectWithSelect bwo = loadedBozs.get(pid);
					String obid = bwo.getSelectData("branch.uuid");
					if(obid.startsWith("branch:"))
						bg = obid;
					else
						bg = "branch:"+obid;
				}
				mapBgIdToBranch.put(pid, bg);
			}

			// These three maps are keyed by branch key, not input id, because
			// computeBasicAddVersionsRequest looks them up by the keys it receives.
			Map<String, String> mapBgIdToNewName = new HashMap<>();
			Map<String, String> mapBgIdToNewRevision = new HashMap<>();
			Map<String, AttributeList> mapBgIdToExtraAttrList = new HashMap<>();
			for (JsonObject jo : objectsToProcess) {
				// Same id rule as the first pass in one expression: objectId first, then
				// physicalid, defaulting to "".
				String pid = jo.containsKey("objectId") ? jo.getString("objectId") : jo.getString("physicalid", "");
				if (reusedIds.contains(pid))
					continue;

				AttributeList extraAttrList = new AttributeList();
				String objkey = mapBgIdToBranch.get(pid);

				// Inside modifiedAttributes, "name" becomes the new version label and "revision"
				// the new version code; every other key becomes an attribute. Each value must be a
				// JSON string for getString. A title beside modifiedAttributes is ignored.
				if (jo.containsKey("modifiedAttributes")) {
					// modifiedAttributes
					JsonObject mo = jo.getJsonObject("modifiedAttributes");
					for (String key : mo.keySet()) {
						String value = mo.getString(key);
						if (key.equals("name")) {
							mapBgIdToNewName.put(objkey, value);		
						} else if (key.equals("revision")) {
							mapBgIdToNewRevision.put(objkey, value);
						} else {
							Attribute a = new Attribute(new AttributeType(key), value);
							extraAttrList.add(a);
						}
					}
				} else {
					// Without modifiedAttributes, a title is written to PLMEntity.V_Name.
					if (jo.containsKey("title")) {
						// title
						String title = jo.getString("title");
						Attribute a = new Attribute(new AttributeType("PLMEntity.V_Name"), title);
						extraAttrList.add(a);
					}
				}
				// Only non-empty lists are stored, so objects without extra attributes reach
				// getBoInput_ExecuteNewBranch with a null list.
				if (extraAttrList.size() > 0)
					mapBgIdToExtraAttrList.put(objkey, extraAttrList);
			}

			//call addversions
			IVersioningServices vs = VersioningFactory.getVersioningServices();
			// values() can repeat a branch key when several inputs share one branch; the request
			// builder keeps one request per key. The returned map is keyed by branch key.
			Map<String, IRequestAddVersion> mapIdToInputFromBgId = 
				computeBasicAddVersionsRequest(
					ctx,
					vs,
					newBranchActionMode,
					mapBgIdToBranch.values(),
					mapBgIdToNewName, 
					mapBgIdToNewRevision, 
					mapBgIdToExtraAttrList);
			if (_logger.isDebugEnabled()) {
				_logger.debug("before add versions");
				for (Map.Entry<String, IRequestAddVersion> entry1 : mapIdToInputFromBgId.entrySet()) {
					_logger.debug("pid: " + entry1.getKey());
					IRequestAddVersion rav = entry1.getValue();
					Map<?, ?> mp = rav.getVersionIntents();
					for (Map.Entry<?, ?> entry2 : mp.entrySet()) {
						_logger.debug("            " + entry2.getKey() + " - " + entry2.getValue());
					}
				}
			}
			if (!ctx.isTransactionActive())
				_logger.warn(lOGGERMARKER, "before addVersions: transaction inactive!!!!!");
			// versionLabel becomes the prefix of the new versions. The initialization baseline is
			// requested unless skipInitialization is true, and file copy is always on.
			ENOVersioningOptions myOptions = new ENOVersioningOptions()
					.setPrefix(versionLabel) // fix the label of the new created versions
					.setAuthoringOptionValue(ENOVersioningOptions.ENOVersioningAuthoringOption.WITH_INITIALIZATION_BL, !skipInitialization) // add authoring initialization BL
					.setAuthoringOptionValue(ENOVersioningOptions.ENOVersioningAuthoringOption.WITH_FILE_COPY, true) // copy the files from the source
			;

			// All requests are processed in one call. Afterwards each request carries the new
			// version id that the following steps read.
			vs.addVersions(ctx, myOptions, mapIdToInputFromBgId);
			if (!ctx.isTransactionActive())
				_logger.warn(lOGGERMARKER, "after addVersions: transaction inactive!!!!!");
			if (_logger.isDebugEnabled()) {
				for (Map.Entry<String, IRequestAddVersion> entry1 : mapIdToInputFromBgId.entrySet()) {
					IRequestAddVersion rav = entry1.getValue();
					String fromobjid = rav.getCopyFromId();
					String toobjid = rav.getNewVersionId();
					char type = rav.getReason();
					char reason = rav.getType();
					_logger.debug("duplicated pid: " + fromobjid + " => " + toobjid + ", type: " + reason + ", reason: " + type);
					Map<?, ?> mp = rav.getVersionIntents();
					for (Map.Entry<?, ?> entry2 : mp.entrySet()) {
						_logger.debug("                " + entry2.getKey() + " - " + entry2.getValue());
					}
				}
			}

			// Post-processing runs here only when NLV_CALL_POSTPROCESS is absent from the
			// environment; its presence with any value skips this block.
			boolean bWebServicePostProcess  = (System.getenv("NLV_CALL_POSTPROCESS") != null);
			if (!bWebServicePostProcess) {
				// Only requests whose source id is not a cid:, branch: or Branch: id are passed to
				// completion; branch-keyed requests are left out of post-processing.
				ArrayList<String> cids = new ArrayList<>();
				for (Map.Entry<String, IRequestAddVersion> entry1 : mapIdToInputFromBgId.entrySet()) {
					IRequestAddVersion rav = entry1.getValue();

					String fromobjid = rav.getCopyFromId();
					boolean bFoundBranchInfo = fromobjid.startsWith("cid:")  || fromobjid.startsWith("branch:")  || fromobjid.startsWith("Branch:") ;
					if (bFoundBranchInfo)
						continue;

					String toobjid = rav.getNewVersionId();
					cids.add(toobjid);
				}
				LifecycleExtensionServices lifecycleExtensionServices = LifecycleExtensionServices.getInstance();
				CompletionObject co = new CompletionObject();
				co.setOrigin("Web");
				// The completion table is keyed by new version id, which the next loop uses to
				// attach sources.
				Hashtable<String, CompletionData> wec = lifecycleExtensionServices.packPostWebcoreCompletionTable(cids, co);

				// Same filter as above. Each completion entry gets its request key as object
				// source, so post-processing can tie every copy to its origin.
				for (Map.Entry<String, IRequestAddVersion> entry1 : mapIdToInputFromBgId.entrySet()) {
					IRequestAddVersion rav = entry1.getValue();

					String fromobjid = rav.getCopyFromId();
					boolean bFoundBranchInfo = fromobjid.startsWith("cid:")  || fromobjid.startsWith("branch:")  || fromobjid.startsWith("Branch:") ;
					if (bFoundBranchInfo)
						continue;

					String pid = entry1.getKey();
					String toobjid = rav.getNewVersionId();
					CompletionData cd = wec.get(toobjid);
					ArrayList<String> lpid = new ArrayList<String>();
					lpid.add(pid);
					cd.setObjectSource(lpid);
				}
				_logger.info(lOGGERMARKER, "NewBranch, calling postprocessing" );
				// callPostprocessing returns JSON text. A missing "result" or a "failure" value is
				// only logged, and the overall status stays "success".
				StringBuilder out = lifecycleExtensionServices.callPostprocessing(ctx, "NewBranch", true, co);
				JsonReader ppjsonReader = Json.createReader(new StringReader(out.toString()));
				JsonObject ppResults = ppjsonReader.readObject();
				if (!ppResults.containsKey("result")) {
					_logger.warn(lOGGERMARKER, "NewBranch - handleCompletionPostProcessing error : " + ppResults.toString());
				} else {
					if ("failure".equals(ppResults.getString("result")))
						_logger.warn(lOGGERMARKER, "NewBranch - handleCompletionPostProcessing failed : " + ppResults.toString());
					}
			}

			// get info about outputs
			String status = "success";
			// The report array stays empty on success; only createResultFromException fills a
			// report.
			JsonArrayBuilder report = Json.createArrayBuilder();
			JsonArrayBuilder b_result = getResults(ctx, mapIdToInputFromBgId, mapBgIdToBranch);

			results.add("status", status);
			results.add("results", b_result);
			results.add("report", report);

		} catch (Exception e) {
			// Any exception, including one from post-processing or getResults, is turned into a
			// failure object with a localized prefix instead of propagating.
			_logger.error("executeBasicNewBranch failed because of:");

			String msg = NLSHelper.getNLSStringS("newBranch.failed", ctx);
			JsonObject jresult = createResultFromException(e, msg);

			_logger.error("executeBasicNewBranch returning : " + jresult.toString());
			return jresult;
		}

		JsonObject built = results.build();
		if (_logger.isDebugEnabled()) {
			_logger.debug(lOGGERMARKER, built.toString());
		}
		_logger.exit();
		return built;
	}


	/**
	 * Variant where each input object carries its own operation ("branch" or "duplicate"),
	 * relations to copy, excluded relations, a filterSpec/rootid pair and a title, instead of one
	 * intent and label for all. No version prefix is set.
	 */
	public JsonObject executeAdvancedNewBranch(
			matrix.db.Context ctx,
			List<JsonObject> objectsToProcess,
			boolean skipInitialization,
			Set<String> reusedIds) {
		_logger.entry("executeAdvancedNewBranch");
		if (_logger.isDebugEnabled()) {
			for (JsonObject jo : objectsToProcess)
				_logger.debug(lOGGERMARKER, jo.toString());
			for (String ru : reusedIds) {
				_logger.debug(lOGGERMARKER, "marked as reused {}", ru);
			}
		}

		JsonObjectBuilder results = Json.createObjectBuilder();

		try {

			if (!ctx.isTransactionActive())
				_logger.warn(lOGGERMARKER, "executeAdvancedNewBranch: transaction inactive at begining!!!!!");

			//filter out reused objects
			List<String> papersToProcess = new ArrayList<>();
			for (JsonObject jo : objectsToProcess) {
				// Unlike the basic path, physicalid is required here and objectId is not
				// consulted; getString fails if the key is missing.
				String pid = jo.getString("physicalid");
				if (reusedIds.contains(pid)) {
					continue;
				} 
				// Objects with an operation other than "branch" or "duplicate" are skipped.
				// Objects without an operation key are kept.
				if (jo.containsKey("operation")) {
					String operation = jo.getString("operation");
					if (!operation.equals("branch") && !operation.equals("duplicate")) {
						continue;
					}
				} 
				papersToProcess.add(pid);
			}

			//map paper business graph id to existing branch physical id
			Map<String, BusinessObjectWithSelect> loadedBozs = LifecycleServices.getSelectBusObjectData(ctx, papersToProcess, getObjectSelects(), "physicalid");
			// Same cid:-to-branch-key mapping as in executeBasicNewBranch.
			Map<String, String> mapBgIdToBranch = new HashMap<>();
			for (String pid : papersToProcess) {
				String bg = pid;
				if(bg.startsWith("cid:")) {
					BusinessObjectWithSelect bwo = loadedBozs.get(pid);
					String obid = bwo.getSelectData("branch.uuid");
					if(obid.startsWith("branch:"))
						bg = obid;
					else
						bg = "branch:"+obid;
				}
				mapBgIdToBranch.put(pid, bg);
			}

			//create mappings for inputs
			Map<String, Set<String>> mapBgIdToRels = new HashMap<>();
			Map<String, Set<String>> mapBgIdToExcludedRels = new HashMap<>();
			Map<String, String> mapBgIdToRootBgid = new HashMap<>();
			Map<String, String> mapBgIdToOperation = new HashMap<>();
			Map<String, Attribute> mapBgIdToTitle = new HashMap<>();

			// First pass, including reused objects: each filterSpec is stored under its object's
			// branch key, so the second pass can resolve rootid references. Each object here must
			// have been mapped, otherwise objkey is null.
			for (JsonObject jo : objectsToProcess) {
				if (!jo.containsKey("filterSpec")) {
					continue;
				}
				String pid = jo.getString("physicalid");
				String objkey = mapBgIdToBranch.get(pid);
				String branchname = jo.getString("filterSpec");
				mapBgIdToRootBgid.put(objkey, branchname);
			}


			// Second pass builds the per-key inputs. Reused ids are skipped after their key is
			// read.
			for (JsonObject jo : objectsToProcess) {
				String pid = jo.getString("physicalid");
				String objkey = mapBgIdToBranch.get(pid);
				if (reusedIds.contains(pid))
					continue;

				// Operation and relations are recorded only when an operation key exists.
				// Relations keep just each entry's physicalid.
				if (jo.containsKey("operation")) {
					String operation = jo.getString("operation");
					if (!operation.equals("branch") && !operation.equals("duplicate"))
						continue;
					if (operation.equals("branch"))
						mapBgIdToOperation.put(objkey, "branch");
					if (operation.equals("duplicate"))
						mapBgIdToOperation.put(objkey, "duplicate");

					if (jo.containsKey("relations")) {
						// relations
						JsonArray relations = jo.getJsonArray("relations");
						Set<String> granularites = new HashSet<>();
						for (int i=0; i<relations.size(); i++) {
							JsonObject mo = relations.getJsonObject(i);
							String pid1 = mo.getString("physicalid");
							granularites.add(pid1);
						}
						mapBgIdToRels.put(objkey, granularites);
					}
				} 

				// excludedRels is read as an array of plain strings, independent of the operation.
				if (jo.containsKey("excludedRels")) {
					// excluded relations
					JsonArray granularites = jo.getJsonArray("excludedRels");
					Set<String> rels = new HashSet<>();
					for (int i=0; i<granularites.size(); i++) {
						rels.add(granularites.getString(i));
					}
					mapBgIdToExcludedRels.put(objkey, rels);
				} 

				// rootid is looked up directly among branch keys, so a root given by a cid: id is
				// not found. When the root has a non-empty filterSpec, it replaces the object's
				// own. Example: root "r1" with filterSpec "B2" and child rootid "r1" gives the
				// child "B2".
				if (jo.containsKey("rootid")) {
					// rootid
					String rootid = jo.getString("rootid");

					String mapRootid = mapBgIdToRootBgid.get(rootid);
					if (mapRootid != null && !mapRootid.isEmpty())
						mapBgIdToRootBgid.put(objkey, mapRootid);
				} 

				// The title goes to PLMEntity.V_Name for branches and to Title for duplicates.
				if (jo.containsKey("title")) {
					// title
					String title = jo.getString("title");
					String attrName = "PLMEntity.V_Name";
					String operation = jo.getString("operation", "");
					if (operation.equals("duplicate")) {
						attrName = "Title";
					}
					Attribute a = new Attribute(new AttributeType(attrName), title);
					mapBgIdToTitle.put(objkey, a);
				}
			}

			//call addversions
			IVersioningServices vs = VersioningFactory.getVersioningServices();
			Map<String, IRequestAddVersion> mapIdToInput1FromBgId = 
				computeAdvancedAddVersionsRequest(
					vs,
					mapBgIdToBranch.values(),
					mapBgIdToRels,
					mapBgIdToExcludedRels,
					mapBgIdToRootBgid,
					mapBgIdToOperation,
					mapBgIdToTitle);

			if (_logger.isDebugEnabled()) {
				_logger.debug("before add versions");
				for (Map.Entry<String, IRequestAddVersion> entry1 : mapIdToInput1FromBgId.entrySet()) {
					_logger.debug("pid: " + entry1.getKey());
					IRequestAddVersion rav = entry1.getValue();
					Map<?, ?> mp = rav.getVersionIntents();
					for (Map.Entry<?, ?> entry2 : mp.entrySet()) {
						_logger.debug("            " + entry2.getKey() + " - " + entry2.getValue());
					}
				}
			}
			if (!ctx.isTransactionActive())
				_logger.warn(lOGGERMARKER, "before addVersions: transaction inactive!!!!!");
			// A null prefix means no version label is imposed in this mode.
			ENOVersioningOptions myOptions = new ENOVersioningOptions()
					.setPrefix(null)
					.setAuthoringOptionValue(ENOVersioningOptions.ENOVersioningAuthoringOption.WITH_INITIALIZATION_BL, !skipInitialization) // add authoring initialization BL
					.setAuthoringOptionValue(ENOVersioningOptions.ENOVersioningAuthoringOption.WITH_FILE_COPY, true) // copy the files from the source
			;

			vs.addVersions(ctx, myOptions, mapIdToInput1FromBgId);
			if (!ctx.isTransactionActive())
				_logger.warn(lOGGERMARKER, "after addVersions: transaction inactive!!!!!");

			if (_logger.isDebugEnabled()) {
				for (Map.Entry<String, IRequestAddVersion> entry1 : mapIdToInput1FromBgId.entrySet()) {
					IRequestAddVersion rav = entry1.getValue();
					String fromobjid = rav.getCopyFromId();
					String toobjid = rav.getNewVersionId();
					char type = rav.getReason();
					char reason = rav.getType();
					_logger.debug("duplicated pid: " + fromobjid + " => " + toobjid + ", type: " + reason + ", reason: " + type);
					Map<?, ?> mp = rav.getVersionIntents();
					for (Map.Entry<?, ?> entry2 : mp.entrySet()) {
						_logger.debug("                " + entry2.getKey() + " - " + entry2.getValue());
					}
				}
			}

			boolean bWebServicePostProcess  = (System.getenv("NLV_CALL_POSTPROCESS") != null);
			if (!bWebServicePostProcess) {
				ArrayList<String> cids = new ArrayList<>();
				for (Map.Entry<String, IRequestAddVersion> entry1 : mapIdToInput1FromBgId.entrySet()) {
					IRequestAddVersion rav = entry1.getValue();

					String fromobjid = rav.getCopyFromId();
					boolean bFoundBranchInfo = fromobjid.startsWith("cid:")  || fromobjid.startsWith("branch:")  || fromobjid.startsWith("Branch:") ;
					if (bFoundBranchInfo)
						continue;

					String toobjid = rav.getNewVersionId();
					cids.add(toobjid);
				}
				LifecycleExtensionServices lifecycleExtensionServices = LifecycleExtensionServices.getInstance();
				CompletionObject co = new CompletionObject();
				co.setOrigin("Web");
				Hashtable<String, CompletionData> wec = lifecycleExtensionServices.packPostWebcoreCompletionTable(cids, co);

				for (Map.Entry<String, IRequestAddVersion> entry1 : mapIdToInput1FromBgId.entrySet()) {
					IRequestAddVersion rav = entry1.getValue();

					String fromobjid = rav.getCopyFromId();
					boolean bFoundBranchInfo = fromobjid.startsWith("cid:")  || fromobjid.startsWith("branch:")  || fromobjid.startsWith("Branch:") ;
					if (bFoundBranchInfo)
						continue;

					String pid = entry1.getKey();
					String toobjid = rav.getNewVersionId();
					CompletionData cd = wec.get(toobjid);
					ArrayList<String> lpid = new ArrayList<String>();
					lpid.add(pid);
					cd.setObjectSource(lpid);
				}
				_logger.info(lOGGERMARKER, "NewBranch, calling postprocessing" );
				StringBuilder out = lifecycleExtensionServices.callPostprocessing(ctx, "NewBranch", true, co);
				JsonReader ppjsonReader = Json.createReader(new StringReader(out.toString()));
				JsonObject ppResults = ppjsonReader.readObject();
				if (!ppResults.containsKey("result")) {
					_logger.warn(lOGGERMARKER, "NewBranch - handleCompletionPostProcessing error : " + ppResults.toString());
				} else {
					if ("failure".equals(ppResults.getString("result")))
						_logger.warn(lOGGERMARKER, "NewBranch - handleCompletionPostProcessing failed : " + ppResults.toString());
					}
			}

			// get info about outputs
			String status = "success";
			JsonArrayBuilder report = Json.createArrayBuilder();
			JsonArrayBuilder bresult = getResults(ctx, mapIdToInput1FromBgId, mapBgIdToBranch);

			results.add("status", status);
			results.add("results", bresult);
			results.add("report", report);

		} catch (Exception e) {
			_logger.error("executeAdvancedNewBranch failed because of:");

			String msg = NLSHelper.getNLSStringS("newBranch.failed", ctx);
			JsonObject jresult = createResultFromException(e, msg);

			_logger.error("executeAdvancedNewBranch returning : " + jresult.toString());
			return jresult;
		}

		JsonObject built = results.build();
		if (_logger.isDebugEnabled()) {
			_logger.debug(lOGGERMARKER, built.toString());
		}
		_logger.exit();
		return built;
	}

	/**
	 * Resolves the intent, then delegates to getInput_ExecuteNewBranch. With no intent given, the
	 * service lists the authorized semantics per key, and S, F, D are intersected with every list.
	 * A single survivor picks STUDY, FIX or DERIVATIVE. Example: authorized {S,F} and {F} give
	 * [F], so FIX. Otherwise the intent becomes "", and getBoInput_ExecuteNewBranch then throws
	 * for the first key.
	 */
	private Map<String, IRequestAddVersion> computeBasicAddVersionsRequest(
			matrix.db.Context ctx,
			IVersioningServices vs, 
			String intent,
			Collection<String> bgids, 
			Map<String, String> mapBgIdToNewName, 
			Map<String, String> mapBgIdToNewRevision, 
			Map<String, AttributeList> mapBgIdToExtraAttrList
			) 
					throws Exception {

		Map<String, IRequestAddVersion> mapIdToInput1FromBgId;

		String advanced_intent = intent;

		// no intent given: use the only branch semantic authorized for all objects
		if (advanced_intent == null || advanced_intent.isEmpty()) {
			// Each key starts with an empty list, which getAuthorizedSemanticVersionIntent fills
			// in place.
			Map<String, List<String>> semanticMap = new HashMap<>();
			for (String bgid : bgids) {
				List<String> semantic_rev = new ArrayList<String>();
				semanticMap.put(bgid, semantic_rev);
			}
			_logger.info(lOGGERMARKER, "IVersioningServices.getAuthorizedSemanticVersionIntent");
			vs.getAuthorizedSemanticVersionIntent(ctx, semanticMap);
			_logger.debug(lOGGERMARKER, "IVersioningServices.getAuthorizedSemanticVersionIntent output: {}", semanticMap);
			List<String> ll = _possibleBranchSemantics();
			// Narrows ll to the codes present in every object's list, keeping the S, F, D order.
			// With no keys, ll stays at three entries and no default is chosen.
			for (List<String> semantic_rev : semanticMap.values()) {
				List<String> ll2 = new StringList();
				for (String oneIntent : ll) {
					if (semantic_rev.contains(oneIntent))
						ll2.add(oneIntent);
				}
				ll = ll2;
			}
			if (ll.size() == 1 && ll.contains("S")) {
				advanced_intent = "STUDY";
			} else
				if (ll.size() == 1 && ll.contains("F")) {
					advanced_intent = "FIX";
				} else
					if (ll.size() == 1 && ll.contains("D")) {
						advanced_intent = "DERIVATIVE";
					} else if (ll.size() == 1 && ll.contains("SP")) {
						advanced_intent = "SPLIT";
					} else {
						_logger.warn(lOGGERMARKER, "computeBasicAddVersionsRequest: intent in input is not set and failed to determine default intent " + ll.toString());
						advanced_intent = "";
					}
		}

		// Null maps are replaced by empty ones so later lookups need no null checks.
		if (mapBgIdToNewName == null)
			mapBgIdToNewName = new HashMap<>();
		if (mapBgIdToNewRevision == null)
			mapBgIdToNewRevision = new HashMap<>();
		if (mapBgIdToExtraAttrList == null)
			mapBgIdToExtraAttrList = new HashMap<>();

		mapIdToInput1FromBgId = 
				getInput_ExecuteNewBranch(ctx,
					bgids, 
					advanced_intent, 
					mapBgIdToNewName, 
					mapBgIdToNewRevision, 
					mapBgIdToExtraAttrList);

		return mapIdToInput1FromBgId;
	}

	/**
	 * Builds one request per distinct branch key from the per-object maps. Keys missing from a map
	 * fall back to empty relation sets and an empty root filter.
	 */
	private Map<String, IRequestAddVersion> computeAdvancedAddVersionsRequest(IVersioningServices vs,
			Collection<String> bgids, Map<String, Set<String>> mapBgIdToRels,
			Map<String, Set<String>> mapBgIdToExcludedRels, Map<String, String> mapBgIdBranchName,
			Map<String, String> mapBgIdToOperation, Map<String, Attribute> mapBgIdToNameAttribute)
					throws Exception, MatrixException, ENOVersioningException {
		Map<String, IRequestAddVersion> mapIdToInput1FromBgId = new HashMap<>();

		// Relation types passed together with each object's relation ids, naming which kinds of
		// relations are carried to the new version.
		Set<String> setRelTypesToDuplicate = new HashSet<>();
		setRelTypesToDuplicate.add("VPMInstance");
		setRelTypesToDuplicate.add("VPMRepInstance");
		setRelTypesToDuplicate.add("SpecificationDocument");

		// values() can repeat a key, so the first occurrence wins and later ones are skipped.
		List<String> callDetected = new ArrayList<String>();
		for (String bgid : bgids) {
			if (callDetected.contains(bgid))
				continue;
			callDetected.add(bgid);
			
			// "branch" roots the key with PSTUDY. "duplicate" adds a null-keyed DUPLICATE root
			// plus a SPINOFF root on the key. Any other value leaves the roots map empty.
			String operation = mapBgIdToOperation.get(bgid);
			Map<String, List<String>> mapRoots = new HashMap<>();
			if (operation == "branch") {
				mapRoots.put(bgid, ENOVersioningSemanticRelationType.PSTUDY);

			} else if (operation == "duplicate") {
				mapRoots.put(null, ENOVersioningSemanticRelationType.DUPLICATE);
				mapRoots.put(bgid, ENOVersioningSemanticRelationType.SPINOFF);
			}
			matrix.db.Context ctx = null;
			IRequestAddVersion rav = vs.newRequestAddVersion(ctx, mapRoots);

			Set<String> granularitesToDuplicate = new HashSet<>();
			Set<String> excludedRelationshipToDuplicate = new HashSet<>();
			String rootBgid = "";

			if (mapBgIdToRels != null && mapBgIdToRels.containsKey(bgid))
				granularitesToDuplicate = mapBgIdToRels.get(bgid);
			if (mapBgIdToExcludedRels != null && mapBgIdToExcludedRels.containsKey(bgid))
				excludedRelationshipToDuplicate = mapBgIdToExcludedRels.get(bgid);
			if (mapBgIdBranchName != null && mapBgIdBranchName.containsKey(bgid))
				rootBgid = mapBgIdBranchName.get(bgid);

			rav.setRelsToDuplicate(granularitesToDuplicate, setRelTypesToDuplicate);
			rav.setExcludedRels(excludedRelationshipToDuplicate);

			// Only the third argument is filled, with the resolved filterSpec, or "" when none.
			rav.setBranchInfo("", "", rootBgid);

			// Only the single title attribute recorded per key is added to the request.
			if(mapBgIdToNameAttribute!=null && mapBgIdToNameAttribute.containsKey(bgid)) {
				Attribute a = mapBgIdToNameAttribute.get(bgid);
				rav.putAttributeValue(a.getName(), a.getType(), a.getValue());
			}
			mapIdToInput1FromBgId.put(bgid, rav);
		} // bgids

		return mapIdToInput1FromBgId;
	}

	/**
	 * Selects used to load the input objects. Here only branch.uuid is read, to build branch keys
	 * for cid: ids.
	 */
	private StringList getObjectSelects() {
		StringList objectSelects = new StringList();
		objectSelects.add("physicalid");
		objectSelects.add("type");
		objectSelects.add("name");
		objectSelects.add("revision");
		objectSelects.add("attribute[PLMEntity.V_Name]");
		objectSelects.add("Title");
		objectSelects.add("contenturl");
		objectSelects.add("branch");
		objectSelects.add("branch.uuid");

		return objectSelects;
	}

	/**
	 * Creates one request per distinct key, passing its optional label, code and extra attributes.
	 * Later duplicates of a key are skipped, so the first occurrence decides.
	 */
	private Map<String, IRequestAddVersion> getInput_ExecuteNewBranch(Context ctx, Collection<String> mitOids,
			String nbIntent, Map<String, String> mapBgIdToNewName, Map<String, String> mapBgIdToNewRevision,
			Map<String, AttributeList> mapBgIdToExtraAttrList) throws MatrixException, ENOVersioningException {
		Map<String, IRequestAddVersion> mapBgIdToIn1 = new HashMap<>();

		List<String> callDetected = new ArrayList<String>();
		for (String bgid : mitOids) {
			if (callDetected.contains(bgid))
				continue;
			callDetected.add(bgid);

			String label = null;
			if (mapBgIdToNewName != null && mapBgIdToNewName.containsKey(bgid))
				label = mapBgIdToNewName.get(bgid);
			String code = null;
			if (mapBgIdToNewRevision != null && mapBgIdToNewRevision.containsKey(bgid))
				code = mapBgIdToNewRevision.get(bgid);
			AttributeList extraAttrList = null;
			if (mapBgIdToExtraAttrList != null && mapBgIdToExtraAttrList.containsKey(bgid))
				extraAttrList = mapBgIdToExtraAttrList.get(bgid);

			IRequestAddVersion in1 = getBoInput_ExecuteNewBranch(ctx, bgid, nbIntent, label, code, extraAttrList);
			mapBgIdToIn1.put(bgid, in1);
		} // bgids
		return mapBgIdToIn1;
	}

	/**
	 * Maps the intent, short or long and case-insensitive, to a semantic root on bgid. Example:
	 * "f" or "FIX" gives FIX. A null or unrecognized intent, including "", throws MatrixException.
	 * Empty label or code strings leave the request's defaults.
	 */
	private IRequestAddVersion getBoInput_ExecuteNewBranch(matrix.db.Context ctx, String bgid, String intent,
			String label, String code, AttributeList extraAttrList) throws MatrixException, ENOVersioningException {
		IVersioningServices vs = VersioningFactory.getVersioningServices();
		Map<String, List<String>> roots = new HashMap<>();

		if (intent == null) {
			_logger.warn(lOGGERMARKER, "invalid null " + "intent" + " in input of getBoInput_NewBranch");
			throw new MatrixException("invalid " + "intent" + " (null value)");
		} else if (intent.equalsIgnoreCase("S") || intent.equalsIgnoreCase("STUDY")) {
			roots.put(bgid, ENOVersioningSemanticRelationType.STUDY);
		} else if (intent.equalsIgnoreCase("D") || intent.equalsIgnoreCase("DERIVATIVE")) {
			roots.put(bgid, ENOVersioningSemanticRelationType.DERIVATIVE);
		} else if (intent.equalsIgnoreCase("F") || intent.equalsIgnoreCase("FIX")) {
			roots.put(bgid, ENOVersioningSemanticRelationType.FIX);
		} else if (intent.equalsIgnoreCase("SP") || intent.equalsIgnoreCase("SPLIT")) {
			roots.put(bgid, ENOVersioningSemanticRelationType.SPLIT);
		} else {
			// unknown "intent" parameter
			_logger.warn(lOGGERMARKER, "invalid " + "intent" + " (" + intent + ") in input of getBoInput_NewBranch");
			throw new MatrixException("invalid " + "intent" + ": " + intent);
		}

		IRequestAddVersion in1 = vs.newRequestAddVersion(null, roots);
		if (!(label == null || label.length() == 0)) {
			_logger.info(lOGGERMARKER, "setNewVersionLabel: {}", label);
			in1.setNewVersionLabel(label);
		}
		if (!(code == null || code.length() == 0)) {
			_logger.info(lOGGERMARKER, "setNewVersionCode: {}", code);
			in1.setNewVersionCode(code);
		}
		// Each extra attribute is copied into the request with its name, type and value.
		if (extraAttrList != null) {
			for (Iterator<?> i = extraAttrList.iterator(); i.hasNext();) {
				Attribute a = (Attribute) i.next();
				in1.putAttributeValue(a.getName(), a.getType(), a.getValue());
			}
		}

		return in1;
	}

	/**
	 * Derives the id of each created object from its request type, then loads all of them and
	 * builds one JSON entry per id. 'B' uses the new version id as is. 'M' yields "branch:<name>",
	 * which is combined with the first 36 characters of the input id. Requests of any other type
	 * contribute no entry.
	 */
	private JsonArrayBuilder getResults(Context ctx, Map<String, IRequestAddVersion> map, Map<String, String> mapBgIds)
			throws Exception {
		JsonArrayBuilder results = Json.createArrayBuilder();

		//get ids of created Documents
		ArrayList<String> docids = new ArrayList<String>();
		// new id -> original business graph id
		HashMap<String, String> mid = new HashMap<String, String>();
		// new branch id -> branch name
		HashMap<String, String> docidToVersionInfo = new HashMap<String, String>();

		for (Map.Entry<String, String> entry : mapBgIds.entrySet()) {
			String orgParentBgid = entry.getKey();
			String branchBgid = entry.getValue();

			// Input ids whose branch key has no request are skipped.
			if (!map.containsKey(branchBgid))
				continue;

			IRequestAddVersion rav = map.get(branchBgid);
			if (rav.getType() == 'B') { // BRANCH
				String newObid = rav.getNewVersionId();
				docids.add(newObid);
				mid.put(newObid, orgParentBgid);
			}

			if (rav.getType() == 'M') {
				String newObid = rav.getNewVersionId();
				String versionName = newObid.substring("branch:".length());

				// When the input id already contains "/branch:", the name is appended directly.
				// Example: "<first 36 chars>/branch:old" with new id "branch:v2" gives "<first 36
				// chars>/branch:v2".
				if (orgParentBgid.contains("/branch:")) {
					String paperOid = orgParentBgid.substring(0, 36);
					docids.add(paperOid+"/branch:"+versionName);
					mid.put(paperOid+"/branch:"+versionName, orgParentBgid);
				} else {
					String docVersionId = "";
					// Otherwise the branch name is read through MQL; it is cached per new id, so
					// each branch is printed only once.
					if (docidToVersionInfo.containsKey(newObid))
						docVersionId = docidToVersionInfo.get(newObid);
					else {
						docVersionId = MqlUtil.mqlCommand(ctx, true,
								"print branch branch:" + versionName + " select name dump |", true);
						docidToVersionInfo.put(newObid, docVersionId);
					}

					String paperOid = orgParentBgid.substring(0, 36);
					docids.add(paperOid + "/" + docVersionId);
					mid.put(paperOid + "/" + docVersionId, orgParentBgid);
				}
			}

		}

		// Selects for the created objects. logicalid and V_DerivedFrom are reported only when no
		// contenturl exists.
		StringList newClassTypes = new StringList();
		newClassTypes.add("type");
		newClassTypes.add("name");
		newClassTypes.add("physicalid");
		newClassTypes.add("logicalid");
		newClassTypes.add("attribute[PLMReference.V_DerivedFrom]");
		newClassTypes.add("contenturl");
		newClassTypes.add("branch");
		Map<String, BusinessObjectWithSelect> loadedDocs = LifecycleServices.getSelectBusObjectData(ctx, docids,  newClassTypes, "physicalid");

		// contenturl and branch are added only when non-empty. derivedfromphysicalid is always the
		// caller's original input id, not the branch key.
		for (String vervid : docids) {
			String oldid = mid.get(vervid);

			BusinessObjectWithSelect bozData = loadedDocs.get(vervid);
			String objType = bozData.getSelectData("type");
			String objName = bozData.getSelectData("name");
			String contentUrl = bozData.getSelectData("contenturl");
			String branch = bozData.getSelectData("branch");
			String logicalid = bozData.getSelectData("logicalid");
			String derivedfrom = bozData.getSelectData("attribute[PLMReference.V_DerivedFrom]");


			JsonObjectBuilder resultTab = Json.createObjectBuilder();
			resultTab.add("type", objType);
			resultTab.add("name", objName);
			resultTab.add("physicalid", vervid);
			if (!contentUrl.isEmpty())
				resultTab.add("contenturl", contentUrl);
			if (!branch.isEmpty())
				resultTab.add("branch", branch);
			if (contentUrl.isEmpty())
				resultTab.add("logicalid", logicalid);
			if (contentUrl.isEmpty())
				resultTab.add("attribute[PLMReference.V_DerivedFrom]", derivedfrom);
			resultTab.add("derivedfromphysicalid", oldid);
			results.add(resultTab);
		}
		return results;
	}

	/**
	 * Builds the failure answer, with an empty results array and one error in report. The message
	 * is getMessage(), or toString() when that is null. If the exception or its direct cause is a
	 * MatrixException with messages, the first message's text replaces it; an error code above 0
	 * also fills description as "Severity: s ErrorCode: c". A non-empty prefix P turns message m
	 * into "P: m".
	 */
	public static JsonObject createResultFromException(Exception e, String prefixErrorMsg) {

		String errMsg = e.getMessage();
		if (errMsg == null)
			errMsg = e.toString();

		String description = "";

		if (e instanceof MatrixException || e.getCause() instanceof MatrixException) {
			String str = null;
			MatrixException me = null;

			if (e instanceof MatrixException) {
				me = (MatrixException) e;
			} else {
				me = (MatrixException) e.getCause();
			}

			Vector<?> errorMessages = me.getMessages();

			if (errorMessages.size() > 0) {

				ErrorMessage emsg = (ErrorMessage) errorMessages.get(0);
				errMsg = emsg.getMessage();

				if (emsg.getErrorCode() > 0) {
					str = "Severity: " + emsg.getSeverity();
					description = str + " ErrorCode: " + emsg.getErrorCode();
				}

			}
		}

		if (prefixErrorMsg != null && !prefixErrorMsg.isEmpty()) {
			errMsg = prefixErrorMsg + ": " + errMsg;
		}

		JsonObjectBuilder err = Json.createObjectBuilder();
		JsonArrayBuilder jerrs = Json.createArrayBuilder();
		err.add("error", errMsg);
		err.add("description", description);
		jerrs.add(err);

		JsonObjectBuilder results = Json.createObjectBuilder();
		results.add("status", "failure");
		results.add("results", Json.createArrayBuilder().build());
		results.add("report", jerrs);

		return results.build();
	}
}
