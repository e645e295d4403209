/*
 * Turns a merge request body (a JSON "data" array of rows) into versioning and merge requests and
 * runs them in one versioning merge call. Each row pairs a target object with a source object, may
 * also pair their parents and the instance relationship between them, and carries an operation for
 * each. Merge loads select data for every object and relationship the rows name and groups the
 * rows by parent. It builds a source/target mapping table, drops "mapping" rows, then derives
 * version requests and merge requests per group before calling the versioning service. The call's
 * context, dictionary and revision setting are shared with the helpers through instance fields.
 * The reply lists the resulting objects, or an error built from the exception.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.enovia.versioning.factory.VersioningFactory;
import com.lanvebex.enovia.versioning.interfaces.IRequestAddVersion;
import com.lanvebex.enovia.versioning.interfaces.IRequestMerge;
import com.lanvebex.enovia.versioning.interfaces.IVersioningServices;
import com.lanvebex.enovia.versioning.util.ENOVersioningException;
import com.lanvebex.enovia.versioning.util.ENOVersioningOptions;
import com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.lifecycle.itf.CompletionData;
import com.lanvebex.lifecycle.itf.CompletionObject;
import com.lanvebex.lifecycle.services.ClientTaskListMsgs;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.matrixone.apps.domain.util.PropertyUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 *  Provides the Lifecycle REST service merge by using the EnoVersioning API
 */
public class LifecycleServices_Merge_NLR
{

	private final XLogger _logger = XLoggerFactory.getXLogger(getClass().getName());
	/**
	 * Tags the info and warn lines written during a merge, so the per-item traces can be filtered
	 * together.
	 */
	private static final Marker lOGGERMARKER = MarkerFactory.getMarker("ENOLifecycleWebServices");


	
	/**
	 * Schema property name; Merge resolves it to an expression whose value picks the LAST or
	 * EVOLUTION intent for revise requests.
	 */
	private static final String EXPR_ENABLENEWREVAUTH = "expression_EnableNewRevisionAuthoringCommands";
   /**
    * Overwritten at the start of each Merge call and read only by addVersionRequestForBO: true
    * gives revise requests the LAST intent, false gives EVOLUTION.
    */
   private boolean newRevisionFromOldRevisionAllowed = true;
   /**
    * Created on first use by getVersioningServices and kept for the lifetime of this instance, so
    * later Merge calls reuse the same service object.
    */
   private IVersioningServices versioningServices = null;
   /**
    * Replaced at each Merge call; isComposee and the scope widening in getMergeRequests query it
    * for a type's class and its kinds.
    */
   private IPLMDictionaryPublicItf dictionary = null;
   /**
    * Context of the current Merge call; isComposee reads it from here, while most other helpers
    * receive the context as a parameter.
    */
   private Context context = null;  

//--------------------------------------------------------------------------------------------------------------
// Public methods 
//--------------------------------------------------------------------------------------------------------------

	/**
	 * merge
	 * <p>
	 * This method is the entry point for the REST web service handling merge requests.
	 * Merge means version several objects and rewire the relations between thoses objects.
	 * </p>
	 *
	 * @param context the context
	 * @param jsObj  the request json object sent by the web service layer
	 * @return merge status json object
	 *
	 */
   public JsonObject Merge(Context context, JsonObject jsObj) {
		_logger.entry(jsObj);
      this.context = context;

		JsonObjectBuilder jsonOutputItemBuilder = Json.createObjectBuilder();
		// Created before the try so the catch block can append any messages it has gathered to the
		// error reply.
		ClientTaskListMsgs clientTaskList = new ClientTaskListMsgs(this.context);
		String status = "failure";
      
        // Must be set before any isComposee call, which every later step relies on.
        dictionary = new IPLMDictionaryPublicFactory().getDictionary();

		// key
		// 	physical id on one side
		// value
		// 	physical id it is mapped to on the other side
		HashMap<String, String> mapTargetKeyWithIntentFromSource = new HashMap<String, String>();


		/* key
		 * 	physical id of the versioned / merged object
		 * value 
		 *  IRequestAddVersion / MergeRequestWithScope
		 */
		Map<String,IRequestAddVersion> versionRequests = new HashMap<String,IRequestAddVersion>();
		// Keyed by the physical id of the object whose content is merged, usually a parent's
		// target id; the later phases of getMergeRequests look a parent up here first, so composee
		// and relationship operations join the request already made for it.
		Map<String,MergeRequestWithScope> mergeRequests = new HashMap<String,MergeRequestWithScope>() ;

		try {

			// Resolves the expression name from the schema property; the expression's value
			// decides the revise intent, and true is passed as the fallback.
			String expression_EnableNewRevisionAuthoringCommands = PropertyUtil.getSchemaProperty(this.context,LifecycleServices_Merge_NLR.EXPR_ENABLENEWREVAUTH);
			newRevisionFromOldRevisionAllowed = LifecycleServices.getExpressionValue(this.context, expression_EnableNewRevisionAuthoringCommands, true) ;

			// Only physicalid_src and physicalid_trgt values are collected, so a parent id is
			// found in mapIdWithBOs only when it also appears as a child id in some row; otherwise
			// parent type, name and logicalid lookups fall back to empty strings or false.
			List<String> physIds= getPhysIds(jsObj);

			// Instance relationship ids from inst_physicalid_src and inst_physicalid_trgt, fetched
			// separately because relationships are read with a different call.
			List<String> relPhysIds= getRelPhysIds(jsObj);
			boolean useSourceTitle = getUseSourceTitle(jsObj);
			StringList objSelects = getObjectSelects();

			// Keyed by physicalid, so the rows' id strings can be used directly as lookup keys.
			Map<String,BusinessObjectWithSelect> mapIdWithBOs = LifecycleServices.getSelectBusObjectData(this.context, physIds, objSelects, "physicalid");
			StringList relSelects = getRelSelects();
			Map<String,RelationshipWithSelect> mapIdWithRels = getSelectRelObjectData(this.context, relPhysIds, relSelects);


			Map<String,RequestsGroup> mapParentWithRequests = new HashMap<String,RequestsGroup>();

			// Ids of existing objects to report in the reply, next to the ids of the new versions
			// read from versionRequests.
			Set<String> resultIds = new HashSet<String>();

         System.out.println("prepare merge");
			_logger.info(lOGGERMARKER,"merge inputs");
			// Rows are numbered here, so every later log line can quote the item number.
			prepareRequests(this.context, jsObj, mapParentWithRequests);
			printVersionRequests(this.context, mapParentWithRequests, mapIdWithBOs, mapIdWithRels);

			_logger.info(lOGGERMARKER,"merge mapping table");
			// Must run before the next call, because "mapping" rows only contribute id pairs to
			// this table and are removed from the groups right after.
			getMappingTable(this.context, mapParentWithRequests, mapTargetKeyWithIntentFromSource);


			removeMappingDataFromRequetsGroup(this.context, mapParentWithRequests);
			// Only logs warnings; the blocking checks are raised later inside getMergeRequests and
			// its helpers.
			checkRequestsConsistency(this.context, mapParentWithRequests, mapIdWithBOs, mapIdWithRels);


			_logger.info(lOGGERMARKER,"merge operations");
			// Both maps are filled from the same grouped rows; useSourceTitle is read from the
			// request and passed to both.
			getVersionRequests(this.context, mapParentWithRequests, mapIdWithBOs, mapIdWithRels, versionRequests, useSourceTitle);
			getMergeRequests(this.context, mapParentWithRequests, mapIdWithBOs, mapIdWithRels, mergeRequests, resultIds, useSourceTitle);

			_logger.debug(lOGGERMARKER,"VersionServices.addVersions input: {}", versionRequests);			
			IVersioningServices versionServices = getVersioningServices();
			ENOVersioningOptions ENOVersioningOptions = versionServices.initializeOptions(null,192);
			// The service takes a plain list, so the wrappers are unwrapped here; their scope sets
			// and flags were only needed while building the requests.
			List<IRequestMerge> mergeRequestsCopy = new ArrayList<IRequestMerge>();
			for (MergeRequestWithScope reqRow: mergeRequests.values()) {
				mergeRequestsCopy.add(reqRow.mergeRequest);
			}

         System.out.println("before merge");
			// After this call the same request objects in versionRequests are read again, for
			// their type and new version id, by the completion step and by getResults.
			versionServices.merge(this.context, ENOVersioningOptions, versionRequests, mergeRequestsCopy, mapTargetKeyWithIntentFromSource);
         System.out.println("merge done");
			_logger.debug(lOGGERMARKER,"VersionServices.addVersions output: {}", versionRequests);

			// When NLV_CALL_POSTPROCESS is set, the caller handles
			// the completion post-processing himself
			String custoOptionDefinition = System.getenv("NLV_CALL_POSTPROCESS");
			// Any value, even an empty one, counts as set; only an absent variable makes this
			// method fill the completion table itself.
			boolean isPostProcessingHandlingOutside = (custoOptionDefinition == null)?false:true;
         if (isPostProcessingHandlingOutside == false)
			{
				CompletionObject completionObject = new CompletionObject();
				completionObject.setOrigin("Web");
				// Records each branch's original and new version ids in a fresh completion table
				// marked with the "Web" origin.
				handleCompletionPostProcessing(completionObject, this.context, versionRequests);
			}

         // Only reached when every step above succeeded; new version ids come first, then the ids
         // gathered in resultIds.
         jsonOutputItemBuilder.add("results", getResults(this.context, versionRequests, resultIds));
			jsonOutputItemBuilder.add("status", "success") ;
			_logger.info(lOGGERMARKER,"merge status success");
		} catch (Exception ex) {
			_logger.catching(ex);
			ex.printStackTrace();
			// Logs both request maps as they stood when the failure happened, which may be only
			// partly filled.
			if(versionRequests!=null) {
				_logger.error("Merge error. Version Request list is :{}", versionRequests);
				_logger.error("Merge error. Merge Request list is :{}", mergeRequests);
			}
			// Localized generic failure text; the exception's own details are added by
			// createResultFromException.
			String sOutputErrorMessage = NLSHelper.getNLSStringS("merge.failed", this.context);
			
         // append client task list messages
			String errMes = "";
			if (clientTaskList.hasMessages()) {
				errMes = clientTaskList.getMessages() ;
			}
         	// The helper builds the error reply as text, which is parsed back so both return paths
         	// give a JsonObject.
         	String strOutput = LifecycleServices_Common.createResultFromException(this.context, ex,this.getClass().getName(),sOutputErrorMessage,errMes ).toString();
         JsonReader jsRead = Json.createReader(new StringReader(strOutput));
         return jsRead.readObject();
			
      }

		_logger.exit(jsonOutputItemBuilder);

		return jsonOutputItemBuilder.build();
   }
   

//--------------------------------------------------------------------------------------------------------------
// Static variables 
//--------------------------------------------------------------------------------------------------------------


	static String VOID = "";
	
	/**
	 * Operation values found in the "operation", "parent_operation" and "inst_operation" fields;
	 * some helpers compare them exactly and others ignoring case.
	 */
	static String revise_target = "revise_target";
	static String revise_target_take_source = "revise_target_take_source";
	static String overwrite_target = "overwrite_target";
	static String overwrite_target_instance = "overwrite_target_instance";
	static String keep_target = "keep_target";
	static String keep_source = "keep_source";
	static String delete_target = "delete_target";
	static String ignore_source = "ignore_source";
	static String add_to_target = "add_to_target";
	static String op_mapping = "mapping";


	/**
	 * JSON keys of one row: the parent pair, the child pair and the instance relationship pair,
	 * each with a target and a source physical id.
	 */
	static String parent_physicalid_trgt = "parent_physicalid_trgt";
	static String parent_physicalid_src  = "parent_physicalid_src";

	static String physicalid_trgt = "physicalid_trgt";
	static String physicalid_src  = "physicalid_src";

	static String inst_physicalid_src  = "inst_physicalid_src";
	static String inst_physicalid_trgt  = "inst_physicalid_trgt";

	static String parent_operation = "parent_operation";
	static String inst_operation = "inst_operation";
	static String operation = "operation";


//--------------------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------------------
// private types definition
//--------------------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------------------


	/**
	 * Merge request and method calls
	 */
	private class MergeRequestWithScope {
		
		// constructor
		private MergeRequestWithScope(IVersioningServices versionServicesInstance, String sSrcId, String sTrgtId,RequestRow reqRow)
		{
			// Empty ids are only logged; the request is still created with them. With this
			// constructor isRootOverwrite stays true and both scope sets stay empty, so
			// isOverwriteDoneByItsParent is true for every type and later overwrites under this
			// request go to the log-only DoneByParent methods.
			if (sSrcId.isEmpty())  {_logger.warn(lOGGERMARKER, "Invalid source id on parent " + getItemReqNumber(reqRow));}
			if (sTrgtId.isEmpty()) {_logger.warn(lOGGERMARKER, "Invalid target id on parent " + getItemReqNumber(reqRow));}
			mergeRequest = versionServicesInstance.newRequestMerge(sSrcId,sTrgtId);
			// keep including string (item xx)
			_logger.info(lOGGERMARKER, "MERGEREQ: target:" +sTrgtId+ " / source:" +sSrcId+ " (#" +getItemReqNumber(reqRow)+ ")" );
		}

		/**
		 * Scoped variant for parents in overwrite: the two type sets go to the versioning request
		 * and are also kept here, so isInManagedScope accepts exactly those types and any other
		 * type counts as handled by the parent's overwrite.
		 */
		private MergeRequestWithScope(IVersioningServices versionServicesInstance, String sSrcId, String sTrgtId,RequestRow reqRow, Set<String> listOfInstTypes,Set<String> listOfComposeeTypes )
		{
			if (sSrcId.isEmpty())  {_logger.warn(lOGGERMARKER, "Invalid source id on parent " + getItemReqNumber(reqRow));}
			if (sTrgtId.isEmpty()) {_logger.warn(lOGGERMARKER, "Invalid target id on parent " + getItemReqNumber(reqRow));}
			mergeRequest = versionServicesInstance.newRequestMerge(sSrcId,sTrgtId);
			mergeRequest.setMergeScope(listOfInstTypes,listOfComposeeTypes);
			this.listOfInstTypes = listOfInstTypes;
			this.listOfComposeeTypes = listOfComposeeTypes;			
			// keep including string (item xx)
			_logger.info(lOGGERMARKER, "MERGEREQ: target:" +sTrgtId+ " / source:" +sSrcId+ " {"+listOfInstTypes+","+listOfComposeeTypes+"} (#" +getItemReqNumber(reqRow)+ ")" );
		}

