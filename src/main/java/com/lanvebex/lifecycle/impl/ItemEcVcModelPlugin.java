package com.lanvebex.lifecycle.impl;

import com.lanvebex.WebServiceHandler.ParamServicesUtilities;
import com.lanvebex.lifecycle.itf.CompletionData;
import com.lanvebex.lifecycle.itf.CompletionObject;
import com.lanvebex.lifecycle.itf.ENOLifecycleExtensionAdapter;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.DerivedOutputAttribute;
import com.lanvebex.platform.model.itf.DerivedOutputManagementProvider;
import com.lanvebex.platform.model.itf.DerivedOutputStreamKey;
import com.lanvebex.platform.model.itf.IDerivedOutputManagement;
import com.lanvebex.platform.model.itf.IMappingXCADServices;
import com.lanvebex.platform.model.itf.IOxidService;
import com.lanvebex.platform.model.itf.IStreamRenameServices;
import com.lanvebex.platform.model.itf.IStreamRenamingInfosBuilder;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.itf.nav.INavBusTree;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.product.itf.IPrdXCADOpenServices;
import com.lanvebex.platform.model.product.services.ProductBrowseProvider;
import com.lanvebex.platform.model.services.AuthoringServicesProvider;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.platform.model.services.StreamManagementProvider;
import com.lanvebex.vplm.xcad.ec.nav.interfaces.IVPLMXCADECNav;
import com.lanvebex.vplm.xcad.ec.nav.utility.XCADECNavProvider;
import com.lanvebex.vplm.xcad.family.authoring.utility.XCADFamilyAuthoringProvider;
import com.lanvebex.vplm.xcad.family.nav.interfaces.IVPLMXCADFamilyModelRepNav;
import com.lanvebex.vplm.xcad.family.nav.utility.XCADFamilyNavProvider;
import com.lanvebex.vplm.xcad.nav.interfaces.IVPLMXCADDependencyLinkNav;
import com.lanvebex.vplm.xcad.nav.utility.XCADNavProvider;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MessageUtil;
import com.matrixone.apps.domain.util.MqlUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.db.MQLCommand;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Lifecycle extension whose Preprocess, Postprocess and Beforeprocess hooks receive a context, the
 * command name and a CompletionObject and answer with a JSON string. It has no instance fields.
 * Everything shared between the steps of one call travels through the completion table, one
 * PartialFailureResult and one StringBuilder, all passed as arguments.
 */
public class ItemEcVcModelPlugin extends ENOLifecycleExtensionAdapter {
	/**
	 * Relationship type names used as expansion patterns and compared, ignoring case, with
	 * relation types read during expansion. reviseNetwork treats them differently: only XCADItem
	 * relations can be disconnected or switch the active item. RELATIONSHIP_VPMINSTANCE is also
	 * compared with the Oxid type of children found during a web Lock.
	 */
	private static final String RELATIONSHIP_XCAD_ITEM = "XCADItem";
	private static final String RELATIONSHIP_XCAD_COMPOSITION = "XCADComposition";
	private static final String RELATIONSHIP_XCAD_BASE_DEPENDENCY = "XCADBaseDependency";
	private static final String RELATIONSHIP_VPMINSTANCE = "VPMInstance";
	/**
	 * Type of a family model. Any object of this type, compared ignoring case, counts as a family,
	 * and family entries added by completion are typed with it. It has the same value as
	 * TYPE_XCADMODELREPREFENRECE, which only the renaming filter in Postprocess reads.
	 */
	private static final String TYPE_MODEL = "XCADModelRepReference";
	/**
	 * Interface whose presence marks a family item. The checks run String.contains on the joined
	 * interface list, so this name only needs to occur somewhere in that text.
	 */
	private static final String ITEM_EXTENSION = "XCADItemExtension";
	/**
	 * Interfaces that mark CAD objects. Postprocess skips every table entry whose interfaces
	 * contain neither, and getXCADExtension returns whichever it finds first.
	 */
	private static final String XCAD_EXTENSION = "XCADExtension";
	private static final String XCAD_REP_EXTENSION = "XCADRepExtension";
	private static final String XCAD_NONPS_BASE_REPREFERENCE = "XCADNonPSBaseRepReference";
	private static final String TYPE_DRAWING = "Drawing";
	private static final String TYPE_3DSHAPE = "3DShape";
	private static final String TYPE_XCADMODELREPREFENRECE = "XCADModelRepReference";

	/**
	 * Message keys resolved by getNlsMessage from the VPLMJXCADECNavStringResource bundle into
	 * user-facing text. OPERATION_FORBIDDEN is also the text used when cleanup steps throw and
	 * force a total failure.
	 */
	private static final String DELETE_FORBIDDEN = 			"VPLMJXCADECNav.ModelAndItemCompletion.command.Delete.NotSupported";
	private static final String DUPLICATE_FORBIDDEN = 		"VPLMJXCADECNav.ModelAndItemCompletion.command.Duplicate.NotSupported";
	private static final String DUPLICATE_MULTIITEMS_FORBIDDEN = "VPLMJXCADECNav.ModelAndItemCompletion.command.DuplicateMultiItems.NotSupported";
	
	public static final String OPERATION_FORBIDDEN = "VPLMJXCADECNav.ECCompletion.command.NotSupported";
	private static final String NEWREVISIONFROM_FORBIDDEN = "VPLMJXCADECNav.ModelAndItemCompletion.command.NewRevisionFrom.NotSupported";
	private static final String OPERATION_FORBIDDEN_PS = 	"VPLMJXCADECNav.PartSupply.command.NotSupported";
	private static final String CHANGESTATE_FORBIDDEN = 	"VPLMJXCADECNav.ModelAndItemCompletion.command.ChangeState.NotSupported";

	/**
	 * CompletionData object origin values. Entries added by this class always get
	 * OBJECT_ORIGIN_COMPLETION. The Delete branch of completeItemsAndFamilies compares against
	 * OBJECT_ORIGIN_INPUT, and Postprocess compares against the literal Command.
	 */
	private static final String OBJECT_ORIGIN_INPUT = 		"Input";
	private static final String OBJECT_ORIGIN_COMPLETION = 	"Completion";
	private static final String OBJECT_ORIGIN_COMMAND = 	"Command";
	
	/**
	 * Keys of process objects kept on the CompletionObject. completeEcs stores the product-to-EC
	 * map under KEY_AGGREGATED_REFERENCES for ownership and status commands. Postprocess reads a
	 * map of instances under KEY_INSTANCES_TO_REGISTER after Transfer, Change Owner and Share.
	 */
	private static final String KEY_AGGREGATED_REFERENCES = "AggregatedReferences";
	private static final String KEY_INSTANCES_TO_REGISTER = "InstancesToRegister";
	private static final String KEY_REFERENCES_TO_REGISTER = "ReferencesToRegister";
	private static final String KEY_XCADLISTINSTANCETOCHILD = "XCADLISTINSTANCETOCHILD";
	
	/**
	 * Qualified attribute names of the CAD origin, file origin, CAD object type and file type. The
	 * same names appear as literal selectables in the MQL and getInfo calls below.
	 */
	private static final String ATTR_CAD_Origin = 			"XCADExtension.V_CADOrigin";
	private static final String ATTR_CAD_FILE_ORIGIN = 		"XCADRepExtension.V_CADFileOrigin";
	private static final String ATTR_CAD_TYPE = 			"XCADNonPSBaseRepReference.V_CADObjectType";
	private static final String ATTR_CAD_FILE_TYPE = 		"XCADModelRepReference.V_CADFileType";

	/**
	 * Values of the CAD origin attributes, compared with equals, so case matters. renameFileNames
	 * reads exactly the seven non-PartSupply keys from its grouped map, and every origin
	 * Postprocess can group under is one of those seven.
	 */
	private static final String OBJECT_CATIAV5_ORIGIN = 	"CATIAV5";
	private static final String OBJECT_SLW_ORIGIN = 		"SOLIDWORKS";
	private static final String OBJECT_INVENTOR_ORIGIN = 	"INVENTOR";
	private static final String OBJECT_AUTOCAD_ORIGIN = 	"AUTOCAD";
	private static final String OBJECT_PARTSUPPLY_ORIGIN =	"PartSupply";
	private static final String OBJECT_SOLIDEDGE_ORIGIN = 	"SOLIDEDGE";
	private static final String OBJECT_NX_ORIGIN = 			"NX";
	private static final String OBJECT_CREO_ORIGIN = 		"CREO";
	
	/**
	 * CAD object types that let an XCADNonPSBaseRepReference of the OBJECT_CATIAV5_ORIGIN origin
	 * be renamed in Postprocess. They are compared case-sensitively; any other value leaves that
	 * representation's file name unchanged.
	 */
	private static final String CADTYPE_CATIAV5_ANALYSIS = 				"analysis";
	private static final String CADTYPE_CATIAV5_ANALYSISRESULTS = 		"analysisResults";
	private static final String CADTYPE_CATIAV5_ANALYSISCOMPUTATIONS = 	"analysisComputations";
	private static final String CADTYPE_CATIAV5_PROCESS = 				"process";
	private static final String CADTYPE_CATIAV5_CATALOG = 				"catalog";
	private static final String CADTYPE_CATIAV5_MATERIAL = 				"material";
	/**
	 * Authoring files whose extension equals this, ignoring case, are skipped by renameFileNames
	 * and get neither a new name nor a configuration entry.
	 */
	private static final String FILE_EXT_V4MODEL = "model";
	

	/**
	 * Name of an MQL expression object. Only when it exists and its value reads true, ignoring
	 * case, does completeEcs let ECs that point to no product through instead of invalidating
	 * them.
	 */
	private static final String EXPRESSION_ALLOW_ORPHAN_EC_DELETE = "LifecycleCompletionAllowDeleteOrphanEmbedded";
	
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(ItemEcVcModelPlugin.class);
	private static final int BASE_FILENAME_MAXLENGTH = 206;
	/**
	 * Read once when the class loads. The mere presence of the environment variable, whatever its
	 * value, makes Preprocess return success without touching the completion table.
	 */
	private static boolean ACTIVATE_CREATE_FAMILY_ITEMS_WITH_STABLE_LOGICAL_ID = System.getenv("ACTIVATE_CREATE_FAMILY_ITEMS_WITH_STABLE_LOGICAL_ID") != null;

	/**
	 * Runs before the command. It returns success at once in three cases: the stable logical id
	 * switch is on, context custom data DeactivateXCADCompletion is TRUE, or the command is a Lock
	 * coming from origin IEF. Otherwise it runs the completion steps on the table in place and
	 * turns the collected failures into success, partial or failure JSON. Its isCommandOnFullScope
	 * argument is only logged.
	 */
	public String Preprocess(Context context, String commandName, boolean isCommandOnFullScope,
			CompletionObject completionData) {
		LOGGER.entry("PreProcess");

		if (ACTIVATE_CREATE_FAMILY_ITEMS_WITH_STABLE_LOGICAL_ID) {  
			// Disable command if logical id, doing nothing
			LOGGER.info("Stable logical ID activated => NOTHING TO DO in PreProcess!");
			return "{\"result\": \"success\"}";
		}

		// Only the exact, case-sensitive value TRUE disables completion; any other value, or none,
		// lets Preprocess continue.
		if ((context.getCustomData("DeactivateXCADCompletion") != null) && context.getCustomData("DeactivateXCADCompletion").equals("TRUE")) {
			// Disable command 
			LOGGER.info("F68: Deactivate completion => NOTHING TO DO in PreProcess!");
			return "{\"result\": \"success\"}";
		}

		String lCommand_invokes = completionData.getOrigin();
		// Both the command name and the origin are compared ignoring case. A Lock from any other
		// origin still goes through the full completion.
		if("Lock".equalsIgnoreCase(commandName) && "IEF".equalsIgnoreCase(lCommand_invokes)) {
			LOGGER.exit("Completion is successful");
			return "{\"result\": \"success\"}";
		}

		// Most steps clear this builder before inserting their message, so it usually holds only
		// the latest rejection. Preprocess returns its content verbatim when the failure is total.
		StringBuilder sbErrorMessage = new StringBuilder();
		PartialFailureResult result = new PartialFailureResult();
		// A missing table is replaced by an empty local one so the steps can run. Nothing added to
		// this local table is stored back on completionData.
		final Hashtable<String, CompletionData> hCompletionTable = 
				completionData.getCompletionTable() != null ? 
				completionData.getCompletionTable() :  new Hashtable<String, CompletionData>();
						
		// Size before any completion. The reorder step compares against it to learn whether
		// completion added entries; the step methods receive it as an argument.
		int initialSize = hCompletionTable.size();
		LOGGER.debug("Completion Table size:{}",initialSize);
		
		try {
			// Get required navigation services
			IVPLMXCADFamilyModelRepNav familyNav = XCADFamilyNavProvider.getXCADFamilyModelRepNav("v1");
			// All three navigation services are requested with the interface version string v1.
			IVPLMXCADECNav ECNav = XCADECNavProvider.getXCADECNav("v1");
			IVPLMXCADDependencyLinkNav dependencyLinkNav = XCADNavProvider.getXCADDependencyLinkNav("v1");

			LOGGER.debug("!!!!!!!!!!!--------Starting preprocess by ItemEcVcModelPlugin | Command : {} Command Origin : {} wholeStructure : {} ---------!!!!!!!!!", commandName, lCommand_invokes,isCommandOnFullScope);
			
			// BEGIN PRINT BEFORE -- DEBUG ONLY
			printDebug(context, commandName, hCompletionTable, true, true);
			// END PRINT BEFORE
			
			// Detect a state change towards FROZEN or RELEASED
			boolean isStateChangeFromDraftToFrozenOrFrozenToReleaseCommand = false;
			// For Change Status, the flag turns true as soon as any entry's tostate value is
			// exactly FROZEN or RELEASED. It is passed to completeItemsAndFamilies as that
			// method's isCommandOnFullScope argument, where it gates the dummy-file check on
			// component families.
			if ("Change Status".equalsIgnoreCase(commandName)) {
				Iterator<Map.Entry<String, CompletionData>> iterator = hCompletionTable.entrySet().iterator();

				while(iterator.hasNext()) {
					Map.Entry<String, CompletionData> entry = iterator.next();
					CompletionData completionDataEntry = entry.getValue();
					String getToState = completionDataEntry.getObjectValue("tostate");
					if(getToState != null && (getToState.equals("FROZEN") || getToState.equals("RELEASED"))) {
						isStateChangeFromDraftToFrozenOrFrozenToReleaseCommand = true;
						break;
					}
				}
			}
			
			// Load all objects flagged as ECs
			Map<String, Boolean> isEc = ECNav.isEC(context, Arrays.asList(
					hCompletionTable.keySet().toArray(new String[hCompletionTable.size()])));

			// Gather all ECs
			List<String> vECs = new ArrayList<>();
			// vECs is built before any completion, so it only holds entries the caller supplied
			// and isEC flagged true. completeEcs later removes from it every EC that some product
			// points to.
			isEc.forEach((pid, ecFlag) -> {
				if (ecFlag) {
					vECs.add(pid);
				}
			});
			// From here the order matters. Products of ECs are added first so the item and family
			// step walks them as well. The remaining steps run only when that step did not force a
			// total failure, because a forced failure rejects the command as a whole.
			LOGGER.debug("List of ECs : {}",vECs);
			
			// 1st Complete Products from ECs
			completeFromEcs(context, completionData, hCompletionTable, ECNav, commandName, initialSize, result, sbErrorMessage);

			// 2nd Complete Items and Families
			completeItemsAndFamilies(context, completionData, hCompletionTable, familyNav, ECNav, commandName,
					initialSize, result, sbErrorMessage,isStateChangeFromDraftToFrozenOrFrozenToReleaseCommand);
					
			// Only if there is no error, let's do the rest (probably expensive)
			if (!result.isForcedTotalFailure()) {
				// 3rd Complete ECs from products
				completeEcs(context, completionData, hCompletionTable, ECNav, vECs, commandName, initialSize, result,
						sbErrorMessage);

				// 4th Complete Standard Parts and Parts (of provided data)
				completeForPartSupply(context, completionData, hCompletionTable, commandName, initialSize, result,
						sbErrorMessage);

				// 5th Complete Configurations
				Map<String, String> configurationMap = completeCfgs(context, completionData, hCompletionTable,
						dependencyLinkNav, commandName, initialSize, result, sbErrorMessage);
				// configurationMap links each configuration to an object completeCfgs added
				// because of it. The ordering below uses it so a configuration comes before that
				// object.
				LOGGER.debug("Configuration Map :{}", configurationMap);

				// Order is recomputed only when completion added entries and the caller asked for
				// ordered data. Every listed object gets order group 1 and its index as order,
				// with objects placed before the children and pointed objects they depend on.
				if (initialSize != hCompletionTable.size() && completionData.getIsDataOrdered()) {
					LOGGER.trace("Recompute order...");
					// compute ordering in order to determine object promote order
					List<String> orderedList = getOrderedListForPromote(context, ECNav, hCompletionTable,
							configurationMap);
					
					LOGGER.debug("List of IDs to promote: {}", orderedList);
					// Set order of all objects
					for (int i = 0; i < orderedList.size(); i++) {
						CompletionData data = hCompletionTable.get(orderedList.get(i));
						data.setObjectOrderGroup(1);
						data.setObjectOrder(i);
					}
				}
			}

			printDebug(context, commandName, hCompletionTable, false, true);
			LOGGER.debug("!!!!!!!!!!!--------End of preprocess by ItemEcVcModelPlugin---------!!!!!!!!!");
			
			// A failure is total when a step forced it, or when the failure count equals the size
			// of the table on completionData. Otherwise only the invalid entries are rejected.
			// Example: 3 entries with 1 invalidated give partial; 3 of 3 give failure with the
			// message text.
			if (result.isAtLeastPartialFailure()) {
				boolean isTotalFailure = result.isForcedTotalFailure() || completionData.getCompletionTable().size() == result.getCounterForPartialFailure();
				if (isTotalFailure) {
					LOGGER.debug("Completion failed with error message: {}",sbErrorMessage);
					LOGGER.exit("Completion is total failure");
					return "{\"result\": \"failure\", \"message\": \"" + sbErrorMessage + "\"}";
				}
				LOGGER.debug("Completion is partial failure");
				LOGGER.exit("Completion is partial failure");
				return "{\"result\": \"partial\"}"; 
			}
			
		} catch (Exception e) {
			// Any exception from a step, including MQL or navigation errors, drops the detailed
			// state and yields a generic failure message.
			LOGGER.error("[EXCEPTION] a generic exception is raised during completion: {}", e);
			return "{\"result\": \"failure\", \"message\": \"" + "Error in completion." + "\"}";
		}
		LOGGER.exit("Completion is successful");
		return "{\"result\": \"success\"}";
	}

