/*
 * Extends CAD lifecycle commands by working on a completion table keyed by physical id. Preprocess
 * runs completeFromEcs, then completeItemsAndFamilies, then completeEcs. All three share one
 * table, one message buffer and one PartialFailureResult: they add linked objects, flag refused
 * ones invalid, and finally order any additions with parents first. For Transfer, completeEcs
 * stores KEY_AGGREGATED_REFERENCES, Beforeprocess reads it to store KEY_INSTANCES_TO_REGISTER, and
 * Postprocess reads that key to update modification logs. After revise or duplicate commands,
 * Postprocess pairs each new object with its source, rewires duplicated family networks and
 * renames authoring and derived files.
 */
package com.lanvebex.lifecycle.impl;

import com.lanvebex.lifecycle.itf.CompletionData;
import com.lanvebex.lifecycle.itf.CompletionObject;
import com.lanvebex.lifecycle.itf.ENOLifecycleExtensionAdapter;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.DerivedOutputAttribute;
import com.lanvebex.platform.model.itf.DerivedOutputManagementProvider;
import com.lanvebex.platform.model.itf.DerivedOutputStreamKey;
import com.lanvebex.platform.model.itf.IDerivedOutputManagement;
import com.lanvebex.platform.model.itf.IOxidService;
import com.lanvebex.platform.model.itf.IStreamRenameServices;
import com.lanvebex.platform.model.itf.IStreamRenamingInfosBuilder;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.product.itf.IPrdXCADOpenServices;
import com.lanvebex.platform.model.product.services.ProductBrowseProvider;
import com.lanvebex.platform.model.services.AuthoringServicesProvider;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.platform.model.services.StreamManagementProvider;
import com.lanvebex.vplm.xcad.ec.nav.interfaces.IVPLMXCADECNav;
import com.lanvebex.vplm.xcad.ec.nav.utility.XCADECNavProvider;
import com.lanvebex.vplm.xcad.family.nav.interfaces.IVPLMXCADFamilyModelRepNav;
import com.lanvebex.vplm.xcad.family.nav.utility.XCADFamilyNavProvider;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MessageUtil;
import com.matrixone.apps.domain.util.MqlUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.db.MQLCommand;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Completion plugin that controls sub-component completion and multi-item
 * relations (item-item).
 */
public class ItemEcVcModelPlugin extends ENOLifecycleExtensionAdapter {

	/**
	 * Relationship names used in the expansion patterns of getOrderedListForPromote and
	 * reviseNetwork and in the type checks of reviseNetwork. XCADComposition and XCADItem also
	 * appear in the where clause that filters the ordering expansion.
	 */
	private static final String RELATIONSHIP_XCAD_ITEM = "XCADItem";
	private static final String RELATIONSHIP_XCAD_COMPOSITION = "XCADComposition";
	private static final String RELATIONSHIP_XCAD_BASE_DEPENDENCY = "XCADBaseDependency";
	private static final String RELATIONSHIP_VPMINSTANCE = "VPMInstance";
	/**
	 * Type name that marks a family model in the item and family checks. It is set as the type of
	 * every family entry that completion creates, and it is one of the two types that qualify a
	 * duplicated rep of origin OBJECT_SLW_ORIGIN for renaming.
	 */
	private static final String TYPE_MODEL = "XCADModelRepReference";
	/**
	 * Interface names matched as substrings of the interface text that getObjectTypeAndInterfaces
	 * returns. ITEM_EXTENSION marks an item; the other two decide whether Postprocess looks at an
	 * entry at all.
	 */
	private static final String ITEM_EXTENSION = "XCADItemExtension";
	private static final String XCAD_EXTENSION = "XCADExtension";
	private static final String XCAD_REP_EXTENSION = "XCADRepExtension";
	/**
	 * A type name, not an interface. Postprocess compares it with the type read by MQL to decide
	 * whether the CAD object type check applies.
	 */
	private static final String XCAD_NONPS_BASE_REPREFERENCE = "XCADNonPSBaseRepReference";
	private static final String TYPE_DRAWING = "Drawing";
	/**
	 * Message keys resolved through MessageUtil in the VPLMJXCADECNavStringResource bundle with
	 * the context locale. The text is set on the refused entry and also written into the shared
	 * message buffer, which keeps only the latest one.
	 */
	private static final String DELETE_FORBIDDEN = "VPLMJXCADECNav.ModelAndItemCompletion.command.Delete.NotSupported";
	private static final String DUPLICATE_FORBIDDEN = "VPLMJXCADECNav.ModelAndItemCompletion.command.Duplicate.NotSupported";
	private static final String DUPLICATE_MULTIITEMS_FORBIDDEN = "VPLMJXCADECNav.ModelAndItemCompletion.command.DuplicateMultiItems.NotSupported";
	public static final String OPERATION_FORBIDDEN = "VPLMJXCADECNav.ECCompletion.command.NotSupported";
	private static final String NEWREVISIONFROM_FORBIDDEN = "VPLMJXCADECNav.ModelAndItemCompletion.command.NewRevisionFrom.NotSupported";

	/**
	 * Values stored as object origin in CompletionData. Entries created here get
	 * OBJECT_ORIGIN_COMPLETION. OBJECT_ORIGIN_INPUT marks objects given to the command and is
	 * checked for Delete. Only OBJECT_ORIGIN_COMMAND entries are paired with their source in
	 * Postprocess.
	 */
	private static final String OBJECT_ORIGIN_INPUT = "Input";
	private static final String OBJECT_ORIGIN_COMPLETION = "Completion";
	private static final String OBJECT_ORIGIN_COMMAND = "Command";

	/**
	 * Keys for data passed between hooks. KEY_AGGREGATED_REFERENCES goes from Preprocess to
	 * Beforeprocess, and KEY_INSTANCES_TO_REGISTER goes from Beforeprocess to Postprocess.
	 * KEY_XCADLISTINSTANCETOCHILD is read from each entry's own process objects.
	 */
	private static final String KEY_AGGREGATED_REFERENCES = "AggregatedReferences";
	private static final String KEY_INSTANCES_TO_REGISTER = "InstancesToRegister";
	private static final String KEY_REFERENCES_TO_REGISTER = "ReferencesToRegister";
	private static final String KEY_XCADLISTINSTANCETOCHILD = "XCADLISTINSTANCETOCHILD";

	/**
	 * Attribute names in interface.attribute form, wrapped as attribute[...] in MQL selects. Rep
	 * objects are read through the file origin attribute, other objects through the plain origin
	 * attribute.
	 */
	private static final String ATTR_CAD_Origin = "XCADExtension.V_CADOrigin";
	private static final String ATTR_CAD_FILE_ORIGIN = "XCADRepExtension.V_CADFileOrigin";
	private static final String ATTR_CAD_TYPE = "XCADNonPSBaseRepReference.V_CADObjectType";
	private static final String ATTR_CAD_FILE_TYPE = "XCADModelRepReference.V_CADFileType";

	/**
	 * Origin values compared case-sensitively with the trimmed MQL output of the origin
	 * attributes. The first two also key the map of objects queued for renaming.
	 */
	private static final String OBJECT_CATIAV5_ORIGIN = "CATIAV5";
	private static final String OBJECT_SLW_ORIGIN = "SOLIDWORKS";
	private static final String OBJECT_INVENTOR_ORIGIN = "INVENTOR";

	/**
	 * CAD object types for which a rep of type XCAD_NONPS_BASE_REPREFERENCE and origin
	 * OBJECT_CATIAV5_ORIGIN is queued for renaming after revise or duplicate. Reps of that origin
	 * with any other type are queued without this check.
	 */
	private static final String CADTYPE_CATIAV5_ANALYSIS = "analysis";
	private static final String CADTYPE_CATIAV5_ANALYSISRESULTS = "analysisResults";
	private static final String CADTYPE_CATIAV5_ANALYSISCOMPUTATIONS = "analysisComputations";
	private static final String CADTYPE_CATIAV5_PROCESS = "process";
	private static final String CADTYPE_CATIAV5_CATALOG = "catalog";
	private static final String CADTYPE_CATIAV5_MATERIAL = "material";

	/**
	 * Authoring files whose extension equals this value, ignoring case, are left out of renaming.
	 */
	private static final String FILE_EXT_V4MODEL = "model";
	private static final String CADTYPE_SOLIDWORKS_ASSEMBLY = "assemblyFamily";

	private static final XLogger LOGGER = XLoggerFactory.getXLogger(ItemEcVcModelPlugin.class);

	
	private static final int BASE_FILENAME_MAXLENGTH = 206;