		/**
		 * Used when a composee or relationship operation needs a parent request that no earlier
		 * phase created; every caller in this file passes true.
		 */
		private MergeRequestWithScope(IVersioningServices versionServicesInstance, String sSrcId, String sTrgtId,RequestRow reqRow, boolean bNoMoreItem )
		{
			if (sSrcId.isEmpty())  {_logger.warn(lOGGERMARKER, "Invalid source id on parent " + getItemReqNumber(reqRow));}
			if (sTrgtId.isEmpty()) {_logger.warn(lOGGERMARKER, "Invalid target id on parent " + getItemReqNumber(reqRow));}

			mergeRequest = versionServicesInstance.newRequestMerge(sSrcId,sTrgtId);
			if (bNoMoreItem) {
				// With isRootOverwrite false, isOverwriteDoneByItsParent returns false for every
				// type, so each composee or relationship update on this request is sent
				// explicitly.
				this.isRootOverwrite = false;
				this.allExcluded = true;
				Set<String> listOfInstTypes = new HashSet<String>();
				listOfInstTypes.add("*");
				Set<String> listOfComposeeTypes = new HashSet<String>();
				listOfComposeeTypes.add("*");

				mergeRequest.setMergeScope(listOfComposeeTypes,listOfInstTypes);

				_logger.info(lOGGERMARKER, "MERGEREQ: target:" +sTrgtId+ " / source:" +sSrcId+ " {(*),(*)} (#" +getItemReqNumber(reqRow)+ ")" );
			}
			else {
				_logger.info(lOGGERMARKER, "MERGEREQ: target:" +sTrgtId+ " / source:" +sSrcId+ " (#" +getItemReqNumber(reqRow)+ ")" );
			}
		}

		// composee
		private MergeRequestWithScope createComposee(String sSrcId,RequestRow reqRow)
		{
			// Each operation method forwards to the wrapped request and returns this so calls can
			// be chained; an empty id is logged, never rejected.
			if (sSrcId.isEmpty()) {_logger.warn(lOGGERMARKER, "Invalid source id on instance " + getItemReqNumber(reqRow));}			
			mergeRequest.createComposee(sSrcId);
			// keep including string (item xx)
			_logger.info(lOGGERMARKER, "MERGE: createComposee source:" +sSrcId+ " (#" +getItemReqNumber(reqRow)+ ")");
			return this;
		}

		private MergeRequestWithScope updateComposee(String sSrcId, String sTrgtId, RequestRow reqRow)
		{
			if (sSrcId.isEmpty())  {_logger.warn(lOGGERMARKER, "Invalid source id on instance " + getItemReqNumber(reqRow));}
			if (sTrgtId.isEmpty()) {_logger.warn(lOGGERMARKER, "Invalid target id on instance " + getItemReqNumber(reqRow));}
			mergeRequest.updateComposee(sSrcId,sTrgtId);
			// keep including string (item xx)
			_logger.info(lOGGERMARKER, "MERGE: updateComposee target:" +sTrgtId+ " source:" +sSrcId+ " (#" +getItemReqNumber(reqRow)+ ")");
			return this;
		}
		
		private MergeRequestWithScope deleteComposee(String sTrgtId,RequestRow reqRow)
		{
			if (sTrgtId.isEmpty()) {_logger.warn(lOGGERMARKER, "Invalid target id on instance " + getItemReqNumber(reqRow));}
			mergeRequest.deleteComposee(sTrgtId);
			// keep including string (item xx)
			_logger.info(lOGGERMARKER, "MERGE: deleteComposee target:" +sTrgtId+ " (#" +getItemReqNumber(reqRow)+ ")");
			return this;
		}
		// relation
		private MergeRequestWithScope createRelReroute(String sSrcId,RequestRow reqRow)
		{
			if (sSrcId.isEmpty()) {_logger.warn(lOGGERMARKER, "Invalid source id on instance " + getItemReqNumber(reqRow));}
			mergeRequest.createRelReroute(sSrcId);
			// keep including string (item xx)
			_logger.info(lOGGERMARKER, "MERGE: createRelReroute source:" +sSrcId+ " (#" +getItemReqNumber(reqRow)+ ")");
			return this;
		}
		
		private MergeRequestWithScope createRelReuse(String sSrcId,RequestRow reqRow)
		{
			if (sSrcId.isEmpty()) {_logger.warn(lOGGERMARKER, "Invalid source id on instance " + getItemReqNumber(reqRow));}
			mergeRequest.createRelReuse(sSrcId);
			// keep including string (item xx)
			_logger.info(lOGGERMARKER, "MERGE: createRelReuse source:" +sSrcId+ " (#" +getItemReqNumber(reqRow)+ ")");
			return this;
		}
		
		private MergeRequestWithScope updateRelReroute(String sSrcId,String sTrgtId, String sToId,RequestRow reqRow)
		{
			if (sSrcId.isEmpty())  {_logger.warn(lOGGERMARKER, "Invalid source id on instance " + getItemReqNumber(reqRow));}
			if (sTrgtId.isEmpty()) {_logger.warn(lOGGERMARKER, "Invalid target id on instance " + getItemReqNumber(reqRow));}
			mergeRequest.updateRelReroute(sSrcId, sTrgtId,sToId);
			// keep including string (item xx)
			_logger.info(lOGGERMARKER, "MERGE: updateRelReroute target:" +sTrgtId+ " source:" +sSrcId+ " to:" +sToId+ " (#" +getItemReqNumber(reqRow)+ ")");
			return this;
		}
		
		private MergeRequestWithScope updateRel(String sSrcId, String sTrgtId, RequestRow reqRow)
		{
			if (sSrcId.isEmpty())  {_logger.warn(lOGGERMARKER, "Invalid source id on instance " + getItemReqNumber(reqRow));}
			if (sTrgtId.isEmpty()) {_logger.warn(lOGGERMARKER, "Invalid target id on instance " + getItemReqNumber(reqRow));}
			mergeRequest.updateRel(sSrcId,sTrgtId);
			// keep including string (item xx)
			_logger.info(lOGGERMARKER, "MERGE: updateRel target:" +sTrgtId+ " source:" +sSrcId+ " (#" +getItemReqNumber(reqRow)+ ")");
			return this;
		}
		
		private MergeRequestWithScope deleteRel(String sTrgtId,RequestRow reqRow)
		{
			if (sTrgtId.isEmpty()) {_logger.warn(lOGGERMARKER, "Invalid target id on instance " + getItemReqNumber(reqRow));}
			mergeRequest.deleteRel(sTrgtId);		
			// keep including string (item xx)
			_logger.info(lOGGERMARKER, "MERGE: deleteRel target:" +sTrgtId+ " (#" +getItemReqNumber(reqRow)+ ")");
			return this;
		}
		
		// implicit 
		private MergeRequestWithScope updateComposeeDoneByParent(String sSrcId, String sTrgtId, RequestRow reqRow)
		{
			// Unlike updateComposee, nothing is sent to the versioning request here; only a log
			// line records that the parent's overwrite covers this item.
			if (sSrcId.isEmpty())  {_logger.warn(lOGGERMARKER, "Invalid source id on instance " + getItemReqNumber(reqRow));}
			if (sTrgtId.isEmpty()) {_logger.warn(lOGGERMARKER, "Invalid target id on instance " + getItemReqNumber(reqRow));}
			// implicit
			_logger.info(lOGGERMARKER, "MERGE: implicit update composee target:" +sTrgtId+ " source:" +sSrcId+ " (#" +getItemReqNumber(reqRow)+ ")");
			return this;
		}
		
		private MergeRequestWithScope updateRelDoneByParent(String sSrcId, String sTrgtId, RequestRow reqRow)
		{
			// Log-only counterpart of updateRel, chosen when the relationship type falls outside
			// the parent's managed scope.
			if (sSrcId.isEmpty())  {_logger.warn(lOGGERMARKER, "Invalid source id on instance " + getItemReqNumber(reqRow));}
			if (sTrgtId.isEmpty()) {_logger.warn(lOGGERMARKER, "Invalid target id on instance " + getItemReqNumber(reqRow));}
			// implicit
			_logger.info(lOGGERMARKER, "MERGE: implicit update rel target:" +sTrgtId+ " source:" +sSrcId+ " (#" +getItemReqNumber(reqRow)+ ")");
			return this;
		}
      
      /**
       * With allExcluded set, every type is in scope. Otherwise a type is in scope when it is in
       * either set, for example "X" with listOfInstTypes {"X"} gives true and "Y" gives false.
       */
      private boolean isInManagedScope(String sType) {
         if (allExcluded) {return true;}
         return listOfInstTypes.contains(sType) || listOfComposeeTypes.contains(sType); 
      }

     
      /**
       * Constructor outcomes: the plain constructor gives true for every type, the scoped one
       * gives true only for types outside both sets, and the bNoMoreItem constructor gives false
       * for every type.
       */
      private boolean isOverwriteDoneByItsParent(String sType) {
         return isRootOverwrite && !isInManagedScope(sType);
      }
		// FIELDS
		IRequestMerge mergeRequest = null;

	   /**
	    * Empty unless the scoped constructor filled it; together with listOfComposeeTypes it
	    * drives isInManagedScope.
	    */
	   Set<String> listOfInstTypes = new HashSet<String>();
		Set<String> listOfComposeeTypes = new HashSet<String>();
		/**
		 * Set only by the bNoMoreItem constructor; when true, isInManagedScope no longer reads the
		 * two sets.
		 */
		boolean allExcluded = false;
      boolean isRootOverwrite = true;
	};

	
	/**
	 * Wraps one row of the "data" array with the numbers used to name it in logs and warnings.
	 */
	private class RequestRow {
		
		// macro request (triplet) elements
		JsonObject item  = null;
		/**
		 * Stays -1 until prepareRequests numbers the groups and the rows inside each group.
		 */
		int group_nb = -1;
		int item_nb = -1;
		/**
		 * One-based position of the row in the input array, set while the rows are read.
		 */
		int json_nb = -1;
			
		/**
		 * True only when the key is present with a non-empty value, so a key sent as "" counts as
		 * missing here, unlike in isTriplet.
		 */
		public boolean containsKey(String sKey)
		{
			if (item.containsKey(sKey)) {
				return !item.getString(sKey).isEmpty();
			}
			return false;
		}
		public String getString(String sKey)
		{
			// An absent key yields VOID, so callers can call isEmpty or equals on the result
			// without a null check.
			return item.getString(sKey,VOID);
		}
	
		/**
		 * Checks key presence only, so a row carrying an empty "parent_operation" still counts as
		 * a triplet with its parent and instance lines.
		 */
		public boolean isTriplet() {
			return item.containsKey(parent_operation)
			     ||item.containsKey(parent_physicalid_trgt)
			     ||item.containsKey(parent_physicalid_src);
		}
	};

	/**
	 * Rows that share one parent id; prepareRequests builds them and
	 * removeMappingDataFromRequetsGroup may replace the list.
	 */
	private class RequestsGroup {
		
		List<RequestRow> requests = new ArrayList<RequestRow>();
	};
	
	/**
	 * Numbering fields keep their -1 defaults; prepareRequests fills them afterwards.
	 */
	private RequestRow readIntputRow(JsonObject item) {

		RequestRow reqRow = new RequestRow();
		reqRow.item = item;
		return reqRow;
	}

	/**
	 * Prefers the parent target id and falls back to the parent source id; returns "" when both
	 * are empty or the object was not loaded.
	 */
	private String getParentType(RequestRow reqRow, Map<String,BusinessObjectWithSelect> mapIdWithBOs) {

		BusinessObjectWithSelect boInput = null;
		if (!reqRow.getString(parent_physicalid_trgt).isEmpty()) {
			boInput = mapIdWithBOs.get(reqRow.getString(parent_physicalid_trgt));
		} else if (!reqRow.getString(parent_physicalid_src).isEmpty()) {			
			boInput = mapIdWithBOs.get(reqRow.getString(parent_physicalid_src));
		}
		if (boInput != null) {
			return boInput.getSelectData("type");
		}
		return "";
	}
	
	/**
	 * Same lookup as getParentType, but on the row's own child ids.
	 */
	private String getType(RequestRow reqRow, Map<String,BusinessObjectWithSelect> mapIdWithBOs) {

		BusinessObjectWithSelect boInput = null;
		if (!reqRow.getString(physicalid_trgt).isEmpty()) {
			boInput = mapIdWithBOs.get(reqRow.getString(physicalid_trgt));
		} else if (!reqRow.getString(physicalid_src).isEmpty()) {			
			boInput = mapIdWithBOs.get(reqRow.getString(physicalid_src));
		}
		if (boInput != null) {
			return boInput.getSelectData("type");
		}
		return "";
	}
	