	/**
	 * Runs after the command on the table the command produced, in up to three independent blocks
	 * chosen by command name: follow-up for duplicate, revise and branch; mapping-table repair for
	 * Delete; registered-instance synchronization for Transfer, Change Owner and Share. A block
	 * that fails returns a failure JSON at once. Otherwise the result of renameFileNames, or
	 * success, is returned.
	 */
	public String Postprocess(Context context, String commandName, boolean isCommandOnFullScope,
			CompletionObject completionData) {
		LOGGER.entry("PostProcess");
		long time_start= System.nanoTime();
		System.out.println("ZZK-ZZK-ZZK - PostPro commandName  ="+commandName);
		
		String resultJson = "{\"result\": \"success\"}";
		LOGGER.debug("!!!!!!!!!!!--------Starting postprocess by ItemEcVcModelPlugin  | Command : {} and wholeStructure : {} ---------!!!!!!!!!", commandName, isCommandOnFullScope);

		if("New Revision From".equalsIgnoreCase(commandName)
				||"Revise".equalsIgnoreCase(commandName)
				||"Duplicate".equalsIgnoreCase(commandName)
				||"NewBranch".equalsIgnoreCase(commandName)
				|| "Advance Duplicate".equalsIgnoreCase(commandName)) {
			
			try {
				// Old id to new id for every command-created CAD object with a single source. It
				// is filled whether or not the object is renamed, because reviseNetwork,
				// renameAttributes and renameFileNames all read it.
				HashMap<String, String> oldToNewIds = new HashMap<String, String>();
				
				final Hashtable<String, CompletionData> hCompletionTable = completionData.getCompletionTable();

				// BEGIN PRINT BEFORE -- DEBUG ONLY
				printDebug(context, commandName, hCompletionTable, true, false);
				// END PRINT BEFORE

				// Unique file name option depends on the command (2: revision, 3: duplicate, 5: new branch)
				Method method = Class.forName("com.lanvebex.lifecycle.services.LifecycleServices")
						.getMethod("isUniqueFileNameActivated", Context.class, int.class);

				// LifecycleServices.isUniqueFileNameActivated is found by reflection at run time
				// and called statically with the context and an option code. The code starts at 0,
				// but each of the five commands that reach this block overwrites it. The call
				// returns a Short, unboxed here.
				Object[] methodArgs = { context, 0 };
				if("New Revision From".equalsIgnoreCase(commandName)||"Revise".equalsIgnoreCase(commandName)){
					methodArgs[1]=2;
				} else	if("Duplicate".equalsIgnoreCase(commandName) || "Advance Duplicate".equalsIgnoreCase(commandName)) {
					methodArgs[1]=3;
				}else	if("NewBranch".equalsIgnoreCase(commandName)) {
					methodArgs[1]=5;
				}

				// A value above 0 allows renaming for the OBJECT_CATIAV5_ORIGIN origin. Exactly 2
				// lets representations be considered even when the command did not come from the
				// Web origin.
				short iAutoNamingOption = (Short) method.invoke(null, methodArgs);

				LOGGER.debug("isUniqueFileNameActivated:{}",iAutoNamingOption);
				
				// The origin of the command, compared with Web below to decide whether
				// representation files may be renamed.
				String commandOrigin = completionData.getOrigin();
				LOGGER.debug("Command origin: {}",commandOrigin);
				
				// Groups new object ids to rename by their CAD origin string, the shape
				// renameFileNames reads.
				Map<String, List<String>> objectsToRenameByCadOrigin = new HashMap<>();				
				for (Map.Entry<String, CompletionData> entry : hCompletionTable.entrySet()) {
					String objectPid = entry.getKey();
					CompletionData objectCompletionData = entry.getValue();
					// getXCADExtension makes one info query per entry and gives XCAD_EXTENSION,
					// XCAD_REP_EXTENSION or an empty string.
					String xCADExtension = getXCADExtension(context, objectPid);
					boolean addObjectToRename = false;
					LOGGER.debug("Processing object :{} with XCADExtension : {}",objectPid,xCADExtension);
					if ((xCADExtension.equals("XCADExtension")
							|| xCADExtension.equals("XCADRepExtension")) && null != objectCompletionData && objectCompletionData.getValidForCommand()) {
						CompletionData hCurrentData = entry.getValue();
						// Only entries the command created from exactly one source qualify, and
						// that source is the previous object's id. The pair is recorded even when
						// the id is empty-checked out below for renaming.
						if (null != hCurrentData.getObjectOrigin() && "Command".equals(hCurrentData.getObjectOrigin())  && null != hCurrentData.getObjectSource() &&
								hCurrentData.getObjectSource().size() == 1) {
							String oldId = (String) hCurrentData.getObjectSource().get(0);
							LOGGER.debug("Old revision pid:{} ",oldId);
							if(oldId !=null && !oldId.isEmpty())
							{
								String sCADOrigin="";
								oldToNewIds.put(oldId, objectPid);
								// The file origin is read, and renaming considered, only for
								// representations (XCADRepExtension), and only when the command
								// came from Web or the naming option is 2. Items keep sCADOrigin
								// empty and are never grouped for renaming here.
								if (xCADExtension.equals("XCADRepExtension")&&((commandOrigin!=null&&commandOrigin.equals("Web"))||iAutoNamingOption==2)) {
									MQLCommand mqlCommand = new MQLCommand();
									String theCommandToExecute = "print bus $1 select $2 dump;";
									// print bus with dump returns the bare value of the
									// selectable. A failed command or a null result leaves
									// sCADOrigin empty, which matches no origin below.
									boolean exeok = mqlCommand.executeCommand(context, theCommandToExecute, new String[] { objectPid, "attribute[XCADRepExtension.V_CADFileOrigin]" });
									LOGGER.debug("MQL Result :{} ", exeok);
									if(exeok && mqlCommand.getResult() != null) {
										sCADOrigin = mqlCommand.getResult().trim();
										LOGGER.debug("CAD Origin value :{} ", sCADOrigin);
									}
									// Dispatch by origin. OBJECT_CATIAV5_ORIGIN needs an option
									// above 0 and applies to every command that reaches this
									// block. OBJECT_SLW_ORIGIN applies to duplicate, branch and
									// New Revision From. The remaining origins apply only to
									// Duplicate, Advance Duplicate and NewBranch, so Revise
									// renames only files of the first origin.
									if (iAutoNamingOption>0 && sCADOrigin.equals(OBJECT_CATIAV5_ORIGIN)) {
										LOGGER.debug("Object CAD Origin :{} ", sCADOrigin);
										String sType="";
										exeok = mqlCommand.executeCommand(context, theCommandToExecute, new String[] { objectPid, "type" });
										if(exeok && mqlCommand.getResult() != null) {
											sType = mqlCommand.getResult().trim();
											LOGGER.debug("Type value :{} ", sType);
										}

										// For the OBJECT_CATIAV5_ORIGIN origin, any type other
										// than XCADNonPSBaseRepReference is renamed. That type is
										// renamed only when its CAD object type is one of the six
										// CADTYPE values. A failed type read leaves an empty type,
										// which counts as any other type.
										if (sType != null && sType.equals(XCAD_NONPS_BASE_REPREFERENCE))
										{
											String strCadType="";
											exeok = mqlCommand.executeCommand(context, theCommandToExecute, new String[] { objectPid, "attribute[XCADNonPSBaseRepReference.V_CADObjectType]" });
											if(exeok && mqlCommand.getResult() != null) {
												strCadType = mqlCommand.getResult().trim();
												LOGGER.debug("CAD Type value :{} ", strCadType);
											}
											if (strCadType.equals(CADTYPE_CATIAV5_ANALYSIS) || strCadType.equals(CADTYPE_CATIAV5_PROCESS) || strCadType.equals(CADTYPE_CATIAV5_MATERIAL)
													|| strCadType.equals(CADTYPE_CATIAV5_CATALOG) || strCadType.equals(CADTYPE_CATIAV5_ANALYSISRESULTS) || strCadType
													.equals(CADTYPE_CATIAV5_ANALYSISCOMPUTATIONS))
											{
												addObjectToRename = true;
											}
										}else {
											addObjectToRename=true;
										}
										LOGGER.debug("Is Object to add : {}",addObjectToRename);
									}
									else if (sCADOrigin.equals(OBJECT_SLW_ORIGIN) && (("Duplicate".equalsIgnoreCase(commandName)) || ("Advance Duplicate".equalsIgnoreCase(commandName)) || ("NewBranch".equalsIgnoreCase(commandName))
											|| ("New Revision From".equalsIgnoreCase(commandName)))) {
										LOGGER.debug("Object CAD Origin :{} and command name : {}", sCADOrigin, commandName);
										System.out.println("ZZK-ZZK-ZZK SLW - ObjecttoAdd : objectPid="+objectPid);				

										//	Add the object to the list
										LOGGER.debug("Object to add : {}",objectPid);
										addObjectToRename = true;
									
									} else if (sCADOrigin.equals(OBJECT_INVENTOR_ORIGIN) && (("Duplicate".equalsIgnoreCase(commandName)) || ("Advance Duplicate".equalsIgnoreCase(commandName)) || ("NewBranch".equalsIgnoreCase(commandName)))){
										addObjectToRename = true;
									} else if (sCADOrigin.equals(OBJECT_AUTOCAD_ORIGIN) && (("Duplicate".equalsIgnoreCase(commandName)) || ("Advance Duplicate".equalsIgnoreCase(commandName)) || ("NewBranch".equalsIgnoreCase(commandName)))){
										String sType="";
										exeok = mqlCommand.executeCommand(context, theCommandToExecute, new String[] { objectPid, "type" });
										if(exeok && mqlCommand.getResult() != null) {
											sType = mqlCommand.getResult().trim();
											LOGGER.debug("Type value :{} ", sType);
										}
										// Only drawings of the OBJECT_AUTOCAD_ORIGIN origin are
										// renamed. A failed type read leaves the type empty, so
										// the object is not renamed.
										if (sType != null && sType.equals(TYPE_DRAWING))
										{
											addObjectToRename = true;
										}
									} else if (sCADOrigin.equals(OBJECT_SOLIDEDGE_ORIGIN) && (("Duplicate".equalsIgnoreCase(commandName)) || (("NewBranch").equalsIgnoreCase(commandName)) || ("Advance Duplicate".equalsIgnoreCase(commandName)))) {
										addObjectToRename = true;
									} else if (sCADOrigin.equals(OBJECT_NX_ORIGIN) && ("Duplicate".equalsIgnoreCase(commandName) || ("NewBranch").equalsIgnoreCase(commandName) || ("Advance Duplicate".equalsIgnoreCase(commandName)))) {
										addObjectToRename = true;
									}else if (sCADOrigin.equals(OBJECT_CREO_ORIGIN) && (("Duplicate").equalsIgnoreCase(commandName) || ("NewBranch").equalsIgnoreCase(commandName) || ("Advance Duplicate").equalsIgnoreCase(commandName))) {
										LOGGER.debug("Object CAD Origin :{} ", sCADOrigin);
										String sType="";
										exeok = mqlCommand.executeCommand(context, theCommandToExecute, new String[] { objectPid, "type" });
										if(exeok && mqlCommand.getResult() != null) {
											sType = mqlCommand.getResult().trim();
											LOGGER.debug("Type value :{} ", sType);
										}
										// A failed type read leaves sType empty. The empty string
										// differs from the model type, so such an
										// OBJECT_CREO_ORIGIN object is still renamed; only family
										// models are excluded.
										if (sType != null && !sType.equals(TYPE_XCADMODELREPREFENRECE))
										{
											addObjectToRename=true;
										}
									}
								}
								
								// The list for an origin is created the first time that origin is
								// met. Each table key is visited once, so a new id appears in at
								// most one list.
								if(addObjectToRename) {
									if (!objectsToRenameByCadOrigin.containsKey(sCADOrigin)) {
										objectsToRenameByCadOrigin.put(sCADOrigin,new ArrayList<>());
									}
									objectsToRenameByCadOrigin.get(sCADOrigin).add(objectPid);
									LOGGER.debug("Object to add is true for object : {} ",objectPid);	
								}else {
									LOGGER.debug("Object to add is false for object : {} ",objectPid);	
								}							
							}
						}
					}
				}
				// reviseNetwork runs only for duplicate and branch commands, and before
				// renameAttributes, so items are already reconnected to the new models, and model
				// titles taken from item titles, when attributes are renamed. New Revision From
				// gets only attribute renaming, and Revise gets neither.
				if ("Advance Duplicate".equalsIgnoreCase(commandName) || "Duplicate".equalsIgnoreCase(commandName) || "NewBranch".equalsIgnoreCase(commandName)) {
					// SW Family
					reviseNetwork(context, hCompletionTable, oldToNewIds);
				}
				// rename attributes
				if ("Advance Duplicate".equalsIgnoreCase(commandName) || "Duplicate".equalsIgnoreCase(commandName) || "NewBranch".equalsIgnoreCase(commandName)|| "New Revision From".equalsIgnoreCase(commandName)) {
					// SW Family
					renameAttributes(context, hCompletionTable, oldToNewIds, commandName);
				}
				// File renaming is the last step, and its JSON becomes the Postprocess result. A
				// rename failure is therefore reported after relations and attributes were already
				// changed.
				if(objectsToRenameByCadOrigin.isEmpty()==false) {
					// rename the authoring files and the derived outputs
					LOGGER.debug("lTempCADOriginToRootsDbIds:", objectsToRenameByCadOrigin);
					resultJson = renameFileNames(context, objectsToRenameByCadOrigin,oldToNewIds);
				}

			} catch (MatrixException me) {
				// A MatrixException from MQL or relationship calls reports its own message in the
				// JSON. Other exceptions, including reflection failures, report the generic
				// network revision text.
				LOGGER.error("[Matrix EXCEPTION] an exception is raised with error message:", me.getMessage());
				me.printStackTrace();
				StringBuilder lTempSbErrorMessage = new StringBuilder();
				lTempSbErrorMessage.append("{\"result\": \"failure\", \"message\": \""+ "Error in network revision : ");
				lTempSbErrorMessage.append(me.getMessage());
				lTempSbErrorMessage.append("\"}");
				LOGGER.exit(lTempSbErrorMessage.toString());
				return lTempSbErrorMessage.toString();
			} catch (Exception e) {
				LOGGER.error("[EXCEPTION] an exception is raised with error message:", e.getMessage());
				e.printStackTrace();
				LOGGER.exit(e.getMessage());
				return "{\"result\": \"failure\", \"message\": \""+ "Error in network revision." + "\"}";
			}

		}
		// After Delete, each table entry that still has a CAD interface is examined. For a
		// surviving VPMReference item of the OBJECT_SLW_ORIGIN origin, its internal id is moved
		// from the DEL list back to the PUB list of the xCADId in its family's mapping table.
		if("Delete".equalsIgnoreCase(commandName))
		{
			try {
				final Hashtable<String, CompletionData> hCompletionTable = completionData.getCompletionTable();
				Iterator<Map.Entry<String, CompletionData>> iterator = hCompletionTable.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, CompletionData> entry = iterator.next();
					String objectPid = entry.getKey();
					CompletionData hCurrentData = entry.getValue();

					System.out.println("Postprocess - Delete - analyze object: objectPid=" + objectPid);

					String xCADExtension = getXCADExtension(context, objectPid);
					System.out.println("Postprocess - Delete - xCADExtension=" + xCADExtension);
					if (!xCADExtension.equals("XCADExtension")	&& !xCADExtension.equals("XCADRepExtension")) {
						// we pass, this is a deleted object or it's not a cad object
						System.out.println("Postprocess - Delete - this is a deleted object or not a CAD object");
						continue;
					}

					String theCommandToExecute = "print bus $1 select $2 dump;";
					MQLCommand mqlCommand = new MQLCommand();
					// The item origin attribute is read here, so representations, which carry the
					// file origin instead, are not matched below.
					boolean exeok = mqlCommand.executeCommand(context, theCommandToExecute, new String[] { objectPid, "attribute[XCADExtension.V_CADOrigin]"});
					if (!exeok || mqlCommand.getResult() == null) {
						System.out.println("Postprocess - Delete : get cadorigin failed - Object " + objectPid);
						continue;
					}
					String sCADOrigin = mqlCommand.getResult().trim();
					LOGGER.debug("CAD Origin value:{}", sCADOrigin);

					if (sCADOrigin.equals(OBJECT_SLW_ORIGIN)) {
						String sType = "";
						exeok = mqlCommand.executeCommand(context, theCommandToExecute, new String[] { objectPid, "type" });
						if (exeok && mqlCommand.getResult() != null) {
							sType = mqlCommand.getResult().trim();
						}
						LOGGER.debug("Type value:{}", sType);

						// Only items of type VPMReference are handled. A family model or
						// representation of this origin is left alone.
						if (sType.equals("VPMReference")) {
							System.out.println("Postprocess - Delete : this is a SOLIDWORKS Item which has not been deleted" );
							String sResult = "";
							exeok = mqlCommand.executeCommand(context, theCommandToExecute, new String[] { objectPid, "attribute[XCADItemExtension.V_ItemInternalID]"});
								if (exeok && mqlCommand.getResult() != null) {
								sResult = mqlCommand.getResult().trim();
							}
							
							String original_ItemInternalId = sResult ;
							System.out.println("Postprocess - Delete : Item not deleted: " + original_ItemInternalId);
							// An empty internal id means there is nothing to put back, so the
							// mapping table is not read.
							if (!original_ItemInternalId.equals("")) {								
								// we have an Item which has not been deleted
								IVPLMXCADFamilyModelRepNav familyNav = XCADFamilyNavProvider.getXCADFamilyModelRepNav("v1");
								String familyId = familyNav.getFamilyModel(context, objectPid);
													
								sResult = "";
								exeok = mqlCommand.executeCommand(context, theCommandToExecute, new String[] { familyId, "attribute[XCADRepExtension.V_PSMappingTable]"});
								if (exeok && mqlCommand.getResult() != null) {
									sResult = mqlCommand.getResult().trim();
								}
								String mappingTable = sResult ;
									
								String strxCADId="";
								// The xCADId is taken from the first element of the References
								// array of the mapping table JSON.
								if(null != mappingTable) {
									strxCADId = ParamServicesUtilities.convertStringToJsonObject(mappingTable)
											.getJsonArray("References").getJsonObject(0).getString("xCADId");
								}
								
								String current_xCADId = strxCADId ;
								System.out.println("Postprocess - Delete : Current xCADId: " + current_xCADId);
								if (!current_xCADId.equals("")) {
									// the item is kept: it goes back from the DEL list to the PUB list
									String separator = "-";
									final String PUB = "PUB:";
									final int lengthPUB = PUB.length();
									final String DEL = "DEL:";
									final int lengthDEL = DEL.length();
									
									int index_PUB = current_xCADId.indexOf(PUB);
									int index_DEL = current_xCADId.indexOf(DEL);

									// Both markers must be present, with DEL: after position 0.
									// Example: X-PUB:a-b-DEL:c-d- and item c give the PUB list a,b
									// (the character before DEL: is dropped) and append c, since
									// it was not there. The DEL list then becomes d, giving
									// X-PUB:a-b-c-DEL:d-. If c was the only deleted id, no DEL:
									// marker is written.
									if (index_PUB >= 0 && index_DEL > 0) {
										String[] listOfPubProdInstances = current_xCADId.substring(index_PUB + lengthPUB, index_DEL - 1).split(separator);
										String new_xCADId = current_xCADId.substring(0, index_PUB) + PUB;
										boolean found = false;
										for (String lPrifInstanceId : listOfPubProdInstances) {
											if (original_ItemInternalId.equals(lPrifInstanceId)) {
												found = true;
											} else {
												new_xCADId += lPrifInstanceId + separator;
											}
										}
										if (!found) {
											new_xCADId += original_ItemInternalId + separator;
										}
										System.out.println("Postprocess - Delete : new_xCADId1=" + new_xCADId);

										String[] listOfDelProdInstances = current_xCADId.substring(index_DEL + lengthDEL).split(separator);
										boolean first = true;
										for (String prodStrInstId : listOfDelProdInstances) {
											if (!original_ItemInternalId.equals(prodStrInstId)) {
												if (first) {
													new_xCADId += DEL;
													first = false;
												}
												new_xCADId += prodStrInstId + separator;
											}
											System.out.println("Postprocess - Delete : new_xCADId2=" + new_xCADId);
										}

										System.out.println("Postprocess - Delete : new_xCADId=" + new_xCADId);
										// String.replaceAll reads current_xCADId as a regular
										// expression and replaces every match in the whole JSON
										// text before mod bus writes the attribute back.
										String new_mappingTable= mappingTable.replaceAll(current_xCADId, new_xCADId);
										theCommandToExecute = "mod bus $1 $2 $3;";
										mqlCommand.executeCommand(context, theCommandToExecute, new String[] { familyId, "XCADRepExtension.V_PSMappingTable", new_mappingTable});
									}
								}
							}
						}	
					}
				}

			} catch (Exception e) {
				LOGGER.error("[EXCEPTION] an exception is raised during delete with error message: {}", e.getMessage());
				e.printStackTrace();
				return "{\"result\": \"failure\", \"message\": \""+ "Delete postprocessing." + "\"}";
			}
		}
		if("Transfer".equalsIgnoreCase(commandName) || "Change Owner".equalsIgnoreCase(commandName)||"Share".equalsIgnoreCase(commandName))
		{
			// Synchronize the mapping of the registered instances
			Map<String, Object> mapInstanesToRegister = (Map<String, Object>) completionData.getProcessObject(KEY_INSTANCES_TO_REGISTER);
			if(null != mapInstanesToRegister) {
				LOGGER.debug("IModificationLogXCADServices::update in bulk mode for {} objects", mapInstanesToRegister.size());
			}
			if ( mapInstanesToRegister != null && !mapInstanesToRegister.isEmpty() ) {

				try {
					// BULK
					AuthoringServicesProvider.getModificationLogXCADServices().update(context, mapInstanesToRegister, "", null, null);
					LOGGER.debug("IModificationLogXCADServices::update DONE");
				} catch (CommonWebException | MatrixException e) {
					LOGGER.error("[EXCEPTION] an exception is raised during synchronization with error message:{}", e.getMessage());
					e.printStackTrace();
					return "{\"result\": \"failure\", \"message\": \""+ "Error in mapping synchronization after Transfer Ownership." + "\"}";
				}
			}
		}
		// Elapsed time of the whole Postprocess in nanoseconds, used only in the debug log.
		long time_end= System.nanoTime();       
		long duration = time_end - time_start;
		LOGGER.debug("!!!!!!!!!!!--------End of postprocess by ItemEcVcModelPlugin -- Duration=" + duration + "ns ---------!!!!!!!!!");