	/**
	 * Method invoked before the command execution. The plugin can process the
	 * completion table to add/remove objects to the operation. The plugin can
	 * add/delete objects from the completion table.
	 * 
	 * @param context
	 *            - the database context
	 * @param command
	 *            - is the name of the command to which a completion extension is
	 *            attached.
	 * @param isInput
	 *            - is a boolean set to true if it is the input of the extension.
	 *            It is set to false if it is the completion table.
	 * @param completionObject
	 *            - the completion object holding the completion table
	 *            (physicalid to CompletionData).
	 * @return A JSON string with a result key which can be success, partial or
	 *         failure.
	 */
	@Override
	public String Preprocess(Context context, String command, boolean isInput, CompletionObject completionObject) {
		// --- Avoid completion in case of lock coming from IEF usage
		if ("Lock".equalsIgnoreCase(command) && "IEF".equalsIgnoreCase(completionObject.getOrigin())) {
			return "{\"result\": \"success\"}";
		}

		String originOfCommand = completionObject.getOrigin();

		StringBuilder message = new StringBuilder();
		Hashtable<String, CompletionData> completionTable;
		// Shared by all three completion steps. Each refused object sets the flag and adds one to
		// the counter, and the final result compares the counter with the table size.
		PartialFailureResult partialFailureResult = new PartialFailureResult();
		partialFailureResult.setCounterForPartialFailure(0);
		partialFailureResult.setEventualPartialFailure(false);

		// A null table becomes an empty one so the steps below need no null checks. nbObjects
		// keeps the size before any completion and is used later to tell whether objects were
		// added.
		completionTable = completionObject.getCompletionTable() != null ? completionObject.getCompletionTable() : new Hashtable<>();

		int nbObjects = completionTable.size();

		try {
			// Both navigation services are fetched at version v1. An exception here, like any
			// later one, ends in the generic failure result.
			IVPLMXCADFamilyModelRepNav familyModelRepBusTypeNavigation = XCADFamilyNavProvider.getXCADFamilyModelRepNav("v1");

			IVPLMXCADECNav vplmXCADECNav = XCADECNavProvider.getXCADECNav("v1");

			LOGGER.debug(
					"!!!!!!!!!!!--------Starting preprocess by ItemEcVcModelPlugin | Command : {} Command Origin : {} ---------!!!!!!!!!",
					command, originOfCommand);
			printDebug(context, command, completionTable, true, true);

			// EC detection runs on the input keys only, before any step adds objects, so lRootsECs
			// lists just the ECs the command was given. completeEcs removes from this list the ECs
			// reached from a table object and refuses the rest.
			Map<String, Boolean> mpOfRoots_isEC = vplmXCADECNav.isEC(context,
					Arrays.asList(completionTable.keySet().toArray(new String[completionTable.size()])));
			ArrayList<String> lRootsECs = new ArrayList<String>();

			mpOfRoots_isEC.forEach((k, v) -> {
				if (v)
					lRootsECs.add(k);
			});

			// Order matters. Objects added for Change Control are already table entries when the
			// item and family step iterates, and completeEcs queries over the table as grown by
			// both earlier steps.
			completeFromEcs(context, completionObject, completionTable, vplmXCADECNav, command, nbObjects, partialFailureResult,
					message);
			completeItemsAndFamilies(context, completionObject, completionTable, familyModelRepBusTypeNavigation, vplmXCADECNav,
					command, nbObjects, partialFailureResult, message);
			completeEcs(context, completionObject, completionTable, vplmXCADECNav, lRootsECs, command, nbObjects,
					partialFailureResult, message);

			// Order the objects when the completion added some and the data must be ordered
			if (nbObjects != completionTable.size() && completionObject.getIsDataOrdered()) {
				// Only objects returned by the ordering get group 1 and their list position as
				// order; other entries keep their data. Example: an ordering [F, I1, I2] gives F
				// order 0, I1 order 1 and I2 order 2.
				List<String> lAsbsOrdered = getOrderedListForPromote(context, vplmXCADECNav, completionTable);
				for (int i = 0; i < lAsbsOrdered.size(); i++) {
					CompletionData tmpData = completionTable.get(lAsbsOrdered.get(i));
					tmpData.setObjectOrderGroup(1);
					tmpData.setObjectOrder(i);
				}
			}

			printDebug(context, command, completionTable, false, true);

			LOGGER.debug("!!!!!!!!!!!--------End of preprocess by ItemEcVcModelPlugin---------!!!!!!!!!");

			// Failure needs refusals and a counter equal to the final table size: with 3 entries
			// all refused the result is failure, with 1 of 3 refused it is partial, and with none
			// it is success. Only the failure result carries the last message text.
			if (partialFailureResult.isEventualPartialFailure()
					&& completionObject.getCompletionTable().size() == partialFailureResult.getCounterForPartialFailure()) {
				return "{\"result\": \"failure\", \"message\": \"" + message + "\"}";
			}
			if (!partialFailureResult.isEventualPartialFailure()) {
				return "{\"result\": \"success\"}";
			}
			return "{\"result\": \"partial\"}";
		} catch (Exception e) {
			return "{\"result\": \"failure\", \"message\": \"Error in completion.\"}";
		}
	}

	/**
	 * Method invoked after the command execution for final post processing. The
	 * plugin can process the completion table to perform other server processing.
	 * 
	 * @param context
	 *            - the database context
	 * @param command
	 *            - is the name of the command to which a completion extension is
	 *            attached.
	 * @param isInput
	 *            - is a boolean set to true if it is the input of the extension.
	 *            It is set to false if it is the completion table.
	 * @param completionObject
	 *            - the completion object holding the completion table
	 *            (physicalid to CompletionData).
	 * @return A JSON string with a result key which can be success, partial or
	 *         failure.
	 */
	@Override
	public String Postprocess(Context context, String command, boolean isInput, CompletionObject completionObject) {

		long transStart = System.nanoTime();
		LOGGER.debug(
				"!!!!!!!!!!!--------Starting postprocess by ItemEcVcModelPlugin  | Command : {} ---------!!!!!!!!!",
				command);

		// Network rewiring and file renaming happen only after these four commands, compared
		// ignoring case. Every other command except Transfer goes straight to the success result.
		if ("New Revision From".equalsIgnoreCase(command) || "Revise".equalsIgnoreCase(command)
				|| "Duplicate".equalsIgnoreCase(command) || "Advance Duplicate".equalsIgnoreCase(command)) {

			HashMap<String, String> oidsMapSourceNew = new HashMap<String, String>();

			Hashtable<String, CompletionData> completionTable = completionObject.getCompletionTable();
			printDebug(context, command, completionTable, true, false);

			try {

				int isActionRednameFileN = -1;

				// Option read by reflection from LifecycleServices.isUniqueFileNameActivated, with
				// the result cast to short. Value 2 opens the rename check for rep objects
				// whatever the command origin, and any positive value is required by the
				// OBJECT_CATIAV5_ORIGIN branch. A failing lookup throws into the catch below
				// before any entry is examined.
				short isRednameFileNOptionActivated = (short) Class
						.forName("com.lanvebex.lifecycle.services.LifecycleServices")
						.getMethod("isUniqueFileNameActivated", Context.class).invoke(null, context);

				LOGGER.debug("isUniqueFileNameActivated:", isRednameFileNOptionActivated);


				String sOriginAttr = "";

				String sOriginOfCommand = completionObject.getOrigin();

				// Groups the pids queued for renaming under the origin attribute value that was
				// read for them; renameFileNames looks up only the two origin keys it handles.
				Map<String, List<String>> lTempCADOriginToRootsDbIds = new HashMap<String, List<String>>();

				// An entry is paired with its source only if it has XCAD_EXTENSION or
				// XCAD_REP_EXTENSION, non-null data, is valid, has origin OBJECT_ORIGIN_COMMAND
				// and has exactly one non-empty source. Entries with several sources are skipped
				// entirely.
				for (Entry<String, CompletionData> e : completionTable.entrySet()) {

					String sPid = e.getKey();

					// Reset for each entry and set only when a rep passes one of the rename checks
					// below.
					Boolean bGoodRetrieveF = false;

					
					CompletionData tmpData = e.getValue();
					String sExtensionOfObject = getXCADExtension(context, sPid);

					if (sExtensionOfObject.equals(XCAD_EXTENSION) || sExtensionOfObject.equals(XCAD_REP_EXTENSION)) {
						if (null != tmpData) {

							if (tmpData.getValidForCommand()) {
								tmpData = e.getValue();

								if (null != tmpData.getObjectOrigin() && OBJECT_ORIGIN_COMMAND.equals(tmpData.getObjectOrigin())) {
									if (null != tmpData.getObjectSource() && tmpData.getObjectSource().size() == 1) {
										String sourcePid = tmpData.getObjectSource().get(0);
										if (null != sourcePid && !sourcePid.isEmpty()) {
											sOriginAttr = "";
											// Stored as source pid to new pid; a later entry with
											// the same source replaces the earlier pair.
											// reviseNetwork uses this map and its reverse.
											oidsMapSourceNew.put(sourcePid, sPid);

											// Rename checks apply only to reps, and only when the
											// command origin is exactly Web or the option equals
											// 2. sOriginAttr was reset just above, so an entry
											// that skips this block keeps an empty origin.
											if (sExtensionOfObject.equals(XCAD_REP_EXTENSION)
													&& (sOriginOfCommand != null && sOriginOfCommand.equals("Web")
															|| isRednameFileNOptionActivated == 2)) {
												

												// print bus with dump returns just the selected
												// value. A failed command or a null result leaves
												// the default empty string, which matches none of
												// the origins.
												MQLCommand localMQLClient = new MQLCommand();
												String mqlCommand = "print bus $1 select $2 dump;";

												Boolean mqlResultF = localMQLClient.executeCommand(context, mqlCommand, new String[] {sPid,
														"attribute[" + ATTR_CAD_FILE_ORIGIN + "]" });
												
												if (mqlResultF) {
													if (localMQLClient.getResult() != null) {
														sOriginAttr = localMQLClient.getResult().trim();
													}
												}
												// Example: with option 1, a rep of origin
												// OBJECT_CATIAV5_ORIGIN and type
												// XCAD_NONPS_BASE_REPREFERENCE qualifies only if its
												// CAD object type is one of the six listed. A rep of
												// that origin with any other type qualifies
												// directly.
												if (isRednameFileNOptionActivated > 0 && sOriginAttr.equals(OBJECT_CATIAV5_ORIGIN)) {
													String sTyperep = "";
													mqlResultF = localMQLClient.executeCommand(context, mqlCommand,
															new String[] { sPid, "type" });
													if (mqlResultF) {
														if (localMQLClient.getResult() != null) {
															sTyperep = localMQLClient.getResult().trim();
														}
													}

													if (sTyperep != null && sTyperep.equals(XCAD_NONPS_BASE_REPREFERENCE)) {

														String sCADTypeAttr = "";
														mqlResultF = localMQLClient.executeCommand(context, mqlCommand,
																new String[] { sPid, "attribute[" + ATTR_CAD_TYPE + "]" });
														if (mqlResultF) {
															if (localMQLClient.getResult() != null) {
																sCADTypeAttr = localMQLClient.getResult().trim();
															}
														}
														if (sCADTypeAttr.equals(CADTYPE_CATIAV5_ANALYSIS)
																|| sCADTypeAttr.equals(CADTYPE_CATIAV5_PROCESS)
																|| sCADTypeAttr.equals(CADTYPE_CATIAV5_MATERIAL)
																|| sCADTypeAttr.equals(CADTYPE_CATIAV5_CATALOG)
																|| sCADTypeAttr.equals(CADTYPE_CATIAV5_ANALYSISRESULTS)
																|| sCADTypeAttr.equals(CADTYPE_CATIAV5_ANALYSISCOMPUTATIONS)) {
															bGoodRetrieveF = true;
														}
													} else {
														bGoodRetrieveF = true;
													}
												} else if (sOriginAttr.equals(OBJECT_SLW_ORIGIN) && ("Duplicate".equalsIgnoreCase(command) || "Advance Duplicate".equalsIgnoreCase(command))) {
													String sTyperep = "";
													mqlResultF = localMQLClient.executeCommand(context, mqlCommand,
															new String[] { sPid, "type" });
													if (mqlResultF) {
														if (localMQLClient.getResult() != null) {
															sTyperep = localMQLClient.getResult().trim();
														}
													}

													if (sTyperep != null && (sTyperep.equals(TYPE_MODEL) || sTyperep.equals(TYPE_DRAWING))) {
														bGoodRetrieveF = true;
													}
												}
											}
											// Example: a duplicated model rep of origin
											// OBJECT_SLW_ORIGIN with pid P gives
											// {OBJECT_SLW_ORIGIN: [P]}.
											if (bGoodRetrieveF) {
												if (!lTempCADOriginToRootsDbIds.containsKey(sOriginAttr))
													lTempCADOriginToRootsDbIds.put(sOriginAttr, new ArrayList<String>());

												lTempCADOriginToRootsDbIds.get(sOriginAttr).add(sPid);

											}

										}
									}
								}
							}

						}

					}

				}

				// Runs before renaming because renameFileNames takes the new base name of
				// OBJECT_SLW_ORIGIN objects from PLMEntity.V_Name, which reviseNetwork may set on
				// duplicated families.
				if ("Advance Duplicate".equalsIgnoreCase(command) || "Duplicate".equalsIgnoreCase(command)) {
					reviseNetwork(context, completionTable, oidsMapSourceNew);
				}

				if (!lTempCADOriginToRootsDbIds.isEmpty()) {
					LOGGER.debug("lTempCADOriginToRootsDbIds:", lTempCADOriginToRootsDbIds);

				}

				// Called even with an empty map; in that case it makes no rename calls.
				renameFileNames(context, lTempCADOriginToRootsDbIds);

			} catch (Exception e) {
				// Any exception from the option lookup, MQL reads or rewiring ends in this failure
				// result. Database changes made before it are not undone here.
				e.printStackTrace();
				return "{\"result\": \"failure\", \"message\": \"Error in network revision.\"}";
			}

		}

		if ("Transfer".equalsIgnoreCase(command)) {
			// Map stored by Beforeprocess, from owner to a map of reference to object list. Each
			// reference gets one modification log update with an empty last argument. The first
			// failing update returns failure, and the updates done before it stay done.
			Map<INavBusObject, Map<INavBusObject, List<INavBusObject>>> mpgOwner_father_son = (Map<INavBusObject, Map<INavBusObject, List<INavBusObject>>>) completionObject
					.getProcessObject(KEY_INSTANCES_TO_REGISTER);
			for (INavBusObject mpgOwner : mpgOwner_father_son.keySet()) {
				Map<INavBusObject, List<INavBusObject>> mppSon_father = mpgOwner_father_son.get(mpgOwner);
				LOGGER.debug("IModificationLogXCADServices::update mpgOwner", mpgOwner);
				for (INavBusObject fatherRef : mppSon_father.keySet()) {
					try {
						AuthoringServicesProvider.getModificationLogXCADServices().update(context, mpgOwner, fatherRef,
								mppSon_father.get(fatherRef), "");
						LOGGER.debug("IModificationLogXCADServices::update fatherRef", fatherRef);
					} catch (CommonWebException | MatrixException e) {
						e.printStackTrace();
						return "{\"result\": \"failure\", \"message\": \"Error in mapping synchronization after Transfer Ownership.\"}";
					}

				}

			}
		}
		// Elapsed nanoseconds since the start of Postprocess, logged at debug level only.
		long duration = System.nanoTime() - transStart;
		LOGGER.debug(
				"!!!!!!!!!!!--------End of postprocess by ItemEcVcModelPlugin -- Duration=" + duration + "ns ---------!!!!!!!!!");
		return "{\"result\": \"success\"}";

	}