	/**
	 * A row's child counts as a composee only when the row names a parent. The child is then a
	 * composee when it is once-instantiable, of type "VPMPort", or of a class that is a kind of
	 * "PLMConnection". The target side is checked before the source side.
	 */
	private boolean isComposee(RequestRow reqRow, Map<String,BusinessObjectWithSelect> mapIdWithBOs) {

		// isComposeeCase
		if (reqRow.getString(parent_physicalid_src).isEmpty() && reqRow.getString(parent_physicalid_trgt).isEmpty()) {
			return false;
		}
		// input elements
		BusinessObjectWithSelect boInput = null;
		if (!reqRow.getString(physicalid_trgt).isEmpty()) {
			boInput = mapIdWithBOs.get(reqRow.getString(physicalid_trgt));
		} else if (!reqRow.getString(physicalid_src).isEmpty()) {			
			boInput = mapIdWithBOs.get(reqRow.getString(physicalid_src));
		}
		if (boInput != null) {
			// Once-instantiable objects answer here, so they never reach the dictionary lookup
			// below.
			if (boInput.getSelectData("attribute[PLMCoreRepReference.V_isOnceInstantiable]").equalsIgnoreCase("TRUE")) {
				return true;
			}
			String type = boInput.getSelectData("type");
			if (type.equals("VPMPort")) {
				return true;
			}
			
			try {
				IPLMDictionaryPublicClassItf classInterface = dictionary.getClass(this.context,type);
				// A type unknown to the dictionary is treated as not a composee.
				if (classInterface==null) {
					return false;
				}
				boolean isCxnType = classInterface.isKindOf(this.context,"PLMConnection");
				if (isCxnType) {
					return true;
				}
			}
			catch ( MatrixException e ) {
				// A dictionary failure is printed and the row is treated as not a composee, so
				// processing goes on rather than aborting the merge.
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Narrower than isComposee: only the once-instantiable test is applied, so ports and
	 * connections give false here.
	 */
	private boolean isComposeeRepRef(RequestRow reqRow, Map<String,BusinessObjectWithSelect> mapIdWithBOs) {

		// isComposeeCase
		if (reqRow.getString(parent_physicalid_src).isEmpty() && reqRow.getString(parent_physicalid_trgt).isEmpty()) {
			return false;
		}
		// input elements
		BusinessObjectWithSelect boInput = null;
		if (!reqRow.getString(physicalid_trgt).isEmpty()) {
			boInput = mapIdWithBOs.get(reqRow.getString(physicalid_trgt));
		} else if (!reqRow.getString(physicalid_src).isEmpty()) {			
			boInput = mapIdWithBOs.get(reqRow.getString(physicalid_src));
		}
		
		if (boInput != null) {
			 if (boInput.getSelectData("attribute[PLMCoreRepReference.V_isOnceInstantiable]").equalsIgnoreCase("TRUE")) {
				 return true;
			 }
			return false;
		}
		return false;
	}
	
	/**
	 * Adds to isComposeeRepRef the condition that the usage attribute equals "3DPart", ignoring
	 * case.
	 */
	private boolean isComposee3DPart(RequestRow reqRow, Map<String,BusinessObjectWithSelect> mapIdWithBOs) {

		// isComposeeCase
		if (reqRow.getString(parent_physicalid_src).isEmpty() && reqRow.getString(parent_physicalid_trgt).isEmpty()) {
			return false;
		}
		// input elements
		BusinessObjectWithSelect boInput = null;
		if (!reqRow.getString(physicalid_trgt).isEmpty()) {
			boInput = mapIdWithBOs.get(reqRow.getString(physicalid_trgt));
		} else if (!reqRow.getString(physicalid_src).isEmpty()) {			
			boInput = mapIdWithBOs.get(reqRow.getString(physicalid_src));
		}
		
		if (boInput != null) {
			 if (boInput.getSelectData("attribute[PLMCoreRepReference.V_isOnceInstantiable]").equalsIgnoreCase("TRUE")) {
				 if (boInput.getSelectData("attribute[PLMEntity.V_usage]").equalsIgnoreCase("3DPart")) {
					 return true;
				 }			 
			 }
			return false;
		}
		return false;
	}
	
	/**
	 * Decides whether a composee's own operation departs from its parent's. Example: operation
	 * keep_target under parent overwrite_target differs from the parent's, so it is treated;
	 * overwrite_target under overwrite_target is not; any "mapping" row is not. Once-instantiable
	 * composees are always treated.
	 */
	private boolean isComposeeToBeTreated(RequestRow reqRow, Map<String,BusinessObjectWithSelect> mapIdWithBOs) {
		
		// treatment / isComposeeToBeTreated
		boolean bToBeTreated = false;
		boolean bComposee = isComposee(reqRow, mapIdWithBOs);
		if (bComposee && isComposeeRepRef(reqRow, mapIdWithBOs)) {
			return true;
		}
		
		if (bComposee == true) {
			String sOP = reqRow.getString(operation);
			String sPOP = reqRow.getString(parent_operation);
			if (sOP.equals(op_mapping)) {
				bToBeTreated = false;
			}
			else
			{
				if (!reqRow.isTriplet()) {
					bToBeTreated = true;
				}
				else if ((sOP.equals(overwrite_target)) && (!sPOP.equals(overwrite_target) && !sPOP.equals(revise_target_take_source))) {
					bToBeTreated = true;
				}
				// Applied after the branches above, so any mismatch between the child and parent
				// operations marks the composee as treated even when those branches left it false.
				if (!sOP.equals(sPOP)) {
					bToBeTreated=true;
				}	
			}
		}
		return bToBeTreated; 
	}
	
	/**
	 * Target relationship preferred, then source; "" when neither id is set or the relationship
	 * was not loaded.
	 */
	private String getInstanceType(RequestRow reqRow, Map<String,RelationshipWithSelect> mapIdWithRels) {
		// input elements
		RelationshipWithSelect relSelectable = null; 
		if (!reqRow.getString(inst_physicalid_trgt).isEmpty()) {
			relSelectable = mapIdWithRels.get(reqRow.getString(inst_physicalid_trgt));
		} else if (!reqRow.getString(inst_physicalid_src).isEmpty()) {			
			relSelectable = mapIdWithRels.get(reqRow.getString(inst_physicalid_src));
		}
		if (relSelectable != null) {
			return relSelectable.getSelectData("type");
		}		
		return "";
	}

	
	/**
	 * Substitutes a fixed-width blank for an empty id, so the columns of the logged rows stay
	 * aligned.
	 */
	private String printId(String sId) {
		if (!sId.isEmpty()) { return sId;}
		return "                                ";
	}
	private String printOp(String sOperation) {
		// Left-justifies the operation in 25 characters, for example "keep_target" followed by 14
		// spaces.
		return String.format("%-25s", sOperation);		
	}
	
	private String getItemReqNumber(RequestRow reqRow) {
		// For example group 2, item 3, input row 7 gives "2.3 7"; this short form appears in
		// warnings and in the thrown-error traces.
		return reqRow.group_nb + "." + reqRow.item_nb + " " +reqRow.json_nb;		
	}
	
	private String printItemReqNumber(RequestRow reqRow) {
		// Same numbers padded for table logs: group 2, item 3, row 7 gives "  2.3     7".
		return String.format("%3d", reqRow.group_nb) + "." + String.format("%-3d", reqRow.item_nb) + " " +String.format("%3d", reqRow.json_nb);		
	}
	
	/**
	 * Uses the parent target's name attribute and falls back to the object name when the attribute
	 * is empty; returns "" when the parent target is not loaded.
	 */
	private String getParentTargetName(RequestRow reqRow, Map<String,BusinessObjectWithSelect> mapIdWithBOs) {

		// input elements
		BusinessObjectWithSelect boInputParent = null; 
		if (!reqRow.getString(parent_physicalid_trgt).isEmpty()) {
			boInputParent = mapIdWithBOs.get(reqRow.getString(parent_physicalid_trgt));
		} 

		String sName = "";
		if (boInputParent != null) {
			sName = boInputParent.getSelectData("attribute[PLMEntity.V_Name]");
			if (sName.isEmpty()) {
				sName = boInputParent.getSelectData("name");
			}
		}
		return sName;
	}
	
	/**
	 * Same name lookup as getParentTargetName, taken from the parent source id.
	 */
	private String getParentSourceName(RequestRow reqRow, Map<String,BusinessObjectWithSelect> mapIdWithBOs) {

		// input elements
		BusinessObjectWithSelect boInputParent = null; 
		if (!reqRow.getString(parent_physicalid_src).isEmpty()) {
			boInputParent = mapIdWithBOs.get(reqRow.getString(parent_physicalid_src));
		} 

		String sName = "";
		if (boInputParent != null) {
			sName = boInputParent.getSelectData("attribute[PLMEntity.V_Name]");
			if (sName.isEmpty()) {
				sName = boInputParent.getSelectData("name");
			}
		}
		return sName;
	}
	
	/**
	 * Same name lookup for the child target; the source side is handled by getSourceName.
	 */
	private String getTargetName(RequestRow reqRow, Map<String,BusinessObjectWithSelect> mapIdWithBOs) {

		// input elements
		BusinessObjectWithSelect boInput = null; 
		if (!reqRow.getString(physicalid_trgt).isEmpty()) {
			boInput = mapIdWithBOs.get(reqRow.getString(physicalid_trgt));
		} 

		String sName = "";
		if (boInput != null) {
			sName = boInput.getSelectData("attribute[PLMEntity.V_Name]");
			if (sName.isEmpty()) {
				sName = boInput.getSelectData("name");
			}
		}
		return sName;
	}
	
	private String getSourceName(RequestRow reqRow, Map<String,BusinessObjectWithSelect> mapIdWithBOs) {

		// input elements
		BusinessObjectWithSelect boInput = null; 
		if (!reqRow.getString(physicalid_src).isEmpty()) {
			boInput = mapIdWithBOs.get(reqRow.getString(physicalid_src));
		} 

		String sName = "";
		if (boInput != null) {
			sName = boInput.getSelectData("attribute[PLMEntity.V_Name]");
			if (sName.isEmpty()) {
				sName = boInput.getSelectData("name");
			}
		}
		return sName;
	}
	
	/**
	 * Returns true when either parent id is missing, since there is nothing to compare. Returns
	 * false when an id is set but its object was not loaded. Otherwise the two parents match when
	 * their logicalid values are equal.
	 */
	private boolean checkSameLogicalidsOnParents(RequestRow reqRow, Map<String,BusinessObjectWithSelect> mapIdWithBOs)
	{
		if (!reqRow.containsKey(parent_physicalid_trgt)) return true;
		if (!reqRow.containsKey(parent_physicalid_src)) return true;
			
		BusinessObjectWithSelect boInputTarget = mapIdWithBOs.get(reqRow.getString(parent_physicalid_trgt)); 
		BusinessObjectWithSelect boInputSource = mapIdWithBOs.get(reqRow.getString(parent_physicalid_src)); 

		// missing bo?
		if (boInputTarget==null) {
			return false;
		}
		if (boInputSource==null) {
			return false;
		}
		
		return boInputTarget.getSelectData("logicalid").equals(boInputSource.getSelectData("logicalid"));
	}
	
	/**
	 * Same rule as checkSameLogicalidsOnParents, applied to the child pair.
	 */
	private boolean checkSameLogicalidsOnChildren(RequestRow reqRow, Map<String,BusinessObjectWithSelect> mapIdWithBOs)
	{
		if (!reqRow.containsKey(physicalid_trgt)) return true;
		if (!reqRow.containsKey(physicalid_src)) return true;
			
		BusinessObjectWithSelect boInputTarget = mapIdWithBOs.get(reqRow.getString(physicalid_trgt)); 
		BusinessObjectWithSelect boInputSource = mapIdWithBOs.get(reqRow.getString(physicalid_src)); 

		// missing bo?
		if (boInputTarget==null) {
			return false;
		}
		if (boInputSource==null) {
			return false;
		}
		
		return boInputTarget.getSelectData("logicalid").equals(boInputSource.getSelectData("logicalid"));
	}
	
	/**
	 * Same rule applied to the instance relationship pair, using the relationship map;
	 * getMergeRequests uses its result to decide where an instance type enters the scope.
	 */
	private boolean checkSameLogicalidsOnRels(RequestRow reqRow, Map<String,RelationshipWithSelect> mapIdWithRels)
	{
		if (!reqRow.containsKey(inst_physicalid_trgt)) return true;
		if (!reqRow.containsKey(inst_physicalid_src)) return true;
			
		RelationshipWithSelect relSelectableTarget = mapIdWithRels.get(reqRow.getString(inst_physicalid_trgt)); 
		RelationshipWithSelect relSelectableSource = mapIdWithRels.get(reqRow.getString(inst_physicalid_src)); 

		// missing rel?
		if (relSelectableTarget==null) {
			return false;
		}
		if (relSelectableSource==null) {
			return false;
		}
		
		return relSelectableTarget.getSelectData("logicalid").equals(relSelectableSource.getSelectData("logicalid"));
	}
	
	/**
	 * True when the two parents belong to different version families. Example: target versionid
	 * "V1" and source versionid "V2" give true, and equal values give false, which the log marks
	 * as "same version family".
	 */
	private boolean checkNotSameVersionidsOnParents(RequestRow reqRow, Map<String,BusinessObjectWithSelect> mapIdWithBOs)
	{
		if (!reqRow.containsKey(parent_physicalid_trgt)) return true;
		if (!reqRow.containsKey(parent_physicalid_src)) return true;

		BusinessObjectWithSelect boInputTarget = mapIdWithBOs.get(reqRow.getString(parent_physicalid_trgt)); 
		BusinessObjectWithSelect boInputSource = mapIdWithBOs.get(reqRow.getString(parent_physicalid_src)); 

		// missing bo?
		if (boInputTarget==null) {
			return false;
		}
		if (boInputSource==null) {
			return false;
		}
		
		return !boInputTarget.getSelectData("versionid").equals(boInputSource.getSelectData("versionid"));		
	}
	
	/**
	 * Child-pair version family check with the same missing-id and missing-object rules as the
	 * parent variant.
	 */
	private boolean checkNotSameVersionidsOnChildren(RequestRow reqRow, Map<String,BusinessObjectWithSelect> mapIdWithBOs)
	{
		if (!reqRow.containsKey(physicalid_trgt)) return true;
		if (!reqRow.containsKey(physicalid_src)) return true;

		BusinessObjectWithSelect boInputTarget = mapIdWithBOs.get(reqRow.getString(physicalid_trgt)); 
		BusinessObjectWithSelect boInputSource = mapIdWithBOs.get(reqRow.getString(physicalid_src)); 

		// missing bo?
		if (boInputTarget==null) {
			return false;
		}
		if (boInputSource==null) {
			return false;
		}
		return !boInputTarget.getSelectData("versionid").equals(boInputSource.getSelectData("versionid"));		
	}
	
	/**
	 * Logs triplets on three lines (parent, instance, child) and other rows on one line, adding
	 * marks for composees, unmatched logicalids and shared version families.
	 */
	private void printRequest(RequestRow reqRow, Map<String,BusinessObjectWithSelect> mapIdWithBOs,Map<String, RelationshipWithSelect> mapIdWithRels) {

		
	
		if (reqRow.isTriplet()) {
			_logger.info(lOGGERMARKER,"item " + printItemReqNumber(reqRow) + ": " + printId(reqRow.getString(parent_physicalid_trgt)) + " - " + printId(reqRow.getString(parent_physicalid_src)) + " | " + printOp(reqRow.getString(parent_operation)) + " (" +getParentType(reqRow, mapIdWithBOs)+")" +(checkSameLogicalidsOnParents(reqRow, mapIdWithBOs)?"":" (unmatched logicalids)")+(checkNotSameVersionidsOnParents(reqRow, mapIdWithBOs)?"":" (same version family)")+ " " +getParentTargetName(reqRow, mapIdWithBOs) + " / " + getParentSourceName(reqRow, mapIdWithBOs));
			_logger.info(lOGGERMARKER,"                  "          + printId(reqRow.getString(inst_physicalid_trgt)   ) + " - " + printId(reqRow.getString(inst_physicalid_src)   ) + " | " + printOp(reqRow.getString(inst_operation)) + " (" +getInstanceType(reqRow, mapIdWithRels)+")" +(checkSameLogicalidsOnRels(reqRow, mapIdWithRels)?"":" (unmatched logicalids)"));
			_logger.info(lOGGERMARKER,"                  "     + printId(reqRow.getString(physicalid_trgt)) + " - " + printId(reqRow.getString(physicalid_src)) + " | " + printOp(reqRow.getString(operation)) + " (" +getType(reqRow, mapIdWithBOs)+ (isComposee(reqRow, mapIdWithBOs) ? (isComposeeToBeTreated(reqRow, mapIdWithBOs)?" composee to be treated" : " composee") : "") + ")" + (checkSameLogicalidsOnChildren(reqRow, mapIdWithBOs)?"":" (unmatched logicalids)") + (checkNotSameVersionidsOnChildren(reqRow, mapIdWithBOs)?"":" (same version family)")+ " " +getTargetName(reqRow, mapIdWithBOs) + " / " + getSourceName(reqRow, mapIdWithBOs));
			
		} else {
			_logger.info(lOGGERMARKER,"item " + printItemReqNumber(reqRow) + ": " + printId(reqRow.getString(physicalid_trgt)) + " - " + printId(reqRow.getString(physicalid_src)) + " | " + printOp(reqRow.getString(operation)) + " (" +getType(reqRow, mapIdWithBOs)+ (isComposee(reqRow, mapIdWithBOs) ? (isComposeeToBeTreated(reqRow, mapIdWithBOs)?" composee to be treated" : " composee") : "") + ")" + (checkSameLogicalidsOnChildren(reqRow, mapIdWithBOs)?"":" (unmatched logicalids)") + (checkNotSameVersionidsOnChildren(reqRow, mapIdWithBOs)?"":" (same version family)")+ " " +getTargetName(reqRow, mapIdWithBOs) + " / " + getSourceName(reqRow, mapIdWithBOs));
		}

	}

	/**
	 * Logging only; walks groups in map order and row by row, as the later phases do.
	 */
	private void printVersionRequests(Context context, Map<String, RequestsGroup> mapParentWithRequests, Map<String,BusinessObjectWithSelect> mapIdWithBOs, Map<String, RelationshipWithSelect> mapIdWithRels)
			throws MatrixException, ENOVersioningException {

		for (String  sParentUID: mapParentWithRequests.keySet()) {			
			RequestsGroup reqsGroup = mapParentWithRequests.get(sParentUID);
			for (RequestRow reqRow : reqsGroup.requests) {

				// print
				printRequest(reqRow,mapIdWithBOs,mapIdWithRels);
			}
		}
	}




	
	/**
	 * Groups requests with same parent ids
	 *
	 */
	private void prepareRequests(Context context, JsonObject jsObj, Map<String, RequestsGroup> mapParentWithRequests) {
		
		JsonArray data = jsObj.getJsonArray("data");

		// requests grouped by parent
		// key
		// 		parent id (target side, else source side),
		// 		or the item id itself when there is no parent
		// value
		//   	requestsGroup
		
		for (int i = 0; i < data.size(); i++) {
			RequestRow reqRow = readIntputRow(data.getJsonObject(i));
			reqRow.json_nb = i+1;
			
			// Despite the variable name, the parent target id is preferred and the parent source
			// id is the fallback; this value is the group key.
			String sParentSrc = reqRow.getString(parent_physicalid_trgt);
			if (sParentSrc.isEmpty()) {
				sParentSrc = reqRow.getString(parent_physicalid_src);
			}

			// Rows without any parent id are keyed by their own child id, target first, so a root
			// row and the rows under it share a group when that id is their parent's target id.
			String sSrcId = reqRow.getString(physicalid_trgt);
			if (sSrcId.isEmpty()) {
				sSrcId = reqRow.getString(physicalid_src);
			}
			

			
			// attach myRequest to listOfRequests
			if (!sParentSrc.isEmpty()) {
				// Example: rows 1 and 3 with parent target "P" land in group "P", while row 2
				// without a parent and with child target "C" lands in group "C". A row with all
				// four ids empty is grouped under "".
				if (!mapParentWithRequests.containsKey(sParentSrc))
				{
					mapParentWithRequests.put(sParentSrc, new RequestsGroup());	
				}
				mapParentWithRequests.get(sParentSrc).requests.add(reqRow);
			} else {
				if (!mapParentWithRequests.containsKey(sSrcId))
				{
					mapParentWithRequests.put(sSrcId, new RequestsGroup());	
				}
				mapParentWithRequests.get(sSrcId).requests.add(reqRow);
			}

		}
		
		// set item numbers (for logs)
		int nGroup = 0;
		// Numbers follow the HashMap's key order, so group numbers in the logs need not match the
		// order of the rows in the input.
		for (String  key: mapParentWithRequests.keySet()) {
			nGroup++;
			int nReq = 0;
			RequestsGroup reqsGroup = mapParentWithRequests.get(key);
			for (RequestRow reqRow : reqsGroup.requests) {
				nReq++;
				reqRow.item_nb = nReq;
				reqRow.group_nb = nGroup;
			}
		}
		
	}
	
	/**
	 * Warnings only; every invalid combination found here is logged and processing goes on.
	 */
	private void checkRequestsConsistency(Context context, Map<String, RequestsGroup> mapParentWithRequests, Map<String,BusinessObjectWithSelect> mapIdWithBOs, Map<String, RelationshipWithSelect> mapIdWithRels)
			throws MatrixException {

		for (String  sParentSrc: mapParentWithRequests.keySet()) {	
			
			String sParentOperation = VOID;
			boolean bFirstOp = true;

			RequestsGroup reqsGroup = mapParentWithRequests.get(sParentSrc);
			for (RequestRow reqRow : reqsGroup.requests) {
				String sPOP = reqRow.getString(parent_operation);
				// The group's parent operation is taken from the first row that names a parent id;
				// rows before it compare against the empty string.
				if (bFirstOp && (    reqRow.containsKey(parent_physicalid_trgt)
								  || reqRow.containsKey(parent_physicalid_src))) {
					sParentOperation = sPOP;
					bFirstOp = false;
				}
				
				if (!sParentOperation.equals(sPOP)) {
					// A differing parent operation is only reported when the row names both parent
					// ids.
					if (reqRow.containsKey(parent_physicalid_trgt) && reqRow.containsKey(parent_physicalid_src)) {
						_logger.warn(lOGGERMARKER, "Invalid operation on parent " + sParentOperation + " <> " + sPOP + " (#" +getItemReqNumber(reqRow)+ ")");
					}
				}
				//  InvalidInputCaseInMerge_4
				boolean bComposee = isComposee(reqRow,mapIdWithBOs);				
				boolean bTriplet = reqRow.isTriplet();
				// Composee triplet checks: keep_target under a revised parent and keep_source
				// under add_to_target are reported here; the helpers of getMergeRequests later
				// throw on related combinations.
				if (bComposee && bTriplet) {
					String sOP = reqRow.getString(operation);
					if ((sParentOperation.equals(revise_target) || sParentOperation.equals(revise_target_take_source))  && sOP.equals(keep_target))
					{
						_logger.warn(lOGGERMARKER, "Invalid operation on composee case1: " + sParentOperation + " <> " + sOP + " (#" +getItemReqNumber(reqRow)+ ")");
					}
					if (sParentOperation.equals(add_to_target)  && sOP.equals(keep_source))
					{
						_logger.warn(lOGGERMARKER, "Invalid operation on composee case2: " + sParentOperation + " <> " + sOP + " (#" +getItemReqNumber(reqRow)+ ")");
					}
				}
				// An overwritten or revise-take-source child may only carry an empty instance
				// operation or overwrite_target_instance.
				if (bTriplet && (reqRow.getString(operation).equals(overwrite_target) || reqRow.getString(operation).equals(revise_target_take_source))  && !reqRow.getString(inst_operation).isEmpty() && !reqRow.getString(inst_operation).equals(overwrite_target_instance)) {
					_logger.warn(lOGGERMARKER, "Invalid operation on instance case1: " + reqRow.getString(inst_operation) + " <> " + reqRow.getString(operation) + " (#" +getItemReqNumber(reqRow)+ ")");
				}
				// A revised or kept target may not carry any instance operation.
				if (bTriplet && (reqRow.getString(operation).equals(revise_target) || reqRow.getString(operation).equals(keep_target)) && !reqRow.getString(inst_operation).isEmpty()) {
					_logger.warn(lOGGERMARKER, "Invalid operation on instance case2: " + reqRow.getString(inst_operation) + " <> " + reqRow.getString(operation) + " (#" +getItemReqNumber(reqRow)+ ")");
				}
			}
		}
	}

	/**
	 * Builds the id pairs passed to the versioning merge. The side used as key depends on
	 * keep_source. Example: child src "S1", trgt "T1" under overwrite_target maps S1 to T1, and
	 * with keep_source maps T1 to S1; ignore_source adds no pair.
	 */
	private void getMappingTable(Context context, Map<String, RequestsGroup> mapParentWithRequests, Map<String, String> mapTargetKeyWithIntentFromSource) {

		for (String  sParentSrc: mapParentWithRequests.keySet()) {			
			RequestsGroup reqsGroup = mapParentWithRequests.get(sParentSrc);

			for (RequestRow reqRow : reqsGroup.requests) {
				
				String sOP = reqRow.getString(operation);
				String sPOP = reqRow.getString(parent_operation);

				boolean bPOP_keep_source = sPOP.equalsIgnoreCase("keep_source");
				boolean bPOP_ignore_source = sPOP.equalsIgnoreCase("ignore_source");
				boolean bOP_keep_source = sOP.equalsIgnoreCase("keep_source");
				boolean bOP_ignore_source = sOP.equalsIgnoreCase("ignore_source");
				
				// keep_source on either the child or its parent reverses the direction of the
				// child pair.
				if (bPOP_keep_source || bOP_keep_source ) {
					String sSrcId = reqRow.getString(physicalid_src);
					String sTrgtId = reqRow.getString(physicalid_trgt);
					
					// A pair is skipped when either id is empty, the ids are equal, or the key was
					// already mapped, so the first row seen for a key wins.
					if (!sSrcId.isEmpty()&&!sTrgtId.isEmpty()&&!mapTargetKeyWithIntentFromSource.containsKey(sTrgtId)&&!sTrgtId.equals(sSrcId)) {
						_logger.info(lOGGERMARKER,"mapping from:" + sTrgtId + " to:" + sSrcId + " keep_source" + " (#" +getItemReqNumber(reqRow)+ ")");
						mapTargetKeyWithIntentFromSource.put(sTrgtId,sSrcId);
					}	
				}
				else if (bPOP_ignore_source||bOP_ignore_source) {
					// nothing
				}
				else {
					String sSrcId = reqRow.getString(physicalid_src);
					String sTrgtId = reqRow.getString(physicalid_trgt);
					
					if (!sSrcId.isEmpty()&&!sTrgtId.isEmpty()&&!mapTargetKeyWithIntentFromSource.containsKey(sSrcId)&&!sSrcId.equals(sTrgtId)) {
						_logger.info(lOGGERMARKER,"mapping from:" + sSrcId + " to:" + sTrgtId + " (#" +getItemReqNumber(reqRow)+ ")");
						mapTargetKeyWithIntentFromSource.put(sSrcId,sTrgtId);
					}
				}
				
				// Instance and parent pairs follow only the parent operation, so a child-level
				// keep_source leaves their direction unchanged.
				if (bPOP_keep_source) {
					
					{
						String sSrcId = reqRow.getString(inst_physicalid_src);
						String sTrgtId = reqRow.getString(inst_physicalid_trgt);
						
						if (!sSrcId.isEmpty()&&!sTrgtId.isEmpty()&&!mapTargetKeyWithIntentFromSource.containsKey(sTrgtId)&&!sSrcId.equals(sTrgtId)) {
							_logger.info(lOGGERMARKER,"mapping from:" + sTrgtId + " to:" + sSrcId + " keep_source" + " (#" +getItemReqNumber(reqRow)+ ")");
							mapTargetKeyWithIntentFromSource.put(sTrgtId,sSrcId);
						}	
					}
					{

						String sSrcId = reqRow.getString(parent_physicalid_src);
						String sTrgtId = reqRow.getString(parent_physicalid_trgt);
						
						if (!sSrcId.isEmpty()&&!sTrgtId.isEmpty()&&!mapTargetKeyWithIntentFromSource.containsKey(sTrgtId)&&!sSrcId.equals(sTrgtId)) {
							_logger.info(lOGGERMARKER,"mapping from:" + sTrgtId + " to:" + sSrcId + " keep_source" + " (#" +getItemReqNumber(reqRow)+ ")");
							mapTargetKeyWithIntentFromSource.put(sTrgtId,sSrcId);
						}	
					}
				}
				else if (bPOP_ignore_source) {
					// do nothing
				} else {
					{
						String sSrcId = reqRow.getString(inst_physicalid_src);
						String sTrgtId = reqRow.getString(inst_physicalid_trgt);
						
						if (!sSrcId.isEmpty()&&!sTrgtId.isEmpty()&&!mapTargetKeyWithIntentFromSource.containsKey(sSrcId)&&!sSrcId.equals(sTrgtId)) {						
							_logger.info(lOGGERMARKER,"mapping from:" + sSrcId + " to:" + sTrgtId + " (#" +getItemReqNumber(reqRow)+ ")");
							mapTargetKeyWithIntentFromSource.put(sSrcId,sTrgtId);
						}
					}
					{
						String sSrcId = reqRow.getString(parent_physicalid_src);
						String sTrgtId = reqRow.getString(parent_physicalid_trgt);
						
						if (!sSrcId.isEmpty()&&!sTrgtId.isEmpty()&&!mapTargetKeyWithIntentFromSource.containsKey(sSrcId)&&!sSrcId.equals(sTrgtId)) {
							_logger.info(lOGGERMARKER,"mapping from:" + sSrcId + " to:" + sTrgtId + " (#" +getItemReqNumber(reqRow)+ ")");
							mapTargetKeyWithIntentFromSource.put(sSrcId,sTrgtId);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Only rows whose operation is exactly "mapping" are dropped; groups left empty stay in the
	 * map and are walked by the later steps without effect.
	 */
	private void removeMappingDataFromRequetsGroup(Context context, Map<String, RequestsGroup> mapParentWithRequests)
	{

		for (String  sParentSrc: mapParentWithRequests.keySet()) {	
			RequestsGroup reqsGroup = mapParentWithRequests.get(sParentSrc);
			List<RequestRow> filteredRequests = new ArrayList<RequestRow>();

			for (RequestRow reqRow : reqsGroup.requests) {
				String sOP = reqRow.getString(operation);
				if (!sOP.equals(op_mapping)) {
					filteredRequests.add(reqRow);
				}
			}
			reqsGroup.requests = filteredRequests;
		}
	}
	/**
	 * Three passes in a fixed order: revise requests, then one branch request per parent, then
	 * child branch requests. Each adder returns early for an id that already has a request, so an
	 * earlier pass wins on the same id.
	 */
	private void getVersionRequests(Context context, Map<String, RequestsGroup> mapParentWithRequests, Map<String,BusinessObjectWithSelect> mapIdWithBOs, Map<String, RelationshipWithSelect> mapIdWithRels, Map<String, IRequestAddVersion> versionRequests, boolean useSourceTitle)
			throws MatrixException, ENOVersioningException {

		for (String  sParentSrc: mapParentWithRequests.keySet()) {			
			RequestsGroup reqsGroup = mapParentWithRequests.get(sParentSrc);
			for (RequestRow reqRow : reqsGroup.requests) {

				// revision requests on bo
				addVersionRequestForBO(context, reqRow, versionRequests, mapIdWithBOs, mapIdWithRels,useSourceTitle);
			}
		}
		
		// Runs per group rather than per row, because one branch request covers a parent for all
		// of its rows.
		for (String  sParentSrc: mapParentWithRequests.keySet()) {			
			RequestsGroup reqsGroup = mapParentWithRequests.get(sParentSrc);

			addBranchRequestForParentBO(context, reqsGroup, versionRequests, mapIdWithBOs, mapIdWithRels);
		}

		for (String  sParentSrc: mapParentWithRequests.keySet()) {			
			RequestsGroup reqsGroup = mapParentWithRequests.get(sParentSrc);

			for (RequestRow reqRow : reqsGroup.requests) {
				addBranchRequestForBO(context, reqRow, versionRequests, mapIdWithBOs, mapIdWithRels);
			}
		}
	}
	
	private void addVersionRequestForBO(Context context, RequestRow reqRow, Map<String, IRequestAddVersion> versionRequests, Map<String,BusinessObjectWithSelect> mapIdWithBOs, Map<String, RelationshipWithSelect> mapIdWithRels, boolean useSourceTitle)
			throws MatrixException, ENOVersioningException {

		String sOP = reqRow.getString(operation);
		String sPOP = reqRow.getString(parent_operation);

		
		// Both revise operations count as revise here, including the take-source variant.
		boolean bRevise = sOP.equalsIgnoreCase("revise_target") || sOP.equalsIgnoreCase("revise_target_take_source");
		boolean bParentRevise = sPOP.equalsIgnoreCase("revise_target") || sPOP.equalsIgnoreCase("revise_target_take_source");
		
		String sTarget=reqRow.getString(physicalid_trgt);
		
		// deja vu?
		if (versionRequests.containsKey(sTarget))
		{
			// Keyed by the child target id; any second row naming the same target adds nothing.
			return;
		}

		// get the input type
		boolean bIsComposee = isComposee(reqRow,mapIdWithBOs);
		// Composees that are not once-instantiable never get a version request of their own.
		boolean bCxnButNotRepRef = (bIsComposee && !isComposeeRepRef(reqRow, mapIdWithBOs)); 
		boolean bNoViovChain = (!bRevise || !bParentRevise);
		

		if (bCxnButNotRepRef) {
			// do nothing
			return;
		}
		else if (bIsComposee && !bNoViovChain) {
			// A once-instantiable composee gets no request of its own when both it and its parent
			// are revised.
			return;
		}
		if (bRevise) {

			Map<String, ENOVersioningSemanticRelationType> intentMap = new HashMap<String, ENOVersioningSemanticRelationType>();
			ENOVersioningSemanticRelationType intent = ENOVersioningSemanticRelationType.EVOLUTION;
			// For example, an expression value of false gives EVOLUTION; the true default gives
			// LAST.
			if (newRevisionFromOldRevisionAllowed) {
				// DEBUG keep including string (item xx)
				_logger.info(lOGGERMARKER,"VERSIONREQ: " + sTarget + " LAST (#"+getItemReqNumber(reqRow)+")");
				intent = ENOVersioningSemanticRelationType.LAST;

			} else {
				// DEBUG keep including string (item xx)
				_logger.info(lOGGERMARKER,"VERSIONREQ: " + sTarget + " EVOLUTION (#"+getItemReqNumber(reqRow)+")");

			}
			intentMap.put(sTarget, intent);
			
			// The first argument is left null; the single-entry intent map carries both the id to
			// revise and the intent.
			versionRequests.put(sTarget, getVersioningServices().newRequestAddVersion(null,intentMap));
		}
	}


	/*
	 * Branch request on the parent when its operation is add_to_target.
	 * Instances whose child is ignore_source are excluded from the duplication.
	 */
	private void addBranchRequestForParentBO(Context context, RequestsGroup reqsGroup, Map<String, IRequestAddVersion> versionRequests, Map<String,BusinessObjectWithSelect> mapIdWithBOs, Map<String, RelationshipWithSelect> mapIdWithRels)
			throws MatrixException, ENOVersioningException {

		String sSrcId = VOID;
		String sTrgtId = VOID;
		String sParentUID  = "";
		
		boolean bAddToTarget = false;
		
		RequestRow reqRow = null;
		// The first row naming a parent id decides the parent operation and the id to branch for
		// the whole group.
		for (RequestRow reqRow2 : reqsGroup.requests) {
			// take the first one 
			if (!reqRow2.containsKey(parent_physicalid_trgt)&&!reqRow2.containsKey(parent_physicalid_src)) {
				continue;
			}
			
			reqRow = reqRow2;
			
			String sPOP = reqRow.getString(parent_operation);
			bAddToTarget = sPOP.equalsIgnoreCase("add_to_target");
			
			String sIsSrc = reqRow.getString(parent_physicalid_src);
			// With add_to_target the parent source id is branched; the target id is assigned
			// otherwise but unused, since the method returns below.
			sParentUID = bAddToTarget?sIsSrc:reqRow.getString(parent_physicalid_trgt);
			
			break;
		}
		// Only add_to_target parents are branched here; every other group returns without change.
		if (!bAddToTarget) {
			return;
		}
		if (versionRequests.containsKey(sParentUID))
		{
			return;
		}
		
		// get the rels ids to duplicate 
		Set<String> listOfInstancesToDuplicateIds = new HashSet<String>();
		Set<String> listOfInstancesNotToDuplicateIds = new HashSet<String>();
		Set<String>listOfInstanceTypes = new HashSet<String>();
		
		
		
		// Sorts each row's source instance id into the duplicate or exclude set by the child
		// operation and collects the relationship types involved.
		for (RequestRow reqRow2 : reqsGroup.requests) {
			if (!reqRow2.containsKey(parent_physicalid_trgt)&&!reqRow2.containsKey(parent_physicalid_src)) {
				continue;
			}			

			String sOP = reqRow2.getString(operation);
			boolean bIgnore = sOP.equalsIgnoreCase("ignore_source");

			RelationshipWithSelect relSelectable = mapIdWithRels.get(reqRow2.getString(inst_physicalid_src));
			if (relSelectable!=null) {
				listOfInstanceTypes.add(relSelectable.getSelectData("type"));
			}
			
			if (bIgnore) {
				listOfInstancesNotToDuplicateIds.add(reqRow2.getString(inst_physicalid_src));
			} else {
				listOfInstancesToDuplicateIds.add(reqRow2.getString(inst_physicalid_src));				
			}
		}
		
		Map<String, ENOVersioningSemanticRelationType> intentMap = new HashMap<String, ENOVersioningSemanticRelationType>();
		// STUDY is the default; a non-empty "parent_intent" on the deciding row replaces it
		// through the library's string conversion.
		ENOVersioningSemanticRelationType intent = ENOVersioningSemanticRelationType.STUDY;
		String sPIntent = reqRow.getString("parent_intent");
		if (sPIntent!=null&&!sPIntent.isEmpty())  {
			intent = ENOVersioningSemanticRelationType.convertStringToSemanticVersionType(sPIntent);
		}
		
		
		String sIntent = ENOVersioningSemanticRelationType.convertSemanticVersionTypeToString(intent);
		_logger.info(lOGGERMARKER, "VERSIONREQ: " + sParentUID + " " + sIntent + " (#" +getItemReqNumber(reqRow)+ ")");    
		
		intentMap.put(sParentUID, intent);

		IRequestAddVersion addVersionRequest = getVersioningServices().newRequestAddVersion(null,intentMap);
		
		// Both lists are set only when at least one instance is excluded; otherwise the request is
		// left without them.
		if (!listOfInstancesNotToDuplicateIds.isEmpty()) {		
			addVersionRequest.setRelsToDuplicate(listOfInstancesToDuplicateIds, listOfInstanceTypes);
			addVersionRequest.setExcludedRels(listOfInstancesNotToDuplicateIds);
			
			_logger.info(lOGGERMARKER, "USING excluded types: "+listOfInstanceTypes);
		}
	
		versionRequests.put(sParentUID, addVersionRequest);
	}

	/**
	 * Branch request for a child whose own operation is add_to_target, keyed by the child source
	 * id.
	 */
	private void addBranchRequestForBO(Context context, RequestRow reqRow, Map<String, IRequestAddVersion> versionRequests, Map<String,BusinessObjectWithSelect> mapIdWithBOs, Map<String, RelationshipWithSelect> mapIdWithRels) throws MatrixException, ENOVersioningException
	{
		String sOP = reqRow.getString(operation);
		String sPOP = reqRow.getString(parent_operation);

		boolean bAddToTarget = sOP.equalsIgnoreCase("add_to_target");
		boolean bParentAddToTarget = sPOP.equalsIgnoreCase("add_to_target");
			
		String sIsSrc = reqRow.getString(physicalid_src);
		String sIsTrgt = reqRow.getString(physicalid_trgt);

		
		// version requests are in Target
		String sTarget=bAddToTarget?sIsSrc:sIsTrgt;
		// Any other operation returns here, before the composee tests run.
		if (!bAddToTarget) {
			return;
		}
		// deja vu?
		if (versionRequests.containsKey(sTarget))
		{
			return;
		}
		
		// get the input type
		boolean bIsComposee = isComposee(reqRow,mapIdWithBOs);
		boolean bCxnButNotRepRef = (bIsComposee && !isComposeeRepRef(reqRow, mapIdWithBOs));
		// True unless both child and parent are add_to_target, so a once-instantiable composee is
		// skipped when its parent is also added.
		boolean bNoViovChain = (!(bAddToTarget && bParentAddToTarget));

		
		if (bCxnButNotRepRef) {
			// do nothing
			return;
		}
		else if (bIsComposee && !bNoViovChain) {
			return;
		}
		
		Map<String, ENOVersioningSemanticRelationType> intentMap = new HashMap<String, ENOVersioningSemanticRelationType>();
		// STUDY unless the row's "intent" field gives another value, as for the parent request.
		ENOVersioningSemanticRelationType intent = ENOVersioningSemanticRelationType.STUDY;
		String sIntent = reqRow.getString("intent");
		if (sIntent!=null&&!sIntent.isEmpty())  {
			intent = ENOVersioningSemanticRelationType.convertStringToSemanticVersionType(sIntent);
		}
		
		String sIntentString = ENOVersioningSemanticRelationType.convertSemanticVersionTypeToString(intent);
		_logger.info(lOGGERMARKER, "VERSIONREQ: " + sTarget + " " + sIntentString + " (#" +getItemReqNumber(reqRow)+ ")");  
		
		intentMap.put(sTarget, intent);

		IRequestAddVersion aVer = getVersioningServices().newRequestAddVersion(null,intentMap);

		versionRequests.put(sTarget, aVer);
	}





	/**
	 * get requests corresponding to merge
	 * 
	 * @param context
	 * @param mapParentWithRequests
	 * @param mergeRequests
	 * @throws MatrixException
	 * @throws ENOVersioningException 
	 */
	private void getMergeRequests(Context context, Map<String, RequestsGroup> mapParentWithRequests, Map<String,BusinessObjectWithSelect> mapIdWithBOs, Map<String, RelationshipWithSelect> mapIdWithRels, Map<String,MergeRequestWithScope > mergeRequests, Set<String > resultIds, boolean useSourceTitle) throws MatrixException, ENOVersioningException {

		// parents in overwrite: merge requests with a scope
		for (String  sParentSrc: mapParentWithRequests.keySet()) {

			// input
			RequestsGroup reqsGroup = mapParentWithRequests.get(sParentSrc);

			// treatment
			boolean bOverwrite = false;
			boolean bReviseTakeSource = false;
			
			RequestRow reqRow = null;
			// Phase 1: only rows naming both parent ids are read, and the last such row is kept in
			// reqRow for the ids and logs below.
			for (RequestRow reqRow2 : reqsGroup.requests) {
				if (!reqRow2.containsKey(parent_physicalid_trgt)||!reqRow2.containsKey(parent_physicalid_src)) {
					continue;
				}

				reqRow = reqRow2;
				// A missing or empty parent operation here aborts the whole merge before the
				// versioning call; Merge's catch turns the exception into the localized error
				// reply.
				if (!reqRow.containsKey(parent_operation)) {
					_logger.warn(lOGGERMARKER, "parent_operation is missing on item");
					_logger.warn(lOGGERMARKER, "InvalidInputCaseInMerge_0");
					String sMsg = NLSHelper.getNLSStringS("merge.invalidinput", context);
					throw new MatrixException(sMsg);
				}

				String sPOP = reqRow.getString(parent_operation);
				boolean bParentOverwrite = sPOP.equalsIgnoreCase("overwrite_target") || sPOP.equalsIgnoreCase("revise_target_take_source");
				boolean bParentReviseTakeSource = sPOP.equalsIgnoreCase("revise_target_take_source");
				// One overwrite or revise-take-source row is enough to put the whole group's
				// parent in overwrite.
				if (bParentOverwrite) bOverwrite = true;
				if (bParentReviseTakeSource) bReviseTakeSource = true;
			}

			
			if (bOverwrite && reqRow!=null) {
				// scope: instance types and composee types
				Set<String> listOfComposeeTypes = new HashSet<String>();
				Set<String>listOfInstTypes = new HashSet<String>();
				
				for (RequestRow reqRow2 : reqsGroup.requests) {				
					boolean bComposee = isComposee(reqRow2, mapIdWithBOs);
					boolean bComposeeToBeTreated = isComposeeToBeTreated(reqRow2, mapIdWithBOs);
				
					boolean bRelOnInstances = checkSameLogicalidsOnRels(reqRow2, mapIdWithRels);
					boolean bRep = checkSameLogicalidsOnChildren(reqRow2, mapIdWithBOs);
					
					// An instance counts as unmatched unless its pair has the same logicalid or a
					// side is missing, and, for composees, the child pair also matches. Example: a
					// non-composee row with matching instances gives false; a composee whose
					// children differ in logicalid gives true.
					boolean bUnmatchedLogicalidsOnRelInstances = bRelOnInstances&&(!bComposee||bRep)?false:true; 
					                               
					// Rows without a target instance add their source instance type unless they
					// are untreated matched composees; those untreated matched composees add
					// nothing, and every other row adds its target instance type.
					if ((bComposee&&!bComposeeToBeTreated&&!bUnmatchedLogicalidsOnRelInstances)||!reqRow2.containsKey(inst_physicalid_trgt)) {
						if ((!bComposee||bComposeeToBeTreated||bUnmatchedLogicalidsOnRelInstances)&&reqRow2.containsKey(inst_physicalid_src)) {
							RelationshipWithSelect relSelectable = mapIdWithRels.get(reqRow2.getString(inst_physicalid_src));
							if (relSelectable!=null) {
								listOfInstTypes.add(relSelectable.getSelectData("type"));
							}
						}																		
					} else {
						RelationshipWithSelect relSelectable = mapIdWithRels.get(reqRow2.getString(inst_physicalid_trgt));
						if (relSelectable!=null) {
							listOfInstTypes.add(relSelectable.getSelectData("type"));
						}
					}
					
					// composees to be treated or with unmatched logicalids
					boolean bComposeeTypeAdded = bComposeeToBeTreated || (bComposee && !bRep);
																		
					// Composee types enter the scope from the child target, or from the source
					// when the target id is empty.
					if (bComposeeTypeAdded&&reqRow2.containsKey(physicalid_trgt)) {
						BusinessObjectWithSelect boInput = mapIdWithBOs.get(reqRow2.getString(physicalid_trgt));
						if (boInput!=null) {
							listOfComposeeTypes.add(boInput.getSelectData("type"));
						}
					}
					else if (bComposeeTypeAdded&&reqRow2.containsKey(physicalid_src)) {
						BusinessObjectWithSelect boInput = mapIdWithBOs.get(reqRow2.getString(physicalid_src));
						if (boInput!=null) {
							listOfComposeeTypes.add(boInput.getSelectData("type"));
						}
					}
				}
				// Second pass widens the scope: a type not yet in a set is added when the
				// dictionary says it is a kind of a type already there.
				for (RequestRow reqRow2 : reqsGroup.requests) {				
					boolean bComposee = isComposee(reqRow2, mapIdWithBOs);

					// widen the scope with sub types of the types already in scope
					RelationshipWithSelect relSelectable = null;
					if (reqRow2.containsKey(inst_physicalid_trgt)) {
						relSelectable = mapIdWithRels.get(reqRow2.getString(inst_physicalid_trgt));
					} else if (reqRow2.containsKey(inst_physicalid_src)) {						
						relSelectable = mapIdWithRels.get(reqRow2.getString(inst_physicalid_src));
					}
					if (relSelectable!=null) {
						String sType = relSelectable.getSelectData("type");
						if (!listOfInstTypes.contains(sType)) {														

							IPLMDictionaryPublicClassItf classItf = dictionary.getClass(context,sType);
							for (String sExistingType: listOfInstTypes) {
								// The break right after the add also ends iteration over the set
								// being changed, which would otherwise fail on the next step.
								if (classItf.isKindOf(context, sExistingType)) {
									listOfInstTypes.add(sType);
									break;
								}
							}
						}
					}
					if (bComposee) {
						BusinessObjectWithSelect boInput = null;
						if (reqRow2.containsKey(physicalid_trgt)) {
							boInput = mapIdWithBOs.get(reqRow2.getString(physicalid_trgt));
						} else if (reqRow2.containsKey(physicalid_src)) {						
							boInput = mapIdWithBOs.get(reqRow2.getString(physicalid_src));
						}
						if (boInput!=null) {
							String sType = boInput.getSelectData("type");
							if (!listOfComposeeTypes.contains(sType)) {														
								IPLMDictionaryPublicClassItf classItf = dictionary.getClass(context,sType);
								for (String sExistingType: listOfComposeeTypes) {
									if (classItf.isKindOf(context, sExistingType)) {
										listOfComposeeTypes.add(sType);
										break;
									}
								}
							}
						}
					}	
				}
				
				String sSrcId = reqRow.getString(parent_physicalid_src);
				String sTrgtId = reqRow.getString(parent_physicalid_trgt);

				// One scoped request per parent target id; a later group naming the same parent
				// target adds nothing.
				if (!mergeRequests.containsKey(sTrgtId)) {

					// Create the new MergeRequest
					IVersioningServices versionServicesInstance = getVersioningServices();
					MergeRequestWithScope newMergeRequest = new MergeRequestWithScope(versionServicesInstance,sSrcId,sTrgtId,reqRow,listOfInstTypes,listOfComposeeTypes);
					mergeRequests.put(sTrgtId, newMergeRequest);

					// A revise-take-source parent is left out of resultIds; its results come from
					// the version requests instead.
					if (!bReviseTakeSource) {
						resultIds.add(sTrgtId);
					}
				}
			}
		}
		
	
		
		// Phase 2: non-composee rows whose own operation is overwrite get an unscoped request
		// keyed by their target; kept objects are only reported.
		for (String  sParentSrc: mapParentWithRequests.keySet()) {

			// input
			RequestsGroup reqsGroup = mapParentWithRequests.get(sParentSrc);

			// treatment
			
			for (RequestRow reqRow : reqsGroup.requests) {
				// Composees are handled in phase 3, under their parent's request.
				if (isComposee(reqRow, mapIdWithBOs)) {
					continue;
				}
				String sOP = reqRow.getString(operation);
				
				boolean bAddToTarget = sOP.equalsIgnoreCase("add_to_target");
				boolean bRevise = sOP.equalsIgnoreCase("revise_target") || sOP.equalsIgnoreCase("revise_target_take_source");
				boolean bOverwrite = sOP.equalsIgnoreCase("overwrite_target") || sOP.equalsIgnoreCase("revise_target_take_source");
				boolean bKeepTarget = sOP.equalsIgnoreCase("keep_target");
				boolean bKeepSource = sOP.equalsIgnoreCase("keep_source");
				
				String sIsSrc = reqRow.getString(physicalid_src);
				String sIsTrgt = reqRow.getString(physicalid_trgt);
				

				// add_to_target keys by the source id, matching the key used by
				// addBranchRequestForBO; no merge request is made for it here.
				String sTrgtId = bAddToTarget?sIsSrc:sIsTrgt;				
				String sSrcId = sIsSrc;

				// bo nodes
				if (bAddToTarget || bOverwrite || bKeepTarget || bKeepSource  ) {

					// deja vu?
					if (mergeRequests.containsKey(sTrgtId))
					{
						continue;
					}
					// An existing request, such as a scoped one from phase 1, causes the continue
					// above, so kept objects with such a request are not reported either.
					if (bOverwrite) {
						// Create the new MergeRequest
						IVersioningServices versionServicesInstance = getVersioningServices();
						MergeRequestWithScope newMergeRequest = new MergeRequestWithScope(versionServicesInstance,sSrcId,sTrgtId,reqRow);
						mergeRequests.put(sTrgtId, newMergeRequest);

						if (!bRevise) {
							resultIds.add(sTrgtId);
						}
					} else if (bKeepTarget) {
						resultIds.add(sTrgtId);						
					} else if (bKeepSource) {
						resultIds.add(sSrcId);						
					}
				}				
			}
		}

		// composees
		for (String  sParentSrc: mapParentWithRequests.keySet()) {
			// input
			RequestsGroup reqsGroup = mapParentWithRequests.get(sParentSrc);

			// Phase 3: composees attach to their parent's request, creating one when phases 1 and
			// 2 made none.
			for (RequestRow reqRow : reqsGroup.requests) {

				// get the input type
				boolean bIsComposee = isComposee(reqRow,mapIdWithBOs);

				if (bIsComposee&&isComposeeRepRef(reqRow, mapIdWithBOs)) {
					addMergeRequestForRepRefComposee(context, reqRow, mergeRequests, mapIdWithBOs, resultIds);					
				} else if (bIsComposee) {					
					addMergeRequestForRealComposee(context, reqRow, mergeRequests, mapIdWithBOs, resultIds);
				}
			}
		}
		
		// get Merge Relationships requests 
		for (String  sParentSrc: mapParentWithRequests.keySet()) {

			// input
			RequestsGroup reqsGroup = mapParentWithRequests.get(sParentSrc);

			// Phase 4 runs last, so relationship operations find the parent requests built by all
			// previous phases.
			for (RequestRow reqRow : reqsGroup.requests) {
				// create the different merge request on rel
				addMergeRequestForRel(context, reqRow, mergeRequests,mapIdWithRels);
			}
		}
	}
	
	/**
	 * Validates a once-instantiable composee's operation against its parent's and throws a
	 * localized "merge.invalidinput_4" error on a mismatch. It then records an overwrite on the
	 * parent's request, or reports kept objects.
	 */
	private void addMergeRequestForRepRefComposee(Context context, RequestRow reqRow, Map<String, MergeRequestWithScope> mergeRequests, Map<String,BusinessObjectWithSelect> mapIdWithBOs, Set<String > resultIds)
			throws MatrixException, ENOVersioningException {

		String sOP = reqRow.getString(operation);
		
		String sInputItem = getType(reqRow, mapIdWithBOs);
		boolean bComposee3DPart = isComposee3DPart(reqRow, mapIdWithBOs);

		boolean bRevise = sOP.equalsIgnoreCase("revise_target") || sOP.equalsIgnoreCase("revise_target_take_source");
		boolean bOverwrite = sOP.equalsIgnoreCase("overwrite_target") || sOP.equalsIgnoreCase("revise_target_take_source");
		boolean bKeepTarget = sOP.equalsIgnoreCase("keep_target");
		boolean bKeepSource = sOP.equalsIgnoreCase("keep_source");
		
		
		String sSrcId = reqRow.getString(physicalid_src);
		String sTrgtId = reqRow.getString(physicalid_trgt);
		String sParentSrcId  = reqRow.getString(parent_physicalid_src);
		String sParentTrgtId = reqRow.getString(parent_physicalid_trgt);

		// "delete_target" is not considered for RepRef - be careful 

		if (reqRow.getString(parent_operation).equals(revise_target) || reqRow.getString(parent_operation).equals(revise_target_take_source)) {
			// Under a revised parent, a composee with a target id must itself be revised.
			if (!sTrgtId.isEmpty() && (!reqRow.getString(operation).equals(revise_target) && !reqRow.getString(operation).equals(revise_target_take_source))) {
				_logger.warn(lOGGERMARKER, "Invalid operation on composee case1: " + reqRow.getString(parent_operation) + " <> " + reqRow.getString(operation) + " (#" +getItemReqNumber(reqRow)+ ")");				
				System.out.println("InvalidInputCaseInMerge_4.1");
				String sMsg = NLSHelper.getNLSStringS("merge.invalidinput_4", context);
				throw new MatrixException(sMsg);
			}		
		}
		// keep_source on the composee requires keep_source on its parent.
		if (reqRow.getString(operation).equals(keep_source)) {
			 if (!reqRow.getString(parent_operation).equals(keep_source)) {
				_logger.warn(lOGGERMARKER, "Invalid operation on composee case2: " + reqRow.getString(parent_operation) + " <> " + reqRow.getString(operation) + " (#" +getItemReqNumber(reqRow)+ ")");
				System.out.println("InvalidInputCaseInMerge_4.2");
				String sMsg = NLSHelper.getNLSStringS("merge.invalidinput_4", context);
				throw new MatrixException(sMsg);
			 }

		}
		// Under an add_to_target parent, only add_to_target or ignore_source are accepted, and
		// ignore_source is refused for a 3DPart composee.
		if (reqRow.getString(parent_operation).equals(add_to_target)) {	    	  
			if (!(reqRow.getString(operation).equals(add_to_target) || reqRow.getString(operation).equals(ignore_source))) {
				_logger.warn(lOGGERMARKER, "Invalid operation on composee case3: " + reqRow.getString(parent_operation) + " <> " + reqRow.getString(operation) + " (#" +getItemReqNumber(reqRow)+ ")");
				System.out.println("InvalidInputCaseInMerge_4.3");
				String sMsg = NLSHelper.getNLSStringS("merge.invalidinput_4", context);
				throw new MatrixException(sMsg);
			}
			
			// ERROR 
			if (reqRow.getString(parent_operation).equals(add_to_target) && reqRow.getString(operation).equals(ignore_source) && bComposee3DPart) {
				_logger.warn(lOGGERMARKER, "Invalid operation on 3DPart composee case3b: " + reqRow.getString(parent_operation) + " <> " + reqRow.getString(operation) + " (#" +getItemReqNumber(reqRow)+ ")");
				System.out.println("InvalidInputCaseInMerge_4.3b");
				String sMsg = NLSHelper.getNLSStringS("merge.invalidinput_4", context);
				throw new MatrixException(sMsg);
			}
			
		}
		
		// let's take care of the whole branch
		if (bKeepSource||bRevise||bOverwrite||bKeepTarget) {
			if (bOverwrite) {
				// The parent request is looked up by the parent target id, or by the parent source
				// id when the target id is empty, matching phase 1's keys.
				String parentUID = !sParentTrgtId.isEmpty()?sParentTrgtId:sParentSrcId;
				
				MergeRequestWithScope parentReq = mergeRequests.get(parentUID);

				// Made with bNoMoreItem true, so the update below is always sent explicitly.
				if ((parentReq==null) && !parentUID.isEmpty()) {
					// Create a new MergeRequest
					IVersioningServices versionServicesInstance = getVersioningServices();
					parentReq = new MergeRequestWithScope(versionServicesInstance,sParentSrcId,sParentTrgtId,reqRow,true);
					mergeRequests.put(parentUID, parentReq);
				}
				
				// Example: when phase 2 created the parent's request unscoped, every type counts
				// as covered by the parent and only the log-only call runs; a scoped parent whose
				// scope includes this type gets updateComposee.
				if (parentReq!=null && !parentReq.isOverwriteDoneByItsParent(sInputItem)) {
					parentReq.updateComposee(sSrcId, sTrgtId, reqRow);						
					// The revise-take-source case is left out of resultIds, as in phases 1 and 2.
					if (!bRevise) {
						resultIds.add(sTrgtId);
					}
				} else if (parentReq!=null) {
					parentReq.updateComposeeDoneByParent(sSrcId, sTrgtId, reqRow);			
				}
		   } else {
			  // revise_target alone enters the block but records nothing here.
			  if (bKeepTarget) {
				  resultIds.add(sTrgtId);
			  } else if (bKeepSource) {
				  resultIds.add(sSrcId);	
			  }
			  
		   }			
		}
	}
	
	/**
	 * Handles composees that are not once-instantiable, such as ports and connections, by
	 * overwriting, creating or deleting them inside the parent's merge request; results are not
	 * reported here.
	 */
	private void addMergeRequestForRealComposee(Context context, RequestRow reqRow, Map<String, MergeRequestWithScope> mergeRequests, Map<String,BusinessObjectWithSelect> mapIdWithBOs, Set<String > resultIds)
			throws MatrixException, ENOVersioningException {

		String sOP = reqRow.getString(operation);
		String sPOP = reqRow.getString(parent_operation);
		
		String sInputItem = getType(reqRow, mapIdWithBOs);

		boolean bAddToTarget = sOP.equalsIgnoreCase("add_to_target");
		boolean bDelete = sOP.equalsIgnoreCase("delete_target");
		boolean bOverwrite = sOP.equalsIgnoreCase("overwrite_target") || sOP.equalsIgnoreCase("revise_target_take_source");
		
		boolean bParentAddToTarget = sPOP.equalsIgnoreCase("add_to_target");
		
		boolean bParentDelete = sPOP.equalsIgnoreCase("delete_target");
		
		
		String sSrcId = reqRow.getString(physicalid_src);
		String sTrgtId = reqRow.getString(physicalid_trgt);
		String sParentSrcId  = reqRow.getString(parent_physicalid_src);
		String sParentTrgtId = reqRow.getString(parent_physicalid_trgt);
		

		// The add_to_target check runs only when keep_source is not the child operation, unlike
		// the once-instantiable variant, which runs both.
		if (reqRow.getString(operation).equals(keep_source)) {
			 if (!reqRow.getString(parent_operation).equals(keep_source)) {
				_logger.warn(lOGGERMARKER, "Invalid operation on composee case2: " + reqRow.getString(parent_operation) + " <> " + reqRow.getString(operation) + " (#" +getItemReqNumber(reqRow)+ ")");
				System.out.println("InvalidInputCaseInMerge_4.2");
				String sMsg = NLSHelper.getNLSStringS("merge.invalidinput_4", context);
				throw new MatrixException(sMsg);
			 }
			 
			 
		} else if (reqRow.getString(parent_operation).equals(add_to_target)) {
			if (!(reqRow.getString(operation).equals(add_to_target) || reqRow.getString(operation).equals(ignore_source))) {
				_logger.warn(lOGGERMARKER, "Invalid operation on composee case3: " + reqRow.getString(parent_operation) + " <> " + reqRow.getString(operation) + " (#" +getItemReqNumber(reqRow)+ ")");
				System.out.println("InvalidInputCaseInMerge_4.3");
				String sMsg = NLSHelper.getNLSStringS("merge.invalidinput_4", context);
				throw new MatrixException(sMsg);
			}
		}


		// whatever the parent operation is

		if (bOverwrite) {
			// Overwrite ignores the parent operation; the parent's scope alone picks explicit or
			// log-only handling.
			String parentUID = !sParentTrgtId.isEmpty()?sParentTrgtId:sParentSrcId;
			MergeRequestWithScope parentReq = mergeRequests.get(parentUID);

			if ((parentReq==null) && !parentUID.isEmpty()) {
				// Create the new MergeRequest
				IVersioningServices versionServicesInstance = getVersioningServices();
				parentReq = new MergeRequestWithScope(versionServicesInstance,sParentSrcId,sParentTrgtId,reqRow,true);
				mergeRequests.put(parentUID, parentReq);
			}
			
			if (parentReq!=null && !parentReq.isOverwriteDoneByItsParent(sInputItem)) {
				parentReq.updateComposee(sSrcId, sTrgtId, reqRow);						
			}
			else if (parentReq!=null)  {
				parentReq.updateComposeeDoneByParent(sSrcId, sTrgtId, reqRow);
			}

		}
		else if (bAddToTarget) {
			String parentUID = !sParentTrgtId.isEmpty()?sParentTrgtId:sParentSrcId;
			// No parent request is created when the parent itself is add_to_target; the composee
			// is then added only if a request already exists.
			MergeRequestWithScope parentReq = mergeRequests.get(parentUID);
			// its parent				

			if ((parentReq==null) && !parentUID.isEmpty()&&!bParentAddToTarget) {
				// Create the new MergeRequest
				IVersioningServices versionServicesInstance = getVersioningServices();
				parentReq = new MergeRequestWithScope(versionServicesInstance,sParentSrcId,sParentTrgtId,reqRow,true);
				mergeRequests.put(parentUID, parentReq);
			}
			
			if (parentReq!=null)
			{
				parentReq.createComposee(sSrcId, reqRow);
			}
		}
		else if (bDelete) {
			// Likewise a delete_target parent gets no new request, and the composee's target id is
			// removed only through an existing one.
			String parentUID = !sParentTrgtId.isEmpty()?sParentTrgtId:sParentSrcId;
			MergeRequestWithScope parentReq = mergeRequests.get(parentUID);
			// its parent				

			if ((parentReq==null) && !parentUID.isEmpty()&&!bParentDelete) {
				// Create the new MergeRequest
				IVersioningServices versionServicesInstance = getVersioningServices();
				parentReq = new MergeRequestWithScope(versionServicesInstance,sParentSrcId,sParentTrgtId,reqRow,true);
				mergeRequests.put(parentUID, parentReq);
			}
			if (parentReq!=null)
			{
				parentReq.deleteComposee(sTrgtId, reqRow);
			}
		}
	}

	
	/**
	 * Normalizes the row's flags, rejects some combinations, then adds at most one relationship
	 * operation to the parent's merge request. The branches are checked in a fixed order, so the
	 * first condition that holds wins.
	 */
	private void addMergeRequestForRel(Context context, RequestRow reqRow, Map<String, MergeRequestWithScope> mergeRequests, Map<String, RelationshipWithSelect> mapIdWithRels)
			throws MatrixException, ENOVersioningException {

		String sOP = reqRow.getString(operation);
		String sPOP = reqRow.getString(parent_operation);
		
		String sInputInstItem = getInstanceType(reqRow, mapIdWithRels);

		boolean bAddToTarget = sOP.equalsIgnoreCase("add_to_target");
		boolean bRevise = sOP.equalsIgnoreCase("revise_target") || sOP.equalsIgnoreCase("revise_target_take_source");
		boolean bReviseTakeSource = sOP.equalsIgnoreCase("revise_target_take_source");
		boolean bDelete = sOP.equalsIgnoreCase("delete_target");
		boolean bKeepSource = sOP.equalsIgnoreCase("keep_source");
		boolean bOverwriteInstance = reqRow.getString(inst_operation).equalsIgnoreCase("overwrite_target_instance");

		String sSrcId = reqRow.getString(physicalid_src);
		String sTrgtId = reqRow.getString(physicalid_trgt);
		
		String sSrcInstId = reqRow.getString(inst_physicalid_src);
		String sTrgtInstId = reqRow.getString(inst_physicalid_trgt);

		String sParentSrcId  = reqRow.getString(parent_physicalid_src);
		String sParentTrgtId = reqRow.getString(parent_physicalid_trgt);
		
		boolean bParentAddToTarget = sPOP.equalsIgnoreCase("add_to_target");		
		boolean bParentRevise = sPOP.equalsIgnoreCase("revise_target") || sPOP.equalsIgnoreCase("revise_target_take_source");
		boolean bParentKeepSource = sPOP.equalsIgnoreCase("keep_source");
		

		// void instance request - nothing to do
		if (sSrcInstId.isEmpty()&&sTrgtInstId.isEmpty()) {
			// Rows without any instance id produce no relationship work.
			return;
		}

		// An overwrite_target_instance with equal or missing instance ids under keep_source is
		// downgraded to a plain keep_source.
		if (bKeepSource&&bOverwriteInstance && sSrcInstId.equals(sTrgtInstId)) {
			_logger.warn(lOGGERMARKER, "should not happen - instance is 'overwrite_target_instance' but not correctly mapped - srcInstPid:" + sSrcInstId + " trgtInstPid:" + sTrgtInstId + " (#" +getItemReqNumber(reqRow)+ ")");
			bOverwriteInstance = false;
		}

		if (bKeepSource&&bOverwriteInstance && sTrgtInstId.isEmpty()) {
			_logger.warn(lOGGERMARKER, "should not happen - instance is 'overwrite_target_instance' but not correctly mapped - srcInstPid:" + sSrcInstId + " trgtInstPid:empty" + " (#" +getItemReqNumber(reqRow)+ ")");
			bOverwriteInstance = false;
		}
		
		// A keep_source parent forces keep_source on the child and drops any
		// overwrite_target_instance.
		if (bParentKeepSource && !bKeepSource) {
			_logger.warn(lOGGERMARKER, "should not happen - child node must be 'keep_source' when parent is 'keep_source' (#" +getItemReqNumber(reqRow)+ ")");
			bKeepSource= true;
		}
		
		if (bParentKeepSource && bOverwriteInstance) {
			_logger.warn(lOGGERMARKER, "should not happen - child node instance must not be 'overwrite_target_instance' when parent is 'keep_source' (#" +getItemReqNumber(reqRow)+ ")");
			bOverwriteInstance = false;
		}
		

		
		// Reached only when the normalizations above left the flag set, for example operation
		// overwrite_target with an overwrite instance but no target instance id.
		if (bOverwriteInstance && sTrgtInstId.isEmpty()) {
			System.out.println("invalid input request 'overwrite_target_instance' with inst_physicalid_src:" + sSrcInstId + " and inst_physicalid_trgt:empty" + " (#" +getItemReqNumber(reqRow)+ ")");
			String sMsg = NLSHelper.getNLSStringS("merge.invalidinput", context);
			throw new MatrixException(sMsg);
		}
		
		if (!sPOP.isEmpty()) {
			// checking inconsistent invalides inputs
			if (bRevise && !bReviseTakeSource && !bParentRevise) {
				// A revise_target child under a parent that is not revised aborts the merge; the
				// take-source variant is exempt.
				System.out.println("it is not allowed to revise child node without revising its parent node" + " (#" +getItemReqNumber(reqRow)+ ")");
				throw new MatrixException("it is not allowed to revise child node without revising its parent node");
			}
			
			if (bReviseTakeSource && !bOverwriteInstance ) {
				_logger.warn(lOGGERMARKER, "it is not allowed to have bReviseTakeSource without bOverwriteInstance" + " (#" +getItemReqNumber(reqRow)+ ")");
			}
			if (bParentKeepSource && !bKeepSource) {
				_logger.warn(lOGGERMARKER, "child node must be 'keep_source' when parent is 'keep_source'" + " (#" +getItemReqNumber(reqRow)+ ")");
			}
		}
		
		// Example: operation keep_source, parent overwrite_target and overwrite_target_instance
		// with distinct ids enables the third clause, and the dispatch below chooses
		// updateRelReroute toward the child source id.
		boolean bToBeDone = ((bAddToTarget && !bParentAddToTarget) ||
					         (bReviseTakeSource && (!bParentRevise && !sSrcInstId.isEmpty())) ||
							 (!bParentKeepSource && !bParentAddToTarget && bKeepSource)||
							 bOverwriteInstance||
							 bDelete
				);

		if (bToBeDone) {
				
			// Same parent key rule as the composee handlers; a missing request is created with
			// bNoMoreItem true.
			String parentUID = !sParentTrgtId.isEmpty()?sParentTrgtId:sParentSrcId;
			MergeRequestWithScope parentReq = mergeRequests.get(parentUID);
			// its parent

			if ((parentReq==null) && !parentUID.isEmpty()) {
				// Create the new MergeRequest
				IVersioningServices versionServicesInstance = getVersioningServices();
				parentReq = new MergeRequestWithScope(versionServicesInstance,sParentSrcId,sParentTrgtId,reqRow,true);
				mergeRequests.put(parentUID, parentReq);
			}
			
			

			if (parentReq!=null)
			{	
				// add_to_target under a parent that is not also added reroutes the source instance
				// into the parent's request.
				if (bAddToTarget && !bParentAddToTarget) {
					parentReq.createRelReroute(sSrcInstId, reqRow);
				}
				else if (bReviseTakeSource && (!bParentRevise && !sSrcInstId.isEmpty())) {
					// implicit serialization
					parentReq.updateRelReroute(sSrcInstId, sTrgtInstId,sTrgtId, reqRow);
				}
				else if (!bParentKeepSource && !bParentAddToTarget&&bKeepSource&&bOverwriteInstance) {
					// implicit serialization
					parentReq.updateRelReroute(sSrcInstId, sTrgtInstId,sSrcId, reqRow);
				}
				
				else if (!bParentKeepSource && !bParentAddToTarget&&bKeepSource&&!bOverwriteInstance) {
					// implicit serialization
					parentReq.createRelReuse(sSrcInstId, reqRow);
				}
				else if (bOverwriteInstance) {
					// The overwrite branch comes before delete, so a delete_target row with an
					// overwrite instance is updated rather than deleted.
					if (!parentReq.isOverwriteDoneByItsParent(sInputInstItem)) {
						parentReq.updateRel(sSrcInstId,sTrgtInstId,reqRow);
						
					} else {
						parentReq.updateRelDoneByParent(sSrcInstId,sTrgtInstId,reqRow);
					}
				} else if (bDelete) {
					parentReq.deleteRel(sTrgtInstId,reqRow);
				}
			}
		}
	}
   /**
	 * handleCompletionPostProcessing
	 * <p>
	 * This method is a technical method used to fill the completion table for the created versions
	 * </p>
	 *
	 * @param completionobject	   the completionServices parameter used to pass informations
	 *                        between the different methods
	 * @param context        the Context object
	 * @param versionRequests       the version requests
	 */
	private void handleCompletionPostProcessing(CompletionObject completionobject, Context context,	Map<String, IRequestAddVersion> versionRequests) throws Exception
	{
		// Adds two entries per branch request: the original id with origin "Input", and the new
		// version id with origin "Command" whose source list holds the original id. A later
		// request with the same id replaces the earlier entry.
		Hashtable completionHashtable = completionobject.getCompletionTable();
		ArrayList versionSources = null;
		for (Map.Entry<String, IRequestAddVersion> mapRequestEntry: versionRequests.entrySet())
		{
			IRequestAddVersion versionRequest = mapRequestEntry.getValue();
			// branch requests only
			if (versionRequest.getType() == 'B')
			{
				// Falls back to the intent map's first key; each intent map built in this file
				// holds exactly one entry.
				String targetId = versionRequest.getCopyFromId();
				Map<String, ENOVersioningSemanticRelationType> copyIntents = versionRequest.getVersionIntents();
				if (targetId==null && copyIntents!=null && !copyIntents.isEmpty()) targetId = copyIntents.keySet().iterator().next();
				// Requests with neither a copy-from id nor an intent key are skipped.
				if (targetId==null) continue;
				String newId = versionRequest.getNewVersionId();
				
				CompletionData sourceCompletionData = new CompletionData();
				sourceCompletionData.setObjectOrigin("Input");
				completionHashtable.put(targetId, sourceCompletionData);
				CompletionData targetCompletionData = new CompletionData();
				targetCompletionData.setObjectOrigin("Command");
				versionSources = new ArrayList();
				versionSources.add(targetId);
				targetCompletionData.setObjectSource(versionSources);
				completionHashtable.put(newId, targetCompletionData);
			}
		}
	} 
	
	/**
	 * getResults
	 * <p>
	 * This method is a technical method used to format the json output of result objects
	 * </p>
	 *
	 * @param context        the Context object
	 * @param mapRequests          the table containing the request to treat
	 * @param resultIds
	 */
	private JsonArray getResults(Context context, Map<String, IRequestAddVersion> mapRequests, Set<String > resultIds) throws Exception
	{
		// Returns one JSON object per id: new versions from branch requests first, then resultIds.
		// Each carries physicalid, majorid, logicalid, versionid, revision, the derived-from
		// attribute when set, and derivedfromphysicalid.
		JsonArrayBuilder results = Json.createArrayBuilder();
		List<String> resultList = new ArrayList<String>();
		List<String> targets = null;
		
		// derived from handling
		Map<String,String> derivedFromUIDs = new HashMap<String,String>();
		for (Map.Entry<String, IRequestAddVersion> mapRequestEntry: mapRequests.entrySet())
		{
			IRequestAddVersion versionRequest = mapRequestEntry.getValue();
			if (versionRequest.getType() == 'B')
			{
				Map<String, ENOVersioningSemanticRelationType> intentsMap = versionRequest.getVersionIntents();
				if(intentsMap==null) {
					_logger.info("Merge - getResults. ignoring req result with invalid intents: {}", versionRequest);
					continue;
				}
				String sLastUID = null;
				// With the one-entry maps built here the loop yields that entry's key when its
				// intent is LAST, EVOLUTION or STUDY; any other intent leaves it null.
				for (Map.Entry<String, ENOVersioningSemanticRelationType> intentEntry : intentsMap.entrySet()) {
					if (intentEntry.getValue() == ENOVersioningSemanticRelationType.LAST) {
						sLastUID = intentEntry.getKey();
					}
					if (intentEntry.getValue() == ENOVersioningSemanticRelationType.EVOLUTION) {
						sLastUID = intentEntry.getKey();
					}
					if (intentEntry.getValue() == ENOVersioningSemanticRelationType.STUDY) {
						sLastUID = intentEntry.getKey();
					}
				}
				if(sLastUID!=null) {
					resultList.add(versionRequest.getNewVersionId());
					// Example: a branch of "A" with new id "N" is reported as "N" with
					// derivedfromphysicalid "A".
					derivedFromUIDs.put(versionRequest.getNewVersionId(), sLastUID);
				}
				else {
					_logger.info("Merge - getResults. ignoring req result with not supported intent: {}", versionRequest);
					continue;
				}				
			}
		}
		// Ids in resultIds are added in set order after the new version ids.
		for (String sId: resultIds) {
			resultList.add(sId);
		}
		// Each select added here is read in the loop below by the same name.
		StringList aSelectable = new StringList();
		aSelectable.add("physicalid");
		aSelectable.add("attribute[PLMReference.V_DerivedFrom]");
		aSelectable.add("majorid");
		aSelectable.add("logicalid");
		aSelectable.add("versionid");
        aSelectable.add("revision");
		Map<String,BusinessObjectWithSelect> resObjs = null;
		try {
		 resObjs = LifecycleServices.getSelectBusObjectData(context,
																resultList,
																aSelectable,
																"physicalid");
		}
		catch (Exception ex) {
			_logger.info(lOGGERMARKER,"getSelectBusObjectData failed on following list: "+resultList);
			// Logs the id list that failed, then rethrows so Merge returns the error reply.
			throw ex;
		}

		for (String physicalid : resultList)
		{
			BusinessObjectWithSelect boselectable = resObjs.get(physicalid);
			String derivedVersionId = boselectable.getSelectData("attribute[PLMReference.V_DerivedFrom]");
			String majorid = boselectable.getSelectData("majorid");
			String logicalid = boselectable.getSelectData("logicalid");
			String versionid = boselectable.getSelectData("versionid");
			JsonObjectBuilder result = Json.createObjectBuilder();
			result.add("physicalid", physicalid);
			if (derivedVersionId!=null&&!derivedVersionId.isEmpty()) {
				result.add("attribute[PLMReference.V_DerivedFrom]", derivedVersionId);
			}
			result.add("majorid",majorid);
			result.add("logicalid",logicalid);
			result.add("versionid",versionid);
            result.add("revision", boselectable.getSelectData("revision"));
            // add derivedfromphysicalid
			if (derivedFromUIDs.containsKey(physicalid)) {
				// New versions point to their original; every other id points to itself.
				result.add("derivedfromphysicalid", derivedFromUIDs.get(physicalid));
			} else {
				result.add("derivedfromphysicalid", physicalid);
			}
			results.add(result.build());
		}
		
		return results.build();
	}
	
	/**
	 * getSelectRelObjectData
	 * <p>
	 * This method is a technical method used to compute RelationshipSelectable based on list of physicalids
	 * </p>
	 *
	 * @param contextMatrix           the Context object
	 * @param nalObjectPhysicalIds    the list of Physicalids for which to get RelationshipSelectable
	 * @param relationshipSelectables the list of select to retrieve on RelationshipSelectable
	 * @return the Map of RelationshipSelectables indexed by ids
	 */
	private Map<String,RelationshipWithSelect> getSelectRelObjectData(Context contextMatrix, List<String> nalObjectPhysicalIds, StringList relationshipSelectables) throws MatrixException
	{
		// Keyed by each relationship's physicalid select, so relPhysIds strings can be used to
		// look them up; a relationship returned twice keeps the last entry.
		Map<String,RelationshipWithSelect> mapIdWithRels = new HashMap<String,RelationshipWithSelect>();
		Iterator iterator = Relationship.getSelectRelationshipData(contextMatrix, nalObjectPhysicalIds.toArray(new String[nalObjectPhysicalIds.size()]), relationshipSelectables).iterator();

		while (iterator.hasNext())
		{
			RelationshipWithSelect relationshipWithSelect = (RelationshipWithSelect) iterator.next();
			mapIdWithRels.put(relationshipWithSelect.getSelectData("physicalid"), relationshipWithSelect);           
		}
		return mapIdWithRels;
	}
	
    /**
     * Every getSelectData name read on mapIdWithBOs in this file is listed here: ids for matching,
     * type and name for logs and scope, and the two attributes for the composee tests.
     */
    private StringList getObjectSelects(){
    	StringList objectSelectList = new StringList();
    	objectSelectList.add("physicalid");
    	objectSelectList.add("logicalid");
    	objectSelectList.add("versionid");
    	objectSelectList.add("type");
    	objectSelectList.add("name");
    	objectSelectList.add("attribute[PLMEntity.V_Name]");
    	objectSelectList.add("attribute[PLMCoreRepReference.V_isOnceInstantiable]");
	   objectSelectList.add("attribute[PLMEntity.V_usage]");
    	return objectSelectList;    
    }
    /**
     * Covers the names read on mapIdWithRels: type for scope, logicalid for matching and
     * physicalid for the map key.
     */
    private StringList getRelSelects(){
    	StringList RelSelectList = new StringList();
    	RelSelectList.add("physicalid");
    	RelSelectList.add("logicalid");
    	RelSelectList.add("type");

    	return RelSelectList;    
    }
    /**
     * Adds the target id before the source id and skips empty or already listed ids.
     */
    private void addPhysIds(JsonObject reqRow, List<String> physIds) throws MatrixException {

        String sSrcId = reqRow.containsKey("physicalid_src")?reqRow.getString("physicalid_src"):"";
        String sTrgtId = reqRow.containsKey("physicalid_trgt")?reqRow.getString("physicalid_trgt"):"";
        
        if (!sTrgtId.isEmpty()&&!physIds.contains(sTrgtId)) {
            physIds.add(sTrgtId);
        }
        if (!sSrcId.isEmpty()&&!physIds.contains(sSrcId)) {
            physIds.add(sSrcId);
        }        
    }
    /**
     * Only child ids are gathered; parent ids are loaded only when some row also names them as a
     * child.
     */
    private List<String> getPhysIds(JsonObject jsObj) throws MatrixException {
        List<String> physIds= new ArrayList<String>();

        JsonArray data = jsObj.getJsonArray("data");
        for (int i = 0; i < data.size(); i++) {
            JsonObject reqRow = data.getJsonObject(i);
            addPhysIds(reqRow,physIds);
        }
        return physIds;
    }        
    /**
     * Same ordering and duplicate rules as addPhysIds, applied to the instance ids.
     */
    private void addRelPhysIds(JsonObject reqRow, List<String> relPhysIds) throws MatrixException {

        String sSrcInstId = reqRow.containsKey("inst_physicalid_src")?reqRow.getString("inst_physicalid_src"):"";
        String sTrgtInstId = reqRow.containsKey("inst_physicalid_trgt")?reqRow.getString("inst_physicalid_trgt"):"";
        
        if (!sTrgtInstId.isEmpty()&&!relPhysIds.contains(sTrgtInstId)) {
        	relPhysIds.add(sTrgtInstId);
        }
        if (!sSrcInstId.isEmpty()&&!relPhysIds.contains(sSrcInstId)) {
        	relPhysIds.add(sSrcInstId);
        }        

    }
    private List<String> getRelPhysIds(JsonObject jsObj) throws MatrixException {
        List<String> relPhysIds= new ArrayList<String>();

        JsonArray data = jsObj.getJsonArray("data");
        for (int i = 0; i < data.size(); i++) {
            JsonObject reqRow = data.getJsonObject(i);
            addRelPhysIds(reqRow,relPhysIds);
        }
        return relPhysIds;
    }
    
    /**
     * Defaults to false when the key is absent.
     */
    private boolean getUseSourceTitle(JsonObject jsObj) throws MatrixException{
        return jsObj.containsKey("useSourceTitle")?jsObj.getBoolean("useSourceTitle"):false;
    }
    
    
	/**
	 * Lazily fetches the service from the factory on first use and then returns the cached
	 * instance.
	 */
	private IVersioningServices getVersioningServices() throws ENOVersioningException
	{
		if(versioningServices==null){
			versioningServices = VersioningFactory.getVersioningServices();
		}
		return versioningServices;
	}
}