		return resultJson;
	}

	/**
	 * Hook before the command's own processing. It only logs and always returns success.
	 */
	public String Beforeprocess(Context context, String commandName, boolean isCommandOnFullScope, CompletionObject completionData) {
		LOGGER.debug("!!!!!!!!!!!--------Starting beforeprocess by ItemEcVcModelPlugin | Command : {}---------!!!!!!!!!", commandName);
		LOGGER.debug("!!!!!!!!!!!--------End of beforeprocess by ItemEcVcModelPlugin---------!!!!!!!!!");
		return "{\"result\": \"success\"}";
	}

	/**
	 * Accepts every type, so no object is filtered out by type at this level.
	 */
	public boolean isValidType(Context context, String toValidate) {
		return true;
	}

	/**
	 * Adds family models for items and items for families, applying command-specific checks along
	 * the way. New Revision From first goes through checkNewRevisionFromForSlw, and Delete first
	 * through CleanxCADIds; either stops here on a forced total failure. For the listed commands,
	 * one bulk info query then classifies every entry, families are gathered and added, and the
	 * items of each valid family are added. For component families the dummy-file check may force
	 * a total failure.
	 */
	private void completeItemsAndFamilies(Context context, CompletionObject completionObject,
			Hashtable<String, CompletionData> completionDataTable, IVPLMXCADFamilyModelRepNav familyNav,
			IVPLMXCADECNav ECNav, String commandName, int initialSize, PartialFailureResult result,
			StringBuilder sbErrorMessage, boolean isCommandOnFullScope) throws Exception {
		LOGGER.entry("Complete Items and Families");

		// Complete with items and families
		if ("New Revision From".equalsIgnoreCase(commandName)) {
			checkNewRevisionFromForSlw(context, completionDataTable, familyNav, result, sbErrorMessage);
			// In case of forced total failure, nothing more to do
			if (result.isForcedTotalFailure()) {
				LOGGER.debug("  Forced total failure, skip remaining completions");
				LOGGER.exit();
				return;
			}
		}

		if("Delete".equalsIgnoreCase(commandName))
		{
			LOGGER.debug("Delete command => Cleaning XCAD IDs");

			CleanxCADIds(context, completionDataTable, familyNav, result, sbErrorMessage);

			// In case of forced total failure, nothing more to do
			if (result.isForcedTotalFailure()) {
				LOGGER.debug("  Forced total failure, skip remaining completions");
				LOGGER.exit();
				return;
			}
		}

		// The command must match one of these names exactly, case included, unlike the
		// equalsIgnoreCase tests elsewhere. Any other command skips family completion entirely.
		if (Arrays.asList("Transfer", "Change Owner", "Share", "Lock", "Revise", "Change Status", "New Revision From", "Delete", "Change Control", "Duplicate", "NewBranch", "Advance Duplicate").contains(commandName)) {
			LOGGER.trace("Families to do completion for...");
			
			// familyParts groups item ids by family for the dummy-file check. families collects
			// every family id met, whether in the table or not. cFamilyByID holds the family
			// entries to add after the loop.
			Map<String,Set<String>> familyParts = new HashMap<>();
			HashSet<String> families = new HashSet<>();
			Hashtable<String, CompletionData> cFamilyByID = new Hashtable<>();
			// One bulk query gives type, interfaces, title, project and, when present, CAD origin,
			// family file type and usage for every entry, keyed by physical id.
			Map<String, Map<String, String>> infosByPids = getObjectInfosBulk(context, new ArrayList<>(completionDataTable.keySet()));
			
			for (Map.Entry<String, CompletionData> pair : completionDataTable.entrySet()) {
				String objectId = pair.getKey();
				CompletionData data = pair.getValue();

				// Object is ignored
				if (null == data) {
					data = new CompletionData();
				}

				Map<String, String> typeAndInterfaces = infosByPids.get(objectId);
				String sType = typeAndInterfaces.get("type");
				String sInterface = typeAndInterfaces.get("interface");
				// Stays empty when neither origin attribute had a value, so the comparisons with
				// origin constants below are false.
				String getCADOriginValue = "";
				if(typeAndInterfaces.containsKey("cadorigin")) {
					getCADOriginValue = typeAndInterfaces.get("cadorigin");
				}
				LOGGER.debug("current object id {} : Type & Extension : {}, objectType {}, objectInterface :{}, CAD Origin Value :{}",objectId,typeAndInterfaces,sType,sInterface,getCADOriginValue);
				
				// On duplicate and branch commands, families and items not of the
				// OBJECT_SLW_ORIGIN origin are invalid. Objects of the OBJECT_INVENTOR_ORIGIN or
				// OBJECT_SOLIDEDGE_ORIGIN origin are rejected when their project role's FAMILY
				// property is StandardTeam. All of these, rejected or not, skip the family
				// completion below.
				if ("Duplicate".equalsIgnoreCase(commandName) || "Advance Duplicate".equalsIgnoreCase(commandName)|| "NewBranch".equalsIgnoreCase(commandName)) {
					// Block duplicate of families and of items not coming from SOLIDWORKS

					LOGGER.trace("Check if {} is a Family or a not Solidworks Item",objectId);

					if (getCADOriginValue!=null && isFamilyOrNotSLWItem(context, objectId, sType, sInterface, getCADOriginValue)) {
						// The object's title, when present, is appended after a colon so the user
						// sees which object blocked the command. The shared message is cleared
						// first, so only this rejection is reported.
						String nlsErrorMessage = getNlsMessage(context, DUPLICATE_FORBIDDEN);
						if(typeAndInterfaces.containsKey("title")) {
							String title = typeAndInterfaces.get("title");
							if (title != null && !title.isEmpty()) {
								nlsErrorMessage+=":"+title;
							}
						}
						sbErrorMessage.delete(0, sbErrorMessage.length());
						sbErrorMessage.insert(0, nlsErrorMessage);
						setInvalid(data, nlsErrorMessage, result);
						LOGGER.info("=> Command is not valid for {} !!! : {}",objectId, nlsErrorMessage);
						continue;
					} else if (getCADOriginValue!=null && (getCADOriginValue.equals(OBJECT_INVENTOR_ORIGIN) || getCADOriginValue.equals(OBJECT_SOLIDEDGE_ORIGIN))) {
						// Objects of a standard team project can't be duplicated
						LOGGER.trace("Check if Inventor, Solidedge ");
						String sProject = "";
						if(typeAndInterfaces.containsKey("project")) {
							sProject = typeAndInterfaces.get("project");
						}

						if (sProject != null && !sProject.isEmpty()) {
							String familyTeam = "";
							MQLCommand lMQLCommand = new MQLCommand();
							String CommandToExecute = "print role $1 select $2 dump;";
							// print role reads the FAMILY property of the project role. Only the
							// exact value StandardTeam blocks the command.
							boolean lbReturnedValue = lMQLCommand.executeCommand(context, CommandToExecute, new String[] { sProject, "property[FAMILY].value" });
							if (lbReturnedValue && lMQLCommand.getResult() != null) {
								familyTeam = lMQLCommand.getResult().trim();
							}
							if (familyTeam != null && familyTeam.equals("StandardTeam")) {
								String nlsErrorMessage = getNlsMessage(context, DUPLICATE_FORBIDDEN);
								if(typeAndInterfaces.containsKey("title")) {
									String title = typeAndInterfaces.get("title");
									if (title != null && !title.isEmpty()) {
										nlsErrorMessage+=":"+title;
									}
								}
								// Unlike the branch above, this message is inserted before any
								// earlier text without clearing it.
								sbErrorMessage.insert(0, nlsErrorMessage);
								setInvalid(data, nlsErrorMessage, result);
								LOGGER.info("=> Command is not valid for {} !!! : {}",objectId, nlsErrorMessage);
							}
						}
						continue;
					}
				}

				// The type is recorded on every entry that reaches here, including a detached one.
				data.setObjectType(sType);
				// Only valid items look up their family. An entry of the model type is itself
				// recorded as a family in the else branch.
				if (null != sInterface && sInterface.contains(ITEM_EXTENSION) && data.getValidForCommand()) {
					String familyId = familyNav.getFamilyModel(context, objectId);
					LOGGER.debug("Item {} with family {}",objectId,familyId);

					String sUsage="";
					if(typeAndInterfaces.containsKey("Vusage")) {
						sUsage = typeAndInterfaces.get("Vusage");
					}

					// Items with usage 3DPart and origin OBJECT_CREO_ORIGIN are grouped by family
					// id for the dummy-file check at the end.
					if(sUsage!=null && (sUsage.equals("3DPart")&&getCADOriginValue.equals(OBJECT_CREO_ORIGIN))) {
						if(familyParts.containsKey(familyId)==false) {
							familyParts.put(familyId, new HashSet<String>());
						}					
						familyParts.get(familyId).add(objectId);
					}

					// if main object has a family
					if (null != familyId && !familyId.isEmpty()) {

						int remainingItems = 0;
						// Check if there are no other items one family if 1st param item, but not if
						// one of others is present
						if ("Delete".equalsIgnoreCase(commandName)
								&& OBJECT_ORIGIN_INPUT.equalsIgnoreCase(data.getObjectOrigin())
								&& !completionDataTable.containsKey(familyId)) {
							remainingItems = getRemainingItemsNumber(context, completionDataTable, familyNav, familyId,
									objectId, result, sbErrorMessage);
							LOGGER.debug("Forbid delete of items unless family is in the scope. Missing Item {}",remainingItems);

							// In case of forced total failure, nothing more to do
							if (result.isForcedTotalFailure()) {
								LOGGER.debug("  Forced total failure, skip remaining completions");
								LOGGER.exit();
								return;
							}
						}

						// Every listed command except Delete completes the family. Delete does so
						// only when no item would remain; otherwise the family is kept and this
						// item's internal id moves to the DEL list of its mapping table. Example:
						// items i1 and i2 with only i1 deleted give 1 remaining, so the family
						// stays.
						if (("Delete".equalsIgnoreCase(commandName) && remainingItems == 0)
								|| !"Delete".equalsIgnoreCase(commandName)) {
							boolean familyAlreadyInCompletionTable = completionDataTable.containsKey(familyId);
							// A family already in the table keeps its own entry. Otherwise one
							// Completion entry is created per family, and later items of the same
							// family are added to its source list.
							if (!familyAlreadyInCompletionTable) {
								if (families.contains(familyId)) {
									cFamilyByID.get(familyId).getObjectSource().add(objectId);
									LOGGER.debug("Family already exist in the scope {}",familyId);
								} else {
									CompletionData cFamilyData = new CompletionData();
									cFamilyData.setObjectOrigin(OBJECT_ORIGIN_COMPLETION);
									cFamilyData.setObjectSource(new ArrayList<String>(Arrays.asList(objectId)));
									cFamilyData.setObjectType(TYPE_MODEL);
									cFamilyByID.put(familyId, cFamilyData);
									LOGGER.debug("Family added by completion to the scope {}",familyId);
								}
							}
							families.add(familyId);
						} else if ("Delete".equalsIgnoreCase(commandName) && remainingItems > 0) {
							LOGGER.trace(" Family is kept and V_PSMappingTable should be updated");
							// Declare JSON string (can't be done from MQL)
							updateListOfDeletedConfs(context, familyNav, familyId, objectId);
						}
					}
				} 
				else if (TYPE_MODEL.equalsIgnoreCase(sType)) {
					LOGGER.debug("Object to process is family {} => added to list of families",objectId);
					families.add(objectId);
				}
			}	

			// Check all families
			completionDataTable.putAll(cFamilyByID);
			// Families reached only through items were not part of the first bulk query, so their
			// infos are fetched in a second one.
			List<String> externalFamilies = new ArrayList<>();
			for (String id : families) {
				if(infosByPids.get(id)==null) {
					externalFamilies.add(id);
				}
			}
			if(externalFamilies.isEmpty()==false) {
				Map<String, Map<String, String>> externalInfosByPids = getObjectInfosBulk(context, externalFamilies);
				infosByPids.putAll(externalInfosByPids);
			}

			// Invalid or unknown families are skipped. A valid family's items join its familyParts
			// group when one exists, or form a new group when its file type is componentFamily and
			// its origin is OBJECT_CREO_ORIGIN.
			for (String familyId : families) {
				// Do not process objects invalid for commands
				if (null == completionDataTable.get(familyId) || !completionDataTable.get(familyId).getValidForCommand()) {
					continue;
				} 
				Set<String> itemsId = familyNav.getItems(context, familyId);
				
				if(familyParts.containsKey(familyId)) {
					familyParts.get(familyId).addAll(itemsId) ;
				}else {
					Map<String, String> infos = infosByPids.get(familyId);
					String getCADOriginValue ="";
					if(infos.containsKey("cadorigin")) {
						getCADOriginValue = infos.get("cadorigin");
					}
					String familyCADType="";
					if(infos.containsKey("familycadtype")) {
						familyCADType = infos.get("familycadtype");
					}
					if(familyCADType.equals("componentFamily") && getCADOriginValue.equals(OBJECT_CREO_ORIGIN)) {
						familyParts.put(familyId, itemsId);
					}
				}
				
				LOGGER.debug("Processing family {} with Items : {}",familyId,itemsId);

				for (String itemId : itemsId) {
					// on duplicate, only 3DPart items are completed
					if ("Advance Duplicate".equalsIgnoreCase(commandName) || "Duplicate".equalsIgnoreCase(commandName)|| "NewBranch".equalsIgnoreCase(commandName)) {
						String sUsage="";
						MQLCommand lMQLCommand1 = new MQLCommand();
						String CommandToExecute = "print bus $1 select $2 dump;";
						boolean lbReturnedValue = lMQLCommand1.executeCommand(context, CommandToExecute, new String[] { itemId, "attribute[PLMEntity.V_usage]" });
						if (lbReturnedValue && lMQLCommand1.getResult() != null) {
							sUsage = lMQLCommand1.getResult().trim();
						}

						if(sUsage==null || !(sUsage.equals("3DPart"))) {
							continue;
						}else {
							LOGGER.debug("-SW-Family-Mgt- "+ itemId + " is  a 3DPart we do item completion");
						}
					}
					CompletionData cItemData = new CompletionData();
					// Items already in the table are left as they are. A new one gets Completion
					// origin and takes the family's source list when the family was itself
					// completed; otherwise its source is a list holding the family id.
					if (!completionDataTable.containsKey(itemId)&& isItemOrFamily(context, itemId)) {
						cItemData.setObjectOrigin(OBJECT_ORIGIN_COMPLETION);
						CompletionData hCurrentData = null;
						String lCurrentDataOriginTmp = null;
						ArrayList<String> lObjectSourceTmp = null;
						if (null != (hCurrentData = completionDataTable.get(familyId))
								&& null != (lCurrentDataOriginTmp = hCurrentData.getObjectOrigin()) && "Completion".equalsIgnoreCase(lCurrentDataOriginTmp)
								&& null != (lObjectSourceTmp = hCurrentData.getObjectSource()) && lObjectSourceTmp.size() != 0) {
							LOGGER.debug("Set Object source with family : {}", lObjectSourceTmp);
							cItemData.setObjectSource(lObjectSourceTmp);
						} else {
							LOGGER.debug("Set Object source with new list with family id : {}",familyId);
							cItemData.setObjectSource(new ArrayList<String>(Arrays.asList(familyId)));
						}
						// The new item's type comes from a separate single-object query.
						Map<String, String> typeAndInterfaces = getObjectTypeAndInterfaces(context, itemId);
						cItemData.setObjectType(typeAndInterfaces.get("type"));
						completionDataTable.put(itemId, cItemData);
					}

					// A Lock from the Web origin also adds, for each family item that passes
					// isItemOrFamily, the VPMInstance children found by a one-level product
					// expansion. This holds even when the item was already in the table.
					String lString_CommandInvokes = completionObject.getOrigin();
					if(isItemOrFamily(context, itemId) && "Lock".equalsIgnoreCase(commandName) && null!=lString_CommandInvokes &&lString_CommandInvokes.equals("Web")) {
						LOGGER.trace("Integration des VPMInstances dans la command de LOCK dans le WEB");
						IPrdXCADOpenServices prdServices = ProductBrowseProvider.getPrdXCADOpenServices();
						List<INavBusObject> oSearchExpandedInput =  new ArrayList<INavBusObject>();
						List<Oxid> oxids;
						IOxidService oxidService = IdentificationServicesProvider.getOxidService();
						INavBusProvider navigationService = NavigationServicesProvider.getNavBusProvider();
						List<String> itemIdParameter = new ArrayList<>();
						itemIdParameter.add(itemId);
						// The id list holds only this item, so at most one Oxid is used as the
						// expansion root.
						oxids = oxidService.getOxidsFromPids(context,itemIdParameter);
						if (oxids != null && !oxids.isEmpty()) {
							oSearchExpandedInput.add(navigationService.createNavBusObject(context,oxids.get(0)));
							INavBusTree lINavBusTree = null;
							lINavBusTree = prdServices.expandXCADProductStructure(context,oSearchExpandedInput, null, 1); 
							if(lINavBusTree!= null) {
								INavBusObject lINavBusObject=lINavBusTree.getTreeRoot();
								if (lINavBusObject!=null) {
									List<INavBusConnection> lINavBusConnection = lINavBusObject.listChildren();
									if(lINavBusConnection != null) {
										for (INavBusConnection eachChild : lINavBusConnection) {
											if (eachChild != null) {
												IOxIdentifiable identifiable = (IOxIdentifiable) eachChild;
												Oxid targetOxid = identifiable.getOxid();
												String lChildPid = targetOxid.getPhysicalid();
												String lFoundType = targetOxid.getType();  
												System.out.println("ZZK-ZZK-ZZK-  completeItemsAndFamilies adding new "+ lFoundType + "  lChildPid=" + lChildPid);
												LOGGER.debug(" completeItemsAndFamilies adding new  {}   lChildPid={}", lFoundType, lChildPid);
												// Only children whose Oxid type equals VPMInstance,
												// ignoring case, and whose physical id is not empty
												// are added. Each takes its own id as source and
												// replaces any entry with the same id.
												if (!lChildPid.isEmpty() && RELATIONSHIP_VPMINSTANCE.equalsIgnoreCase(lFoundType) ) {
													LOGGER.debug(" Add completion data for instance {}",lChildPid );
													cItemData = new CompletionData();
													cItemData.setObjectOrigin(OBJECT_ORIGIN_COMPLETION);
													cItemData.setObjectSource(new ArrayList<String>(Arrays.asList(lChildPid)));
													cItemData.setObjectType(RELATIONSHIP_VPMINSTANCE);
													completionDataTable.put(lChildPid, cItemData);
												}
											}		
										}												
									}	
								}					
							}
						}
					}
				}
			}
			// CREO component families
			if (!familyParts.isEmpty() && isCommandOnFullScope) {
				// The dummy-file check runs only when some component-family parts were gathered
				// and Preprocess saw a Change Status towards FROZEN or RELEASED.
				LOGGER.debug("We are trying to promote a CREO component family to FROZEN or RELEASED state, let's make sure all xpr files are generated");
				// PART REPRESENTATION FILES PRESENT - VERIFY XPR FILE EXIST
				final String CONST_XCADMODEL_DUMMY_FILENAME = "Dummy.txt";
				final String CONST_XCADMODEL_EMPTY_FILENAME = "placeholder.txt";

				Boolean lInvalidObjectsFound = false;
				List<String> itemIds = new ArrayList<>();
				for(String familyId :familyParts.keySet()) {
					itemIds.addAll(familyParts.get(familyId));
				}
				IOxidService oxidService = IdentificationServicesProvider.getOxidService();
				INavBusProvider navigationService = NavigationServicesProvider.getNavBusProvider();
				// All gathered item ids, across families, are resolved and wrapped in navigation
				// objects for one bulk representation lookup filtered by the OBJECT_CREO_ORIGIN
				// value.
				List<Oxid> oxids = oxidService.getOxidsFromPids(context, itemIds);
				List<INavBusObject> navBusObjects = new ArrayList<>();
				for(Oxid each : oxids) {
					INavBusObject bus = navigationService.createNavBusObject(context, each);
					navBusObjects.add(bus);
				}

				// Authoring file names are read in bulk. A file named Dummy.txt or
				// placeholder.txt, ignoring case, marks the table entry with that physical id
				// invalid, when one exists. A single such mark forces total failure of the whole
				// command.
				Map<INavBusObject, Map<String, INavBusObject>> representations = ProductBrowseProvider.getPrdXCADNavigationServices().getRepresentationsWithXCADFileAllInputs(context, navBusObjects,"CREO");
				IPrdXCADOpenServices prdServices = ProductBrowseProvider.getPrdXCADOpenServices();
				HashMap<INavBusObject, HashMap<String, Object>> outputMapping = null;
				if (!representations.isEmpty()) {
					LOGGER.debug("Getting XCAD Authoring MD5 and filename is called with input size {}",
							representations.size());
					outputMapping = prdServices
							.getXCADAuthoringFileMD5AndFilename(context, representations);
					if (null != outputMapping) {
						LOGGER.debug("Getting XCAD Authoring MD5 and filename output size {}",
								representations.size());
					}

					for (Map.Entry<INavBusObject, HashMap<String, Object>> entry : outputMapping.entrySet()) {
						INavBusObject xprObject = entry.getKey();
						HashMap<String, Object> xprResult = entry.getValue();

						String key = ((IOxIdentifiable)xprObject).getOxid().getPhysicalid();
						// If exist dummy or empty file, promote is forbidden
						if (xprResult != null) {
							String xCadName = (String) xprResult.get("Filename");

							if (xCadName.equalsIgnoreCase(CONST_XCADMODEL_DUMMY_FILENAME) || (xCadName.equalsIgnoreCase(CONST_XCADMODEL_EMPTY_FILENAME))) {
								LOGGER.debug("Found one family item with dummy file: {}, promote is forbidden",key);
								CompletionData objectData = completionDataTable.get(key);
								if (objectData != null) {
									String nlsErrorMessage = getNlsMessage(context, CHANGESTATE_FORBIDDEN);
									sbErrorMessage.delete(0, sbErrorMessage.length());
									sbErrorMessage.insert(0, nlsErrorMessage);
									setInvalid(objectData, nlsErrorMessage, result);
									lInvalidObjectsFound = true;
								}
							}
						}
					}
				}

				if (lInvalidObjectsFound) {
					LOGGER.debug("At least one item is incomplete, force total failure");
					result.forceTotalFailure();
				}
			}
		}
		LOGGER.exit();
	}
	
	/**
	 * For each item or family in the table, New Revision From is allowed only when
	 * isUniqueItemInSLWFamily confirms an OBJECT_SLW_ORIGIN family with exactly one item. Any
	 * other item or family, whatever its origin, is marked invalid and forces total failure. Other
	 * entries are not checked.
	 */
	private void checkNewRevisionFromForSlw(Context context, Hashtable<String, CompletionData> completionDataTable,
			IVPLMXCADFamilyModelRepNav familyNav, PartialFailureResult result, StringBuilder sbErrorMessage) throws  Exception{
		LOGGER.entry("checkNewRevisionFromForSlw");
		for (Map.Entry<String, CompletionData> pair : completionDataTable.entrySet()) {
			String objectId = pair.getKey();
			CompletionData data = pair.getValue();

			if (null != objectId) {
				if(isItemOrFamily(context, objectId)) {
					
					boolean isUniqueItemSLWFamily = isUniqueItemInSLWFamily(context, familyNav, objectId);
					LOGGER.debug("is Unique Item In SLW Family is {}",isUniqueItemSLWFamily);
					
					if(!isUniqueItemSLWFamily) {
						String nlsErrorMessage = getNlsMessage(context, NEWREVISIONFROM_FORBIDDEN);
						sbErrorMessage.delete(0, sbErrorMessage.length());
						sbErrorMessage.insert(0, nlsErrorMessage);
						setInvalid(data, nlsErrorMessage, result);

						LOGGER.info("=> Command is not valid for {}!!! : NEWREVISIONFROM_FORBIDDEN for Solidworks parts/assemblies with multi-config",objectId);

						// This message is a total failure => forced
						result.forceTotalFailure();
					} 
				}
			}
		}
		LOGGER.exit();		
	}

	/**
	 * Resolves a message key from the VPLMJXCADECNavStringResource bundle in the context locale,
	 * without substitution arguments.
	 */
	private String getNlsMessage(Context context, String messageKey) throws Exception {
		return MessageUtil.getMessage(context, messageKey, null, context.getLocale(), "VPLMJXCADECNavStringResource");
	}

	/**
	 * Returns the given ids that have no key in the map GetProductsFromECs returns, meaning no
	 * product was found for them. Null or empty input, a null service or a null map all give an
	 * empty list. Example: input [e1,e2] with map {e1:[p]} returns [e2].
	 */
	private List<String> getOrphanECs(Context context, IVPLMXCADECNav ECNav, List<String> invalidECs) throws Exception {
		LOGGER.entry("get Orphan ECs...");
		List<String> orphansEcs = new ArrayList<String>();
		
		if(null == invalidECs) {
			LOGGER.debug("get orphan ECs called with null input => nothing to do!");
			return orphansEcs;
		}
		if(invalidECs.size() == 0) {
			LOGGER.debug("get orphan ECs called with empty input => nothing to do!");
			return orphansEcs;
		}
		if(null == ECNav) {
			LOGGER.debug("get orphan ECs called with null navigation service => nothing to do!");
			return orphansEcs;			
		}

		// get products references by the ECs
		Map<String,List<String>> productsByEC = ECNav.GetProductsFromECs(context, invalidECs);

		if(null != productsByEC) {
			LOGGER.debug(" ECs to Products map : {}", productsByEC);
			orphansEcs = invalidECs.stream()
					.filter(pid -> !productsByEC.containsKey(pid)).collect(Collectors.toList());
			LOGGER.debug(" Orphan ECs computed : {}", orphansEcs);
		} else {
			LOGGER.debug(" ECs to Products map is NULL");
		}
		return orphansEcs;
	}
	
	/**
	 * For the listed commands, adds the ECs that GetECsFromProducts links to each valid product in
	 * the table. It also rejects the input ECs of the ECs argument that no product points to. That
	 * list is changed in place: ids found under any product are removed, so what remains is the
	 * invalid set.
	 */
	private void completeEcs(Context context, CompletionObject completionObject,
			Hashtable<String, CompletionData> completionDataTable, IVPLMXCADECNav ECNav, 
			List<String> ECs, String commandName, int initialSize, PartialFailureResult result, 
			StringBuilder sbErrorMessage) throws Exception {
		LOGGER.entry("Complete ECs...");
		LOGGER.debug("initial ECs : {} with command name : {}",ECs, commandName);
		
		// Complete with ECs
		Map<String,List<String>> ECsByProduct = ECNav.GetECsFromProducts(context, 
				Arrays.asList(completionDataTable.keySet().toArray(new String[completionDataTable.size()])));
		LOGGER.debug("Product to ECs map : {} ",ECsByProduct);
		
		// Here we publish aggregations references as process object for postprocess:
		if ("Transfer".equalsIgnoreCase(commandName) || "Change Owner".equalsIgnoreCase(commandName) || "Share".equalsIgnoreCase(commandName) || "Change Status".equalsIgnoreCase(commandName)) {
			// The whole product-to-EC map is stored under KEY_AGGREGATED_REFERENCES before any
			// entry is added.
			completionObject.setObjectOrigin(KEY_AGGREGATED_REFERENCES, ECsByProduct);
		}

		// Process withdrawal of ECs from valid EC list
		Collection<List<String>> validECs = ECsByProduct.values();
		LOGGER.debug("Valid ECs : {}", validECs);
		// Example: ECs [e1,e2] and map {p1:[e1]} leave [e2] to be treated as invalid.
		validECs.forEach(l -> l.forEach(e -> {
			ECs.remove(e);
			LOGGER.debug("Removing Valid EC from list : {}",e);
		}));

		// process remaining ECs as invalid
		if(ECs.size()>0) {
			List<String> lValidOrphansEcs = new ArrayList<String>();
			boolean isCompletionAllowOrphanEcDelete = false;
			LOGGER.info("Invalid ECs found: {}",ECs);
			// list expression prints the name only when the expression exists, so the equality
			// tests existence. Its value must then read true, ignoring case, before orphan ECs are
			// computed.
			if (MqlUtil.mqlCommand(context, "list expression $1", new String[]{ EXPRESSION_ALLOW_ORPHAN_EC_DELETE }).equals(EXPRESSION_ALLOW_ORPHAN_EC_DELETE)) {
				String lTempExpressionResult = MqlUtil.mqlCommand(context, "print expression $1 select value dump", new String[]{ EXPRESSION_ALLOW_ORPHAN_EC_DELETE });
				if ((null != lTempExpressionResult) && lTempExpressionResult.equalsIgnoreCase("true")) {
					isCompletionAllowOrphanEcDelete = true;
					LOGGER.warn("[WARNING] Force delete expression {} is activated to delete orphan ECs!",EXPRESSION_ALLOW_ORPHAN_EC_DELETE);
					
					lValidOrphansEcs = getOrphanECs(context, ECNav, ECs);
					if(null != lValidOrphansEcs) {
						LOGGER.warn("[WARNING] Orphans ECs found {}",lValidOrphansEcs);
					}
				} else {
					LOGGER.debug("Allow Orphan delete expression found but not activated : {}",lTempExpressionResult);
				}
			} else {
				LOGGER.debug("Allow Orphan delete expression not specified!!!");
			}
			// process any invalid EC not allowed deletion as failure
			for(String invalidEC : ECs) {
				LOGGER.debug("Processing invalid EC : {}",invalidEC);
				// An EC stays valid only when orphan deletion is enabled and it has no product at
				// all. Every other remaining EC is marked invalid with OPERATION_FORBIDDEN,
				// replacing the shared message.
				if(!isCompletionAllowOrphanEcDelete || !lValidOrphansEcs.contains(invalidEC)) {
					CompletionData submitInvalidEc = completionDataTable.get(invalidEC);
					String nlsErrorMessage = getNlsMessage(context, OPERATION_FORBIDDEN);
					sbErrorMessage.delete(0, sbErrorMessage.length());
					sbErrorMessage.insert(0, nlsErrorMessage);
					setInvalid(submitInvalidEc, nlsErrorMessage, result);
					LOGGER.warn("[WARNING] => Command is not valid due to Invalid EC {}",invalidEC);
				}
			}
		}
		
		// EC completion runs for these exact command names. An entry already in the table is never
		// replaced. The type of a new EC is left unset when the business object reports an empty
		// or null type name.
		List<String> validCommands = new ArrayList<String>(Arrays.asList(
				"Revise", "New Revision From", "Lock", "Transfer", "Change Status", "Change Owner","Share",
				"Duplicate", "NewBranch", "Delete", "Advance Duplicate", "Change Control"));
		// Complete with the ECs of the products
		if(validCommands.contains(commandName)) {
			for(Map.Entry<String,List<String>> valueForValidEC : ECsByProduct.entrySet()) {
				String sECid = valueForValidEC.getKey();
				LOGGER.debug("Processing Product ID : {}",sECid);
				if(completionDataTable.get(sECid).getValidForCommand()) {
	
					// Add product ECs
					for(String sProdID : valueForValidEC.getValue()) {
						LOGGER.debug("Processing EC ID : {}",sProdID);
						if(null == completionDataTable.get(sProdID)) {
							// Add EC itself as completion data
							CompletionData oProdData = new CompletionData();
							oProdData.setObjectOrigin(OBJECT_ORIGIN_COMPLETION);
							oProdData.setObjectSource(new ArrayList<String>(Arrays.asList(sECid)));
							String getEffectivityTypeFromTBOneutral = (new BusinessObject(sProdID)).getTypeName();
							if (null == getEffectivityTypeFromTBOneutral || getEffectivityTypeFromTBOneutral.isEmpty()) { 
								LOGGER.warn("[WARNING] Type name for EC is NULL or empty!!!");
							} else {
								oProdData.setObjectType(getEffectivityTypeFromTBOneutral);
								LOGGER.debug("Type name for EC is {}",getEffectivityTypeFromTBOneutral);
							}
							completionDataTable.put(sProdID, oProdData);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Marks one entry invalid with its message and counts one partial failure. Each call counts
	 * once, even on an entry already invalid.
	 */
	private static void setInvalid(CompletionData data, String msg, PartialFailureResult result) {
		data.setValidForCommand(false);
		data.setValidForCommandMessage(msg);
		result.incrCounterForPartialFailure();
	}

	/**
	 * Delete only. Finds entries whose interfaces contain XCADGenericRefExtension and whose mask
	 * ends with 1, or whose RepoPrivilege is 1. It then adds every CATMpgReference in the vplm
	 * vault whose V_TargetIdentifier equals one of those physical ids, keyed by its own id with
	 * the targeted id as source.
	 */
	private void completeForPartSupply(Context context, CompletionObject completionObject,
			Hashtable<String, CompletionData> completionDataTable, String commandName, int initialSize,
			PartialFailureResult result, StringBuilder sbErrorMessage) throws Exception {
		LOGGER.entry("Complete For Part Supply...");	
		// Complete for standard parts and parts, only used by Delete
		if (!"Delete".equalsIgnoreCase(commandName)) {
			return;
		}
		
		Set<String> vParts = new HashSet<>();
		
		// Select values are read for every table id in one bulk call; vSelectables fixes the order
		// the constants below index into.
		String[] arrIds = completionDataTable.keySet().toArray(new String[completionDataTable.size()]);
		List<String> vSelectables = new ArrayList<>();
		vSelectables.add("physicalid");

		vSelectables.add("interface");
		vSelectables.add("attribute[XCADGenericRefExtension.V_XCADGlobalMask]");

		// Standard Part Reference
		vSelectables.add("attribute[RepoPrivilege]");

		final int CONST_XCADMODEL_ATTR_ID = 0;
		
		final int CONST_XCADMODEL_ATTR_INTERFACES = 1;
		final int CONST_XCADMODEL_ATTR_MASK = 2;
		
		final int CONST_XCADMODEL_ATTR_RP = 3;
		
		try {
			Iterator<BusinessObjectWithSelect> iterator = BusinessObject.getSelectBusinessObjectData(context, arrIds, StringList.create(vSelectables)).iterator();

			while(iterator.hasNext()) {
				BusinessObjectWithSelect bwo = iterator.next();
				String key = bwo.getSelectData(vSelectables.get(CONST_XCADMODEL_ATTR_ID));

				String sInterfaces = bwo.getSelectData(vSelectables.get(CONST_XCADMODEL_ATTR_INTERFACES));
				String sMask = bwo.getSelectData(vSelectables.get(CONST_XCADMODEL_ATTR_MASK));

				// Parts and Standard Parts are XCADGenericRefExtension, standard parts have a mask ending with 1
				if (null != key && sInterfaces != null && sInterfaces.contains("XCADGenericRefExtension") && sMask.endsWith("1")) {
					vParts.add(key);
				}

				String sRP = bwo.getSelectData(vSelectables.get(CONST_XCADMODEL_ATTR_RP));
				// The RepoPrivilege test alone also selects an entry, whatever its interfaces.
				if (null != key && sRP.equals("1")) {
					vParts.add(key);
				}
			}

		} catch (Exception e) {
			LOGGER.error("[EXCEPTION] a generic exception is raised with error message : {}", e.getMessage());
			e.printStackTrace();
		}
			
		if(vParts.size() != 0) {
			// Query the CATMpgReference objects targeting the standard parts
			LOGGER.info("Standard Parts size :{}",vParts.size());
			Iterator<String> iData = vParts.iterator();

			// The where clause is one OR chain of equality tests, with each id in single quotes.
			// Example: ids a and b give attribute[CATMpgReference.V_TargetIdentifier]=='a' OR
			// attribute[CATMpgReference.V_TargetIdentifier]=='b'.
			String theSACA = "attribute[CATMpgReference.V_TargetIdentifier]=='" + iData.next() + "'";
			while (iData.hasNext()) {
				theSACA += (" OR attribute[CATMpgReference.V_TargetIdentifier]=='" + iData.next() + "'");
			}
			Query q = new Query();
			try {
				q.open(context);

				q.setExpandType(false);
				q.setVaultPattern("vplm");

				q.setBusinessObjectType("CATMpgReference");

				q.setWhereExpression(theSACA);
				StringList vQuerySelectables = new StringList();
				vQuerySelectables.add("physicalid");
				vQuerySelectables.add("attribute[CATMpgReference.V_TargetIdentifier]");

				final short NBOBJECTS = 1000;
				// Each match replaces any table entry with its physical id. A MatrixException is
				// logged, and completion goes on with whatever was added.
				QueryIterator qItr = q.getIterator(context, vQuerySelectables, NBOBJECTS);
				if (qItr != null) {
					while (qItr.hasNext()) {
						BusinessObjectWithSelect bwo = (BusinessObjectWithSelect) qItr.next();

						String key = bwo.getSelectData((String) vQuerySelectables.get(0));
						String value = bwo.getSelectData((String) vQuerySelectables.get(1));
						CompletionData oCATMpgReference = new CompletionData();
						oCATMpgReference.setObjectOrigin(OBJECT_ORIGIN_COMPLETION);
						oCATMpgReference.setObjectSource(new ArrayList<String>(Arrays.asList(value)));
						oCATMpgReference.setObjectType("CATMpgReference");

						completionDataTable.put(key, oCATMpgReference);
					}
					qItr.close();
				}
			} catch (MatrixException ex) {
				LOGGER.error("Standard Part Completion - MatrixException: QueryIterator next issue");
				ex.printStackTrace();
			}

		} else {
			LOGGER.warn("[WARNING] Standard Parts list is EMPTY!!!");
		}
	}

	/**
	 * Change Control only. For every valid EC in the table, adds the products GetProductsFromECs
	 * reports, each with the EC as source, and keeps existing entries. Preprocess runs this first,
	 * so later steps treat these products like input.
	 */
	private void completeFromEcs(Context context, CompletionObject completionObject,
			Hashtable<String, CompletionData> completionDataTable, IVPLMXCADECNav ECNav, String commandName,
			int initialSize, PartialFailureResult result, StringBuilder sbErrorMessage) throws Exception{
		LOGGER.entry("Complete from ECs");
		// Complete with the products of the ECs
		List<String> validCommands = new ArrayList<String>(Arrays.asList("Change Control"));
		if (validCommands.contains(commandName)) {
			LOGGER.debug("Command change control...");

			Map<String,List<String>> productsByEC = ECNav.GetProductsFromECs(context, 
					Arrays.asList(completionDataTable.keySet().toArray(new String[completionDataTable.size()])));
			
			LOGGER.debug(" ECs to Products map : {}",productsByEC);
			for(Map.Entry<String,List<String>> valueForValidEC : productsByEC.entrySet()) {
				String sECid = valueForValidEC.getKey();
				LOGGER.debug(" Processing EC : {}",sECid);
				if(completionDataTable.get(sECid).getValidForCommand()) {

					// Add EC products
					for(String sProdID : valueForValidEC.getValue()) {
						LOGGER.debug(" Processing Product ID : {}",sProdID);
						if(null == completionDataTable.get(sProdID)) {
							// Add product as completion data
							CompletionData oProdData = new CompletionData();
							oProdData.setObjectOrigin(OBJECT_ORIGIN_COMPLETION);
							oProdData.setObjectSource(new ArrayList<String>(Arrays.asList(sECid)));
							String getEffectivityTypeFromTBOneutral = (new BusinessObject(sProdID)).getTypeName();
							if (null == getEffectivityTypeFromTBOneutral || getEffectivityTypeFromTBOneutral.isEmpty()) { 
								LOGGER.warn("[WARNING] Type name for Product is NULL or empty!!!");
							} else {
								oProdData.setObjectType(getEffectivityTypeFromTBOneutral);
								LOGGER.debug("Type name for Product is {}",getEffectivityTypeFromTBOneutral);
							}
							completionDataTable.put(sProdID, oProdData);
						}
					}
				}
			}
		}
	}
	
	private Map<String, String> completeCfgs(Context context, CompletionObject completionObject,
			Hashtable<String, CompletionData> completionDataTable, IVPLMXCADDependencyLinkNav dependencyLinkNav,
			String commandName, int initialSize, PartialFailureResult result, StringBuilder sbErrorMessage) throws Exception {
		LOGGER.entry("Complete Configurations");
		// Complete with Configs
		Map<String, String> returnValue = new HashMap<>();
		
		// @NOTE: Only SOLIDEDGE is managed like this.
		Map<String, Map<String, Map<String, String>>> relatedConfigurations = dependencyLinkNav.getPointedObjectsBulk(context, 
				Arrays.asList(completionDataTable.keySet().toArray(new String[completionDataTable.size()])),
				"SOLIDEDGE", "assemblyDisplayConfig");
		
		// Configuration completion covers these exact names; Change Owner and Share are not among
		// them.
		List<String> validCommands = new ArrayList<String>(Arrays.asList(
				"Revise", "New Revision From", "Lock", "Transfer", "Change Status", 
				"Duplicate", "NewBranch", "Delete", "Advance Duplicate", "Change Control"));
		
		// Complete with the objects pointed by the configurations
		if(validCommands.contains(commandName)) {
			for(Map.Entry<String,Map<String, Map<String, String>>> valueForConfigKey : relatedConfigurations.entrySet()) {
				String sCFGid = valueForConfigKey.getKey();
				// Only valid configurations bring in objects. A null map of related objects means
				// the configuration points to nothing.
				if(completionDataTable.get(sCFGid).getValidForCommand()) {
					Map<String, Map<String, String>> relatedObjects = valueForConfigKey.getValue();
					if(relatedObjects == null) {
						// no related Object
						continue;
					}
					
					// Add config needed objects
					for(Map.Entry<String,Map<String, String>> valueForObjects : relatedObjects.entrySet()) {
						// The pointed object's id is read under the key physical id, with a space.
						// Entries without it are skipped.
						String sAsmID = (valueForObjects.getValue()).get("physical id");
						if(sAsmID != null) {
							if(null == completionDataTable.get(sAsmID)) {
								// Add config needed object as completion data
								CompletionData oProdData = new CompletionData();
								oProdData.setObjectOrigin(OBJECT_ORIGIN_COMPLETION);
								oProdData.setObjectSource(new ArrayList<String>(Arrays.asList(sCFGid)));
								String getEffectivityTypeFromTBOneutral = (new BusinessObject(sAsmID)).getTypeName();
								if (null == getEffectivityTypeFromTBOneutral || getEffectivityTypeFromTBOneutral.isEmpty()) { 
									LOGGER.warn("[WARNING] Type name for Product is NULL or empty!!!");
								} else {
									oProdData.setObjectType(getEffectivityTypeFromTBOneutral);
									LOGGER.debug("Type name for Product is {}",getEffectivityTypeFromTBOneutral);
								}
								// Only objects added here are recorded. When a configuration
								// points to several new objects, the last one added wins in the
								// returned map.
								returnValue.put(sCFGid, sAsmID);
								completionDataTable.put(sAsmID, oProdData);
							}
						}
					}
				}
			}
		}
		
		LOGGER.exit(returnValue);
		return returnValue;
	}
	
	/**
	 * Reads the type and interfaces of one object. The interface value is a String for one
	 * interface, a StringList joined by toString for several, and empty when absent. Both values
	 * are null when the query returns nothing.
	 */
	private Map<String, String> getObjectTypeAndInterfaces(Context context, String id) throws FrameworkException {
		LOGGER.entry("getObjectTypeAndInterfaces", id);
		MapList lBusInfos = DomainObject.getInfo(context, new String[] { id }, new StringList(new String[] { "type", "interface" }));
		String sType = null;
		String sInterface = null;
		if (null != lBusInfos) {
			if (!lBusInfos.isEmpty()) {
                Object object = lBusInfos.get(0);
                if (object instanceof Map) {
                    Map aBusInfo = (Map)object;
                    if (null != aBusInfo) {
                        sType = (String)aBusInfo.get("type");
                        sInterface = (aBusInfo.get("interface") instanceof String) ? (String)aBusInfo.get("interface") : (aBusInfo.get("interface") instanceof StringList) ? ((StringList)aBusInfo.get("interface")).toString() : "";
                    }
                }
			}
		}
		Map<String, String> returnData = new HashMap<>();
		returnData.put("type", sType);
		returnData.put("interface", sInterface);
		LOGGER.exit(returnData);
		return returnData;
	}
	
	/**
	 * One getInfo call for all ids. Per selected physical id it returns type, joined interfaces,
	 * title and project, plus cadorigin, familycadtype and Vusage only when present. Lookups by
	 * the ids passed in match only when those ids are physical ids.
	 */
	private Map<String, Map<String, String>> getObjectInfosBulk(Context context, List<String> ids) throws FrameworkException {
		LOGGER.entry();

		MapList lBusInfos = DomainObject.getInfo(context,ids.toArray(new String[ids.size()]), 
				new StringList(new String[] { "type", "interface", "physicalid", "attribute[XCADExtension.V_CADOrigin]", "attribute[XCADRepExtension.V_CADFileOrigin]", "attribute[PLMEntity.V_Name]",
						"project", "attribute[XCADModelRepReference.V_CADFileType]", "attribute[PLMEntity.V_usage]"}));
		Map<String, Map<String, String>> idAndTitle = new HashMap<>();
		if (null == lBusInfos) {
			LOGGER.exit(idAndTitle);
			return idAndTitle;
		}
		if (lBusInfos.isEmpty()) {
			LOGGER.exit(idAndTitle);
			return idAndTitle;
		}

		for (Object object : lBusInfos) {
			if (!(object instanceof Map)) {
				continue;
			}
			Map aBusInfo = (Map) object;
			if (null == aBusInfo) {
				continue;
			}

			String sType = (String) aBusInfo.get("type");
			String GetPid = (String) aBusInfo.get("physicalid");

			String getCADOriginValue = null;
			// V_CADOrigin wins when not empty, else V_CADFileOrigin when not empty, so items and
			// representations share the single cadorigin key.
			if (aBusInfo.containsKey("attribute[XCADExtension.V_CADOrigin]") && aBusInfo.get("attribute[XCADExtension.V_CADOrigin]") != null && !((String) aBusInfo.get("attribute[XCADExtension.V_CADOrigin]")).isEmpty()) {
				getCADOriginValue = (String)aBusInfo.get("attribute[XCADExtension.V_CADOrigin]");
			} else if (aBusInfo.containsKey("attribute[XCADRepExtension.V_CADFileOrigin]") && ((String) aBusInfo.get("attribute[XCADRepExtension.V_CADFileOrigin]")) != null && !((String) aBusInfo.get("attribute[XCADRepExtension.V_CADFileOrigin]")).isEmpty()) {
				getCADOriginValue = (String)aBusInfo.get("attribute[XCADRepExtension.V_CADFileOrigin]");
			}
			String sInterface = (aBusInfo.get("interface") instanceof String) ? (String)aBusInfo.get("interface") : (aBusInfo.get("interface") instanceof StringList) ? ((StringList)aBusInfo.get("interface")).toString() : "";
			String sFamilyType = null;
			if (aBusInfo.containsKey("attribute[XCADModelRepReference.V_CADFileType]") && aBusInfo.get("attribute[XCADModelRepReference.V_CADFileType]") != null) { 
				sFamilyType = (String) aBusInfo.get("attribute[XCADModelRepReference.V_CADFileType]");
			}
			
			String sUsage = null;
			if (aBusInfo.containsKey("attribute[PLMEntity.V_usage]") && aBusInfo.get("attribute[PLMEntity.V_usage]") != null) { 
				sUsage = (String) aBusInfo.get("attribute[PLMEntity.V_usage]");
			}
			
			Map<String, String> infos = new HashMap<>();
			infos.put("type", sType);
			infos.put("interface", sInterface);
			if(getCADOriginValue != null)
				infos.put("cadorigin", getCADOriginValue);
			if(sFamilyType != null)
				infos.put("familycadtype", sFamilyType);
			if(sUsage != null)
				infos.put("Vusage", sUsage);
			
			// title and project are always put, possibly as null, so callers check for null or
			// empty after containsKey.
			infos.put("title",((String)aBusInfo.get("attribute[PLMEntity.V_Name]")));
			infos.put("project",((String)aBusInfo.get("project")));
			idAndTitle.put(GetPid, infos);
		}
		LOGGER.exit(idAndTitle);
		return idAndTitle;
	}
	
	/**
	 * True when the interface list contains either CAD extension name, using one single-object
	 * query.
	 */
	private boolean hasXCADExtension(Context context, String objectID) throws FrameworkException {
		LOGGER.entry();
		Map<String, String> typeAndInterfaces = getObjectTypeAndInterfaces(context, objectID);
		String sInterface = typeAndInterfaces.get("interface");
		if (null != sInterface && (sInterface.contains(XCAD_EXTENSION) || sInterface.contains(XCAD_REP_EXTENSION))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns XCAD_EXTENSION when that name occurs in the interfaces, else XCAD_REP_EXTENSION,
	 * else an empty string. An object no longer found has null interfaces and also gives the empty
	 * string.
	 */
	private String getXCADExtension(Context context, String objectID) throws FrameworkException {
		LOGGER.entry();
		Map<String, String> typeAndInterfaces = getObjectTypeAndInterfaces(context, objectID);
		String sInterface = typeAndInterfaces.get("interface");
		if (null != sInterface && (sInterface.contains(XCAD_EXTENSION))) {
			return XCAD_EXTENSION;
		}else if (null != sInterface && (sInterface.contains(XCAD_REP_EXTENSION))) {
			return XCAD_REP_EXTENSION;
		}
		return "";
	}

	/**
	 * A family is the model type, ignoring case; an item has an interface containing
	 * ITEM_EXTENSION. Each call is one query, and callers such as getOrderedListForPromote call it
	 * per object and per child.
	 */
	private boolean isItemOrFamily(Context context, String objectID) throws FrameworkException {
		LOGGER.entry("isItemOrFamily", objectID);
		Map<String, String> typeAndInterfaces = getObjectTypeAndInterfaces(context, objectID);
		String sType = typeAndInterfaces.get("type");
		String sInterface = typeAndInterfaces.get("interface");
		boolean bInterface = TYPE_MODEL.equalsIgnoreCase(sType) || (null != sInterface && sInterface.contains(ITEM_EXTENSION));
		LOGGER.exit(bInterface);
		return bInterface;
	}
	
	/**
	 * For a family it reads V_CADFileOrigin; for an item it reads V_CADOrigin and finds the family
	 * through familyNav. The result is true only when the origin is OBJECT_SLW_ORIGIN and the
	 * family has exactly one item. Any other origin, a missing family, an MQL failure or an
	 * exception gives false. Example: an item whose family holds i1 and i2 gives false.
	 */
	private boolean isUniqueItemInSLWFamily(Context context, IVPLMXCADFamilyModelRepNav familyNav,
			String objectId) {
		LOGGER.entry("isUniqueItemInSLWFamily", objectId);
		boolean isUnique = false;
		try {
			Map<String, String> typeAndInterfaces = getObjectTypeAndInterfaces(context, objectId);
			String sType = typeAndInterfaces.get("type");
			String sInterface = typeAndInterfaces.get("interface");
			boolean bModel = TYPE_MODEL.equalsIgnoreCase(sType);
			boolean bItem = (null != sInterface && sInterface.contains(ITEM_EXTENSION));
			if (bModel || bItem) {
				boolean exeok;
				MQLCommand lMQLCommand = new MQLCommand();
				String theCommandToExecute = "print bus $1 select $2 dump;";
				if (bModel) {
					exeok = lMQLCommand.executeCommand(context, theCommandToExecute, new String[] { objectId, "attribute[XCADRepExtension.V_CADFileOrigin]" });
				} else {
					exeok = lMQLCommand.executeCommand(context, theCommandToExecute, new String[] { objectId, "attribute[XCADExtension.V_CADOrigin]" });
				}
				
				String sCADOrigin = "";
				if (!exeok) {
					LOGGER.error("MQL error: {}", lMQLCommand.getError());
				} else {
					if (lMQLCommand.getResult() == null) {
						LOGGER.error("No CAD origin for {}", objectId);
					} else {
						sCADOrigin = lMQLCommand.getResult().trim();
					}
				}
				LOGGER.trace("isUniqueItemInFamily id={} getCADOriginValue={}",objectId,sCADOrigin);

				if (sCADOrigin.equals(OBJECT_SLW_ORIGIN)) {
					String modelId = null;
					if (bModel) {
						modelId = objectId;
					} else {
						modelId = familyNav.getFamilyModel(context, objectId);
					}
					if (modelId != null) {
						Set<String> itemsId = familyNav.getItems(context, modelId);
						LOGGER.trace("isUniqueItemInFamily modelId={} itemsId.size()={}",modelId, itemsId.size());
						if (itemsId.size() == 1) {
							isUnique = true;
						}
					} else {
						LOGGER.error("No family ID for {}", objectId);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("isUniqueItemInSLWFamily Exception", e);
		}
		
		LOGGER.exit(isUnique);
		return isUnique;
	}
	
	/**
	 * True for a family model, or for an item whose origin is not OBJECT_SLW_ORIGIN. Items of that
	 * origin and non-item objects give false. It uses infos already read in bulk, so it issues no
	 * query.
	 */
	private boolean isFamilyOrNotSLWItem(Context context, String objectId, String sType, String sInterface, String getCADOriginValue) {
		LOGGER.entry();
		boolean isFamilyOrNotSLWItem = false;
		try {
			boolean bModel = TYPE_MODEL.equalsIgnoreCase(sType);
			boolean bItem = (null != sInterface && sInterface.contains(ITEM_EXTENSION) && !getCADOriginValue.equals(OBJECT_SLW_ORIGIN));
			if (bModel) {
				isFamilyOrNotSLWItem = true;
			} else if (bItem) {
				isFamilyOrNotSLWItem = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		LOGGER.exit(isFamilyOrNotSLWItem);
		return isFamilyOrNotSLWItem;
	}
	
	/**
	 * Builds a dependency map over table entries, then lists the objects so each comes before the
	 * objects it depends on. A valid item, family, product with ECs or EC depends on its one-level
	 * children that are in the table and qualify the same way. A configuration also depends on the
	 * object recorded for it in mConfDataByAssembly.
	 */
	private List<String> getOrderedListForPromote(Context context, IVPLMXCADECNav ECNav, Hashtable<String, CompletionData> completionDataTable, Map<String, String> mConfDataByAssembly) throws Exception {
		LOGGER.entry();
		Map<String, List<String>> orderedUIDs = new HashMap<>();

		// EC flags and product-to-EC links are read once in bulk for all entries, so the per-child
		// tests below are map lookups; isItemOrFamily still queries.
		Map<String,Boolean> isEc = ECNav.isEC(context, 
				Arrays.asList(completionDataTable.keySet().toArray(new String[completionDataTable.size()])));
		
		Map<String,List<String>> ECsByProduct = ECNav.GetECsFromProducts(context, 
				Arrays.asList(completionDataTable.keySet().toArray(new String[completionDataTable.size()])));
		
		// For all objects  in completion table
		for (Map.Entry<String, CompletionData> pair : completionDataTable.entrySet()) {
			String pid = pair.getKey();
			CompletionData data = pair.getValue();
			// Object is valid an it is Item/Family or EC or Products
			if (null != pid && (isItemOrFamily(context, pid) 
							|| (null != ECsByProduct.get(pid) && !ECsByProduct.get(pid).isEmpty())
							|| (null != isEc.get(pid) && isEc.get(pid))) 
					&& null != data && data.getValidForCommand()) {
				// find all children
				ExpansionIterator expansionIterator = (new BusinessObject(pid)).getExpansionIterator(context, 
						"XCADItem,VPMInstance", // relationship pattern to expand
						"*", // object pattern to expand
						new StringList(new String[] { "physicalid" }), // object selects
						new StringList(new String[] { "type"}), 	   	// relationship selects
						false, // to direction
						true, // from direction
						(short) 1, //recursion level
						"(to[" + RELATIONSHIP_XCAD_COMPOSITION + "]=='True') or (to[" + RELATIONSHIP_XCAD_ITEM + "]=='True')", // object where clause
						"", // relationship where clause
						(short)0,
						true,
						false,
						(short)1000);
				// The expansion follows XCADItem and VPMInstance outward one level. It keeps only
				// children that have an incoming XCADComposition or XCADItem relation, and a child
				// becomes a dependency only when it is also in the table and qualifies like its
				// parent.
				List<String> vChildren = new ArrayList<>();
				while (expansionIterator.hasNext()) {
					RelationshipWithSelect relWSelect = (RelationshipWithSelect) expansionIterator.next();
					String sChildID = (String) relWSelect.getTargetSelectData("physicalid");
					if(completionDataTable.containsKey(sChildID) && (isItemOrFamily(context, sChildID)
							|| (null != ECsByProduct.get(sChildID) && !ECsByProduct.get(sChildID).isEmpty())
							|| (null != isEc.get(sChildID) && isEc.get(sChildID)))) {
						vChildren.add(sChildID);
					}
				}
				// The iterator is closed after each object's expansion so the open expansions do
				// not pile up over the loop.
				orderedUIDs.put(pid,vChildren);
				expansionIterator.close();
			}
			// Manage configurations dependencies
			// set <param, full items> as dependency if necessary
			if(mConfDataByAssembly.containsKey(pid)) {
				List<String> vParents;
				if(orderedUIDs.containsKey(pid)) {
					// add related Assembly
					vParents = orderedUIDs.get(pid);
				} else {
					// set Assembly as dependencies
					vParents = new ArrayList<>();
					orderedUIDs.put(pid,vParents);
				}
				vParents.add(mConfDataByAssembly.get(pid));
				orderedUIDs.putIfAbsent(mConfDataByAssembly.get(pid), new ArrayList<>());
			}
		}
		// Some children may not be in completion table and not added to ordered map, fill them in here
		for (Map.Entry<String, CompletionData> pair : completionDataTable.entrySet()) {
			// Every table entry, and every dependency of one, gets a node, with an empty list when
			// it has no dependencies. The sort below then only ever waits on ids that exist as
			// keys.
			String pid = pair.getKey();
			if(!orderedUIDs.containsKey(pid)) {
				orderedUIDs.put(pid, new ArrayList<>());
				LOGGER.warn("CompletionObject was not added in ordering map, adding it: " + pid);
			} else {
				// Also put the children mapping if not present
				for (String value : orderedUIDs.get(pid)) {
					if(!orderedUIDs.containsKey(value)) {
						orderedUIDs.put(value, new ArrayList<>());
						LOGGER.warn("Dependency object was not added in ordering map, adding it: " + value);
					}
				}
			}
		}
		// A cycle is only logged, with the whole map.
		if(hasCyclicDependency(orderedUIDs)) {
			LOGGER.warn("Found a cycle dependency");
			LOGGER.warn(orderedUIDs.toString());
		}
		// computing ordering map result
		List<String> result = new ArrayList<>();
		// Each pass takes every node whose dependencies are all placed and inserts it at the
		// front, so dependants end up before their dependencies. Example: A->[B], B->[C], C->[]
		// gives [A, B, C], whatever order the HashMap iterates in; only the number of passes
		// changes.
		while(!orderedUIDs.isEmpty()) {
			for (Iterator<Map.Entry<String, List<String>>> it = orderedUIDs.entrySet().iterator(); it.hasNext();){
				 Map.Entry<String, List<String>> entry = it.next();
				 String key = entry.getKey();
				 List<String> value = entry.getValue();
				 if(null == value || value.isEmpty() || (!value.isEmpty() && result.containsAll(value))) {
					 result.add(0, key);
					 it.remove();
				 }
			}
		}
		LOGGER.exit(result);
		return result;
	}
	
	/**
	 * Depth-first search from each node, with recursionStack holding the nodes on the current
	 * path. visitedNodes is shared across starting nodes, so each node is explored once. Example:
	 * A->[B], B->[A] returns true.
	 */
	private static boolean hasCyclicDependency(Map<String, List<String>> graph) {
        Set<String> visitedNodes = new HashSet<>();
        Set<String> recursionStack = new HashSet<>();

        for (String node : graph.keySet()) {
            if (hasCyclicDependencyUtil(node, graph, visitedNodes, recursionStack)) {
                return true; // Found a cycle
            }
        }
        return false; // No cycle found
    }

    /**
     * Returns true as soon as a dependency leads back to a node still on the path. A node leaves
     * the path only after all its dependencies are explored without a cycle, and recursion depth
     * grows with the longest chain.
     */
    private static boolean hasCyclicDependencyUtil(String node, Map<String, List<String>> graph, Set<String> visitedNodes, Set<String> recursionStack) {
        if (recursionStack.contains(node)) {
            return true; // Found a cycle
        }
        if (visitedNodes.contains(node)) {
            return false; // Already checked this node
        }

        visitedNodes.add(node);
        recursionStack.add(node);

        // Visit the dependencies of the current node.
        List<String> dependencies = graph.get(node);
        if (dependencies != null) {
            for (String dependency : dependencies) {
                if (hasCyclicDependencyUtil(dependency, graph, visitedNodes, recursionStack)) {
                    return true; // Cycle detected in the recursive call.
                }
            }
        }
        recursionStack.remove(node);
        return false; // No cycle found in the current node and its dependencies.
    }
	
	
	/**
	 * Reconnecte les différents items issus de la duplication en prenant en compte
	 * le nouveau nom du modèle ainsi défini.
	 */
	private void reviseNetwork(Context context, Hashtable<String, CompletionData> completionDataTable ,HashMap<String,String> oldToNewIds) throws MatrixException , Exception {
		LOGGER.entry("revise network...");

		// The inverted map tells, for a relation target, whether it is one of the new objects and
		// which old object it was copied from.
		HashMap<String,String> newToOldIds = new HashMap<>();
		for (Map.Entry<String, String> entry : oldToNewIds.entrySet()) {
			String oldId = entry.getKey();
			String newId = entry.getValue();
			newToOldIds.put(newId, oldId);
		}

		// Each rename option is true only when the VPLMJXCADECNavOptions property has the value
		// WITHNAME. When any option is on, each new object of the matching origin gets its object
		// name as its V_Name title.
		boolean optionRename = isOptionActivated(context, "INVENTOR.Duplicate.Rename", "WITHNAME");
		boolean optionRename_AutoCAD = isOptionActivated(context, "AUTOCAD.Duplicate.Rename", "WITHNAME");
		boolean optionRename_SLE = isOptionActivated(context, "SOLIDEDGE.Duplicate.Rename", "WITHNAME");

		// Loop for all new ids != old Ids
		for (Map.Entry<String, String> entryList : oldToNewIds.entrySet()) {
			String tmpNewId = entryList.getValue();
			String oldId = entryList.getKey();

			if(optionRename || optionRename_AutoCAD || optionRename_SLE) {
				System.out.println("ZZM-ZZM-ZZM- reviseNetwork "+ " oldId="+oldId + " newId=" + tmpNewId);
				MQLCommand mqlCommand = new MQLCommand();
				String sCADFileOrigin="";
				String sCADOrigin="";
				String theCommandToExecute = "print bus $1 select $2 dump;";

				boolean exeok = mqlCommand.executeCommand(context, theCommandToExecute, new String[] { tmpNewId, "attribute[XCADRepExtension.V_CADFileOrigin]" });
				if(exeok && mqlCommand.getResult() != null) {
					sCADFileOrigin = mqlCommand.getResult().trim();
				}

				exeok = mqlCommand.executeCommand(context, theCommandToExecute, new String[] { tmpNewId, "attribute[XCADExtension.V_CADOrigin]" });
				if(exeok && mqlCommand.getResult() != null) {
					sCADOrigin = mqlCommand.getResult().trim();
				}

				// Both origin attributes are read because representations carry the file origin
				// and items the item origin. The branches are tried in order, so an object is
				// renamed at most once.
				if (optionRename && (sCADFileOrigin.equals(OBJECT_INVENTOR_ORIGIN) || sCADOrigin.equals(OBJECT_INVENTOR_ORIGIN))) {
					mqlCommand.executeCommand(context, theCommandToExecute, new String[] { tmpNewId, "name" });
					String sNewName="";
					if(mqlCommand.getResult() != null) {
						sNewName = mqlCommand.getResult().trim();
					}
					if(!sNewName.isEmpty()) {
						mqlCommand.executeCommand(context, "mod bus $1 $2 $3;", new String[]{ tmpNewId, "PLMEntity.V_Name", sNewName});
						LOGGER.debug("-INV-Mgt-id: " + tmpNewId + " rename title by : " + sNewName);
						System.out.println("ZZM-ZZM-ZZM- reviseNetwork "+ " newId="+tmpNewId + " rename title by: " + sNewName);
					}
				} else if (optionRename_AutoCAD && (sCADFileOrigin.equals(OBJECT_AUTOCAD_ORIGIN) || sCADOrigin.equals(OBJECT_AUTOCAD_ORIGIN))) {
					String sType = "";

					// Check is drawing
					exeok = mqlCommand.executeCommand(context, theCommandToExecute, new String[] { oldId, "type" });
					if(exeok && mqlCommand.getResult() != null) {
						sType = mqlCommand.getResult().trim();
					}
					if (TYPE_DRAWING.equals(sType)) {

						mqlCommand.executeCommand(context, theCommandToExecute, new String[] { tmpNewId, "name" });
						String sNewName="";
						if(mqlCommand.getResult() != null) {
							sNewName = mqlCommand.getResult().trim();
						}

						mqlCommand.executeCommand(context, "mod bus $1 $2 $3;", new String[]{ tmpNewId, "PLMEntity.V_Name", sNewName});
						LOGGER.debug("AUTOCAD id : " + tmpNewId + " rename title by : " + sNewName);
					}
				} else if (optionRename_SLE && (sCADFileOrigin.equals(OBJECT_SOLIDEDGE_ORIGIN) || sCADOrigin.equals(OBJECT_SOLIDEDGE_ORIGIN))) {
					mqlCommand.executeCommand(context, theCommandToExecute, new String[] { tmpNewId, "name" });

					String sNewName="";
					if(mqlCommand.getResult() != null) {
						sNewName = mqlCommand.getResult().trim();
					}
					if(!sNewName.isEmpty()) {
						mqlCommand.executeCommand(context, "mod bus $1 $2 $3;", new String[]{ tmpNewId, "PLMEntity.V_Name", sNewName});
						LOGGER.debug("SOLIDEDGE id : " + tmpNewId + " rename title by : " + sNewName);
					}
				}
			}
		}

		// For each new object, its outgoing XCADComposition, XCADItem and XCADBaseDependency
		// relations are visited one level deep. Targets are the ids read at expansion time, before
		// any reconnection. The pass also makes sure one XCADItem relation of the object is marked
		// active.
		for (Map.Entry<String, String> entryList : oldToNewIds.entrySet()) {
			String tmpNewId = entryList.getValue();
			String oldId = entryList.getKey();
			LOGGER.debug("-SW-Family-Mgt- Original oid: " + oldId  + " new Id: " + tmpNewId);

			boolean isActiveItem = false;
			String ConnectionId ="";

			ExpansionIterator expansionIterator = (new BusinessObject(tmpNewId)).getExpansionIterator(context,RELATIONSHIP_XCAD_COMPOSITION+","+RELATIONSHIP_XCAD_ITEM+","+RELATIONSHIP_XCAD_BASE_DEPENDENCY,
					"*", // object pattern to expand
					new StringList(new String[] { "physicalid" }), // object selects
					new StringList(new String[] { "id", "type" }), 	   	// relationship selects
					false, // to direction
					true, // from direction
					(short) 1, //recursion level
					"", // object where clause
					"", // relationship where clause
					(short)0,
					true,
					false,
					(short)1000);

			while (expansionIterator.hasNext()) {
				RelationshipWithSelect relWSelect = (RelationshipWithSelect) expansionIterator.next();
				String sRelTypeValue = "";
				String sRelIdValue = "";

				// Relation is XCADComposition or XCADItem or XCADBaseDependency
				sRelIdValue = relWSelect.getSelectData("id");
				sRelTypeValue = relWSelect.getSelectData("type");
				String sChildId = (String)relWSelect.getTargetSelectData("physicalid");

				boolean lbOkCond = true;
				if (  !(RELATIONSHIP_XCAD_COMPOSITION.equalsIgnoreCase(sRelTypeValue)
						|| RELATIONSHIP_XCAD_ITEM.equalsIgnoreCase(sRelTypeValue) || RELATIONSHIP_XCAD_BASE_DEPENDENCY.equalsIgnoreCase(sRelTypeValue) ) ) {
					lbOkCond = false;
				}
				if(!lbOkCond) {
					continue;//for pointed object
				}
				LOGGER.debug("---SW-Family-Mgt- - Relation type: " + sRelTypeValue + " relation: " + sRelIdValue + " pointing objectid: " + sChildId);
				// Objects type to revise embed these XCADRelationship
				String newObjectOfRel = oldToNewIds.get(sChildId);
				if(null != newObjectOfRel && !newObjectOfRel.isEmpty() && isReplicateOnClone(context, sRelTypeValue))
				{
					// Connect new object to the relation
					DomainRelationship.setToObject(context, sRelIdValue, new DomainObject(newObjectOfRel));
				}      	         
				// If the pointed object has not been in the completion we disconnect the relation
				String pointedObjectOfRel = (String)newToOldIds.get(sChildId);
				// newToOldIds finds an old object only when the target is itself a new copy. An
				// XCADItem relation to any other target is disconnected and left out of the
				// active-item search.
				if (pointedObjectOfRel == null && RELATIONSHIP_XCAD_ITEM.equalsIgnoreCase(sRelTypeValue)) {
					LOGGER.debug("---SW-Family-Mgt- - The pointed is not in completion list - so we delete the relation");
					DomainRelationship.disconnect(context, sRelIdValue);
					lbOkCond=false;
				}
				else if (RELATIONSHIP_XCAD_ITEM.equalsIgnoreCase(sRelTypeValue)) {
					// modify item title to ML Name
					MQLCommand lMQLCommand = new MQLCommand();
					String theCommandToExecute = "print bus $1 select $2 dump;";
					lMQLCommand.executeCommand(context, theCommandToExecute, new String[] { sChildId, "attribute[PLMEntity.V_Name]" });
					String ModelName="";
					if(lMQLCommand.getResult() != null) {
						ModelName = lMQLCommand.getResult().trim();
					}
					lMQLCommand.executeCommand(context, theCommandToExecute, new String[] { pointedObjectOfRel, "attribute[PLMEntity.V_Name]" });
					String OriginalItemName="";
					if(lMQLCommand.getResult() != null) {
						OriginalItemName = lMQLCommand.getResult().trim();
					}
					LOGGER.debug("---SW-Family-Mgt- - Original Item Title: " + OriginalItemName + "dup Item Title: " + ModelName );

					// When the copy's title differs from the original's, the model title becomes
					// the copy's title cut before its last opening parenthesis. Example:
					// Bracket(Default) gives Bracket, written as the model's V_Name and
					// V_CADFileName and the item's V_ModelName. A listed character after the first
					// position gives an empty title and nothing is written.
					String sNewTitle  = "";
					if(!ModelName.equals(OriginalItemName)) {
						// the family name is the item title without the configuration suffix
						int iIndex = ModelName.lastIndexOf("(");
						if(iIndex > 0)
							sNewTitle = ModelName.substring(0, iIndex);
						else
							sNewTitle = ModelName;
						sNewTitle.trim();

						if((sNewTitle.indexOf(">")>0 || sNewTitle.indexOf("<")>0 || sNewTitle.indexOf("*")>0 || sNewTitle.indexOf(":")>0 || sNewTitle.indexOf("\"")>0 || sNewTitle.indexOf("?")>0 || sNewTitle.indexOf("\\")>0 || sNewTitle.indexOf("/")>0 ||  sNewTitle.indexOf("|")>0 ||  sNewTitle.indexOf("@")>0))
							sNewTitle="";

						if(!sNewTitle.isEmpty()){
							String sNewName = sNewTitle;
							// V_Name is cut to 97 characters plus ... when longer than 100, while
							// V_CADFileName keeps the full title. Example: a title of 120
							// characters becomes 100 characters.
							if (sNewTitle.length() > 100) {
								String tmpString = sNewTitle.substring(0, 97);
								tmpString+="...";
								sNewName = tmpString;
							}
							lMQLCommand.executeCommand(context, "mod bus $1 $2 $3;", new String[] { tmpNewId, "PLMEntity.V_Name", sNewName });
							lMQLCommand.executeCommand(context, "mod bus $1 $2 $3;", new String[] { tmpNewId, "XCADModelRepReference.V_CADFileName", sNewTitle });
							LOGGER.debug("---SW-Family-Mgt- - Family Renamed: " + sNewTitle);
						}
					}
					
					if(!sNewTitle.isEmpty()) {
						lMQLCommand.executeCommand(context, "mod bus $1 $2 $3;", new String[] { sChildId, "XCADItemExtension.V_ModelName", sNewTitle });
					}
					
				}
				// count Item Active if exists only one
				if(!isActiveItem && RELATIONSHIP_XCAD_ITEM.equalsIgnoreCase(sRelTypeValue) && lbOkCond){
					boolean lbStatus = false;
					LOGGER.debug("---SW-Family-Mgt- - " + sRelIdValue + "  is active ?");
					String theCommandToExecute = "print connection $1 select $2 dump;";
					MQLCommand lMQLCommand = new MQLCommand();
					lbStatus = lMQLCommand.executeCommand(context, theCommandToExecute, new String[] { sRelIdValue, "attribute[XCADItem.Is_ActiveItem]" });
					LOGGER.debug("---SW-Family-Mgt- - relation "+ sRelIdValue+ " is active: " + lMQLCommand.getResult().trim());
					if (lbStatus && lMQLCommand.getResult() != null && lMQLCommand.getResult().trim().equals("TRUE")) {
						isActiveItem = true;
					} else {
						ConnectionId = sRelIdValue;
					}
				}
			}
			expansionIterator.close();

			// If there is no active Item we activate one
			if(!isActiveItem && !ConnectionId.equals("")) {
			
				// Runs only when no active XCADItem relation was found and at least one was seen,
				// so each model ends with an active item when it has any.
				MQLCommand lMQLCommand = new MQLCommand();
				String theCommandToExecute = "mod connection $1 $2 $3 ";
				boolean lbStatus = lMQLCommand.executeCommand(context, theCommandToExecute, new String[] { ConnectionId , "XCADItem.Is_ActiveItem", "TRUE" });
				LOGGER.debug("---SW-Family-Mgt- - "+  ConnectionId +"  has been set active "+lbStatus);
			}
		}
		LOGGER.exit();
	}

		/**
		 * Handles only new objects whose file or item origin is OBJECT_SLW_ORIGIN. Family models,
		 * on duplicate and branch commands only, get V_CADFileName from their object name when
		 * auto naming is on, then from their V_Name if still empty. VPMReference items get their
		 * model name and title rebuilt from the family, by a rule that differs per command.
		 */
		private void renameAttributes(Context context, Hashtable<String, CompletionData> completionDataTable,HashMap<String,String> oldToNewIds, String commandName) throws MatrixException , Exception {
		LOGGER.entry("rename Attributes ...");
		boolean lAutoNamingActivate = false;
		boolean lautoNamingTested = false;

		for (Map.Entry<String, String> entryList : oldToNewIds.entrySet()) {
			String oldId = entryList.getKey();
			String tmpNewId = entryList.getValue();

			MQLCommand mqlCommand = new MQLCommand();
			String sCADFileOrigin="";
			String sCADOrigin="";
			String theCommandToExecute = "print bus $1 select $2 dump;";

			boolean exeok = mqlCommand.executeCommand(context, theCommandToExecute, new String[] { tmpNewId, "attribute[XCADRepExtension.V_CADFileOrigin]" });
			if(exeok && mqlCommand.getResult() != null) {
				sCADFileOrigin = mqlCommand.getResult().trim();
			}

			exeok = mqlCommand.executeCommand(context, theCommandToExecute, new String[] { tmpNewId, "attribute[XCADExtension.V_CADOrigin]" });
			if(exeok && mqlCommand.getResult() != null) {
				sCADOrigin = mqlCommand.getResult().trim();
			}

			// Skip the object if it is not SOLIDWORKS
			if(!((sCADFileOrigin.equals(OBJECT_SLW_ORIGIN)) || (sCADOrigin.equals(OBJECT_SLW_ORIGIN)))) {
				continue;
			}
			// Auto naming is looked up at most once per call, and only when an object of that
			// origin is met, since the lookup costs two queries.
			if (lautoNamingTested == false) {
				lAutoNamingActivate = isAutonameActivated(context, "SOLIDWORKS");
				lautoNamingTested = true;
			}
			
			System.out.println("ZZK-ZZK-ZZK- renameAttributes SLW commandName ="+commandName+ "oldId="+oldId+" newId="+tmpNewId);
			String sType = "";

			exeok = mqlCommand.executeCommand(context, theCommandToExecute, new String[] { tmpNewId, "type" });
			if(exeok && mqlCommand.getResult() != null) {
				sType = mqlCommand.getResult().trim();
			}


			if (sType != null) {
				String sNewName="";
				if (sType.equals(TYPE_MODEL))
				{
					if (!(("Advance Duplicate").equalsIgnoreCase(commandName)||("Duplicate").equalsIgnoreCase(commandName)||("NewBranch").equalsIgnoreCase(commandName)))
						continue;
					if (lAutoNamingActivate == true) {
						mqlCommand.executeCommand(context, theCommandToExecute, new String[] { tmpNewId, "name" });

						if(mqlCommand.getResult() != null) {
							sNewName = mqlCommand.getResult().trim();
						}
						if (!sNewName.isEmpty()){
							mqlCommand.executeCommand(context, "mod bus $1 $2 $3;", new String[]{ tmpNewId, "XCADModelRepReference.V_CADFileName", sNewName});
							LOGGER.debug("-SLW-Mgt-id: " + tmpNewId + " rename title by : " + sNewName);
							System.out.println("ZZK-ZZK-ZZK- renameAttributes SLW Model newId="+tmpNewId + " rename title by: " + sNewName);
						}
					}
					// the CAD file name is only filled when it is empty
					mqlCommand.executeCommand(context, theCommandToExecute, new String[] { tmpNewId, "attribute[XCADModelRepReference.V_CADFileName]" });
					
					String sOnFile="";
					if(mqlCommand.getResult() != null) {
						sOnFile = mqlCommand.getResult().trim();
					}
					
					// Whether or not auto naming wrote a name, the file name is read back, and
					// only an empty value is filled from the family's V_Name.
					if (sOnFile.isEmpty()) {
						// empty: use the family name
						mqlCommand.executeCommand(context, theCommandToExecute, new String[] { tmpNewId, "attribute[PLMEntity.V_Name]" });

						String sFamilyName="";
						if(mqlCommand.getResult() != null) {
							sFamilyName = mqlCommand.getResult().trim();
						}
						System.out.println("ZZK-ZZK-ZZK- renameAttributes on newId="+tmpNewId + " update empty V_CADFilName with FamilyName="+sFamilyName);
						if (!sFamilyName.isEmpty()){
							mqlCommand.executeCommand(context, "mod bus $1 $2 $3;", new String[]{ tmpNewId, "XCADModelRepReference.V_CADFileName", sFamilyName});
						}
					}
				} 
				else if (sType.equals("VPMReference")) {
					// New Revision From copies the item's own title to its family. The family's
					// V_Name takes the title cut to 97 characters plus ... when over 100, its
					// V_CADFileName and the item's V_ModelName take the full text.
					if (("New Revision From").equalsIgnoreCase(commandName)) {
						String sFamilyName="";
						mqlCommand.executeCommand(context, theCommandToExecute, new String[] { tmpNewId, "attribute[PLMEntity.V_Name]" });
						if(mqlCommand.getResult() != null) {
							sFamilyName = mqlCommand.getResult().trim();
						}
						IVPLMXCADFamilyModelRepNav familyNav = XCADFamilyNavProvider.getXCADFamilyModelRepNav("v1");
						String familyId = familyNav.getFamilyModel(context, tmpNewId);
						sFamilyName.trim();

						if(!sFamilyName.isEmpty() && !familyId.isEmpty()) {
							System.out.println("ZZK-ZZK-ZZK- renameAttributes on familyid="+familyId + " update V_Name & V_CADFileName with FamilyName="+sFamilyName);
							String sFamilyTitle = sFamilyName;
							if (sFamilyName.length() > 100) {
								String tmpString = sFamilyName.substring(0, 97);
								tmpString+="...";
								sFamilyTitle = tmpString;
							}
							mqlCommand.executeCommand(context, "mod bus $1 $2 $3;", new String[]{ familyId, "PLMEntity.V_Name", sFamilyTitle});
							mqlCommand.executeCommand(context, "mod bus $1 $2 $3;", new String[]{ familyId, "XCADModelRepReference.V_CADFileName", sFamilyName});
							System.out.println("ZZK-ZZK-ZZK- renameAttributes on newId="+tmpNewId + " update V_Model with FamilyName="+sFamilyName);
							mqlCommand.executeCommand(context, "mod bus $1 $2 $3;", new String[]{ tmpNewId, "XCADItemExtension.V_ModelName", sFamilyName});
						}
					} else if (("Advance Duplicate").equalsIgnoreCase(commandName) || ("Duplicate").equalsIgnoreCase(commandName)) {
						String sFamilyName="";
						IVPLMXCADFamilyModelRepNav familyNav = XCADFamilyNavProvider.getXCADFamilyModelRepNav("v1");
						String familyId = familyNav.getFamilyModel(context, tmpNewId);
						if(!familyId.isEmpty()) {
							mqlCommand.executeCommand(context, theCommandToExecute, new String[] { familyId, "attribute[PLMEntity.V_Name]" });
							if(mqlCommand.getResult() != null) {
								sFamilyName = mqlCommand.getResult().trim();
							}
							if(!sFamilyName.isEmpty())
							{
								mqlCommand.executeCommand(context, "mod bus $1 $2 $3;", new String[]{ tmpNewId, "XCADItemExtension.V_ModelName", sFamilyName});
							}

							if ((familyNav.getItems(context, familyId)).size() > 1) {
								String sItemName="";
								mqlCommand.executeCommand(context, theCommandToExecute, new String[] { tmpNewId, "attribute[XCADItemExtension.V_ItemName]" });
								if(mqlCommand.getResult() != null) {
									sItemName = mqlCommand.getResult().trim();
								}
								if (!sFamilyName.isEmpty() && !sItemName.isEmpty()) {
									// Familyname(itemname)
									String sBuffer = sFamilyName + "(" + sItemName + ")";
									if (sBuffer.length() > 100) {
										String tmpString = sBuffer.substring(0, 97);
										tmpString+="...";
										sBuffer = tmpString;
									}	
									mqlCommand.executeCommand(context, "mod bus $1 $2 $3;", new String[] { tmpNewId, "PLMEntity.V_Name", sBuffer });
								}
							} 
						}
					}  else if (("NewBranch").equalsIgnoreCase(commandName) ) {
						String sFamilyName="";

						mqlCommand.executeCommand(context, theCommandToExecute, new String[] { tmpNewId, "attribute[XCADItemExtension.V_ModelName]" });

						if(mqlCommand.getResult() != null) {
							sFamilyName = mqlCommand.getResult().trim();
						}
						// NewBranch fills an empty model name from the family's object name when
						// auto naming is on, else from the family title. In the title case, items
						// of multi-item families are also retitled Family(Item). A model name
						// already set is replaced by the family's object name only when auto
						// naming is on.
						if (sFamilyName.isEmpty())
						{
							if (lAutoNamingActivate == true) {
								// family name from the name of the family
								IVPLMXCADFamilyModelRepNav familyNav = XCADFamilyNavProvider.getXCADFamilyModelRepNav("v1");
								String familyId = familyNav.getFamilyModel(context, tmpNewId);
								if(!familyId.isEmpty()) {
									mqlCommand.executeCommand(context, theCommandToExecute, new String[] { familyId, "name" });
								}
								if(mqlCommand.getResult() != null) {
									sFamilyName = mqlCommand.getResult().trim();
								}
							}else {
								// family name from the title of the family
								IVPLMXCADFamilyModelRepNav familyNav = XCADFamilyNavProvider.getXCADFamilyModelRepNav("v1");
								String familyId = familyNav.getFamilyModel(context, tmpNewId);
								if(!familyId.isEmpty()) {
									mqlCommand.executeCommand(context, theCommandToExecute, new String[] { familyId, "attribute[PLMEntity.V_Name]" });

									if(mqlCommand.getResult() != null) {
										sFamilyName = mqlCommand.getResult().trim();
									}
									
									if ((familyNav.getItems(context, familyId)).size() > 1) {
										String sItemName="";
										mqlCommand.executeCommand(context, theCommandToExecute, new String[] { tmpNewId, "attribute[XCADItemExtension.V_ItemName]" });
										if(mqlCommand.getResult() != null) {
											sItemName = mqlCommand.getResult().trim();
										}
										if (!sFamilyName.isEmpty() && !sItemName.isEmpty()) {
											// Familyname(itemname)
											String sBuffer = sFamilyName + "(" + sItemName + ")";
											if (sBuffer.length() > 100) {
												String tmpString = sBuffer.substring(0, 97);
												tmpString+="...";
												sBuffer = tmpString;
											}	
											System.out.println("ZZK-ZZK-ZZK- NewBranch renameAttributes on newId="+tmpNewId + " update V_Name with cfName="+sBuffer);
											mqlCommand.executeCommand(context, "mod bus $1 $2 $3;", new String[] { tmpNewId, "PLMEntity.V_Name", sBuffer });
										}
									}
								}
							}
							System.out.println("ZZK-ZZK-ZZK- NewBranch renameAttributes on newId="+tmpNewId + " update empty V_ModelName with FamilyName="+sFamilyName);
							if(!sFamilyName.isEmpty())
							{
								mqlCommand.executeCommand(context, "mod bus $1 $2 $3;", new String[]{ tmpNewId, "XCADItemExtension.V_ModelName", sFamilyName});
							}
						}
						else if(lAutoNamingActivate == true) {
							IVPLMXCADFamilyModelRepNav familyNav = XCADFamilyNavProvider.getXCADFamilyModelRepNav("v1");
							String familyId = familyNav.getFamilyModel(context, tmpNewId);
							if(!familyId.isEmpty()) {
								// Rename family name, depends of AutoNamingActivate option activate
								mqlCommand.executeCommand(context, theCommandToExecute, new String[] { familyId, "name" });
								if(mqlCommand.getResult() != null) {
									sFamilyName = mqlCommand.getResult().trim();
								}
								System.out.println("ZZK-ZZK-ZZK- NewBranch renameAttributes on newId="+tmpNewId + " update V_ModelName with familyName="+sFamilyName);
								if (!sFamilyName.isEmpty()){
									mqlCommand.executeCommand(context, "mod bus $1 $2 $3;", new String[] {tmpNewId, "XCADItemExtension.V_ModelName", sFamilyName});
								}
							}
						}
					}
				}
			}
		}
		LOGGER.exit();
	}

	private boolean isReplicateOnClone(Context context, String connectionName) throws FrameworkException {
		LOGGER.entry();
		// The MQL output is split on =. The result is true only with exactly two parts whose
		// second, trimmed, is replicate ignoring case. Example: a single line fromcloneaction =
		// replicate gives true.
		String ret= MqlUtil.mqlCommand(context, "print rel $1 select $2", new String[] { connectionName, "fromcloneaction" });
		String[] cloneElt = ret.split("=");
		if (cloneElt.length == 2 && null != cloneElt[1] && "replicate".equalsIgnoreCase(cloneElt[1].trim())) {
			return true;
		}
		return false;
	}


	/**
	 * Traces the content of the completion table when debug is enabled.
	 * 
	 * @param context,
	 *            DS Security Context
	 * @param commandName,
	 *            Completed command
	 * @param completionTable,
	 *            Completion Table data
	 * @param input,
	 *            true for the input table, false for the output table
	 * @param isPreProcess,
	 *            true when called from PreProcess, false from PostProcess
	 */
	private void printDebug(Context context, String commandName, Hashtable<String, CompletionData> completionTable,
			boolean input, boolean isPreProcess) {

		// Nothing is queried unless debug logging is on. When it is, each entry costs one info
		// query, and a failure on one entry is printed without stopping the others.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("!!!!!!!!!!!--------{} {} | Command : {}---------!!!!!!!!!",
					isPreProcess ? "PreProcess " : "PostProcess ",
							input ? OBJECT_ORIGIN_INPUT : "Output",
							commandName);
			completionTable.forEach((k, v) -> {
				try {
					String colour = "";
					String owner = "";
					String sInterface = "";
					String origin = v.getObjectOrigin();
					ArrayList<String> source = v.getObjectSource();
					boolean valid = v.getValidForCommand();
					String message = v.getValidForCommandMessage();
					int order = v.getObjectOrder();
					int group = v.getObjectOrderGroup();
					String type = v.getObjectType();
					String title = "";
					String sType = "";

					MapList lBusInfos = DomainObject.getInfo(context, new String[] { k }, new StringList(new String[] { "name", "current", "owner", "type", "interface" }));
					if (null != lBusInfos) {
						if (!lBusInfos.isEmpty()) {
	                        Object object = lBusInfos.get(0);
	                        if (object instanceof Map) {
	                            Map aBusInfo = (Map)object;
	                            if (null != aBusInfo) {
	                                sType = (String)aBusInfo.get("type");
	                                sInterface = (aBusInfo.get("interface") instanceof String) ? (String)aBusInfo.get("interface") : (aBusInfo.get("interface") instanceof StringList) ? ((StringList)aBusInfo.get("interface")).toString() : "";
	                                title = (String)aBusInfo.get("name");
	                                owner = (String)aBusInfo.get("owner");
	                                colour = (String)aBusInfo.get("current");
	                            }
	                        }
						}
					}
					LOGGER.debug("PID : {} Origin : {} ObjectSource : {} Name : {} Type : {} Interfaces : {} Maturity : {} Owner : {} IsValiForCommand : {} IsValidForCommandMessage : {} ObjectOrderGroup {} ObjectOrder : {} ObjectType : {}", k, origin, source, title, sType, sInterface, colour, owner, valid, message, group, order, type);
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
		}
	}

	/**
	 * Reads one selectable on all given objects.
	 * 
	 * @param context,
	 *            DS Security Context
	 * @param vResult,
	 *            object ids
	 * @param theAttr2SelectWith,
	 *            selectable to read
	 * @return the selectable value by physical id
	 */
	private Map<String, String> get_attrValue(Context context, List<String> vResult, String theAttr2SelectWith) throws Exception {
		// Null or empty input gives an empty map with no query. Values are paired by position with
		// the physicalid values of the same object. Exceptions are printed and the partial map is
		// returned.
		LOGGER.entry();
		Map<String, String> vResult_Type = new HashMap<>();
		if (null == vResult) {
			return vResult_Type;
		}
		if (vResult.isEmpty()) {
			return vResult_Type;
		}

		String[] arrIds;
		arrIds = new String[vResult.size()];
		vResult.toArray(arrIds);
		List<String> vSelectables = new ArrayList<>();
		vSelectables.add("physicalid");
		vSelectables.add(theAttr2SelectWith);

		int CONST_XCADMODEL_ATTR_ID = 0;
		int CONST_XCADMODEL_ATTR_TYPE = 1;

		try {
			Iterator<BusinessObjectWithSelect> iterator = BusinessObject.getSelectBusinessObjectData(context, arrIds,
					StringList.create(vSelectables)).iterator();

			while (iterator.hasNext()) {
				BusinessObjectWithSelect bwo = iterator.next();
				StringList vIds = bwo.getSelectDataList(vSelectables.get(CONST_XCADMODEL_ATTR_ID));
				StringList vType = bwo.getSelectDataList(vSelectables.get(CONST_XCADMODEL_ATTR_TYPE));
				if (null != vIds && null != vType) {
					int i = 0;
					for (i = 0; i < vIds.size(); i++) {
						String Id = (String) vIds.get(i);
						String Type = (String) vType.get(i);
						vResult_Type.put(Id, Type);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		LOGGER.exit(vResult_Type);
		return vResult_Type;
	}
    
    /**
     * Renames authoring files, and for the OBJECT_CATIAV5_ORIGIN origin their derived outputs, of
     * new objects grouped by CAD origin. It reads current file names in bulk, computes a new base
     * name per origin, keeps the extension and sends all renames in one renameStream call. Display
     * configurations of the OBJECT_SOLIDEDGE_ORIGIN origin are then renamed after their
     * assemblies, and derived outputs are thinned to one per new name.
     */
    private String renameFileNames(Context context,Map<String, List<String>>	lTempCADOriginToRootsDbIds,HashMap<String, String> oldToNewIds) throws FrameworkException {
    LOGGER.entry("renameFileNames");
    if(LOGGER.isDebugEnabled()) {
        
        if (null != lTempCADOriginToRootsDbIds) {
            LOGGER.debug("CAD Origin To Objects To Rename DbIds size: {}",lTempCADOriginToRootsDbIds.size());
        }
        if(null != oldToNewIds) {
            LOGGER.debug("Old and New objects map is {}",oldToNewIds.size());
        }
    }
    String resultJson = "{\"result\": \"success\"}";
    try {
        IOxidService oxidService = IdentificationServicesProvider.getOxidService();
        INavBusProvider navigationService = NavigationServicesProvider.getNavBusProvider();
        IDerivedOutputManagement doManagement;
        doManagement = DerivedOutputManagementProvider.getDerivedOutputManagement();

        // One list per origin, null when that origin has no objects. Type maps are read for every
        // origin except OBJECT_CATIAV5_ORIGIN, whose branch uses the Oxid type instead.
        List<String> lObjectsToRenameDbIds= null, lObjectsToRenameDbIds_slw= null,  lObjectsToRenameDbIds_inv= null, lObjectsToRenameDbIds_auto= null,  lObjectsToRenameDbIds_sle = null, lObjectsToRenameDbIds_nx = null, lObjectsToRenameDbIds_creo = null;
        if(lTempCADOriginToRootsDbIds.containsKey(OBJECT_CATIAV5_ORIGIN))
        {
            lObjectsToRenameDbIds = lTempCADOriginToRootsDbIds.get(OBJECT_CATIAV5_ORIGIN);
        }
        if(lTempCADOriginToRootsDbIds.containsKey(OBJECT_SLW_ORIGIN))
        {
            lObjectsToRenameDbIds_slw = lTempCADOriginToRootsDbIds.get(OBJECT_SLW_ORIGIN);
        }
        if(lTempCADOriginToRootsDbIds.containsKey(OBJECT_INVENTOR_ORIGIN))
        {
            lObjectsToRenameDbIds_inv = lTempCADOriginToRootsDbIds.get(OBJECT_INVENTOR_ORIGIN);
        }
        if(lTempCADOriginToRootsDbIds.containsKey(OBJECT_AUTOCAD_ORIGIN))
        {
            lObjectsToRenameDbIds_auto = lTempCADOriginToRootsDbIds.get(OBJECT_AUTOCAD_ORIGIN);
        }
        if(lTempCADOriginToRootsDbIds.containsKey(OBJECT_SOLIDEDGE_ORIGIN))
        {
            lObjectsToRenameDbIds_sle = lTempCADOriginToRootsDbIds.get(OBJECT_SOLIDEDGE_ORIGIN);
        }
        if(lTempCADOriginToRootsDbIds.containsKey(OBJECT_NX_ORIGIN))
        {
            lObjectsToRenameDbIds_nx = lTempCADOriginToRootsDbIds.get(OBJECT_NX_ORIGIN);
        }
        if(lTempCADOriginToRootsDbIds.containsKey(OBJECT_CREO_ORIGIN))
        {
            lObjectsToRenameDbIds_creo = lTempCADOriginToRootsDbIds.get(OBJECT_CREO_ORIGIN);
        }
        List<String> Ids = new ArrayList<>();
        if(lObjectsToRenameDbIds!=null&&lObjectsToRenameDbIds.isEmpty() == false){
            Ids.addAll(lObjectsToRenameDbIds);
        }
        Map<String, String> vResult_Type_slw=null;
        if(lObjectsToRenameDbIds_slw!=null&&lObjectsToRenameDbIds_slw.isEmpty() == false){
            Ids.addAll(lObjectsToRenameDbIds_slw);
            vResult_Type_slw = get_attrValue(context,lObjectsToRenameDbIds_slw,"type");
        }
        Map<String, String> vResult_Type_inv=null;
        if(lObjectsToRenameDbIds_inv!=null&&lObjectsToRenameDbIds_inv.isEmpty() == false){
            Ids.addAll(lObjectsToRenameDbIds_inv);
            vResult_Type_inv = get_attrValue(context,lObjectsToRenameDbIds_inv,"type");
        }
        Map<String, String> vResult_Type_auto=null;
        if(lObjectsToRenameDbIds_auto!=null&&lObjectsToRenameDbIds_auto.isEmpty() == false){
            Ids.addAll(lObjectsToRenameDbIds_auto);
            vResult_Type_auto = get_attrValue(context,lObjectsToRenameDbIds_auto,"type");
        }
        Map<String, String> vResult_Type_sle=null;
        if(lObjectsToRenameDbIds_sle!=null&&lObjectsToRenameDbIds_sle.isEmpty() == false){
            Ids.addAll(lObjectsToRenameDbIds_sle);
            vResult_Type_sle = get_attrValue(context,lObjectsToRenameDbIds_sle,"type");
        }
        Map<String, String> vResult_Type_nx=null;
        if(lObjectsToRenameDbIds_nx!=null&&lObjectsToRenameDbIds_nx.isEmpty() == false){
            Ids.addAll(lObjectsToRenameDbIds_nx);
            vResult_Type_nx = get_attrValue(context,lObjectsToRenameDbIds_nx,"type");
        }
        Map<String, String> vResult_Type_creo = null;
        if(lObjectsToRenameDbIds_creo!=null&&lObjectsToRenameDbIds_creo.isEmpty() == false){
            Ids.addAll(lObjectsToRenameDbIds_creo);
            vResult_Type_creo = get_attrValue(context,lObjectsToRenameDbIds_creo,"type");
        }
        
        // Ids holds every object to rename. All later work, including derived-output handling, is
        // skipped when it is empty.
        if (!Ids.isEmpty()) {
            List<Oxid> oxids = oxidService.getOxidsFromPids(context, Ids);
            // Each navigation object is its own key and value, the input shape passed to
            // getXCADAuthoringFileMD5AndFilename.
            Map<INavBusObject, INavBusObject> objectsToFed = new HashMap<>();
            for (Oxid each : oxids) {
                INavBusObject bus = navigationService.createNavBusObject(context, each);
                objectsToFed.put(bus, bus);
            }
            Map<INavBusObject, HashMap<String, Object>> outputMapping = null;
            IPrdXCADOpenServices prdServices = ProductBrowseProvider.getPrdXCADOpenServices();
            if (!objectsToFed.isEmpty()) {
                LOGGER.debug("Getting XCAD Authoring MD5 and filename is called with input size {}", objectsToFed.size());
                outputMapping = prdServices
                        .getXCADAuthoringFileMD5AndFilename(context, objectsToFed);
                if (null != outputMapping) {
                    LOGGER.debug("Getting XCAD Authoring MD5 and filename output size {}", outputMapping.size());
                }
            }
        	IStreamRenamingInfosBuilder iStreamRenameInfosBuilder = StreamManagementProvider.getStreamRenamingInfosBuilder();
            ArrayList streamInfos = new ArrayList<>();
            // Accumulators filled while walking the file names. lAllCatDONewNamesByOids and
            // lNavBusObjectCVDos serve derived outputs. lAllCfgNewNamesByOids holds every new base
            // name. lAssemCfgsNewNamesByFullRef maps a parent reference to its representation, and
            // lCfgOids collects display configurations for the configuration pass.
            Map<DerivedOutputStreamKey, String> lAllCatDONewNamesByKeys = new HashMap<>();
            Map<INavBusObject, Map<String, List<DerivedOutputStreamKey>>> lAllCatDONewNamesByRevision = new HashMap<>();
            Map<String, String> lAllCatDONewNamesByOids = new HashMap<>();
            List<INavBusObject> lNavBusObjectCVDos = new ArrayList<>();
            Set<String> lCfgOids = new HashSet<>();
            Map<String, String> lAllCfgNewNamesByOids = new HashMap<>();
            Map<String, String> lAssemCfgsNewNamesByFullRef = new HashMap<>();
            if (outputMapping != null) {
            	LOGGER.debug("Hash code and File name resuts size {}", outputMapping.size());
                for (Map.Entry<INavBusObject, HashMap<String, Object>> entry : outputMapping.entrySet()) {
                    INavBusObject refObject = entry.getKey();
                    HashMap<String, Object> map = entry.getValue();
                    Oxid oxid = ((IOxIdentifiable)refObject).getOxid();
                    String key = oxid.getPhysicalid();
                    if (map != null) {
                        String finalFileNamePlusExt = (String) map.get("Filename");
                        String basicName = "";
                        String streamName = "";
                        String suffix = "";
                        // The name is split at its last dot, and without a dot both parts stay
                        // empty. Example: bracket.ext gives basicName bracket and suffix ext.
                        int finalDotIndex = finalFileNamePlusExt.lastIndexOf(".");
                        if (finalDotIndex != -1) {
                        	basicName = finalFileNamePlusExt.substring(0, finalDotIndex);
                        	suffix = finalFileNamePlusExt.substring(finalDotIndex+1, finalFileNamePlusExt.length());
                        }
                        
                        // V4 models are not renamed
                        if(suffix.equalsIgnoreCase(FILE_EXT_V4MODEL)) {
                        	continue ;
                        }
                        
                        LOGGER.debug("Processing file name with basic name {} and extension {}", basicName, suffix);
						if(lObjectsToRenameDbIds!=null && lObjectsToRenameDbIds.contains(key)){
                            //CATIA V5
							LOGGER.debug("!!!!!!!!!!!--------lObjectsToRenameDbIds_cv5 ---------!!!!!!!!! {}", lObjectsToRenameDbIds);
                            // For OBJECT_CATIAV5_ORIGIN, the new base name comes from
                            // LifecycleServices.renameFileBasename, called by reflection with the
                            // old base name. Only XCADNonPSBaseRepReference, 3DShape and Drawing
                            // objects also have their derived outputs renamed.
                            Method method = Class.forName("com.lanvebex.lifecycle.services.LifecycleServices").getMethod("renameFileBasename", Context.class, String.class);
                            streamName = (String) method.invoke(null, context, basicName);
                            LOGGER.debug("Rename file base name is called for object {} with output {}", key, streamName);
                            lAllCatDONewNamesByOids.put(key, streamName);
                            String objectType = oxid.getType();
                            if (objectType.equalsIgnoreCase(XCAD_NONPS_BASE_REPREFERENCE)
                            	|| objectType.equalsIgnoreCase(TYPE_3DSHAPE)
                            	|| objectType.equalsIgnoreCase(TYPE_DRAWING))
                            	{
                            	INavBusObject bus = navigationService.createNavBusObject(context, oxid);
                            	lNavBusObjectCVDos.add(bus);
                            
                            }
                        }
						else if(lObjectsToRenameDbIds_inv!=null && lObjectsToRenameDbIds_inv.contains(key)){
                        	LOGGER.debug("!!!!!!!!!!!--------lObjectsToRenameDbIds_inv ---------!!!!!!!!!", lObjectsToRenameDbIds_inv);
                            MQLCommand mqlCommand = new MQLCommand();
                            String theCommandToExecute = "print bus $1 select $2 dump;";
                            String sType = vResult_Type_inv.get(key);
                            System.out.println("ZZM-ZZM-ZZM-type: "+ sType);
                            // For OBJECT_INVENTOR_ORIGIN, a 3DShape or XCADAssemblyRepReference is
                            // named after the title of the reference its instance relation comes
                            // from, read in two MQL steps. Drawings and non product-structure
                            // representations use their own title.
                            if(sType!=null) {
                                if (!sType.equals(TYPE_DRAWING) && !sType.equals(XCAD_NONPS_BASE_REPREFERENCE)) {
                                    if (sType.equals(TYPE_3DSHAPE)) {
                                        mqlCommand.executeCommand(context, theCommandToExecute, new String[] { key, "relationship[VPMRepInstance].id" });
                                    } else if (sType.equals("XCADAssemblyRepReference")) {
                                        mqlCommand.executeCommand(context, theCommandToExecute, new String[] { key, "relationship[XCADAssemblyRepInstance].id" });
                                    }
                                    String mqlResult = "";
                                    if (mqlCommand.getResult() != null) {
                                        mqlResult = mqlCommand.getResult().trim();
                                    }
                                    if (!mqlResult.isEmpty()) {
                                        mqlCommand.executeCommand(context, "print connection $1 select $2 dump;", new String[]{mqlResult, "from.physicalid"});
                                        String pid = "";
                                        if (mqlCommand.getResult() != null) {
                                            pid = mqlCommand.getResult().trim();
                                        }

                                        if (!pid.isEmpty()) {
                                            mqlCommand.executeCommand(context, theCommandToExecute, new String[]{pid, "attribute[PLMEntity.V_Name]"});
                                            if (mqlCommand.getResult() != null) {
                                                streamName = mqlCommand.getResult().trim();
                                            }
                                        }
                                    }
                                } else {
                                    mqlCommand.executeCommand(context, theCommandToExecute, new String[] { key, "attribute[PLMEntity.V_Name]" });
                                    if (mqlCommand.getResult() != null) {
                                        streamName = mqlCommand.getResult().trim();
                                    }
                                }
                            }
                            
                            // An empty name, or one holding a listed character after its first
                            // position, falls back to the old base name, so the file keeps its
                            // name.
                            if(streamName.isEmpty()){
                                streamName = basicName;
                            }
                            
                            String cTempFileNamesub = streamName ;
                            cTempFileNamesub.trim();
                            if((cTempFileNamesub.indexOf("(")>0 || cTempFileNamesub.indexOf("=")>0 || cTempFileNamesub.indexOf("*")>0 || cTempFileNamesub.indexOf(":")>0 || cTempFileNamesub.indexOf("\"")>0 ||cTempFileNamesub.indexOf(">")>0 || cTempFileNamesub.indexOf("<")>0  || cTempFileNamesub.indexOf("?")>0 || cTempFileNamesub.indexOf("/")>0|| cTempFileNamesub.indexOf("|")>0||cTempFileNamesub.indexOf("\\")>0))
                                streamName = basicName;
                                
                            LOGGER.debug("---INV-Rename-Mgt- type: " + sType + " - New file name: " + streamName);
                        }
                        else  if(lObjectsToRenameDbIds_slw!=null && lObjectsToRenameDbIds_slw.contains(key)){
                        	LOGGER.debug("!!!!!!!!!!!--------lObjectsToRenameDbIds_slw ---------!!!!!!!!!", lObjectsToRenameDbIds_slw);
                            MQLCommand mqlCommand = new MQLCommand();
                            String theCommandToExecute = "print bus $1 select $2 dump;";
                            
                            String sType = vResult_Type_slw.get(key);
                            System.out.println("ZZM-ZZM-ZZM-renameFileNames - SLW - type: "+ sType);
                            if(sType!=null) {
                                // For OBJECT_SLW_ORIGIN, shapes and assembly representations take
                                // the parent title cut before its last opening parenthesis,
                                // blanked when it holds a listed character. Drawings and family
                                // models take their object name with auto naming, else their
                                // title; auto naming is queried again for each such object.
                                if (!sType.equals(TYPE_DRAWING) && !sType.equals(TYPE_MODEL)) {
                                    if (sType.equals(TYPE_3DSHAPE)) {
                                        mqlCommand.executeCommand(context, theCommandToExecute, new String[] { key, "relationship[VPMRepInstance].id" });
                                    } else if (sType.equals("XCADAssemblyRepReference")) {
                                        mqlCommand.executeCommand(context, theCommandToExecute, new String[] { key, "relationship[XCADAssemblyRepInstance].id" });
                                    }
                                    String mqlResult = "";
                                    if (mqlCommand.getResult() != null) {
                                        mqlResult = mqlCommand.getResult().trim();
                                    }
                                    if (!mqlResult.isEmpty()) {
                                        mqlCommand.executeCommand(context, "print connection $1 select $2 dump;", new String[]{mqlResult, "from.physicalid"});
                                        String pid = "";
                                        if (mqlCommand.getResult() != null) {
                                            pid = mqlCommand.getResult().trim();
                                        }

                                        if (!pid.isEmpty()) {
                                            mqlCommand.executeCommand(context, theCommandToExecute, new String[]{pid, "attribute[PLMEntity.V_Name]"});
                                            if (mqlCommand.getResult() != null) {
                                                streamName = mqlCommand.getResult().trim();
                                            }
                                            final char ch = '(';
                                            int iIndex = streamName.lastIndexOf(ch);
                                            if(iIndex > 0)
                                                streamName = streamName.substring(0, iIndex);
                                            System.out.println("ZZM - lNewFileName: " + streamName);
                                            // forbidden characters in file names
                                            if((streamName.indexOf(">")>0 || streamName.indexOf("<")>0 || streamName.indexOf("*")>0 || streamName.indexOf(":")>0 || streamName.indexOf("\"")>0 || streamName.indexOf("?")>0 || streamName.indexOf("\\")>0 || streamName.indexOf("/")>0 ||  streamName.indexOf("|")>0  ||  streamName.indexOf("@")>0))
                                                streamName="";
                                        }
                                    }
                                } else {
                                    if (isAutonameActivated(context, OBJECT_SLW_ORIGIN)) {
                                        mqlCommand.executeCommand(context, theCommandToExecute, new String[] { key, "name" });
                                    } else {
                                        mqlCommand.executeCommand(context, theCommandToExecute, new String[] { key, "attribute[PLMEntity.V_Name]" });
                                    }
                                    if (mqlCommand.getResult() != null) {
                                        streamName = mqlCommand.getResult().trim();
                                    }
                                    if (sType.equals(TYPE_DRAWING)) {
                                        // A drawing's XCAD identifier is also set to the new name
                                        // plus .SLDDRW, with the object passed as all three
                                        // navigation arguments.
                                        String  sDrawingFileName =  streamName + ".SLDDRW";
                                        IMappingXCADServices lMappingServices = AuthoringServicesProvider.getMappingXCADServices();
                                        Oxid lOxid = oxidService.getOxidFromPid(context, key);
                                        INavBusObject lINavBusObject = navigationService.createNavBusObject(context, lOxid);
                                        lMappingServices.setXCADIdentifier(context,lINavBusObject,lINavBusObject ,lINavBusObject, sDrawingFileName, OBJECT_SLW_ORIGIN);
                                    }
                                }
                            }
                            if(streamName.isEmpty()){
                            	streamName = basicName;
                            }	
                            LOGGER.debug("---SW-Rename-Mgt- type: " + sType + " - New file name: " + streamName);  
                        }
                        else if(lObjectsToRenameDbIds_auto!=null && lObjectsToRenameDbIds_auto.contains(key)){
                        	LOGGER.debug("!!!!!!!!!!!--------lObjectsToRenameDbIds_auto ---------!!!!!!!!!", lObjectsToRenameDbIds_auto);
                            MQLCommand mqlCommand = new MQLCommand();
                            String theCommandToExecute = "print bus $1 select $2 dump;";
                            
                            String sType = vResult_Type_auto.get(key);
                            System.out.println("ZZM-ZZM-ZZM-type: "+ sType);
                            // For OBJECT_AUTOCAD_ORIGIN only drawings are named after their title;
                            // other objects keep their old base name.
                            if(sType!=null && sType.equals(TYPE_DRAWING)) {
                                mqlCommand.executeCommand(context, theCommandToExecute, new String[] { key, "attribute[PLMEntity.V_Name]" });
                                if (mqlCommand.getResult() != null) {
                                    streamName = mqlCommand.getResult().trim();
                                }
                            }
                            if(streamName.isEmpty()) {
                                streamName = basicName;
                            }
                            
                            String cTempFileNamesub = streamName ;
                            cTempFileNamesub.trim();
                            if((cTempFileNamesub.indexOf("(")>0 || cTempFileNamesub.indexOf("=")>0 || cTempFileNamesub.indexOf("*")>0 || cTempFileNamesub.indexOf(":")>0 || cTempFileNamesub.indexOf("\"")>0 ||cTempFileNamesub.indexOf(">")>0 || cTempFileNamesub.indexOf("<")>0  || cTempFileNamesub.indexOf("?")>0 || cTempFileNamesub.indexOf("/")>0|| cTempFileNamesub.indexOf("|")>0||cTempFileNamesub.indexOf("\\")>0))
                                streamName = basicName;
                                
                            LOGGER.debug("---AUTO-Rename-Mgt- type: " + sType + " - New file name: " + streamName);
                        }
                        else  if(lObjectsToRenameDbIds_sle!=null && lObjectsToRenameDbIds_sle.contains(key)){
                            //SLE
                        	LOGGER.debug("!!!!!!!!!!!--------lObjectsToRenameDbIds_sle ---------!!!!!!!!!", lObjectsToRenameDbIds_sle);
                            MQLCommand mqlCommand = new MQLCommand();
                            String theCommandToExecute = "print bus $1 select $2 dump;";
                            
                            String sType = vResult_Type_sle.get(key);
                            System.out.println("Type: "+ sType);
                            
                            if(sType!=null) {
                                // For OBJECT_SOLIDEDGE_ORIGIN, drawings use their title. Display
                                // configurations are only collected for the configuration pass,
                                // with no name recorded. Shapes and assembly representations use
                                // the parent title and record the parent-to-representation pair
                                // that pass looks up.
                                if (sType.equals(TYPE_DRAWING)) {
                                    mqlCommand.executeCommand(context, theCommandToExecute, new String[] { key, "attribute[PLMEntity.V_Name]" });
                                    if (mqlCommand.getResult() != null) {
                                        streamName = mqlCommand.getResult().trim();
                                    }
                                } else if (sType.equals(XCAD_NONPS_BASE_REPREFERENCE)) {
                                    // display configurations are renamed after their assembly
                                    mqlCommand.executeCommand(context, theCommandToExecute, new String[] { key, "attribute[XCADNonPSBaseRepReference.V_CADObjectType]" });
                                    if (mqlCommand.getResult() != null && mqlCommand.getResult().trim().equals("displayconfiguration")) {
                                        lCfgOids.add(key);
                                        continue;
                                    }
                                } else {
                                    if (sType.equals(TYPE_3DSHAPE)) {
                                        mqlCommand.executeCommand(context, theCommandToExecute, new String[] { key, "relationship[VPMRepInstance].id" });
                                    } else if (sType.equals("XCADAssemblyRepReference")) {
                                        mqlCommand.executeCommand(context, theCommandToExecute, new String[] { key, "relationship[XCADAssemblyRepInstance].id" });
                                    }
                                    String mqlResult = "";
                                    if (mqlCommand.getResult() != null) {
                                        mqlResult = mqlCommand.getResult().trim();
                                    }
                                    if (!mqlResult.isEmpty()) {
                                        mqlCommand.executeCommand(context, "print connection $1 select $2 dump;", new String[]{mqlResult, "from.physicalid"});
                                        String pid = "";
                                        if (mqlCommand.getResult() != null) {
                                            pid = mqlCommand.getResult().trim();
                                        }

                                        if (!pid.isEmpty()) {
                                            lAssemCfgsNewNamesByFullRef.put(pid, key);
                                            mqlCommand.executeCommand(context, theCommandToExecute, new String[] { pid, "attribute[PLMEntity.V_Name]" });
                                            if (mqlCommand.getResult() != null) {
                                                streamName = mqlCommand.getResult().trim();
                                            }
                                        }
                                    }
                                }
                            }
                            if(streamName.isEmpty()) {
                                streamName = basicName;
                            }
                            
                            String cTempFileNamesub = streamName ;
                            cTempFileNamesub.trim();
                            if((cTempFileNamesub.indexOf("(")>0 || cTempFileNamesub.indexOf("=")>0 || cTempFileNamesub.indexOf("*")>0 || cTempFileNamesub.indexOf(":")>0 || cTempFileNamesub.indexOf("\"")>0 ||cTempFileNamesub.indexOf(">")>0 || cTempFileNamesub.indexOf("<")>0  || cTempFileNamesub.indexOf("?")>0 || cTempFileNamesub.indexOf("/")>0|| cTempFileNamesub.indexOf("|")>0||cTempFileNamesub.indexOf("\\")>0))
                                streamName = basicName;
                                
                            LOGGER.debug("---SLE-Rename-Mgt- type: " + sType + " - New file name: " + streamName);
                        }
                        else  if(lObjectsToRenameDbIds_nx!=null && lObjectsToRenameDbIds_nx.contains(key)){
                        	LOGGER.debug("!!!!!!!!!!!--------lObjectsToRenameDbIds_nx ---------!!!!!!!!!", lObjectsToRenameDbIds_nx);
                            MQLCommand mqlCommand = new MQLCommand();
                            String theCommandToExecute = "print bus $1 select $2 dump;";
                            
                            String sType = vResult_Type_nx.get(key);
                            if(sType!=null) {
                                // For the NX and CREO origins, one select walks from the
                                // representation through its instance relation to the parent's
                                // title. Drawings and non product-structure representations use
                                // their own title.
                                if (!sType.equals(TYPE_DRAWING) && !sType.equals(XCAD_NONPS_BASE_REPREFERENCE)) {
                                    String sNameSelect = "";
                                    if (sType.equals(TYPE_3DSHAPE)) {
                                        sNameSelect = "relationship[VPMRepInstance].from.attribute[PLMEntity.V_Name]";
                                    } else if (sType.equals("XCADAssemblyRepReference")) {
                                        sNameSelect = "relationship[XCADAssemblyRepInstance].from.attribute[PLMEntity.V_Name]";
                                    }
                                    mqlCommand.executeCommand(context, theCommandToExecute, new String[] { key, sNameSelect });
                                    if (mqlCommand.getResult() != null) {
                                        streamName = mqlCommand.getResult().trim();
                                    }
                                } else {
                                    mqlCommand.executeCommand(context, theCommandToExecute, new String[] { key, "attribute[PLMEntity.V_Name]" });
                                    if (mqlCommand.getResult() != null) {
                                        streamName = mqlCommand.getResult().trim();
                                    }
                                }
                            }
                            if(streamName.isEmpty()) {
                                streamName = basicName;
                            }
                            
                            String cTempFileNamesub = streamName ;
                            cTempFileNamesub.trim();
                            if((cTempFileNamesub.indexOf("(")>0 || cTempFileNamesub.indexOf("=")>0 || cTempFileNamesub.indexOf("*")>0 || cTempFileNamesub.indexOf(":")>0 || cTempFileNamesub.indexOf("\"")>0 ||cTempFileNamesub.indexOf(">")>0 || cTempFileNamesub.indexOf("<")>0  || cTempFileNamesub.indexOf("?")>0 || cTempFileNamesub.indexOf("/")>0|| cTempFileNamesub.indexOf("|")>0||cTempFileNamesub.indexOf("\\")>0))
                                streamName = basicName;
                                
                            LOGGER.debug("---NX-Rename-Mgt- type: " + sType + " - New file name: " + streamName);
                        }
                        else  if(lObjectsToRenameDbIds_creo!=null && lObjectsToRenameDbIds_creo.contains(key)){
                        	LOGGER.debug("!!!!!!!!!!!--------lObjectsToRenameDbIds_creo ---------!!!!!!!!!", lObjectsToRenameDbIds_creo);
                            MQLCommand mqlCommand = new MQLCommand();
                            String theCommandToExecute = "print bus $1 select $2 dump;";
                            
                            String sType = vResult_Type_creo.get(key);
                            if(sType!=null) {
                                if (!sType.equals(TYPE_DRAWING) && !sType.equals(XCAD_NONPS_BASE_REPREFERENCE)) {
                                    String sNameSelect = "";
                                    if (sType.equals(TYPE_3DSHAPE)) {
                                        sNameSelect = "relationship[VPMRepInstance].from.attribute[PLMEntity.V_Name]";
                                    } else if (sType.equals("XCADAssemblyRepReference")) {
                                        sNameSelect = "relationship[XCADAssemblyRepInstance].from.attribute[PLMEntity.V_Name]";
                                    }
                                    mqlCommand.executeCommand(context, theCommandToExecute, new String[] { key, sNameSelect });
                                    if (mqlCommand.getResult() != null) {
                                        streamName = mqlCommand.getResult().trim();
                                    }
                                } else {
                                    mqlCommand.executeCommand(context, theCommandToExecute, new String[] { key, "attribute[PLMEntity.V_Name]" });
                                    if (mqlCommand.getResult() != null) {
                                        streamName = mqlCommand.getResult().trim();
                                    }
                                }
                            }
                            if(streamName.isEmpty()) {
                                streamName = basicName;
                            }
                            
                            String cTempFileNamesub = streamName ;
                            cTempFileNamesub.trim();
                            if((cTempFileNamesub.indexOf("(")>0 || cTempFileNamesub.indexOf("=")>0 || cTempFileNamesub.indexOf("*")>0 || cTempFileNamesub.indexOf(":")>0 || cTempFileNamesub.indexOf("\"")>0 ||cTempFileNamesub.indexOf(">")>0 || cTempFileNamesub.indexOf("<")>0  || cTempFileNamesub.indexOf("?")>0 || cTempFileNamesub.indexOf("/")>0|| cTempFileNamesub.indexOf("|")>0||cTempFileNamesub.indexOf("\\")>0))
                                streamName = basicName;
                                
                            LOGGER.debug("---CREO-Rename-Mgt- type: " + sType + " - New file name: " + streamName);
                        }
                        
                        LOGGER.debug("PID: " +key+ " | Old Filename: " + finalFileNamePlusExt + " | New FileName: " + streamName +"."+ suffix);
                        // Every processed object's new base name is recorded, so the configuration
                        // pass can look up an assembly's name.
                        lAllCfgNewNamesByOids.put(key, streamName);
                        if(streamName != basicName) {
                        	streamInfos.add(
                        			iStreamRenameInfosBuilder.buildAuthoringStreamInfoForRenaming(key, streamName, suffix)
                        			);
                        }
                    }
                }
                // Derived outputs of the OBJECT_CATIAV5_ORIGIN objects are read in bulk. Only
                // outputs whose converterName equals that origin's value are kept, named after the
                // object's new base name plus the output's own extension, and grouped by object
                // and new name. An exception here returns a failure before any rename is sent.
                try
            	{
                    // Perform same operation for CATIA V5 DOs
                    Map<DerivedOutputStreamKey, ?> lTempDatas = doManagement.getDerivedOutputStreamKeysAndStatus_bulk(context, lNavBusObjectCVDos);
                    LOGGER.debug("!!!!!!!!!!!--------DerivedOutputStreamKeys ---------!!!!!!!!! {}", lTempDatas);
                    for (DerivedOutputStreamKey each : lTempDatas.keySet()) {
                        INavBusObject bus = each.getNavBusObject();
                        String lBus_oid = ((IOxIdentifiable)bus).getOxid().getPhysicalid();
                        if (lAllCatDONewNamesByOids.containsKey(lBus_oid))
                        {

                            String lNewFileName        = lAllCatDONewNamesByOids.get(lBus_oid);
                            LOGGER.debug("New File Name : {}", lNewFileName);
                            String tmpNewName = "";
                            String extension = "";
                            String lDOFileName         = each.getFilename();
                            LOGGER.debug("File Name : {}", lDOFileName);
                            // The extension starts at the last dot of the output name when the new
                            // base name contains a dot, else at its first dot. Example: output
                            // part.x.y gives .x.y with new name base, but .y with new name a.b.
                            if(lNewFileName.contains(".")) {
                            	extension = lDOFileName.substring(lDOFileName.lastIndexOf("."), lDOFileName.length());
                            }else {
                            	extension = lDOFileName.substring(lDOFileName.indexOf("."), lDOFileName.length());
                            }
                            LOGGER.debug("File extension : {}", extension);

                            tmpNewName                 = lNewFileName + extension;
                            
                            String lDOFileName_withoutpath = lDOFileName;
                            String lDOFileName_sub         = lDOFileName_withoutpath ;
                            String lDOFileName_New         = tmpNewName;
                            LOGGER.debug(" Old DOName: " + lDOFileName_sub + " | New DOName: " + lDOFileName_New);
                            
                            // only the CATIA V5 converted outputs are renamed
                            String v_type            = ""; 
                            Set<DerivedOutputAttribute> sets = (Set<DerivedOutputAttribute>) (Set) each.getStreamAttributes();
                            
                            for (DerivedOutputAttribute object : sets) {
                                if (object.getAttributeName().equals("converterName")) {
                                    v_type= object.getAttributeValue();
                                }
                            }
                            if (!v_type.equals("CATIAV5")) {
                            	continue;
                            }
                            lAllCatDONewNamesByKeys.put(each, lDOFileName_New);
                            if(!lAllCatDONewNamesByRevision.containsKey(bus)) {
                            	lAllCatDONewNamesByRevision.put(bus, new HashMap<>());
                            }
                            Map<String, List<DerivedOutputStreamKey>> streamKeysByNewName = lAllCatDONewNamesByRevision.get(bus);
                            if(!streamKeysByNewName.containsKey(lDOFileName_New)) {
                            	 streamKeysByNewName.put(lDOFileName_New, new ArrayList<>());
                            }
                            streamKeysByNewName.get(lDOFileName_New).add(each);
                        }
                    }
            	}
            	catch(Exception e)
            	{
            		e.printStackTrace(); 
            		return "{\"result\": \"failure\", \"message\": \""+ "Error in CATIA V5 DO files rename." + "\"}";
            	}
            }

            // configurations rename
            if(!lCfgOids.isEmpty()){
            	StringList arrSelect = new StringList();
            	arrSelect.add("physicalid");
            	arrSelect.add("to["+RELATIONSHIP_XCAD_BASE_DEPENDENCY+"].from.physicalid");
            	arrSelect.add("to["+RELATIONSHIP_XCAD_BASE_DEPENDENCY+"].attribute[XCADBaseDependency.V_CADLinkType]");

            	// Each configuration is paired, through incoming XCADBaseDependency links of type
            	// assemblyDisplayConfig, with an assembly. It is renamed with suffix cfg after the
            	// name found for that assembly directly, through the representation recorded for a
            	// parent reference, or through the copy of an old assembly id. The two select
            	// lists are paired by position.
            	String[] arrIds = (String[])lCfgOids.toArray(new String[lCfgOids.size()]);
            	try {
            	for (Iterator itr = BusinessObject.getSelectBusinessObjectData(context,arrIds,arrSelect).iterator(); itr.hasNext();) {

            		BusinessObjectWithSelect buswsel = (BusinessObjectWithSelect) itr.next();

            			String pid =  buswsel.getSelectData((String) arrSelect.get(0));
            			StringList assm_pids =  buswsel.getSelectDataList((String) arrSelect.get(1));
            			StringList relTypes_pids =  buswsel.getSelectDataList((String) arrSelect.get(2));

            			int i = 0;
            			for (Iterator iterRelType = relTypes_pids.iterator() ; iterRelType.hasNext();){
            				String relType_cfgtoAssm = (String) iterRelType.next() ;
            				if(relType_cfgtoAssm.equals("assemblyDisplayConfig")){
            					String asmOid = (String) assm_pids.get(i) ;
            					if(lAllCfgNewNamesByOids.containsKey(asmOid)){
            						streamInfos.add(	iStreamRenameInfosBuilder.buildAuthoringStreamInfoForRenaming(navigationService.createNavBusObject(context, oxidService.getOxidFromPid(context, pid)), lAllCfgNewNamesByOids.get(asmOid), "cfg") );
            					}
            					else if(lAssemCfgsNewNamesByFullRef.containsKey(asmOid)){ // assembly reached through its representation
            						String cfgRepOid = lAssemCfgsNewNamesByFullRef.get(asmOid);
            						if(lAllCfgNewNamesByOids.containsKey(cfgRepOid)){
            							streamInfos.add( iStreamRenameInfosBuilder.buildAuthoringStreamInfoForRenaming(navigationService.createNavBusObject(context, oxidService.getOxidFromPid(context, pid)), lAllCfgNewNamesByOids.get(cfgRepOid), "cfg") );
            						}
            					} else if(oldToNewIds.containsKey(asmOid)){
            						asmOid = oldToNewIds.get(asmOid);
            						if(lAllCfgNewNamesByOids.containsKey(asmOid)){
            							streamInfos.add( iStreamRenameInfosBuilder.buildAuthoringStreamInfoForRenaming(navigationService.createNavBusObject(context, oxidService.getOxidFromPid(context, pid)), lAllCfgNewNamesByOids.get(asmOid), "cfg") );
            						}
            					}
            				}                                   		
            				i++;
            			}
            	}
            	}catch (Exception e)
            	{
                	// A failure in the configuration pass is only printed; the renames gathered so
                	// far are still sent.
                	e.printStackTrace();
            	}
            }
            
            // All authoring renames, configurations included, go out in one call after every name
            // is known.
            IStreamRenameServices streamRenameServices = StreamManagementProvider.getStreamRenameServices();
			if (!streamInfos.isEmpty()) {
				LOGGER.debug("Rename stream called with rename infos size {}", streamInfos.size());
				streamRenameServices.renameStream(context, streamInfos);
			}
			
			// only one derived output is kept for a given new name
			List<DerivedOutputStreamKey> lDataIRemove = new ArrayList<>();
			for(INavBusObject lRev:lAllCatDONewNamesByRevision.keySet()) {
				Map<String, List<DerivedOutputStreamKey>> streamKeysByNewName = lAllCatDONewNamesByRevision.get(lRev);
				for(String cNewName:streamKeysByNewName.keySet()) {
					LOGGER.debug(" DO new name {}",cNewName);
					if(streamKeysByNewName.get(cNewName).size()>1) {
						streamKeysByNewName.get(cNewName).remove(0);
						lDataIRemove.addAll(streamKeysByNewName.get(cNewName));
					}
				}
			}
			
			for(DerivedOutputStreamKey key:lDataIRemove) {
				lAllCatDONewNamesByKeys.remove(key);
			}
			
			LOGGER.debug(" delete Derived Outputs called with delete list size {}", lDataIRemove.size());
			doManagement.deleteDerivedOutputs(context, lDataIRemove);
			
			if (!lAllCatDONewNamesByKeys.isEmpty()) {
				LOGGER.debug(" Update file name called with new file names size {}", lAllCatDONewNamesByKeys.size());
				LOGGER.debug(" New file names map: {}", lAllCatDONewNamesByKeys);
				doManagement.updateFilesName(context, lAllCatDONewNamesByKeys);
			}
        }
    } catch (Exception e) {
        e.printStackTrace();
        resultJson = "{\"result\": \"failure\", \"message\": \""+ "Error in CATIA V5 files rename." + "\"}";
    }

    LOGGER.exit(resultJson);
    return resultJson;
}
    
  
    /**
     * Delegates to LifecycleServices.isAValidSuffix through reflection. Any failure, such as the
     * class not being found, is printed and gives false.
     */
    public boolean isAValidSuffix(String suffix) throws FrameworkException {
		LOGGER.entry();
		boolean bTemp = false;
		try {
			Method method = Class.forName("com.lanvebex.lifecycle.services.LifecycleServices")
					.getMethod("isAValidSuffix", String.class);
			bTemp = (Boolean) method.invoke(null, suffix);
			LOGGER.debug("#######isAValidSuffix:" + bTemp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		LOGGER.exit(bTemp);
		return bTemp;
	}

	
	/**
	 * Reads an option from the VPLMJXCADECNavOptions property bundle in the context locale. True
	 * only when the trimmed value equals theExpectedResult ignoring case and is neither the option
	 * key itself, empty nor NONE. An exception, such as a missing property, gives false.
	 */
	private boolean isOptionActivated(Context context, String theTestedOption, String theExpectedResult) throws FrameworkException {
		LOGGER.entry();
		boolean bReturn = false;
		try {
		String lResult = EnoviaResourceBundle.getProperty(context, "VPLMJXCADECNavOptions" ,context.getLocale(), theTestedOption).trim();
		LOGGER.debug("isOptionActivated option="+ theTestedOption + " input="+ theExpectedResult + " property="+ lResult);
		if (!lResult.equalsIgnoreCase(theTestedOption) && !lResult.isEmpty() && !lResult.equalsIgnoreCase("NONE") && lResult.equalsIgnoreCase(theExpectedResult)) {
			bReturn = true;
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
		LOGGER.exit(bReturn);
		return bReturn;
	}
	
	
	/**
	 * Handles only the system name matching OBJECT_SLW_ORIGIN. It checks with temp query that the
	 * global configuration object of that type, name and revision returns a result, then reads its
	 * SLW-AutoNaming attribute. TRUE, ignoring case, gives true; anything else, a failed query or
	 * another system name gives false.
	 */
	private boolean isAutonameActivated(Context context, String SystemUpperCaseName) throws FrameworkException {
		LOGGER.entry();
		boolean bReturn = false;
		try {
		if(SystemUpperCaseName.equalsIgnoreCase("SOLIDWORKS")){
			boolean lbStatus = false;
			MQLCommand lMQLCommand0 = new MQLCommand();
			String theCommandToExecute = "temp query bus $1 $2 $3;";
			lbStatus = lMQLCommand0.executeCommand(context, theCommandToExecute, new String[] { "SOLIDWORKS-UPSGlobalConfig", "SOLIDWORKS", "TEAM" });
			if (lbStatus && lMQLCommand0.getResult() != null) {
				MQLCommand lMQLCommand1 = new MQLCommand();
				theCommandToExecute = "print bus $1 $2 $3 select $4 dump;";
				lbStatus = lMQLCommand1.executeCommand(context, theCommandToExecute, new String[] { "SOLIDWORKS-UPSGlobalConfig", "SOLIDWORKS", "TEAM", "attribute[SLW-AutoNaming]" });
				String sResult = "";
				if (lbStatus && lMQLCommand1.getResult() != null) {
					sResult = lMQLCommand1.getResult().trim();
				}
				System.out.println("ZZK-ZZK-ZZK- isAutonameActivated sResult="+sResult);
				if (sResult.equalsIgnoreCase("TRUE")){
					bReturn=true;
				} else  if (sResult.equalsIgnoreCase("FALSE")){
					bReturn=false;
				}
			}
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
		LOGGER.exit(bReturn);
		return bReturn;
	}


    /*
	 * Counts the family items that are not in the completion table; when the active item
	 * is deleted, the first remaining item becomes active.
	 */
	private int getRemainingItemsNumber(Context context, Hashtable<String, CompletionData> completionDataTable,
			IVPLMXCADFamilyModelRepNav familyNav, String familyId, String itemId, 
			PartialFailureResult result, StringBuilder sbErrorMessage) throws FrameworkException {
		LOGGER.entry();
		int minimum = 0;
		int maximum = 0;
		String nlsErrorMessage = "";
		try {
			nlsErrorMessage = getNlsMessage(context, OPERATION_FORBIDDEN);
			// When the item being deleted is the active one, the first item found missing from the
			// table becomes active, so the family keeps an active item.
			String activeItem = familyNav.getActiveItem(context, familyId);
			boolean checkActiveItemChange = false;
			if (activeItem.equals(itemId)) {
				checkActiveItemChange = true;
			}
			// maximum counts all items and is only printed; minimum, the returned count, counts
			// items missing from the table. Example: items i1 (active, deleted), i2 and i3 with
			// only i1 in the table return 2. Any exception forces total failure with
			// OPERATION_FORBIDDEN and returns the count so far.
			Set<String> items = familyNav.getItems(context, familyId);
			for (String tmp_childId : items) {
				// Check all existing items
				maximum++;
				if (!completionDataTable.containsKey(tmp_childId)) {
					minimum++;
					if (checkActiveItemChange) {
						XCADFamilyAuthoringProvider.getXCADFamilyRepresentationAuthoring("v1").setActiveFamilyItem(context, familyId, tmp_childId);
						System.out.println("ZZK-ZZK-ZZK- getRemainingItemsNumber -> new activeitem=" + tmp_childId);
						checkActiveItemChange = false;
					}
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
			sbErrorMessage.delete(0, sbErrorMessage.length());
			sbErrorMessage.insert(0, nlsErrorMessage);
			result.forceTotalFailure();
		}
		System.out.println("ZZK-ZZK-ZZK- getRemainingItemsNumber totalItem=" + maximum + " RemainingItem=" + minimum);
		LOGGER.exit(minimum);
		return minimum;
	}
	
	/*
	 * update V_PSMappingTable of the family after delete one or more item(s)
	 */
    private void updateListOfDeletedConfs(Context context, IVPLMXCADFamilyModelRepNav familyNav, String familyId, String itemId) throws FrameworkException {
		LOGGER.entry();
    	try {
		String MappingTable = "";
		MQLCommand lMQLCommand0 = new MQLCommand();
		String theCommandToExecute = "";

		// Reset the synchronization status of the family
        theCommandToExecute = "mod bus $1 $2 $3;";
		// The family's V_CADSynchroStatus is written as -1 before the mapping table is read,
		// whether or not the update below succeeds.
		lMQLCommand0.executeCommand(context, theCommandToExecute, new String[]{ familyId, "XCADModelRepReference.V_CADSynchroStatus", "-1"});

		// get the Internal id of the item to remove
		String lInternalItemId = "";
		theCommandToExecute = "print bus $1 select $2 dump;";
		boolean exeok = lMQLCommand0.executeCommand(context, theCommandToExecute, new String[] { itemId, "attribute[XCADItemExtension.V_ItemInternalID]" });
		if (exeok && lMQLCommand0.getResult() != null) {
			lInternalItemId = lMQLCommand0.getResult().trim();
		}
		
    	// get the Table of configuration where the item is made (PUB -> :DEL ->)
    	exeok = lMQLCommand0.executeCommand(context, theCommandToExecute, new String[] { familyId, "attribute[XCADRepExtension.V_PSMappingTable]" });
		if (exeok && lMQLCommand0.getResult() != null) {
			MappingTable = lMQLCommand0.getResult().trim();
		}
		
		// Get the xCADId where the item must be removed
		String strxCADId = "";
		// The xCADId is taken from the first element of the References array in the mapping table
		// JSON.
		if(null != MappingTable) {
			strxCADId = ParamServicesUtilities.convertStringToJsonObject(MappingTable)
					.getJsonArray("References").getJsonObject(0).getString("xCADId");
		}

		if(!strxCADId.equals("")) {		
			String new_xCADId = "";
			String separator  = "-";
			final String PUB = "PUB:";
			final int lengthPUB = PUB.length();
			final String DEL = "DEL:";
			int pubIndex = strxCADId.indexOf(PUB);
			int delIndex = strxCADId.indexOf(DEL);
			String listPUB ="";
			String prodStrItemId ="";
		
			// With no PUB: marker, every other item's internal id is listed under PUB and this one
			// under DEL. Example: xCADId X with items i1 (this) and i2 gives X-PUB:i2-DEL:i1-.
			if(pubIndex < 0) {
				// there are only items without overlay in the family
				Set<String> newSetItems = familyNav.getItems(context, familyId);			
				new_xCADId = strxCADId + separator ;
				new_xCADId += "PUB:";
				for (String item : newSetItems) {
					exeok = lMQLCommand0.executeCommand(context, theCommandToExecute, new String[] { item, "attribute[XCADItemExtension.V_ItemInternalID]" });
					if (exeok && lMQLCommand0.getResult() != null) {
						prodStrItemId = lMQLCommand0.getResult().trim();
					}
					if(!prodStrItemId.equals(lInternalItemId)){
						new_xCADId += prodStrItemId + separator;
					} 
				}
				new_xCADId += "DEL:"+lInternalItemId + separator ;
			}
			else {
				// With PUB: but no DEL:, this id is dropped from the PUB list and a DEL: list
				// holding it is appended. Example: X-PUB:i1-i2- and i1 give X-PUB:i2-DEL:i1-.
				if(delIndex < 0) {
					listPUB= strxCADId.substring(pubIndex + lengthPUB);
					String[] listItemIds = listPUB.split(separator);
					
					new_xCADId = strxCADId.substring(0, pubIndex);
					new_xCADId += "PUB:";
					
					for (String strItemId: listItemIds) {
						if(!lInternalItemId.equals(strItemId))
							new_xCADId += strItemId + separator ;
					}
					new_xCADId += "DEL:"+lInternalItemId + separator ;
				}
				else
				{
					String listPUB1Line = strxCADId.substring(pubIndex + lengthPUB, delIndex - 1);
					String[] listItemIdPUB1Line = listPUB1Line.split(separator);
					
					new_xCADId = strxCADId.substring(0, pubIndex);
					new_xCADId += "PUB:";
					
					for(String lPrifInstanceId : listItemIdPUB1Line) {
						if(!lInternalItemId.equals(lPrifInstanceId)) {
							new_xCADId += lPrifInstanceId + separator;
						}
					}
					// With both markers, the existing DEL: part is kept and this id appended to
					// it. Example: X-PUB:i1-i2-DEL:i3- and i1 give X-PUB:i2-DEL:i3-i1-.
					new_xCADId += strxCADId.substring(delIndex)+lInternalItemId + separator ;
				}
			}
			System.out.println("ZZK-ZZK-ZZK new_xCADId=" + new_xCADId);

			// replaceAll reads the old xCADId as a regular expression over the whole JSON text
			// before mod bus writes it back. Any exception in this method is only printed.
			String new_mappingTable = MappingTable.replaceAll(strxCADId, new_xCADId);
			theCommandToExecute = "mod bus $1 $2 $3;";
			lMQLCommand0.executeCommand(context, theCommandToExecute, new String[] { familyId, "XCADRepExtension.V_PSMappingTable", new_mappingTable});
		}
    } catch (Exception e) {
		e.printStackTrace();
	}
	}
    
    
    
	/**
	 * Delete preprocessing for families of origin OBJECT_SLW_ORIGIN. It collects the family of
	 * every table entry of that origin, then rebuilds each family's xCADId so DEL ids that match a
	 * current family item move back to PUB while the rest stay under DEL. Any exception forces
	 * total failure with OPERATION_FORBIDDEN.
	 */
	private  void  CleanxCADIds(Context context, Hashtable<String, CompletionData> completionDataTable, IVPLMXCADFamilyModelRepNav familyNav,PartialFailureResult result, StringBuilder sbErrorMessage) throws FrameworkException {
		LOGGER.entry("CleanxCADIds called");
		String nlsErrorMessage = "";
		try {
			nlsErrorMessage = getNlsMessage(context, OPERATION_FORBIDDEN);
			
			HashSet<String> families = new HashSet<>();
			
			String sCADOrigin = "";
			String theCommandToExecute = "print bus $1 select $2 dump;";
			MQLCommand lMQLCommand = null;
			for (Map.Entry<String, CompletionData> pair : completionDataTable.entrySet()) {
				String key = pair.getKey();

				String sType = "";
				String sInterface = "";
				Map<String, String> typeAndInterfaces = getObjectTypeAndInterfaces(context, key);
				sType = typeAndInterfaces.get("type");
				sInterface = typeAndInterfaces.get("interface");
				LOGGER.debug("Processing object {} with type {} and interface {}",key,sType,sInterface);
				boolean exeok = false;
				lMQLCommand = new MQLCommand();
				// Families carry the file origin and items and products the item origin, so the
				// attribute read depends on the type.
				if(TYPE_MODEL.equalsIgnoreCase(sType)) { // Model
					exeok = lMQLCommand.executeCommand(context, theCommandToExecute, new String[] { key, "attribute[XCADRepExtension.V_CADFileOrigin]" });
				}
				else { // Items or Products 
					exeok = lMQLCommand.executeCommand(context, theCommandToExecute, new String[] { key, "attribute[XCADExtension.V_CADOrigin]" });
				}

				if (exeok && lMQLCommand.getResult() != null) {
					sCADOrigin = lMQLCommand.getResult().trim();
				}

				// The families set ensures each family's mapping table is rebuilt once, however
				// many of its items are in the table.
				if (sCADOrigin != null && sCADOrigin.equals(OBJECT_SLW_ORIGIN)) {
					String familyId = familyNav.getFamilyModel(context, key);
					LOGGER.debug("family id {}",familyId);
					if ( null != familyId && !familyId.isEmpty() 	&& !families.contains(familyId)) 
					{
						families.add(familyId);
					}
				}
			}	
			
			for (String familyId : families) {
				LOGGER.debug("Processing family id {}",familyId);
			String MappingTable = "";
			MQLCommand lMQLCommand0 = new MQLCommand();
			theCommandToExecute = "print bus $1 select $2 dump;";
			boolean exeok = lMQLCommand0.executeCommand(context, theCommandToExecute, new String[] { familyId, "attribute[XCADRepExtension.V_PSMappingTable]" });
			if (exeok && lMQLCommand0.getResult() != null) {
				MappingTable = lMQLCommand0.getResult().trim();
			}
			
			// Get the xCADId
			String strxCADId = "";
			if(null != MappingTable) {
				strxCADId = ParamServicesUtilities.convertStringToJsonObject(MappingTable)
						.getJsonArray("References").getJsonObject(0).getString("xCADId");
				LOGGER.debug("xCADId {}",strxCADId);
			}
			
			if (!strxCADId.equals(""))
			{
				// DEL items still present in the family go back to the PUB list
				String strItemId = "";
				String new_xCADId = "";
				String current_xCADId = strxCADId ;
				String listPUB="";
				String listDEL ="";
				String separator  = "-";
				final String PUB = "PUB:";
				final int lengthPUB = PUB.length();
				
				final String DEL = "DEL:";
				final int lengthDEL  = DEL.length();

				// Both markers are needed, with DEL: after position 0, and the character before
				// DEL: is dropped from the PUB list. Example: X-PUB:a-DEL:b-c- with family items a
				// and b gives X-PUB:a-b-DEL:c-.
				int index_PUB = strxCADId.indexOf(PUB);
				int index_DEL = strxCADId.indexOf(DEL);
				if(index_PUB >=0 && index_DEL >0)
				{
					int startIndexPUB   = index_PUB + lengthPUB;

					listPUB = strxCADId.substring(startIndexPUB, index_DEL-1);
				
					String[] listItemIds = listPUB.split(separator);
				
					new_xCADId = strxCADId.substring(0, index_PUB);
					new_xCADId += "PUB:";
					for (String item : listItemIds) {
						new_xCADId += item + separator;
					}

					System.out.println("Preprocess - CleanxCADIds familyId="+familyId+" : new_xCADId_PUB=" + new_xCADId);
					LOGGER.debug("Preprocess - CleanxCADIds familyId={} and new_xCADId_PUB {}",familyId,new_xCADId);

					Set<String> items = familyNav.getItems(context, familyId);
					LOGGER.debug("Items IDs set: {}",items);

					String theCommandToExecute1 = "print bus $1 select $2 dump;";

					String  new_xCADId1 = "DEL:";
					boolean addDEL =false;

					listDEL = current_xCADId.substring(index_DEL + lengthDEL) ;
					System.out.println("Preprocess - CleanxCADIds deleted listItems=" + listDEL);
					LOGGER.debug("Preprocess - CleanxCADIds deleted listItems: {}",listDEL);
					
					if(!listDEL.isEmpty()) 
					{
						String[] delitems = listDEL.split(separator);
						for (String delItemId : delitems) {
							System.out.println("Preprocess - CleanxCADIds delItemId="+ delItemId );
							LOGGER.debug("Preprocess - CleanxCADIds delItemId={}",delItemId);
					
							Boolean found =false;
							// Each DEL id is compared, ignoring case, with the internal id of
							// every family item until one matches; each item's id is read with its
							// own MQL call.
							for (String item : items) {
								if(!found) 
								{
									exeok = lMQLCommand0.executeCommand(context, theCommandToExecute1, new String[] { item, "attribute[XCADItemExtension.V_ItemInternalID]" });
									if (exeok && lMQLCommand0.getResult() != null) {
										strItemId = lMQLCommand0.getResult().trim();
									}
									if(strItemId.equalsIgnoreCase(delItemId)){
										found =true;
										new_xCADId += delItemId + separator ;
										System.out.println("Preprocess - CleanxCADIds add delItemId="+ delItemId +" : new_xCADId_PUB="+ new_xCADId );
								
										LOGGER.debug("Preprocess - CleanxCADIds add delItemId={}  and new_xCADId_PUB={}",delItemId, new_xCADId);
									}
								}
							}
							// Empty DEL ids are dropped, so no DEL: marker is written when every
							// DEL id matched an item.
							if(!found && !delItemId.isEmpty())
							{
								new_xCADId1 += delItemId + separator;
								addDEL = true;
								System.out.println("Preprocess - CleanxCADIds add delItemId=" + delItemId +" : new_xCADId_DEL=" + new_xCADId1);
								LOGGER.debug("Preprocess - CleanxCADIds add delItemId={}  and new_xCADId_PUB={}",delItemId, new_xCADId);
							}
						}
					}
					if(addDEL)
						new_xCADId +=new_xCADId1;
					System.out.println("Preprocess - CleanxCADIds familyId=" + familyId +" : new_xCADId=" + new_xCADId);
					LOGGER.debug("Preprocess - CleanxCADIds familyId={} and  : new_xCADId={}",familyId, new_xCADId);
					// As above, replaceAll reads the old xCADId as a regular expression over the
					// whole mapping table text.
					String new_mappingTable= MappingTable.replaceAll(current_xCADId, new_xCADId);
					theCommandToExecute = "mod bus $1 $2 $3;";
					lMQLCommand0.executeCommand(context, theCommandToExecute, new String[] { familyId, "XCADRepExtension.V_PSMappingTable", new_mappingTable});
				}

			
			}
		}
		}
			catch (Exception e) {
		    	e.printStackTrace();
		        sbErrorMessage.delete(0, sbErrorMessage.length());
		        sbErrorMessage.insert(0, nlsErrorMessage);
		        result.forceTotalFailure();
		    }
	LOGGER.exit();
	}
	
	/**
	 * Failure bookkeeping shared by all completion steps of one Preprocess call: a count of
	 * invalidated entries, and a flag for failures that reject the whole command. Forcing total
	 * failure leaves the count unchanged, and nothing resets either value.
	 */
	private static class PartialFailureResult {
		private int counterForPartialFailure = 0;
		private boolean forcedTotalFailure;

		public int getCounterForPartialFailure() {
			return this.counterForPartialFailure;
		}

		public void incrCounterForPartialFailure() {
			this.counterForPartialFailure++;
		}

		public boolean isAtLeastPartialFailure() {
			// A forced total failure also counts as at least partial, so Preprocess enters its
			// failure branch even with no invalid entry.
			return forcedTotalFailure || this.counterForPartialFailure > 0;
		}
		
		public void forceTotalFailure() {
			this.forcedTotalFailure = true;
		}

		public boolean isForcedTotalFailure() {
			return this.forcedTotalFailure;
		}
	}


}