	/**
	 * The method invoked before post processing to provide input data into
	 * completionObject
	 *
	 * @param context
	 *            - the database reference
	 * @param commandName
	 *            - the command to which a completion extension is attached
	 * @param isInputOutput
	 *            - is set to true if the extension is on the input, set to false
	 *            if on the completion table
	 * @param completionObject
	 *            - the completion object containing the command input or output
	 *            data depending on the extension point
	 * @return A JSON string with a result key which can be success, partial or
	 *         failure.
	 */
	@Override
	public String Beforeprocess(Context context, String commandName, boolean isInputOutput, CompletionObject completionObject) {
		LOGGER.debug("!!!!!!!!!!!--------Starting beforeprocess by ItemEcVcModelPlugin | Command : {}---------!!!!!!!!!",
				commandName);

		// Only Transfer builds data here; every other command returns success at once.
		if ("Transfer".equalsIgnoreCase(commandName)) {

			Hashtable<String, CompletionData> lCompletionTable = completionObject.getCompletionTable();

			printDebug(context, commandName, lCompletionTable, true, false);

			// Each entry of substituteCouples is [owning pid, first, second], built from the pairs
			// below. substituteTops holds each owning pid once, in first-seen order.
			List<List<String>> substituteCouples = new ArrayList<>();
			List<String> substituteTops = new ArrayList<>();
			for (Entry<String, CompletionData> pidDatas : lCompletionTable.entrySet()) {
				String pid = pidDatas.getKey();
				CompletionData value = pidDatas.getValue();
				if (value != null) {
					@SuppressWarnings("unchecked")
					List<List<String>> OWpidChildPids = (List<List<String>>) value
							.getProcessObject(KEY_XCADLISTINSTANCETOCHILD);

					LOGGER.debug("Pid : {} - List KEY_XCADLISTINSTANCETOCHILD : {}", pid, OWpidChildPids);

					if (OWpidChildPids != null) {
						// Null pairs and pairs of any size other than 2 are ignored. Example: pid
						// P with [[A, B], [C]] adds [P, A, B] and records P as a top.
						for (List<String> OWpidChildPidsCouple : OWpidChildPids) {
							if (OWpidChildPidsCouple != null && OWpidChildPidsCouple.size() == 2) {
								// On ajoute le pid du OwningObject au debut de la liste des pids
								List<String> temp = new ArrayList<String>();
								temp.add(pid);
								temp.addAll(OWpidChildPidsCouple);
								substituteCouples.add(temp);

								if (!substituteTops.contains(pid)) {
									substituteTops.add(pid);
								}
							}
						}
					}
				}
			}

			LOGGER.debug("List KEY_XCADLISTINSTANCETOCHILD Completed : {} - Parents : {}", substituteCouples,
					substituteTops);

			// Map stored by completeEcs during Preprocess of Transfer, from the navigation result
			// over the whole table.
			@SuppressWarnings("unchecked")
			Map<String, List<String>> mpNewPidTo_RootsPids = (Map<String, List<String>>) completionObject
					.getProcessObject(KEY_AGGREGATED_REFERENCES);

			LOGGER.debug("Map KEY_AGGREGATED_REFERENCES : {}", mpNewPidTo_RootsPids);

			try {

				// The computed map is stored under KEY_INSTANCES_TO_REGISTER for Postprocess. Any
				// exception gives a failure result, and in that case nothing is stored.
				Map<INavBusObject, Map<INavBusObject, List<INavBusObject>>> mpgNewRef_OldRefs = PluginServices
						.retrieveInstancesToSynchronize(context, substituteCouples, substituteTops, mpNewPidTo_RootsPids);

				completionObject.setObjectOrigin(KEY_INSTANCES_TO_REGISTER, mpgNewRef_OldRefs);

				LOGGER.debug("Map KEY_INSTANCES_TO_REGISTER : {}", mpgNewRef_OldRefs);

			} catch (Exception e) {
				e.printStackTrace();
				return "{\"result\": \"failure\", \"message\": \"Error while retrieving instances to synchronize.\"}";
			}

		}
		LOGGER.debug("!!!!!!!!!!!--------End of beforeprocess by ItemEcVcModelPlugin---------!!!!!!!!!");

		return "{\"result\": \"success\"}";
	}

	/**
	 * Every type is handled by this plugin.
	 *
	 * @param context
	 *            - the database reference
	 * @param type
	 *            - Type of the root object (included)
	 * @return always true
	 */
	@Override
	public boolean isValidType(Context context, String type) {
		return true;
	}

