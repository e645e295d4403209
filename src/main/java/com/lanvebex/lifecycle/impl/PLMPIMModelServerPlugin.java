/*
 * Before a lifecycle command runs, this plugin adds related elements to the command's completion
 * table for interference simulation and interference metric objects, and marks some of those
 * objects as invalid for the command. Preprocess first fills in missing object types with one
 * batch query. It then keeps only packaged types that are SIMITF or METRIC, or a kind of them
 * according to the KWE dictionary. Next it dispatches by command, either to complete, which pulls
 * related elements from the PLMPIM navigation service, or to forbid. Every addition goes into a
 * copy of the table that is merged back after the loop, and the number of forbidden objects
 * decides the JSON result string.
 */
package com.lanvebex.lifecycle.impl;

import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.lifecycle.itf.CompletionData;
import com.lanvebex.lifecycle.itf.CompletionObject;
import com.lanvebex.lifecycle.itf.ENOLifecycleExtensionItf;
import com.lanvebex.plmpim.nav.factory.PLMPIMModelNavFactory;
import com.lanvebex.plmpim.nav.interfaces.IPLMPIMModelNavOnServer;
import com.lanvebex.plmpim.nav.interfaces.IPLMPIMModelNavOnServer.TYPES;

import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class PLMPIMModelServerPlugin implements ENOLifecycleExtensionItf {

	/**
	 * Object Origin String for completion
	 */
	private static final String OBJECT_ORIGIN_COMPLETION = "Completion";

	/**
	 * Logger for the class
	 */
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(PLMPIMModelServerPlugin.class);

	/**
	 * Always success case in Postprocess
	 */
	@Override
	public String Postprocess(Context context, String command, boolean flag, CompletionObject completionObject) {
		// Accepts every command result as is and leaves the completion object untouched.
		return "{\"result\": \"success\"}";
	}

	/**
	 * Preprocess declares completion data for the objects given as input
	 */
	@Override
	public String Preprocess(Context context, String command, boolean flag, CompletionObject completionObject) {

		LOGGER.debug("!!!!!!!!!!!--------Starting preprocess by PLMPIMModelServerPlugin | Command : {}---------!!!!!!!!!",
				command);

		// A null table is replaced by an empty one, so the loops below simply do nothing and the
		// method reports success.
		Hashtable<String, CompletionData> completionTable = (completionObject.getCompletionTable() != null)
				? completionObject.getCompletionTable()
				: new Hashtable<>();

		printDebug(context, command, completionTable, true, true);

		try {
			IKweDictionary kweDictionary = null;
			// The copy takes every addition and replacement, because putting entries into a
			// Hashtable while iterating its entrySet would make the fail-fast iterator throw
			// ConcurrentModificationException. The copy is shallow, so a type set on a
			// CompletionData below is seen through both tables.
			final Hashtable<String, CompletionData> delta = new Hashtable<>(completionTable);

			// Each set starts with the two base types, and types proven valid in this call are
			// cached here so that later entries of the same type skip the MQL and dictionary
			// checks.
			final Set<String> allHandledTypes = new HashSet<>();
			allHandledTypes.add(IPLMPIMModelNavOnServer.TYPES.SIMITF.toString());
			allHandledTypes.add(IPLMPIMModelNavOnServer.TYPES.METRIC.toString());

			final Set<String> handledSimitfTypes = new HashSet<>();
			handledSimitfTypes.add(IPLMPIMModelNavOnServer.TYPES.SIMITF.toString());

			final Set<String> handledMetricTypes = new HashSet<>();
			handledMetricTypes.add(IPLMPIMModelNavOnServer.TYPES.METRIC.toString());

			// Maps a physicalid to its type; it is keyed by physicalid, so a blank-type entry is
			// resolved only when its table key is that physicalid.
			Hashtable<String, String> cacheSetD = new Hashtable<>();
			StringList lookupList = new StringList();

			for (Entry<String, CompletionData> entry : completionTable.entrySet()) {
				String oid = entry.getKey();
				String type = completionTable.get(oid).getObjectType();
				if (type == null || type.trim().isEmpty()) {
					lookupList.add(oid);
				}
			}

			// One query for all untyped objects instead of one query per object; rows with no
			// physicalid or type are dropped.
			if (lookupList.size() > 0) {
				QueryParams queryParams = QueryParams.getParams().setIds(lookupList)
						.setSelectStatements(StringList.create(new String[] { "physicalid", "type" }));
				try (QueryIterator itr = queryParams.exec(context)) {
					for (Iterator<BusinessObjectWithSelect> iterator = itr.iterator(); iterator.hasNext();) {
						BusinessObjectWithSelect data = iterator.next();
						if (data == null) {
							continue;
						}
						String pid = data.getSelectData("physicalid");
						String type = data.getSelectData("type");
						if (pid == null || pid.isEmpty() || type == null || type.isEmpty()) {
							continue;
						}
						cacheSetD.put(pid, type);
					}
				}
			}

			// Counts of entries for which the completion routine reported FORBIDDEN; they drive
			// the failure/partial message at the end.
			int forbiddensim = 0;
			int forbiddenmet = 0;
			for (Entry<String, CompletionData> entry : completionTable.entrySet()) {
				String oid = entry.getKey();

				CompletionData cpt = completionTable.get(oid);
				String type = cpt.getObjectType();

				// Entries whose type is still unknown after the batch lookup are skipped and left
				// unchanged in the table.
				if (type == null || type.trim().isEmpty()) {
					type = cacheSetD.get(oid);
					if (type == null || type.trim().isEmpty()) {
						continue;
					}
					cpt.setObjectType(type);
				}

				// keep only types that belong to a package
				if (!allHandledTypes.contains(type)) {
					// Types with no package are skipped; a type that passes is cached in
					// allHandledTypes, so the MQL check runs once per type name.
					if (!typeHasPackage(context, type)) {
						continue;
					}
					allHandledTypes.add(type);
				}

				// Subtypes are classified through the KWE dictionary, which is fetched lazily
				// once; a type that is a kind of neither base type, or that the dictionary cannot
				// find, is skipped.
				if (!handledMetricTypes.contains(type) && !handledSimitfTypes.contains(type)) {
					IKweType ti = null;
					if (kweDictionary == null) {
						kweDictionary = KweInterfacesServices.getKweDictionary();
					}
					if (kweDictionary != null) {
						ti = kweDictionary.findType(context, type);
					}
					if (ti == null) {
						continue;
					}

					if (ti.isaKindOf(IPLMPIMModelNavOnServer.TYPES.SIMITF.toString())) {
						handledSimitfTypes.add(type);
					} else if (ti.isaKindOf(IPLMPIMModelNavOnServer.TYPES.METRIC.toString())) {
						handledMetricTypes.add(type);
					} else {
						continue;
					}
				}

				Response.Status resultStatus;

				if (handledSimitfTypes.contains(type)) {
					resultStatus = Response.Status.INTERNAL_SERVER_ERROR;
					try {
						resultStatus = completeSimitf(context, oid, command, delta);
					} catch (Exception e) {
						// Any failure during completion aborts the whole preprocess at once: delta
						// is never merged and the success path is not reached.
						return "{\"result\": \"failure\", \"message\": \"Error in interference simulation completion.\"}";
					}
					// Only FORBIDDEN is counted; OK and error statuses returned by the completion
					// routines leave the counters unchanged.
					if (resultStatus.equals(Response.Status.FORBIDDEN)) {
						forbiddensim++;
					}
				} else if (handledMetricTypes.contains(type)) {
					resultStatus = Response.Status.INTERNAL_SERVER_ERROR;
					try {
						resultStatus = completeMetric(context, oid, command, delta);
					} catch (Exception e) {
						return "{\"result\": \"failure\", \"message\": \"Error in interference metric completion.\"}";
					}
					if (resultStatus.equals(Response.Status.FORBIDDEN)) {
						forbiddenmet++;
					}
				}
			}

			// Merges the completed and forbidden entries back into the caller's table; forbidden
			// entries replace the originals under the same key.
			completionTable.putAll(delta);
			if (Integer.sum(forbiddensim, forbiddenmet) > 0) {
				String status;
				String index;
				// The size is taken after the merge, so added elements count too. Example: two
				// SIMITF objects under "Duplicate" give 2 forbidden of 2 entries, so "failure"; if
				// a Lock had added three elements, the size would be 5 and the result "partial".
				status = Integer.sum(forbiddensim, forbiddenmet) == completionTable.entrySet().size() ? "failure"
						: "partial";

				index = "";

				if (forbiddensim > 0 && forbiddenmet > 0) {
					index = " not supported on " + IPLMPIMModelNavOnServer.TYPES.SIMITF.toString() + " and "
							+ IPLMPIMModelNavOnServer.TYPES.METRIC.toString();
				} else if (forbiddensim > 0 && forbiddenmet == 0) {
					index = " not supported on " + IPLMPIMModelNavOnServer.TYPES.SIMITF.toString();
				} else if (forbiddensim == 0 && forbiddenmet > 0) {
					index = " not supported on " + IPLMPIMModelNavOnServer.TYPES.METRIC.toString();
				}
				// The message is the command name followed by the suffix, for example "Revise not
				// supported on " plus the SIMITF name.
				return "{\"result\": \"" + status + "\", \"message\": \"" + command + index + "\"}";
			}
		} catch (Exception e) {
			// Failures in type lookup, the package check or the dictionary end here and skip the
			// closing debug output.
			return "{\"result\": \"failure\", \"message\": \"Error retrieving completion key types.\"}";
		}

		printDebug(context, command, completionTable, false, true);

		LOGGER.debug("!!!!!!!!!!!--------End preprocess by PLMPIMModelServerPlugin | Command : {} ---------!!!!!!!!!",
				command);

		return "{\"result\": \"success\"}";
	}

	@Override
	public boolean isValidType(Context context, String type) {
		// Returns true for any type; all type filtering happens inside Preprocess.
		return true;
	}

	/**
	 * complete Interface Simulation elements
	 * 
	 * @param context
	 * @param oid
	 * @param command
	 * @param completionTable
	 * @return
	 * @throws Exception
	 */
	private Response.Status completeSimitf(Context context, String oid, String command,
			Hashtable<String, CompletionData> completionTable) throws Exception {
		Response.Status resultStatus = Response.Status.INTERNAL_SERVER_ERROR;

		// An empty id yields INTERNAL_SERVER_ERROR, which the caller does not count as forbidden.
		if (oid.isEmpty()) {
			return resultStatus;
		} else {
			// Each command chooses which related element types the navigation service returns; a
			// command not listed keeps INTERNAL_SERVER_ERROR and adds nothing.
			switch (command) {
				case "Share":
				case "Delete":
					resultStatus = complete(context, oid, IPLMPIMModelNavOnServer.TYPES.SIMITF,
							IPLMPIMModelNavOnServer.TYPES.allInterferenceRefsandReps(), completionTable);
					break;
				case "Transfer":
				case "Change Owner":
					resultStatus = complete(context, oid, IPLMPIMModelNavOnServer.TYPES.SIMITF,
							IPLMPIMModelNavOnServer.TYPES.allInterferenceRefsandRepsandCnx(), completionTable);
					break;
				case "Lock":
					resultStatus = complete(context, oid, IPLMPIMModelNavOnServer.TYPES.SIMITF,
							IPLMPIMModelNavOnServer.TYPES.allSimuDefintion(), completionTable);
					break;
				// Change Status is allowed without adding any element.
				case "Change Status":
					resultStatus = Response.Status.OK;
					break;
				case "Change Control":
				case "Advance Duplicate":
				case "New Revision From":
				case "Duplicate":
				case "Revise":
				case "NewBranch":
					// forbid always returns OK, which is turned into FORBIDDEN here so that
					// Preprocess counts the object.
					resultStatus = forbid(context, oid, command, IPLMPIMModelNavOnServer.TYPES.SIMITF, completionTable);
					if (resultStatus == Response.Status.OK) {
						resultStatus = Response.Status.FORBIDDEN;
					}
					break;
				default:
					break;
			}
		}
		return resultStatus;
	}

	/**
	 * complete Interference Metric elements
	 * 
	 * @param context
	 * @param oid
	 * @param command
	 * @param completionTable
	 * @return
	 * @throws Exception
	 */
	private Response.Status completeMetric(Context context, String oid, String command,
			Hashtable<String, CompletionData> completionTable) throws Exception {
		Response.Status resultStatus = Response.Status.INTERNAL_SERVER_ERROR;

		if (oid.isEmpty()) {
			return resultStatus;
		} else {
			// Metrics add elements only for Lock, Transfer and Change Owner, while Delete, Share
			// and Change Status are allowed as they are.
			switch (command) {
				case "Lock":
					resultStatus = complete(context, oid, IPLMPIMModelNavOnServer.TYPES.METRIC,
							IPLMPIMModelNavOnServer.TYPES.metricAndCnxAggregated(), completionTable);
					break;
				case "Transfer":
				case "Change Owner":
					resultStatus = complete(context, oid, IPLMPIMModelNavOnServer.TYPES.METRIC,
							IPLMPIMModelNavOnServer.TYPES.metricAggregated(), completionTable);
					break;
				case "Delete":
				case "Share":
				case "Change Status":
					resultStatus = Response.Status.OK;
					break;
				case "New Revision From":
				case "Advance Duplicate":
				case "Change Control":
				case "Revise":
				case "Duplicate":
				case "NewBranch":
					resultStatus = forbid(context, oid, command, IPLMPIMModelNavOnServer.TYPES.METRIC, completionTable);
					if (resultStatus == Response.Status.OK) {
						resultStatus = Response.Status.FORBIDDEN;
					}
					break;
				default:
					break;
			}
		}
		return resultStatus;
	}

	/**
	 * Adds the elements related to the given simulation or metric to the
	 * completion table.
	 * 
	 * @param context
	 * @param oid
	 * @param typeSim
	 * @param sond
	 * @param completionTable
	 * @return
	 * @throws Exception
	 */
	private Response.Status complete(
			Context context,
			String oid,
			TYPES typeSim,
			EnumSet<TYPES> sond,
			Hashtable<String, CompletionData> completionTable) throws Exception {
		Response.Status resultStatus = Response.Status.INTERNAL_SERVER_ERROR;
		// The navigation service is looked up on each call, and its returned map goes from a
		// source id to the ids of related elements.
		IPLMPIMModelNavOnServer api = PLMPIMModelNavFactory.getIPLMPIMModelNavOnServer();
		Map<String, ? extends List<String>> values = null;

		// A typeSim other than SIMITF or METRIC leaves values null and so returns
		// UNSUPPORTED_MEDIA_TYPE. Navigation errors are rethrown as a generic Exception, which
		// Preprocess turns into a failure result.
		if (typeSim == TYPES.SIMITF) {
			try {
				values = api.getElementsFromSimu(context, oid, sond);
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception("Error in getElementsFromSimu", new Throwable("UNKNOWN_ERROR"));
			}
		} else if (typeSim == TYPES.METRIC) {
			try {
				values = api.getElementsFromMetric(context, oid, sond);
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception("Error in getElementsFromMetric", new Throwable("UNKNOWN_ERROR"));
			}
		}

		if (values == null) {
			resultStatus = Response.Status.UNSUPPORTED_MEDIA_TYPE;
		} else {
			CompletionData addCompletionData;

			for (Entry<String, ? extends List<String>> eee : values.entrySet()) {
				for (String ee : eee.getValue()) {
					// Entries that already exist, including the original inputs, are never
					// overwritten, and the object itself is skipped even when its id differs only
					// in case.
					if (completionTable.get(ee) == null && ee != null && !ee.equalsIgnoreCase(oid)) {

						addCompletionData = new CompletionData();
						addCompletionData.setObjectOrigin(OBJECT_ORIGIN_COMPLETION);
						// The map key becomes the sole object source, and the added element is
						// typed as the simulation or metric base type, not as its own type.
						ArrayList<String> tabSo = new ArrayList<String>(Arrays.asList(eee.getKey()));
						addCompletionData.setObjectSource(tabSo);
						addCompletionData.setObjectType(typeSim.toString());
						completionTable.put(ee, addCompletionData);

					}
				}
			}
			resultStatus = Response.Status.OK;
		}
		return resultStatus;
	}

	/**
	 * Marks the object as not valid for the command
	 * 
	 * @param context
	 * @param oid
	 * @param command
	 * @param typeoid
	 * @param completionTable
	 * @return
	 * @throws Exception
	 */
	private Response.Status forbid(
			Context context,
			String oid,
			String command,
			TYPES typeoid,
			Hashtable<String, CompletionData> completionTable) throws Exception {
		Response.Status resultStatus = Response.Status.INTERNAL_SERVER_ERROR;

		// Replaces the object's own entry rather than adding a new one, so the table keeps its
		// size and the entry is sourced from itself.
		CompletionData addCompletionData = new CompletionData();
		addCompletionData.setObjectOrigin(OBJECT_ORIGIN_COMPLETION);
		ArrayList<String> tabSo = new ArrayList<>(Arrays.asList(oid));
		addCompletionData.setObjectSource(tabSo);
		addCompletionData.setObjectType(typeoid.toString());
		addCompletionData.setValidForCommand(false);
		addCompletionData.setValidForCommandMessage(command + " not supported on this data");
		completionTable.put(oid, addCompletionData);
		resultStatus = Response.Status.OK;

		return resultStatus;
	}

	/**
	 * @param context
	 * @param typeName
	 * @return
	 * @throws MatrixException
	 */
	private boolean typeHasPackage(Context context, String typeName) throws MatrixException {
		// The package is selected on the type definition, and the type counts as packaged when the
		// text output contains the word "package".
		final String printQuery = "print type $1 select package";
		MQLCommand mc = new MQLCommand();
		// A blank type name skips the command, and the result of the unexecuted command is read as
		// it is.
		if (typeName != null && !typeName.isEmpty()) {
			mc.executeCommand(context, printQuery, new String[] { typeName });
		}
		String mcResult = mc.getResult();
		return mcResult != null && mcResult.contains("package");
	}

	/**
	 * The body is empty, so both calls in Preprocess have no effect.
	 */
	private void printDebug(Context context, String command, Hashtable<String, CompletionData> completionTable,
			boolean atStart, boolean debug) {
	}
}