	/**
	 * Manage essentially Items And Family completion
	 * 
	 * @param context                      - the database reference
	 * @param completionObject             - completion data
	 * @param lHtCompletion                - "completion" table
	 * @param familyModelRepBusTypeNav     - interface for nav family model
	 * @param vplmxcadecNav                - interface for nav ECs
	 * @param command                      name
	 * @param count                        - number of completion objects before
	 *                                     completion
	 * @param PartialFailureResultExtended -partial validity of the command
	 * @param message                      to display to user
	 * @throws Exception
	 */
	private void completeItemsAndFamilies(Context context, CompletionObject completionObject,
			Hashtable<String, CompletionData> lHtCompletion, IVPLMXCADFamilyModelRepNav familyModelRepBusTypeNav,
			IVPLMXCADECNav vplmxcadecNav, String command, int count, PartialFailureResult PartialFailureResultExtended,
			StringBuilder message) throws Exception {

		// --- If New Revision From, generate a message
		if ("New Revision From".equalsIgnoreCase(command)) {
			// Under New Revision From, every item or family model in the table is refused and
			// counted, whatever its current validity. This step then adds nothing, since the
			// command is not in the list below.
			for (Entry<String, CompletionData> objectsInCompletionTable : lHtCompletion.entrySet()) {
				String sObjectId = objectsInCompletionTable.getKey();
				CompletionData tmpData = objectsInCompletionTable.getValue();

				if (null != sObjectId && isItemOrFamily(context, sObjectId)) {
					// The buffer holds only the last refusal text, replaced each time.
					message.delete(0, message.length());
					// --- flag objects as not valid for command and assign the
					// prepared message
					tmpData.setValidForCommand(false);
					if ("New Revision From".equalsIgnoreCase(command)) {
						message.insert(0, MessageUtil.getMessage(context, NEWREVISIONFROM_FORBIDDEN, null,
								context.getLocale(), "VPLMJXCADECNavStringResource"));
						tmpData.setValidForCommandMessage(MessageUtil.getMessage(context, NEWREVISIONFROM_FORBIDDEN,
								null, context.getLocale(), "VPLMJXCADECNavStringResource"));
					} else {
						message.insert(0, MessageUtil.getMessage(context, DUPLICATE_FORBIDDEN, null, context.getLocale(),
								"VPLMJXCADECNavStringResource"));
						tmpData.setValidForCommandMessage(MessageUtil.getMessage(context, DUPLICATE_FORBIDDEN, null,
								context.getLocale(), "VPLMJXCADECNavStringResource"));
					}
					PartialFailureResultExtended.setEventualPartialFailure(true);
					PartialFailureResultExtended
							.setCounterForPartialFailure(PartialFailureResultExtended.getCounterForPartialFailure() + 1);
				}
			}

		}

		// --- No Family completion on New Revision From
		if (Arrays.asList("Transfer", "Lock", "Revise", "Change Status", "Delete", "Change Control", "Duplicate", "Advance Duplicate")
				.contains(command)) {
			// The command list check is case-sensitive. HsetOfRootRoots collects family model pids
			// to expand. htSonDatas holds new family entries, merged only after the loop because
			// adding to a Hashtable while iterating its entry set would fail the iterator.
			HashSet<String> HsetOfRootRoots = new HashSet<String>();
			Hashtable<String, CompletionData> htSonDatas = new Hashtable<String, CompletionData>();

			// --- Retrieve family root objects to be managed for each operation
			for (Entry<String, CompletionData> rootObjectsCompletionTable : lHtCompletion.entrySet()) {
				String rootPid = rootObjectsCompletionTable.getKey();
				CompletionData tmpData = rootObjectsCompletionTable.getValue();
				// Null data is replaced by a fresh object so the setters below can be called.
				if (null == tmpData) {
					tmpData = new CompletionData();
				}

				// One database read per entry for its type and interface text.
				Map<String, String> typeAndInterface = getObjectTypeAndInterfaces(context, rootPid);
				String sType = typeAndInterface.get("type");
				String sInterfaces = typeAndInterface.get("interface");

				// Duplicate rules: the origin is read from ATTR_CAD_FILE_ORIGIN for model reps and
				// from ATTR_CAD_Origin otherwise. A refused entry skips all family handling below
				// through continue.
				if ("Duplicate".equalsIgnoreCase(command) || "Advance Duplicate".equalsIgnoreCase(command)) {
					String sSpid = rootObjectsCompletionTable.getKey();
					String sCADOriginAttr="";
					Boolean mqlResultF;
					MQLCommand localMQLClient = new MQLCommand();
					if ("XCADModelRepReference".equalsIgnoreCase(sType)) {
						mqlResultF = localMQLClient.executeCommand(context, "print bus $1 select $2 dump;",
								new String[] { sSpid, "attribute[" + ATTR_CAD_FILE_ORIGIN + "]" });
					} else {
						mqlResultF = localMQLClient.executeCommand(context, "print bus $1 select $2 dump;",
								new String[] { sSpid, "attribute[" + ATTR_CAD_Origin + "]" });
					}

					sCADOriginAttr = "";
					if (mqlResultF) {
						if (localMQLClient.getResult() != null) {
							sCADOriginAttr = localMQLClient.getResult().trim();
						}
					}
					
					
					
					// Refused: every family model, and every item whose origin is not
					// OBJECT_SLW_ORIGIN. Example: an item of origin OBJECT_CATIAV5_ORIGIN is
					// refused, while an item of origin OBJECT_SLW_ORIGIN goes on to family
					// completion.
					if (sCADOriginAttr != null && isFamilyOrNotSLWItem(context, sSpid, sType, sInterfaces, sCADOriginAttr)) {

						message.delete(0, message.length());
						message.insert(0, MessageUtil.getMessage(context, DUPLICATE_FORBIDDEN, null, context.getLocale(),
								"VPLMJXCADECNavStringResource"));
						tmpData.setValidForCommand(false);
						tmpData.setValidForCommandMessage(MessageUtil.getMessage(context, DUPLICATE_FORBIDDEN, null,
								context.getLocale(), "VPLMJXCADECNavStringResource"));

						PartialFailureResultExtended.setEventualPartialFailure(true);
						PartialFailureResultExtended
								.setCounterForPartialFailure(PartialFailureResultExtended.getCounterForPartialFailure() + 1);

						continue;

					} else if (sCADOriginAttr != null && sCADOriginAttr.equals("INVENTOR")) {
						message.delete(0, message.length());
						message.insert(0, MessageUtil.getMessage(context, DUPLICATE_FORBIDDEN, null, context.getLocale(),
								"VPLMJXCADECNavStringResource"));
						tmpData.setValidForCommand(false);
						tmpData.setValidForCommandMessage(MessageUtil.getMessage(context, DUPLICATE_FORBIDDEN, null,
								context.getLocale(), "VPLMJXCADECNavStringResource"));

						PartialFailureResultExtended.setEventualPartialFailure(true);
						PartialFailureResultExtended
								.setCounterForPartialFailure(PartialFailureResultExtended.getCounterForPartialFailure() + 1);
						continue;
					}
					
					
				}

				// Below, a valid item that has a family model pulls that family in. An item with
				// no family model is left alone, and a family model already in the table is added
				// to the set directly.
				tmpData.setObjectType(sType);
				// --- if item
				if (null != sInterfaces && sInterfaces.contains(ITEM_EXTENSION) && tmpData.getValidForCommand()) {
					// --- Retrieve/complete family
					String sRootPid = familyModelRepBusTypeNav.getFamilyModel(context, rootPid);
					// --- if not 3d part
					if (null != sRootPid) {
						// --- not valid on delete from CAD
						if ("Delete".equalsIgnoreCase(command) && OBJECT_ORIGIN_INPUT.equalsIgnoreCase(tmpData.getObjectOrigin())
								&& !lHtCompletion.containsKey(sRootPid)) {
							// --- not supported
							message.delete(0, message.length());
							// Delete on an input item whose family is not in the table is refused,
							// so an item given to Delete alone is not completed with its family.
							message.insert(0, MessageUtil.getMessage(context, DELETE_FORBIDDEN, null, context.getLocale(),
									"VPLMJXCADECNavStringResource"));
							tmpData.setValidForCommand(false);
							tmpData.setValidForCommandMessage(MessageUtil.getMessage(context, DELETE_FORBIDDEN, null,
									context.getLocale(), "VPLMJXCADECNavStringResource"));

							PartialFailureResultExtended.setEventualPartialFailure(true);
							PartialFailureResultExtended
									.setCounterForPartialFailure(PartialFailureResultExtended.getCounterForPartialFailure() + 1);

							continue;
						}
						// --- if family object not in completion, will be managed
						// with the family completion
						if (!lHtCompletion.containsKey(sRootPid)) {
							// --- if family already analysed
							if (HsetOfRootRoots.contains(sRootPid)) {
								// --- add the downstream object as source for family
								htSonDatas.get(sRootPid).getObjectSource().add(rootPid);
							}
							// --- if family not yet parsed
							else {
								// --- note it in order not to replay completion, create
								// data
								CompletionData family_completionData = new CompletionData();
								// The first item that reaches a family not in the table creates
								// its entry with origin Completion and type TYPE_MODEL; later
								// items of the same family are appended to its sources. Example:
								// items I1 and I2 of family F give F the sources [I1, I2].
								family_completionData.setObjectOrigin(OBJECT_ORIGIN_COMPLETION);
								family_completionData
										.setObjectSource(new ArrayList<String>(Arrays.asList(new String[] { rootPid })));
								family_completionData.setObjectType(TYPE_MODEL);
								htSonDatas.put(sRootPid, family_completionData);

							}
						}
						// Families already in the table are recorded too, so their items are
						// completed below.
						HsetOfRootRoots.add(sRootPid);
					}
				}
				// --- if family model
				else if (TYPE_MODEL.equalsIgnoreCase(sType))
					HsetOfRootRoots.add(rootPid);
			}

			// Existing keys are not overwritten, since htSonDatas only holds families that were
			// absent from the table during the loop.
			lHtCompletion.putAll(htSonDatas);

			// Only families present and valid are expanded, so refused families pull in no items.
			for (String sCurrentFamily : HsetOfRootRoots) {
				if (null != lHtCompletion.get(sCurrentFamily)
						&& lHtCompletion.get(sCurrentFamily).getValidForCommand()) {
					// for each item inside the family
					for (String sCurrentInstance : familyModelRepBusTypeNav.getItems(context, sCurrentFamily)) {

						// For duplicates, only items whose PLMEntity.V_usage equals 3DPart are
						// added; other items are skipped.
						if ("Advance Duplicate".equalsIgnoreCase(command) || "Duplicate".equalsIgnoreCase(command)) {
							String type = "";
							MQLCommand localMQLClient = new MQLCommand();
							Boolean mqlResultF = localMQLClient.executeCommand(context, "print bus $1 select $2 dump;",
									new String[] {sCurrentInstance,"attribute[PLMEntity.V_usage]" });
							if (mqlResultF) {
								if (localMQLClient.getResult() != null) {
									type =  localMQLClient.getResult().trim();
								}
							}
							if (!type.equals("3DPart")) // Only 3Dparts are added to the list
								continue;
							else LOGGER.debug("-SW-Family-Mgt- " + sCurrentInstance + " is  a 3DPart we do item completion");
						}

						// --- if not already in completion
						if (!lHtCompletion.containsKey(sCurrentInstance) && isItemOrFamily(context, sCurrentInstance)) {
							// --- prepare data with data of parent
							CompletionData completionData = new CompletionData();
							completionData.setObjectOrigin(OBJECT_ORIGIN_COMPLETION);

							CompletionData familyDataFromInput;
							String sForcedOrigin;
							ArrayList<String> sourceOfFamilyObject;
							// Items inherit sources. If the family was itself added by completion
							// with sources, the item takes the family's source list; otherwise its
							// source is the family pid. Example: input item I1 pulled family F
							// with source [I1], so sibling I2 gets source [I1]; if F was an input,
							// I2 gets [F].
							if (null != (familyDataFromInput = lHtCompletion.get(sCurrentFamily))
									&& null != (sForcedOrigin = familyDataFromInput.getObjectOrigin())
									&& OBJECT_ORIGIN_COMPLETION.equalsIgnoreCase(sForcedOrigin)
									&& null != (sourceOfFamilyObject = familyDataFromInput.getObjectSource())
									&& sourceOfFamilyObject.size() != 0) {
								completionData.setObjectSource(sourceOfFamilyObject);
							} else {
								completionData
										.setObjectSource(new ArrayList<String>(Arrays.asList(new String[] { sCurrentFamily })));
							}
							// The type is read from the database, even though isItemOrFamily above
							// already read it once for the same object.
							Map<String, String> typRadic = getObjectTypeAndInterfaces(context, sCurrentInstance);
							completionData.setObjectType(typRadic.get("type"));
							lHtCompletion.put(sCurrentInstance, completionData);
						}
					}
				}
			}
		}
	}

	/**
	 * Manage essentially EC completion
	 * 
	 * @param context                      - the database reference
	 * @param completionObject             - completion data
	 * @param lHtCompletion                - "completion" table
	 * @param vplmxcadecNav                - interface for nav ECs
	 * @param lRootsECs                    - ECs of the table; those not found
	 *                                     from a product are flagged as not
	 *                                     supported
	 * @param command                      name
	 * @param count                        - number of completion objects before
	 *                                     completion
	 * @param PartialFailureResultExtended -partial validity of the command
	 * @param message                      to display to user
	 * @throws Exception
	 */
	private void completeEcs(Context context, CompletionObject completionObject,
			Hashtable<String, CompletionData> lHtCompletion, IVPLMXCADECNav vplmxcadecNav, List<String> lRootsECs,
			String command, int count, PartialFailureResult PartialFailureResultExtended, StringBuilder message)
			throws Exception {
		// The query runs on every key now in the table, including objects added by the earlier
		// steps.
		Map<String, List<String>> mpCxProductsByEc = vplmxcadecNav.GetECsFromProducts(context,
				Arrays.asList(lHtCompletion.keySet().toArray(new String[lHtCompletion.size()])));

		// Stored only for Transfer and Change Status; Beforeprocess of Transfer reads it back.
		if ("Transfer".equalsIgnoreCase(command) || "Change Status".equalsIgnoreCase(command))
			completionObject.setObjectOrigin(KEY_AGGREGATED_REFERENCES, mpCxProductsByEc);

		// Every id listed in any value list is removed from lRootsECs. The ids left were not
		// returned for any table object and are refused with OPERATION_FORBIDDEN. Example: input
		// ECs E1 and E2 with only E1 listed leave E2 refused.
		mpCxProductsByEc.values().forEach(values -> values.forEach(value -> lRootsECs.remove(value)));

		for (String ecnotsupported : lRootsECs) {
			CompletionData data = lHtCompletion.get(ecnotsupported);
			data.setValidForCommand(false);
			data.setValidForCommandMessage(MessageUtil.getMessage(context, OPERATION_FORBIDDEN, null, context.getLocale(),
					"VPLMJXCADECNavStringResource"));

			PartialFailureResultExtended.setCounterForPartialFailure(PartialFailureResultExtended.getCounterForPartialFailure() + 1);
			PartialFailureResultExtended.setEventualPartialFailure(true);

			message.delete(0, message.length());
			message.insert(0, MessageUtil.getMessage(context, OPERATION_FORBIDDEN, null, context.getLocale(),
					"VPLMJXCADECNavStringResource"));
		}

		// For these commands, each id in a valid key's list that is not yet in the table is added.
		// It gets origin Completion, the key as its single source and its type from
		// BusinessObject.getTypeName. Existing entries are not touched.
		if (new ArrayList<String>(Arrays.asList("Revise", "New Revision From", "Lock", "Transfer", "Change Status",
				"Duplicate", "Delete", "Advance Duplicate", "Change Control")).contains(command)) {
			for (Entry<String, List<String>> ecToProducts : mpCxProductsByEc.entrySet()) {
				String ec = ecToProducts.getKey();

				if (lHtCompletion.get(ec).getValidForCommand()) {
					for (String product : ecToProducts.getValue()) {
						if (null == lHtCompletion.get(product)) {
							CompletionData data = new CompletionData();
							data.setObjectOrigin(OBJECT_ORIGIN_COMPLETION);
							data.setObjectSource(new ArrayList<String>(Arrays.asList(new String[] { ec })));
							data.setObjectType(new BusinessObject(product).getTypeName());

							lHtCompletion.put(product, data);
						}
					}
				}
			}
		}
	}

	/**
	 * Only for Change Control: ids in the value lists returned by GetProductsFromECs for the table
	 * keys are added, with origin Completion and the map key as source. This happens only when
	 * that key's entry is valid and the id is absent. Running first lets the later steps treat
	 * these additions as ordinary table entries.
	 */
	private void completeFromEcs(Context context, CompletionObject completionObject,
			Hashtable<String, CompletionData> lHtCompletion, IVPLMXCADECNav vplmxcadecNav, String command, int count,
			PartialFailureResult PartialFailureResultExtended, StringBuilder message) throws Exception {
		if (new ArrayList<String>(Arrays.asList("Change Control")).contains(command)) {
			// Retrieve the products of the ECs of the table and add them to the completion
			Map<String, List<String>> mpProductsByEc = vplmxcadecNav.GetProductsFromECs(context,
					Arrays.asList(lHtCompletion.keySet().toArray(new String[lHtCompletion.size()])));

			for (Entry<String, List<String>> productToEc : mpProductsByEc.entrySet()) {
				String ec = productToEc.getKey();

				if (lHtCompletion.get(ec).getValidForCommand()) {
					for (String product : productToEc.getValue()) {
						if (null == lHtCompletion.get(product)) {
							CompletionData data = new CompletionData();
							data.setObjectOrigin(OBJECT_ORIGIN_COMPLETION);
							data.setObjectSource(new ArrayList<String>(Arrays.asList(new String[] { ec })));
							data.setObjectType(new BusinessObject(product).getTypeName());

							lHtCompletion.put(product, data);
						}
					}
				}
			}
		}
	}

	/**
	 * Utility to retrieve type and Interfaces of ID
	 * 
	 * @param context  - the database reference
	 * @param objectId - pid of the object
	 * @return map with "type" & "interface"
	 * @throws FrameworkException
	 */
	private Map<String, String> getObjectTypeAndInterfaces(Context context, String objectId) throws FrameworkException {
		// One getInfo read for type and interface. The interface comes back as a String or a
		// StringList; a StringList is turned into its text form, so callers test names with
		// contains, which also matches substrings. No info row gives null for both values, and an
		// unexpected interface value gives an empty string.
		String sObjectType = null;
		Object sObjectInterfaces = null;
		MapList lBusInfos = DomainObject.getInfo(context, new String[] { objectId },
				new StringList(new String[] { "type", "interface" }));
		Map<String, Object> lBusInfo;
		if (null != lBusInfos && !lBusInfos.isEmpty() && lBusInfos.get(0) instanceof Map) {
			lBusInfo = (Map<String, Object>) lBusInfos.get(0);
			if (null != lBusInfo) {
				sObjectType = (String) lBusInfo.get("type");
				sObjectInterfaces = lBusInfo.get("interface") instanceof String ? (String) lBusInfo.get("interface")
						: lBusInfo.get("interface") instanceof StringList ? ((StringList) lBusInfo.get("interface")).toString()
								: "";
			}
		}
		Map<String, String> result = new HashMap<String, String>();
		result.put("type", sObjectType);
		result.put("interface", (String) sObjectInterfaces);

		return result;
	}

	/**
	 * Utility to test whether the object carries an XCAD extension interface
	 * 
	 * @param context  - the database reference
	 * @param objectId - pid of the object
	 * @return true if the object has XCADExtension or XCADRepExtension
	 * @throws FrameworkException
	 */
	private boolean hasXCADExtension(Context context, String objectId) throws FrameworkException {
		Map<String, String> typeAndInterface = getObjectTypeAndInterfaces(context, objectId);
		String sObjectInterfaces = typeAndInterface.get("interface");
		if (null != sObjectInterfaces
				&& (sObjectInterfaces.contains(XCAD_EXTENSION) || sObjectInterfaces.contains(XCAD_REP_EXTENSION))) {
			return true;
		}
		return false;
	}

	/**
	 * XCAD_EXTENSION is tested first, so an object carrying both interfaces reports
	 * XCAD_EXTENSION. No match, or no interface text, gives an empty string, which Postprocess
	 * treats as not eligible.
	 */
	private String getXCADExtension(Context context, String objectId) throws FrameworkException {
		Map<String, String> typeAndInterface = getObjectTypeAndInterfaces(context, objectId);
		String sObjectInterfaces = typeAndInterface.get("interface");
		if (null != sObjectInterfaces && sObjectInterfaces.contains(XCAD_EXTENSION)) {
			return XCAD_EXTENSION;
		}
		if (null != sObjectInterfaces && sObjectInterfaces.contains(XCAD_REP_EXTENSION)) {
			return XCAD_REP_EXTENSION;
		}

		return "";
	}
	

	/**
	 * Utility to test pid against Item or Family
	 * 
	 * @param context  - the database reference
	 * @param objectId - pid of the object
	 * @return true if item or family
	 * @throws FrameworkException
	 */
	private boolean isItemOrFamily(Context context, String objectId) throws FrameworkException {
		// True for type TYPE_MODEL, compared ignoring case, or when the interface text contains
		// ITEM_EXTENSION. Each call does one database read, which adds up inside the loops that
		// call it.
		Map<String, String> typeAndInterface = getObjectTypeAndInterfaces(context, objectId);
		String sObjectType = typeAndInterface.get("type");
		String sObjectInterfaces = typeAndInterface.get("interface");
		if (TYPE_MODEL.equalsIgnoreCase(sObjectType)
				|| (null != sObjectInterfaces && sObjectInterfaces.contains(ITEM_EXTENSION))) {
			return true;
		}
		return false;
	}

	/**
	 * True for a family model whatever its origin, and for an item whose origin is not
	 * OBJECT_SLW_ORIGIN; false for any other object. A null origin on an item would throw inside
	 * the try and give false, but the caller passes a non-null value.
	 */
	private boolean isFamilyOrNotSLWItem(Context context, String objectId, String sObjectType, String sObjectInterfaces,
			String sCADOriginAttr) {
		boolean bFamilySLWF = false;
		try {

			if (TYPE_MODEL.equalsIgnoreCase(sObjectType)) { // is Filemodelrep and a family
				bFamilySLWF = true;
			} else if (null != sObjectInterfaces && sObjectInterfaces.contains(ITEM_EXTENSION)) { // is an item whould
																									// check if this is a
																									// SLW root
				if (!sCADOriginAttr.equals(OBJECT_SLW_ORIGIN)) { // if not SLW OK
					bFamilySLWF = true;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return (bFamilySLWF);
	}

	/**
	 * Utility to order the items, families and EC related objects of the
	 * completion table
	 * 
	 * @param context       - the database reference
	 * @param vplmxcadecNav - interface for nav ECs
	 * @param lHtCompletion - "completion" table
	 * @return the pids ordered with each parent before its children
	 * @throws Exception
	 */
	private List<String> getOrderedListForPromote(Context context, IVPLMXCADECNav vplmxcadecNav,
			Hashtable<String, CompletionData> lHtCompletion) throws Exception {
		// Builds a map from each qualifying valid object to its qualifying valid children one
		// level down, then orders the keys so that parents come before their children.
		List<String> sortedList = new ArrayList<>();

		Map<String, Boolean> mpOfRoots_isEC = vplmxcadecNav.isEC(context,
				Arrays.asList(lHtCompletion.keySet().toArray(new String[lHtCompletion.size()])));
		Map<String, List<String>> mpCxProductsByEc = vplmxcadecNav.GetECsFromProducts(context,
				Arrays.asList(lHtCompletion.keySet().toArray(new String[lHtCompletion.size()])));

		Map<String, List<String>> dependencies = new HashMap<>();

		// The expansions run in a transaction opened with update false and committed once all have
		// been read.
		ContextUtil.startTransaction(context, false);

		for (Entry<String, CompletionData> objectsInCompletionTable : lHtCompletion.entrySet()) {
			String currentProductId = objectsInCompletionTable.getKey();
			CompletionData tmpData = objectsInCompletionTable.getValue();

			// An entry qualifies if it is valid and is an item or family model, has a non-empty
			// list in the GetECsFromProducts result, or is marked true by isEC.
			if (null != currentProductId && (isItemOrFamily(context, currentProductId)
					|| (null != mpCxProductsByEc.get(currentProductId) && !mpCxProductsByEc.get(currentProductId).isEmpty())
					|| (null != mpOfRoots_isEC.get(currentProductId) && mpOfRoots_isEC.get(currentProductId))) && null != tmpData
					&& tmpData.getValidForCommand()) {
				short recurse = 1;

				// One-level expansion over XCADItem and VPMInstance that returns each object's
				// physicalid, filtered by the where clause on incoming XCADComposition or
				// XCADItem.
				ExpansionIterator expItr = new BusinessObject(currentProductId).getExpansionIterator(context,
						RELATIONSHIP_XCAD_ITEM + "," + RELATIONSHIP_VPMINSTANCE,
						"*", new StringList(new String[] { "physicalid" }),
						new StringList(new String[] { "type" }), false, true, recurse,
						"(to[" + RELATIONSHIP_XCAD_COMPOSITION + "]=='True') or (to[" + RELATIONSHIP_XCAD_ITEM + "]=='True')", "",
						(short) 0, true, false, (short) 1000);
				ArrayList<String> assembleInput = new ArrayList<>();
				while (expItr.hasNext()) {
					RelationshipWithSelect relnext = expItr.next();
					String sChildId = relnext.getTargetSelectData("physicalid");

					// Children must be in the table, be valid and qualify by the same rules as the
					// parent; other children are left out of the dependencies.
					if (lHtCompletion.containsKey(sChildId) && lHtCompletion.get(sChildId).getValidForCommand()
							&& (isItemOrFamily(context, sChildId)
							|| (null != mpCxProductsByEc.get(sChildId) && !mpCxProductsByEc.get(sChildId).isEmpty())
							|| (null != mpOfRoots_isEC.get(sChildId) && mpOfRoots_isEC.get(sChildId)))) {
						assembleInput.add(sChildId);
					}
				}

				dependencies.put(currentProductId, assembleInput);

				expItr.close();
			}
		}

		ContextUtil.commitTransaction(context);

		// Each pass removes the entries whose children are all already placed and inserts them at
		// the front. Example: F with children [I1, I2], where I1 and I2 have none, places I1 and
		// I2 first, then F in front of them, so F precedes both.
		while (!dependencies.isEmpty()) {
			Iterator<Entry<String, List<String>>> it = dependencies.entrySet().iterator();

			while (it.hasNext()) {
				Entry<String, List<String>> entry = it.next();
				String item = entry.getKey();
				List<String> children = entry.getValue();

				if (null == children || children.isEmpty() || !children.isEmpty() && sortedList.containsAll(children)) {
					sortedList.add(0, item);
					it.remove();
				}
			}
		}

		return sortedList;
	}

	
	
	
	/**
	 * For each duplicated pair whose source is valid, walks the new object's one-level
	 * XCADComposition, XCADItem and XCADBaseDependency links. It repoints links to duplicated
	 * targets, disconnects item links to objects not made by this command, renames the family from
	 * its item names and makes sure one item link is active.
	 */
	private void reviseNetwork(Context context, Hashtable<String, CompletionData> lCompletionTable, HashMap<String, String> oidsMapSourceNew)
			throws MatrixException, Exception {

		Boolean bMqlResultF;
		// Reverse of oidsMapSourceNew, from new pid to source pid, used to tell whether a link
		// target was created by this command.
		HashMap<String, String> mapNewOldOid = new HashMap();

		for (HashMap.Entry<String, String> entry : oidsMapSourceNew.entrySet()) {
			mapNewOldOid.put(entry.getValue(), entry.getKey());
		}

		for (HashMap.Entry<String, String> entry : oidsMapSourceNew.entrySet()) {
			String oidOldLoop = entry.getKey();
			String oidNewLoop = entry.getValue();
			LOGGER.debug("-SW-Family-Mgt- Original oid: " + oidOldLoop + " new Id: " + oidNewLoop);
			Boolean activeItemNewItemFound = false;

			if (lCompletionTable.get(oidOldLoop) != null && lCompletionTable.get(oidOldLoop).getValidForCommand()) {
				final short dataLevel = 1;
				String relPattern = RELATIONSHIP_XCAD_COMPOSITION + "," + RELATIONSHIP_XCAD_ITEM + ","
						+ RELATIONSHIP_XCAD_BASE_DEPENDENCY;
				ExpansionIterator expInfIter = new BusinessObject(oidNewLoop).getExpansionIterator(context, relPattern, "*",
						new StringList(new String[] { "physicalid" }),
						new StringList(new String[] { "id", "type" }), false, true, dataLevel, "", "", (short) 0,
						true, false, (short) 1000);

				String activeItemToSetActive = "";
				while (expInfIter.hasNext()) {
	
					RelationshipWithSelect relnext = expInfIter.next();
					String relationNextId = relnext.getSelectData("id");
					String relationType = relnext.getSelectData("type");
					String to = relnext.getTargetSelectData("physicalid");
					// If the target is a source that was duplicated, mappedNewTo is its duplicate;
					// otherwise it is null.
					String mappedNewTo = oidsMapSourceNew.get(to);

		
					
					Boolean validrelF = true;

					if (RELATIONSHIP_XCAD_COMPOSITION.equalsIgnoreCase(relationType) || RELATIONSHIP_XCAD_ITEM.equalsIgnoreCase(relationType) || RELATIONSHIP_XCAD_BASE_DEPENDENCY.equalsIgnoreCase(relationType)) {
						LOGGER.debug("---SW-Family-Mgt- - Relation type: " + relationType + " relation: "
								+ relationNextId + " pointing objectid: " + to);
						if (mappedNewTo != null && !mappedNewTo.isEmpty()) {
							// The link is moved to the duplicate only when the relationship's
							// fromcloneaction is replicate.
							if (isReplicateOnClone(context, relationType)) {
								DomainRelationship.setToObject(context, relationNextId, new DomainObject(mappedNewTo));
							}
						}

						String mappedOldTo = null;
						// Non-null when the target is itself a new object of this command, in
						// which case it holds that object's source pid.
						mappedOldTo = (String) mapNewOldOid.get(to);

						// An XCADItem link to an object not created by this command is
						// disconnected and is then not considered when choosing the active item.
						if (mappedOldTo == null && RELATIONSHIP_XCAD_ITEM.equalsIgnoreCase(relationType)) {
							LOGGER.debug("---SW-Family-Mgt- - The pointed is not in completion list - so we delete the relation");
							DomainRelationship.disconnect(context, relationNextId);
							validrelF = false;
						} else if (RELATIONSHIP_XCAD_ITEM.equalsIgnoreCase(relationType)) {
							// --- Rename the new family child new item

							String titleOriginalOldItem = "";
							MQLCommand localMQLClient = new MQLCommand();

							// Reads the name of the target new item and of its source. A differing
							// name means the duplicate item was renamed, and the family takes its
							// new name.
							bMqlResultF = localMQLClient.executeCommand(context, "print bus $1 select $2 dump;",
									new String[] { to, "attribute[PLMEntity.V_Name]" });
							if (localMQLClient.getResult() != null) {
								titleOriginalOldItem = localMQLClient.getResult().trim();
							}

							// Modify the Family Name when Duplicate Family
							String titleOriginalItem = "";
							bMqlResultF = localMQLClient.executeCommand(context, "print bus $1 select $2 dump;",
									new String[] { mappedOldTo, "attribute[PLMEntity.V_Name]" });
							if (localMQLClient.getResult() != null) {
								titleOriginalItem = localMQLClient.getResult().trim();
							}

							LOGGER.debug("---SW-Family-Mgt- - Original Item Title: " + titleOriginalItem
									+ "dup Item Title: " + titleOriginalOldItem);


							String newFamilyName = "";
							if (!titleOriginalOldItem.equals(titleOriginalItem)) {


								// The family name is the item name cut before its last open
								// parenthesis when that parenthesis is past position 0, then
								// trimmed. Example: Bracket (Config1) gives Bracket.
								int index = titleOriginalOldItem.lastIndexOf("(");
								if (index>0) newFamilyName = titleOriginalOldItem.substring(0, index); else newFamilyName = titleOriginalOldItem;
								newFamilyName = newFamilyName.trim();

								// A name that has any of these characters after its first position
								// is dropped, and nothing is renamed.
								if (newFamilyName.indexOf(">") > 0 || newFamilyName.indexOf("<") > 0
										|| newFamilyName.indexOf("*") > 0 || newFamilyName.indexOf(":") > 0
										|| newFamilyName.indexOf("\"") > 0 || newFamilyName.indexOf("?") > 0
										|| newFamilyName.indexOf("\\") > 0 || newFamilyName.indexOf("/") > 0
										|| newFamilyName.indexOf("|") > 0 || newFamilyName.indexOf("@") > 0) {

									newFamilyName = "";
								}

								// Both PLMEntity.V_Name and XCADModelRepReference.V_CADFileName of
								// the new family get the name. This is repeated for each item link
								// whose name differs.
								if (!newFamilyName.isEmpty()) {

									bMqlResultF = localMQLClient.executeCommand(context, "mod bus $1 $2 $3;",
											new String[] { oidNewLoop, "PLMEntity.V_Name", newFamilyName });
									bMqlResultF = localMQLClient.executeCommand(context, "mod bus $1 $2 $3;",
											new String[] { oidNewLoop, "XCADModelRepReference.V_CADFileName", newFamilyName });
									LOGGER.debug(
											"---SW-Family-Mgt- - Family Renamed: " + newFamilyName);
								}
							}

							// --- Set new item model name if modelName is supported
							if (!newFamilyName.isEmpty()) {

								// The item records the same name in XCADItemExtension.V_ModelName.
								localMQLClient.executeCommand(context, "mod bus $1 $2 $3;",
										new String[] { to, "XCADItemExtension.V_ModelName",
												newFamilyName });
							}

						}

						// --- if only one instance set active flag to TRUE

						if (activeItemNewItemFound == false && RELATIONSHIP_XCAD_ITEM.equalsIgnoreCase(relationType) && validrelF) {
							LOGGER.debug("---SW-Family-Mgt- - " + relationNextId + "  is active ?");
							String activeItemXActiveSIPTest = "";
							MQLCommand localMQLClient = new MQLCommand();

							bMqlResultF = localMQLClient.executeCommand(context,
									"print connection $1 select $2 dump;", new String[] { relationNextId,
											"attribute[" + RELATIONSHIP_XCAD_ITEM + "." + "Is_ActiveItem" + "]" });
							LOGGER.debug("---SW-Family-Mgt- - relation " + relationNextId
									+ " is active: " + localMQLClient.getResult().trim());
							if (bMqlResultF) {
								if (localMQLClient.getResult() != null) {
									activeItemXActiveSIPTest = localMQLClient.getResult().trim();
								}
							}

							if (!activeItemXActiveSIPTest.equals("") && activeItemXActiveSIPTest.equals("TRUE")) {
								// target new object allready set active
								activeItemNewItemFound = true;
							} else {
								activeItemToSetActive = relationNextId;
							}

						}
					}

				}

				expInfIter.close();
				if (activeItemNewItemFound == false && (!activeItemToSetActive.equals(""))) {
					MQLCommand onactiveItemSetMQL = new MQLCommand();
					bMqlResultF = onactiveItemSetMQL.executeCommand(context, "mod connection $1 $2 $3 ",
							new String[] { activeItemToSetActive, "XCADItem.Is_ActiveItem", "TRUE" });
					LOGGER.debug("---SW-Family-Mgt- - " + activeItemToSetActive + "  has been set active "
							+ bMqlResultF);

				}

			}

		}

	}

	private boolean isReplicateOnClone(Context context, String relationshipName) throws FrameworkException {
		boolean isReplicate = false;
		// The output is expected as one line with a single equals sign, and only a trimmed right
		// side of replicate, ignoring case, gives true. This is one MQL call per link checked.
		String mqlCommandResult = MqlUtil.mqlCommand(context, "print rel $1 select $2", relationshipName,
				"fromcloneaction");
		String[] mqlResultTokens = mqlCommandResult.split("=");
		if (mqlResultTokens.length == 2 && null != mqlResultTokens[1] && "replicate".equalsIgnoreCase(mqlResultTokens[1].trim())) {
			isReplicate = true;
		}
		return isReplicate;
	}

	private void printDebug(Context context, String command, Hashtable<String, CompletionData> tabCompletion, boolean bInput,
			boolean bPreProcess) {
		// Does nothing unless debug logging is on. It then reads name, state, owner, type and
		// interfaces of every entry with one getInfo per entry. An error on one entry is printed,
		// and the remaining entries are still logged.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(
					"!!!!!!!!!!!--------{} {} | Command : {}---------!!!!!!!!!",
					bPreProcess ? "PreProcess " : "PostProcess ", bInput ? OBJECT_ORIGIN_INPUT : "Output", command);
			tabCompletion.forEach((k, v) -> {
				try {
					String sObjectType = "";
					Object sObjectInterfaces = "";
					String sObjectOrigin = v.getObjectOrigin();
					ArrayList<String> sObjectSource = v.getObjectSource();
					boolean bIsValidForCOmmand = v.getValidForCommand();
					String sIsValidForCommandMessage = v.getValidForCommandMessage();
					int iObjectOrder = v.getObjectOrder();
					int iObjectOrderGroup = v.getObjectOrderGroup();
					String sObjectType_FromIEF = v.getObjectType();

					String sObjectName = "";
					String pid = k;
					String sObjectOwner = "";
					String sObjectMaturity = "";

					Map<String, Object> lBusInfo;
					MapList lBusInfos = DomainObject.getInfo(context, new String[] { pid },
							new StringList(new String[] { "name", "current", "owner", "type", "interface" }));
					if (null != lBusInfos && !lBusInfos.isEmpty() && lBusInfos.get(0) instanceof Map) {
						lBusInfo = (Map<String, Object>) lBusInfos.get(0);
						if (null != lBusInfo) {
							sObjectType = (String) lBusInfo.get("type");
							sObjectInterfaces = lBusInfo.get("interface") instanceof String ? (String) lBusInfo.get("interface")
									: lBusInfo.get("interface") instanceof StringList ? ((StringList) lBusInfo.get("interface")).toString()
											: "";
							sObjectName = (String) lBusInfo.get("name");
							sObjectOwner = (String) lBusInfo.get("owner");
							sObjectMaturity = (String) lBusInfo.get("current");
						}
					}

					LOGGER.debug(
							"PID : {} Origin : {} ObjectSource : {} Name : {} Type : {} Interfaces : {} Maturity : {} Owner : {} IsValiForCommand "
									+ ": {} IsValidForCommandMessage : {} ObjectOrderGroup {} ObjectOrder : {} ObjectType : {}",
							pid, sObjectOrigin, sObjectSource, sObjectName, sObjectType, sObjectInterfaces, sObjectMaturity,
							sObjectOwner, bIsValidForCOmmand, sIsValidForCommandMessage, iObjectOrderGroup, iObjectOrder,
							sObjectType_FromIEF);
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
		}
	}
	

	/**
	 * Maps each physicalid to the last 8 characters of its name when the name is longer than 8 and
	 * those characters are all digits, and to an empty string otherwise. Example: ABC12345678
	 * gives 12345678, and ABC1234567X gives an empty string. A null or empty list gives an empty
	 * map; read errors are printed and what was collected so far is returned.
	 */
	private Map<String,String> get_NumStrFromName_slw(Context context, List<String> GidList) throws Exception {


		Map<String, String > GIDNumbers = new HashMap<String, String >();

		String NumStrRegex = "[0-9]+";

		if (GidList != null && !GidList.isEmpty()) {
		String[] objectIds = new String[GidList.size()];
		GidList.toArray(objectIds);

		String GidName = null;

		List <String> selectStmts = new ArrayList();
		selectStmts.add("physicalid");
		selectStmts.add("name");


		try {
		Iterator i = BusinessObject.getSelectBusinessObjectData(context,
				objectIds,
				StringList.create(selectStmts)).iterator();
		while (i.hasNext()) {
			BusinessObjectWithSelect info = (BusinessObjectWithSelect) i.next();

			// The physicalid and name lists are paired by index.
			StringList owningGids = info.getSelectDataList(selectStmts.get(0)); 
			StringList GidNames = info.getSelectDataList(selectStmts.get(1)); 	
			
			if (owningGids!= null && GidNames != null  )
			{			
			for (int j = 0; j<owningGids.size(); j++)
			{
				String aGid = (String) owningGids.get(j);			
				String aGidName = (String) GidNames.get(j);

				// keep the trailing 8 digits of the name, if any
				int len_name = aGidName.length();
				int FieldsLen = 8;
				String GidNumStr= "";
				if (len_name> FieldsLen) {

					String lastChars = aGidName.substring(len_name - FieldsLen);									
					if ((lastChars.length()==FieldsLen) && (lastChars.matches(NumStrRegex))) GidNumStr = lastChars;
				}

				GIDNumbers.put(aGid, GidNumStr);
			}
			}		
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
		return (GIDNumbers);
	}
	
	
	/**
	 * Queues a new base name for each authoring file of the queued OBJECT_CATIAV5_ORIGIN and
	 * OBJECT_SLW_ORIGIN pids, plus derived output names for the first group, then sends all
	 * requests in two bulk calls. Any exception yields a failure string and stops the remaining
	 * calls.
	 */
	private String renameFileNames (Context context, Map <String, List<String>> lTempCADOriginToRootsDbIds) throws FrameworkException{	
		try {
		IOxidService oxidService = IdentificationServicesProvider.getOxidService();
		INavBusProvider busProvider = NavigationServicesProvider.getNavBusProvider();
		List<String> lObjectsToRenameDbIds_cv5 = null;
		List<String> lObjectsToRenameDbIds_slw = null;
		
		if (lTempCADOriginToRootsDbIds.containsKey(OBJECT_CATIAV5_ORIGIN)) lObjectsToRenameDbIds_cv5 = lTempCADOriginToRootsDbIds.get(OBJECT_CATIAV5_ORIGIN); 
		if (lTempCADOriginToRootsDbIds.containsKey(OBJECT_SLW_ORIGIN)) lObjectsToRenameDbIds_slw = lTempCADOriginToRootsDbIds.get(OBJECT_SLW_ORIGIN);
		
		List<String> lObjectsTotalToRenameDbIds = new ArrayList();
		if (lObjectsToRenameDbIds_cv5 !=null && !lObjectsToRenameDbIds_cv5.isEmpty()) lObjectsTotalToRenameDbIds.addAll(lObjectsToRenameDbIds_cv5);
		if (lObjectsToRenameDbIds_slw !=null && !lObjectsToRenameDbIds_slw.isEmpty()) lObjectsTotalToRenameDbIds.addAll(lObjectsToRenameDbIds_slw);
	
		
		get_NumStrFromName_slw(context, lObjectsToRenameDbIds_slw);
		
		final String getcommand = "print bus $1 select $2 dump;";
		
		
		
		if (lObjectsTotalToRenameDbIds!=null && !lObjectsTotalToRenameDbIds.isEmpty()) {
		
			List<Oxid> oxids = oxidService.getOxidsFromPids(context, lObjectsTotalToRenameDbIds);
			// Each nav object is used as both key and value of the map passed to the file name
			// service.
			Map<INavBusObject, INavBusObject> lObjectsToRenameCv5Slw = new HashMap<INavBusObject, INavBusObject>();
			for (int i = 0 ; i < oxids.size() ; i++){
				INavBusObject navObject = busProvider.createNavBusObject(context, oxids.get(i));
				lObjectsToRenameCv5Slw.put(navObject , navObject);
			}
			final IPrdXCADOpenServices prdXCADOpenServices = ProductBrowseProvider.getPrdXCADOpenServices();
			HashMap<INavBusObject, HashMap<String, String>> lAuthoringMd5FileNames = null;
			// Returns, for each object, a map from which the authoring file name is read under
			// Filename.
			if (!lObjectsToRenameCv5Slw.isEmpty()) lAuthoringMd5FileNames = prdXCADOpenServices.getXCADAuthoringFileMD5AndFilename(context, lObjectsToRenameCv5Slw);
				
				
				IStreamRenamingInfosBuilder lStreamRenamingInfoBuilder = StreamManagementProvider.getStreamRenamingInfosBuilder();
				List lAuthoringStreamRenamingInfos = new ArrayList();
				Map<DerivedOutputStreamKey, String> lNewNamesReqs = new HashMap();
		
				
				
				if (lAuthoringMd5FileNames != null) {

					final IDerivedOutputManagement derivesOutputsService = DerivedOutputManagementProvider.getDerivedOutputManagement();
					for (Entry<INavBusObject, HashMap<String, String>> checkoutResult1 : lAuthoringMd5FileNames.entrySet()) {

						INavBusObject navBusObject = checkoutResult1.getKey();
						HashMap<String, String> checkoutReturns = checkoutResult1.getValue();

						
						String sLocalRootPid = ((IOxIdentifiable) navBusObject).getOxid().getPhysicalid();					
					
						if (checkoutReturns != null ) {
												
							String sCATStreamFileName = checkoutReturns.get("Filename");;						
							
							String sBaseName = "";
							String sNewBaseName = "";
							String sExt = "";
							
							// Split at the last dot: a.b.c gives base a.b and extension c. With no
							// dot, base and extension both stay empty.
							int dotpos = sCATStreamFileName.lastIndexOf(".");
							if (dotpos != -1) { // If a "." was found, extract substring
								sBaseName = sCATStreamFileName.substring(0, dotpos);
								sExt = sCATStreamFileName.substring(dotpos + 1, sCATStreamFileName.length());
								
							}
							
							// Files with extension FILE_EXT_V4MODEL are not renamed.
							if (sExt.equalsIgnoreCase(FILE_EXT_V4MODEL)) continue;
							
							if (lObjectsToRenameDbIds_cv5!=null && lObjectsToRenameDbIds_cv5.contains(sLocalRootPid)) {	
								LOGGER.debug("!!!!!!!!!!!--------lObjectsToRenameDbIds_cv5 ---------!!!!!!!!!", lObjectsToRenameDbIds_cv5);
								
								// The new base comes from LifecycleServices.renameFileBasename,
								// called by reflection with the old base.
								Class<?> xcSimpleCADLifecycleServicesClass = Class.forName("com.lanvebex.lifecycle.services.LifecycleServices");
								Method m2 = xcSimpleCADLifecycleServicesClass.getMethod("renameFileBasename", Context.class, String.class);
								Object newFilename = m2.invoke(null, context, sBaseName);
								sNewBaseName = (String) newFilename;	
								
								List<String> lCATIAV5Pids = new ArrayList();						
								lCATIAV5Pids.add(sLocalRootPid);
								List <Oxid> GidOxids_cv5 = oxidService.getOxidsFromPids(context, lCATIAV5Pids);
								List <INavBusObject> AllItemsNav = new ArrayList<INavBusObject>();;
								
								
								for (Oxid cOxid : GidOxids_cv5){
									INavBusObject rootNavObject = busProvider.createNavBusObject(context, cOxid);
									AllItemsNav.add(rootNavObject);
								}
								
								// Derived outputs of the object keep their own extension from the
								// first dot (name x.y.z keeps .y.z) and take the new base. Only
								// outputs whose converterName attribute equals
								// OBJECT_CATIAV5_ORIGIN are queued. Errors while reading them are
								// ignored for this object.
								try {
									Map<DerivedOutputStreamKey, ?> lDODatas = derivesOutputsService.getDerivedOutputStreamKeysAndStatus_bulk(context, AllItemsNav);
									LOGGER.debug("!!!!!!!!!!!--------DerivedOutputStreamKeys ---------!!!!!!!!!", lDODatas);
								
									// For all DO filenames, do the renaming request
									for (DerivedOutputStreamKey cDOkey : lDODatas.keySet()){
										String lDOFilename = cDOkey.getFilename();
										String lDOExt = lDOFilename.substring(lDOFilename.indexOf("."), lDOFilename.length());
										
										String sNewFileName = "";
										sNewFileName = sNewBaseName + lDOExt;
										LOGGER.debug(" Old DOName: " + lDOFilename + " | New DOName: " + sNewFileName);
										String sDOtool= "";
										for (DerivedOutputAttribute lDOAttr : cDOkey.getStreamAttributes()) {
											
											if (lDOAttr.getAttributeName().equals("converterName")) sDOtool = lDOAttr.getAttributeValue();
											
										}
										if (!sDOtool.equals(OBJECT_CATIAV5_ORIGIN)) continue;
										lNewNamesReqs.put(cDOkey,sNewFileName) ;
										
									}
								} catch (Exception e) { }
								
								
									
							} else  if (lObjectsToRenameDbIds_slw!=null && lObjectsToRenameDbIds_slw.contains(sLocalRootPid)) {								
								
								// OBJECT_SLW_ORIGIN files take the object's trimmed
								// PLMEntity.V_Name as their new base; a null result keeps the old
								// base.
								MQLCommand localMQLClient = new MQLCommand();
								localMQLClient.executeCommand(context, getcommand, new String[] { sLocalRootPid, "attribute[PLMEntity.V_Name]" });
								if (localMQLClient.getResult() != null) {
									sNewBaseName = localMQLClient.getResult().trim();
								} else {
									sNewBaseName = sBaseName;
								}
								LOGGER.debug ("---SW-Family-Mgt- - New file name: "+ sNewBaseName );
							}
							
							LOGGER.debug("PID: " + sLocalRootPid + " | Old Filename: " + sCATStreamFileName + " | New FileName: "
									+ sNewBaseName + "." + sExt);
							
							if (sNewBaseName != sBaseName) {
								// Each request holds the root pid, the new base and the extension
								// taken unchanged from the old file name.
								lAuthoringStreamRenamingInfos.add(lStreamRenamingInfoBuilder.buildAuthoringStreamInfoForRenaming(sLocalRootPid, sNewBaseName, sExt));
		
						}
							
					
					}
				}
					
				// Authoring streams are renamed in one call, then derived output names in one
				// call; an empty list sends nothing.
				final IStreamRenameServices streamRenameServicesService = StreamManagementProvider.getStreamRenameServices();
				if (!lAuthoringStreamRenamingInfos.isEmpty()) streamRenameServicesService.renameStream(context, lAuthoringStreamRenamingInfos);	
				if (!lNewNamesReqs.isEmpty()) {
					derivesOutputsService.updateFilesName(context,  lNewNamesReqs);
					
				}

			}
			
	
		}
		
		}catch (Exception e) {
			return "{\"result\": \"failure\", \"message\": \"Error in CATIA V5 files rename.\"}";
		}

		return ("{\"result\": \"success\"}");
	}
		
	/**
	 * Utility to verify classifcode suffix
	 * 
	 * @param suffix - the suffix to check
	 * @return true if the suffix is valid
	 * @throws FrameworkException
	 */
	public boolean isAValidSuffix (String suffix) throws FrameworkException{
		// Delegates by reflection to LifecycleServices.isAValidSuffix. Any failure, including a
		// missing class, is printed and gives false.
		boolean bValidF = false;
		try { 		
			Class<?> xcSimpleCADLifecycleServicesClass = Class.forName("com.lanvebex.lifecycle.services.LifecycleServices");
			Method m1 = xcSimpleCADLifecycleServicesClass.getMethod("isAValidSuffix", String.class);
			Object result1 = m1.invoke(null, suffix);
			bValidF = (Boolean) result1;
			
			LOGGER.debug("#######isAValidSuffix:" + bValidF);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return (bValidF);
	}

}
