/*
 * Implements a POST endpoint that takes a list of root objects, expands everything reachable from
 * them and answers with counts per type, per root and per kind of structural object. The request
 * is parsed in analyzeStructure, which passes the roots to expandIRPCRootwithCloudView. That
 * method batches the roots, calls expandWithCloudView for each batch and may make a follow-up
 * navigation and a second expansion. All of these calls fill hashtables owned by analyzeStructure:
 * per-type counters, per-root SummaryResult entries under each root id and under "global", and a
 * JSON array of the objects seen. analyzeStructure then adds type metadata (kind, icon, label,
 * parent, package) and builds the response.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.attributesmngt.ENOAttributesResourcesServices;
import com.lanvebex.cv.query.expand.CVExpand;
import com.lanvebex.cv.query.navigation.CVNavigate;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.lifecycle.utils.Pair;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.jsystem.nls.MsgCatalog;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Every route below is mounted under this prefix, so the single operation is reached at
 * /dataanalyze/structure.
 */
@Path("/dataanalyze")
public class DataAnalyzerResource extends RestService {

	/**
	 * Used for entry, exit and caught-exception tracing in analyzeDataOnStructure; the other
	 * methods print to standard output instead.
	 */
	private final XLogger _logger = XLoggerFactory.getXLogger(getClass().getName());

	/**
	 * Response-shaping switches. Both start as true and are only turned off by the request's
	 * "options" array: with_dump controls whether the per-object "structure" array is returned,
	 * and with_types_info controls whether the type metadata pass runs and whether "typesinfo" is
	 * emitted.
	 */
	private class DAROptions {
		boolean with_dump;
		boolean with_types_info;

		DAROptions() {
			with_dump = true;
			with_types_info = true;
		}
	}

	/**
	 * Collects failure state and timings across the whole analysis. Once computationFailed is set,
	 * the batching loop in expandIRPCRootwithCloudView stops and analyzeStructure returns only the
	 * error messages. errorMessages and errorCodes are appended in pairs, but only the messages
	 * reach the response.
	 */
	private class ReportResult {
		boolean computationFailed;
		StringList errorMessages;
		StringList errorCodes;
		long global_elapse_time;
		long expand1_elapse_time;
		long srs_elapse_time;
		long expand2_elapse_time;

		ReportResult() {
			this.computationFailed = false;
			this.errorMessages = new StringList();
			this.errorCodes = new StringList();
			this.global_elapse_time = 0;
			this.expand1_elapse_time = 0;
			this.srs_elapse_time = 0;
			this.expand2_elapse_time = 0;
		}
	}
	
	/**
	 * Kinds of structural object tracked per type. expandWithCloudView caches one kind per type or
	 * relation name in h_irpckind, and countIRPCKind maps each kind to its counter in
	 * SummaryResult.
	 */
	private enum IRPCkind
	{
		PLMInstance,
	    PLMRepInstance,
	    PLMReference,
	    PLMRepReference,
	    PLMPort,
	    PLMConnection
	}

	/**
	 * Counters for one scope. The "global" entry counts every distinct object once; each root id
	 * entry counts what is reachable from that root, so the same object can be counted under
	 * several roots.
	 */
	private class SummaryResult {
		int nbDataManaged;
		int nbEntity;
		int nbRelation;
		int nbPLMInstance;
		int nbPLMRepInstance;
		int nbPLMReference;
		int nbPLMRepReference;
		int nbPLMPort;
		int nbPLMConnection;

		// local helper, not part of final result
		HashSet<String> h_alreadySeenPhysicalID;
		/**
		 * Largest number of object levels seen on any path attributed to this root. It is computed
		 * as constructedDepth(index, offset)+1 and only raised, never lowered.
		 */
		int structure_max_depth;

		SummaryResult() {
			this.nbDataManaged = 0;
			this.nbEntity = 0;
			this.nbRelation = 0;
			this.nbPLMInstance = 0;
			this.nbPLMRepInstance = 0;
			this.nbPLMReference = 0;
			this.nbPLMRepReference = 0;
			this.nbPLMPort = 0;
			this.nbPLMConnection = 0;
			structure_max_depth = 0;
			h_alreadySeenPhysicalID = new HashSet<String>();
		}

		/**
		 * Adds only the counters of sr into this summary. structure_max_depth and the seen-id set
		 * of this summary are left unchanged, so merged objects are not deduplicated against ones
		 * already counted here.
		 */
		void append(SummaryResult sr) {
			this.nbDataManaged += sr.nbDataManaged;
			this.nbEntity += sr.nbEntity;
			this.nbRelation += sr.nbRelation;
			this.nbPLMReference += sr.nbPLMReference;
			this.nbPLMRepReference += sr.nbPLMRepReference;
			this.nbPLMInstance += sr.nbPLMInstance;
			this.nbPLMRepInstance += sr.nbPLMRepInstance;
			this.nbPLMConnection += sr.nbPLMConnection;
			this.nbPLMPort += sr.nbPLMPort;
		}
	}

	/**
	 * Computes relations between the data reachable from the given roots
	 */
	@POST
	@Path("/structure")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response analyzeDataOnStructure(@Context HttpServletRequest request, @Context HttpServletResponse response,
			String content) {
		
		// The body is the raw JSON request text; it is logged as-is before any parsing.
		_logger.entry(content);
		JsonObject jsonOutput = Json.createObjectBuilder().build();
		 
		// Closing the context when the try block ends releases it on both the success and the
		// exception path.
		try (matrix.db.Context context = getAuthenticatedContext(request, true)) {
			context.setApplication("VPLM");
			LifecycleServices.setContextLocaleFromRequest(context, request);
			
			if (!context.isConnected()) {
				context.connect(); 
			}
			// The work runs inside a transaction that is aborted below rather than committed, so
			// nothing done during the analysis is persisted.
			context.start(true);
			
			JsonReader exportReqJsonReader = Json.createReader(new StringReader(content));
			JsonObject analyzeReqJsonObj = exportReqJsonReader.readObject();
			// Any JSON parse error or failure inside the analysis escapes to the catch below and
			// is turned into an error Response by LifecycleServices.
			jsonOutput = analyzeStructure(context, analyzeReqJsonObj);
			
			if (context.isTransactionActive()) {
				context.abort();
			}
		} catch (Exception e) {
			// log the whole stack trace
			System.out.println("DataAnalyzeResource Exception " + e.toString());
			_logger.catching(e);
			return LifecycleServices.getResponseFromException(e);
		}

		_logger.exit(jsonOutput);
		// On success the body is always serialized as plain application/json, even when the client
		// sent the ds-json media type.
		return Response.ok(jsonOutput.toString(), MediaType.APPLICATION_JSON_TYPE).build();
	}
	
	
	/**
	 * Turns an array of {"name":..., "value":...} objects into a lookup table. If a name repeats,
	 * its last value wins. An entry without a string name or value makes getString throw, which
	 * aborts the whole expansion result handling. The context parameter is not used here.
	 */
	private Hashtable<String,String> _fromJSONArrayToHashtable(matrix.db.Context context, JsonArray jsonArray) throws MatrixException
	{
		Hashtable<String,String> h_outputs = new Hashtable<String,String>();
		for (int i=0; i< jsonArray.size(); i++)
		{
			JsonObject jsonObj = jsonArray.getJsonObject(i);
			String txtName = jsonObj.getString("name");
			String txtValue = jsonObj.getString("value");
			h_outputs.put(txtName, txtValue);			
		}
		
		return h_outputs;
	}
	
	/**
	 * Decides whether an interface is a "primary type" by reading its properties. It runs two
	 * print commands, one listing property names and one listing property values. Both outputs are
	 * split on commas and matched by position. For example, names "Discipline,Color" with values
	 * "TRUE,red" give index 0, value TRUE, so the interface is primary. Results are cached per
	 * name in h_alreadyChecked, including false for command failures or a missing Discipline
	 * property, so each interface is queried at most once per request.
	 */
	private boolean isIterfacePrimaryType(matrix.db.Context context, String typename, Hashtable<String,Boolean> h_alreadyChecked)
	{
		if (h_alreadyChecked.containsKey(typename))
			return h_alreadyChecked.get(typename);
		
		try {
			String sOut_names = MqlUtil.mqlCommand(context, "print interface $1 select $2 dump",new String[] {typename,"property.name"});
			String sOut_values = MqlUtil.mqlCommand(context, "print interface $1 select $2 dump",new String[] {typename,"property.value"});
			
			String[] a_sNames = sOut_names.split(",");
			String[] a_sValues = sOut_values.split(",");
			
			int disciplineindex=-1;
			for(int iLoopName=0; iLoopName < a_sNames.length; iLoopName++)
			{
				String sName = a_sNames[iLoopName];
				if (sName.equals("Discipline")) { disciplineindex = iLoopName; }
			}
			// The bounds check guards against the value list being shorter than the name list, for
			// example when a value itself contains a comma and the two splits no longer line up.
			if (disciplineindex>=0 && disciplineindex <a_sValues.length)
			{
				String sValue = a_sValues[disciplineindex];
				Boolean bIsPrimary = false;
				if (sValue.equals("TRUE")) { bIsPrimary = true; }
				
				h_alreadyChecked.put(typename, bIsPrimary);
				return bIsPrimary;
			}
		}catch (FrameworkException e) {
			System.out.println("DataAnalyzeResource FrameworkException " + e.toString());
			e.printStackTrace();
		}
		
		Boolean bIsPrimary = false;
		h_alreadyChecked.put(typename, bIsPrimary);
		return bIsPrimary;
	}
	
	/**
	 * Runs one expansion of the given roots and folds its result into the shared tables. Even path
	 * positions are treated as objects and odd positions as relations. The method counts each
	 * distinct object once in "global" and once per owning root, records per-type and
	 * per-primary-type counts, and appends each new non-VPLMrel_ object to array_s. It also
	 * remembers document-like connections found at path ends so the caller can follow them later.
	 * On any failure of the expansion it sets computationFailed in result_s and returns without
	 * touching the counters.
	 */
	private void expandWithCloudView(matrix.db.Context context, StringList physicalids, String config_filtre, DAROptions options, boolean multiroot, Hashtable<String,Hashtable<String,Integer>> h_typewithinterfacescount, Hashtable<String,Hashtable<String,Integer>> h_relwithinterfacescount, Hashtable<String,IRPCkind> h_irpckind, Hashtable<String,Boolean> h_isdocumenttype, Hashtable<String,Boolean> h_alreadyChecked, Hashtable<String,SummaryResult> h_summaryresult, ReportResult result_s, JsonArrayBuilder array_s, Hashtable<String,Pair<String,Integer>> h_connection_parent_to_notexpand)throws Exception
	{
		JsonArrayBuilder rootphysicalidArray = Json.createArrayBuilder();
		for(int iLoop=0; iLoop<physicalids.size(); iLoop++)
		{
			rootphysicalidArray.add((String)physicalids.get(iLoop));
		}
		
		
		// which attributes do you desire for the return values:
		String[] a_BOattributes = {"id","physicalid","type","interface","bo.PLMEntity.V_discipline","name","revision",
		        "ds6w:label","policy","owner","project","organization","current",
		        "bo.PLMEntity.PLM_ExternalID","bo.PLMEntity.V_Name"};
		String[] a_RELattributes = {"id","physicalid","type","interface","from.physicalid","to.physicalid",
		        "owner","project","organization","ro.PLMInstance.PLM_ExternalID","ro.PLMInstance.V_Name"};
		
		// The select lists are copied into JSON arrays because the expansion request expects them
		// as arrays of strings under select_bo and select_rel.
		JsonArrayBuilder selectBO_Array = Json.createArrayBuilder();
		JsonArrayBuilder selectREL_Array = Json.createArrayBuilder();
		for(int iLoop=0; iLoop<a_BOattributes.length; iLoop++)
		{
			selectBO_Array.add(a_BOattributes[iLoop]);
		}
		for(int iLoop=0; iLoop<a_RELattributes.length; iLoop++)
		{
			selectREL_Array.add(a_RELattributes[iLoop]);
		}
		
		JsonObjectBuilder builder = Json.createObjectBuilder();
		builder.add("multi_root_physicalid", rootphysicalidArray);
		builder.add("select_bo", selectBO_Array);
		builder.add("select_rel", selectREL_Array);
		
		// An empty filter is left out of the request entirely rather than sent as an empty string.
		if (config_filtre.length()>0)
		{
			builder.add("config_filter", config_filtre);
		}
		
	    // The iteration count is sent as the string "-1". The label combines the user and the
	    // server time so each request can be told apart.
	    builder.add("expand_iter", "-1");
	    builder.add("label", "DataAnalyzerRes_Expand-"+context.getUser()+"-"+context.getServerTime());
		
		JsonObject cjo = builder.build();
		String workingJson = cjo.toString();
		String out_results = null;
		// The request is passed as a UTF-8 byte stream and the answer comes back as JSON text.
		try {
			long t0_expand = System.currentTimeMillis();
			out_results = new CVExpand(context).runString(new java.io.ByteArrayInputStream(workingJson.getBytes(StandardCharsets.UTF_8)));
			long t1_expand = System.currentTimeMillis();
			// The first-pass batches and the follow-up expansion time separate fields. Each call
			// overwrites its field, so with several batches expand1_elapse_time holds only the
			// duration of the most recent batch.
			if (multiroot)
			{
				result_s.expand1_elapse_time = t1_expand-t0_expand;
			}else
			{
				result_s.expand2_elapse_time = t1_expand-t0_expand;
			}
		}catch(Exception e)
		{
			System.out.println("<<<******* DataAnalyzeResource expandWithCloudView failed\n" + e + "\n<<<*******");
			result_s.computationFailed = true;
			result_s.errorMessages.add(NLSHelper.getNLSStringS("dataAnalyzeResource.query_to_index_failed", context));
			result_s.errorCodes.add("query_to_index_failed");
			return;
		}

		// A malformed answer is only logged here; jsonO_out stays null, and the check below then
		// reports it as a query failure.
		JsonObject jsonO_out = null;
		try {
			if(out_results!=null)
			{
				JsonReader attributesReqJsonReader = Json.createReader(new StringReader(out_results));
				jsonO_out = attributesReqJsonReader.readObject();
			}
		}catch(Exception e)
		{
			System.out.println("DataAnalyzeResource Exception " + e.toString());
			System.out.println(">>>******* DataAnalyzeResource expandWithCloudView returned invalid json data: "+out_results);
			e.printStackTrace();
		}
		
		// Failures always add the generic localized message with code query_to_index_failed. Then
		// the top-level error's code and message and each nested "errors" entry are added, but
		// only when both errorCode and errorGenericMessage are present.
		if(jsonO_out==null || jsonO_out.containsKey("error"))
		{
			System.out.println("<<<******* DataAnalyzeResource expandWithCloudView failed\n" + out_results + "\n<<<*******");
			result_s.computationFailed = true;
			result_s.errorMessages.add(NLSHelper.getNLSStringS("dataAnalyzeResource.query_to_index_failed", context));
			result_s.errorCodes.add("query_to_index_failed");
			if(jsonO_out!=null && jsonO_out.containsKey("error"))
			{
				JsonObject internalErrO = jsonO_out.getJsonObject("error");
	            if(internalErrO.containsKey("errorCode") && internalErrO.containsKey("errorGenericMessage"))
	            {
	            	result_s.errorMessages.add(internalErrO.getString("errorGenericMessage"));
					result_s.errorCodes.add(internalErrO.getString("errorCode"));
	            }
	            if(internalErrO.containsKey("errors"))
				{
	            	JsonArray ja_error = internalErrO.getJsonArray("errors");
					for(int iLoop=0; iLoop<ja_error.size(); iLoop++)
					{
						JsonObject josb_error = ja_error.getJsonObject(iLoop);
			            if(josb_error.containsKey("errorCode") && josb_error.containsKey("errorGenericMessage"))
			            {
			            	result_s.errorMessages.add(josb_error.getString("errorGenericMessage"));
							result_s.errorCodes.add(josb_error.getString("errorCode"));
			            }
					}
				}
	            
			}
			return;
		}

		// The results array mixes two kinds of element. Those with "attributes" describe one
		// object or relation, and those with "path" list the numeric ids of a chain starting at a
		// root.
		if(jsonO_out!=null && jsonO_out.containsKey("results"))
		{
			// construction des informations et paths pour gerer les distinct sur les multiroot
			JsonArray array = jsonO_out.getJsonArray("results");
			// Maps each result's "did" attribute to a compact JSON description. Path elements are
			// later looked up by the string form of their numbers, so a path entry with no
			// matching description is skipped.
			Hashtable<String,JsonObject> h_objectsbydid = new Hashtable<String,JsonObject>();
			ArrayList<JsonArray> paths = new ArrayList<JsonArray>();
			for(int iLoop=0; iLoop<array.size(); iLoop++)
			{
				JsonObject objelem = array.getJsonObject(iLoop);
				if (objelem.containsKey("attributes"))
				{
					JsonArray jsonO_Attr = objelem.getJsonArray("attributes");
					Hashtable<String,String> h_attributes = _fromJSONArrayToHashtable(context, jsonO_Attr);
					
					String sType = (String)h_attributes.get("type");
					// get the primary type thanks to the discpline attribute in case it is a type with interfaces:
					String sPrimaryType = null;
					String sListInterfaces = (String)h_attributes.get("interface");
					// The first interface in the comma-separated list that isIterfacePrimaryType
					// accepts becomes the primary type. Objects with no primary interface keep
					// only their base type.
					if (sListInterfaces!=null && sListInterfaces.length()>0)
					{
						String[] a_interfaces = sListInterfaces.split(",");
						for(int iIL=0; iIL<a_interfaces.length; iIL++)
						{
							boolean bIsPrimary = isIterfacePrimaryType(context, a_interfaces[iIL], h_alreadyChecked);
							if (bIsPrimary)
							{
								sPrimaryType = a_interfaces[iIL];
								break;
							}
						}
					}
					
					// The output object uses renamed keys. If both the bo and ro variants of
					// PLM_ExternalID or V_Name are present, the later add replaces the earlier
					// one, so the ro value wins.
					JsonObjectBuilder sObjBuilder = Json.createObjectBuilder();
					sObjBuilder.add("id", (String)h_attributes.get("id"));
					sObjBuilder.add("type", sType);
					if (sPrimaryType!=null) { sObjBuilder.add("primarytype", sPrimaryType); }
					if (h_attributes.containsKey("name")) { sObjBuilder.add("name", (String)h_attributes.get("name")); }
					if (h_attributes.containsKey("physicalid")) { sObjBuilder.add("physicalid", (String)h_attributes.get("physicalid")); }
					if (h_attributes.containsKey("interface")) { sObjBuilder.add("interface", (String)h_attributes.get("interface")); }
					if (h_attributes.containsKey("revision")) { sObjBuilder.add("revision", (String)h_attributes.get("revision")); }
					if (h_attributes.containsKey("policy")) { sObjBuilder.add("policy", (String)h_attributes.get("policy")); }
					if (h_attributes.containsKey("owner")) { sObjBuilder.add("owner", (String)h_attributes.get("owner")); }
					if (h_attributes.containsKey("project")) { sObjBuilder.add("project", (String)h_attributes.get("project")); }
					if (h_attributes.containsKey("organization")) { sObjBuilder.add("organization", (String)h_attributes.get("organization")); }
					if (h_attributes.containsKey("current")) { sObjBuilder.add("current", (String)h_attributes.get("current")); }
					if (h_attributes.containsKey("bo.PLMEntity.PLM_ExternalID")) { sObjBuilder.add("PLM_ExternalID", (String)h_attributes.get("bo.PLMEntity.PLM_ExternalID")); }
					if (h_attributes.containsKey("ro.PLMInstance.PLM_ExternalID")) { sObjBuilder.add("PLM_ExternalID", (String)h_attributes.get("ro.PLMInstance.PLM_ExternalID")); }
					if (h_attributes.containsKey("bo.PLMEntity.V_Name")) { sObjBuilder.add("V_Name", (String)h_attributes.get("bo.PLMEntity.V_Name")); }
					if (h_attributes.containsKey("ro.PLMInstance.V_Name")) { sObjBuilder.add("V_Name", (String)h_attributes.get("ro.PLMInstance.V_Name")); }
					if (h_attributes.containsKey("bo.PLMEntity.V_discipline")) { sObjBuilder.add("V_discipline", (String)h_attributes.get("bo.PLMEntity.V_discipline")); }
					// For relations, the from and to ends are exported under the names V_Owner and
					// V_InstanceOf.
					if (h_attributes.containsKey("from.physicalid")) { sObjBuilder.add("V_Owner", (String)h_attributes.get("from.physicalid")); } // rel
					if (h_attributes.containsKey("to.physicalid")) { sObjBuilder.add("V_InstanceOf", (String)h_attributes.get("to.physicalid")); } // rel
					JsonObject objinfo = sObjBuilder.build();
					h_objectsbydid.put((String)h_attributes.get("did"), objinfo);
				}else if(objelem.containsKey("path"))
				{
					JsonArray path = objelem.getJsonArray("path");
					paths.add(path);
				}
			}
			
			// preprocess onto multiroot to isolated branch by root to be able to compute properly deals with distinct
			Hashtable<String,HashSet<Pair<String,Integer>>> h_root_branch = new Hashtable<String,HashSet<Pair<String,Integer>>>();
			// Every root starts with an empty set of (outer root, index) pairs. A root stays empty
			// unless it is found deeper inside another root's path.
			for(Iterator<String> it = physicalids.iterator(); it.hasNext(); ) 
			{
				String sPhysicalId = (String)it.next();
				h_root_branch.put(sPhysicalId, new HashSet<Pair<String,Integer>>());
			}
			
			ListIterator<JsonArray> li_paths = paths.listIterator();
			
			// First pass over the paths: it records, for each root, every path in which that root
			// reappears at an object position after the start. This lets a root nested in another
			// root's structure be attributed to the outer root.
			while (li_paths.hasNext()) { // for each paths
				JsonArray pathelem = li_paths.next();
				
				String sRootDID = null;
				if (pathelem.size()>0)
				{
					String sRootID = pathelem.getJsonNumber(0).toString();
					JsonObject rootobj = h_objectsbydid.get(sRootID);
					if (rootobj!=null && rootobj.containsKey("physicalid"))
					{
						sRootDID = rootobj.getString("physicalid");
					}
				}
				
				// parse each item of the path to analyze the data
				for (int index = 0; index < pathelem.size(); ++index) 
				{
					boolean iseven = true;
					int iModulo = index%2;
					if (iModulo!=0) { iseven = false; }
					
					// extract item information
					String sDID = pathelem.getJsonNumber(index).toString();
					JsonObject sobjinfo = h_objectsbydid.get(sDID);
					if (sobjinfo==null) { 
						continue; 
					}
					String sPhysicalID = sobjinfo.getString("physicalid");
					// update each structure path concerned by the remove multi root
					if (index>0 && iseven)
					{
						// Only ids that are themselves roots are tracked. The pair stores the
						// path's root and the position, so later depths inside the nested root can
						// be shifted by this offset.
						if(h_root_branch.containsKey(sPhysicalID))
						{
							HashSet<Pair<String,Integer>> s_pairs = (HashSet<Pair<String,Integer>>)h_root_branch.get(sPhysicalID);
							s_pairs.add(new Pair<>(sRootDID, index));	
						}
					}
				}
			}
			
			// escape each link to structure path if it goes through itself to avoid infinite loop with distinct per path
			for ( Entry<String, HashSet<Pair<String,Integer>>> entry : h_root_branch.entrySet()) 
			{
				// Keeps only pairs whose outer root is not nested anywhere itself, so attribution
				// never points to a root that in turn points onward. Entries are replaced under
				// existing keys, which does not change the key set being iterated.
				String sDID = (String)entry.getKey();
				HashSet<Pair<String,Integer>> s_pairs = (HashSet<Pair<String,Integer>>)entry.getValue();
				
				if (s_pairs.isEmpty()) { continue; }
				
				HashSet<Pair<String,Integer>> s_cleanedpairs = new HashSet<Pair<String,Integer>>();
				for(Iterator<Pair<String,Integer>> it = s_pairs.iterator(); it.hasNext(); ) 
				{
					Pair<String,Integer> spair = (Pair<String,Integer>)it.next();
					// A pair whose outer root is unknown, for example a null root id from a path
					// whose first element had no description, is dropped.
					if (!h_root_branch.containsKey(spair.first)) { continue; }
					
					HashSet<Pair<String,Integer>> _stmp = (HashSet<Pair<String,Integer>>)h_root_branch.get(spair.first);
					if (!_stmp.isEmpty()) { continue; }
					
					s_cleanedpairs.add(spair);
				}
				
				h_root_branch.put(sDID, s_cleanedpairs);
			}
			
			// deal with orphelin to grab real data beyond the connection (but only for the rooted dataitem, and not all singleton data of the graph)
			for ( Entry<String, HashSet<Pair<String,Integer>>> entry : h_root_branch.entrySet()) {
				// Roots still without any attribution own their own branch. They get (self, 0), so
				// their paths count under their own id with no depth offset.
				String sDID = (String)entry.getKey();
				HashSet<Pair<String,Integer>> s_pairs = (HashSet<Pair<String,Integer>>)entry.getValue();
				
				if (!s_pairs.isEmpty()) { continue; }
				// Because a pair is added here, every root key ends up with a non-empty set. The
				// lookup per path root in the second pass below then always finds an iterator.
				HashSet<Pair<String,Integer>> s_newpairs = new HashSet<Pair<String,Integer>>();
				s_newpairs.add(new Pair<>(sDID,0));
				h_root_branch.put(sDID, s_newpairs);
			}
			
			// pre-parse to compute elements in the graph but not on all built paths
			SummaryResult sr_global = h_summaryresult.get("global");
			// Second pass: counts objects and relations. An object reached by several paths is
			// added to "global" and the dump only once, via the seen set, but is attributed to
			// each owning root separately.
			li_paths = paths.listIterator();
			while (li_paths.hasNext()) { // for each paths
				JsonArray pathelem = li_paths.next();
				
				// Reset for each path. It turns true after a VPLMrel_ relation is crossed and then
				// stops depth updates for the rest of that path.
				boolean bhasvplmrel = false;
				
				String sRootDID = null;
				if (pathelem.size()>0)
				{
					String sRootID = pathelem.getJsonNumber(0).toString();
					JsonObject rootobj = h_objectsbydid.get(sRootID);
					if (rootobj!=null && rootobj.containsKey("physicalid"))
					{
						sRootDID = rootobj.getString("physicalid");
					}
				}
				
				// parse each item of the path to analyze the data
				for (int index = 0; index < pathelem.size(); ++index) 
				{
					boolean iseven = true;
					int iModulo = index%2;
					if (iModulo!=0) { iseven = false; }
					
					// extract item information
					String sDID = pathelem.getJsonNumber(index).toString();
					JsonObject sobjinfo = h_objectsbydid.get(sDID);
					if (sobjinfo==null) { 
						continue; 
					}
					
					String sType = sobjinfo.getString("type");
					String sPrimaryType = sType;
					if (sobjinfo.containsKey("primarytype")) { sPrimaryType = sobjinfo.getString("primarytype"); }
					
					String sPhysicalID = sobjinfo.getString("physicalid");
					// bAlreadySeen is taken before this element is counted. It decides the global
					// counting, while the per-root counting below uses each root's own seen set.
					Boolean bAlreadySeen = sr_global.h_alreadySeenPhysicalID.contains(sPhysicalID);
					
					if (iseven)
					{
						if (!bAlreadySeen)
						{
							// The kind of each object type is resolved only once. The key is added
							// before the queries, so a query failure is not retried and leaves the
							// type with no kind.
							if (!h_typewithinterfacescount.containsKey(sType))
							{
								Hashtable<String,Integer> h_typesandcount = new Hashtable<String,Integer>();
								h_typewithinterfacescount.put(sType, h_typesandcount);
								
								try {
									// CHECK if this type is an IRPC data kind
									String ssFinalCMD = "print type $1 select $2 dump";
									// Each check asks whether sType is a derivative of a base
									// type. Later checks overwrite earlier ones, so if several
									// match, the last matching base (PLMRepReference) decides the
									// kind.
									String sOut_irpcentity = MqlUtil.mqlCommand(context, ssFinalCMD,new String[] {"PLMConnection","derivative["+sType+"]"});
									if ("TRUE".equalsIgnoreCase(sOut_irpcentity)) { h_irpckind.put(sType, IRPCkind.PLMConnection); }
									sOut_irpcentity = MqlUtil.mqlCommand(context, ssFinalCMD,new String[] {"PLMPort","derivative["+sType+"]"});
									if ("TRUE".equalsIgnoreCase(sOut_irpcentity)) { h_irpckind.put(sType, IRPCkind.PLMPort); }
									sOut_irpcentity = MqlUtil.mqlCommand(context, ssFinalCMD,new String[] {"PLMReference","derivative["+sType+"]"});
									if ("TRUE".equalsIgnoreCase(sOut_irpcentity)) { h_irpckind.put(sType, IRPCkind.PLMReference); }
									sOut_irpcentity = MqlUtil.mqlCommand(context, ssFinalCMD,new String[] {"PLMCoreRepReference","derivative["+sType+"]"});
									if ("TRUE".equalsIgnoreCase(sOut_irpcentity)) { h_irpckind.put(sType, IRPCkind.PLMRepReference); }
								}catch(Exception e) {}
							}
							
							sr_global.nbEntity += 1;
							countIRPCKind(sr_global, h_irpckind.get(sType));
							sr_global.nbDataManaged += 1;
							array_s.add(sobjinfo);
							
							sr_global.h_alreadySeenPhysicalID.add(sPhysicalID);
							
							// Counts are kept per type and then per primary type. An object
							// without a primary interface counts under its own type name, for
							// example Part→{Part:3}.
							Hashtable<String,Integer> h_typesandcount = h_typewithinterfacescount.get(sType);
							if (!h_typesandcount.containsKey(sPrimaryType))
							{
								h_typesandcount.put(sPrimaryType, 0);
							}
							int icount_t_p = (Integer)h_typesandcount.get(sPrimaryType);
							icount_t_p += 1;
							h_typesandcount.put(sPrimaryType, icount_t_p);
							
							// Only a connection that ends a path is considered here, since nothing
							// was expanded beyond it.
							if (index == (pathelem.size()-1))
							{
								IRPCkind irpc_k = h_irpckind.get(sType);
								if (irpc_k!=null && irpc_k == IRPCkind.PLMConnection)
								{
									// Whether a connection type is document-like is resolved once
									// per type and cached. Any derivative match, or an exact match
									// on one of the named base types, makes it true. A query
									// failure stores false.
									if (!h_isdocumenttype.containsKey(sType))
									{
										try {
											String sResBool = MqlUtil.mqlCommand(context, "print type $1 select $2 dump",new String[] {"CATMatConnection","derivative["+sType+"]"});
											if ("TRUE".equalsIgnoreCase(sResBool)) { h_isdocumenttype.put(sType, true); }
											sResBool = MqlUtil.mqlCommand(context, "print type $1 select $2 dump",new String[] {"PLMDMTDocument","derivative["+sType+"]"});
											if ("TRUE".equalsIgnoreCase(sResBool) || sType.equals("PLMDMTDocument")) { h_isdocumenttype.put(sType, true); }
											sResBool = MqlUtil.mqlCommand(context, "print type $1 select $2 dump",new String[] {"Document","derivative["+sType+"]"});
											if ("TRUE".equalsIgnoreCase(sResBool) || sType.equals("Document")) { h_isdocumenttype.put(sType, true); }
											sResBool = MqlUtil.mqlCommand(context, "print type $1 select $2 dump",new String[] {"Generic Document","derivative["+sType+"]"});
											if ("TRUE".equalsIgnoreCase(sResBool) || sType.equals("Generic Document")) { h_isdocumenttype.put(sType, true); }
											sResBool = MqlUtil.mqlCommand(context, "print type $1 select $2 dump",new String[] {"DIFAttachedPresentation","derivative["+sType+"]"});
											if ("TRUE".equalsIgnoreCase(sResBool)|| sType.equals("DIFAttachedPresentation")) { h_isdocumenttype.put(sType, true); }
											
											if (!h_isdocumenttype.containsKey(sType))
											{
												h_isdocumenttype.put(sType, false);
											}
										}catch(Exception e) { h_isdocumenttype.put(sType, false); }
									}
									
									if ((Boolean)h_isdocumenttype.get(sType))
									{
										// The stored depth is the object level of the connection;
										// for example, index 4 in the path gives level 2. The
										// caller later uses the path root stored here to decide
										// which root's summary receives what lies beyond the
										// connection.
										h_connection_parent_to_notexpand.put(sPhysicalID, new Pair<>(sRootDID, index/2));
									}
								}
							}
						}
						
						 // An object is attributed to every owner of this path's root. The summary
						 // for an owner is created on first use, so roots that own nothing never
						 // get an entry.
						 Iterator<Pair<String,Integer>> it_root_b = ((HashSet<Pair<String,Integer>>)h_root_branch.get(sRootDID)).iterator();
						 while(it_root_b.hasNext()) 
						 {
							Pair<String,Integer> ptmp = (Pair<String,Integer>)it_root_b.next();
							String sRoot_id = ptmp.first;
							int iOffset_idx = (Integer)ptmp.second;
							// build the sr since some paths can lead to this object only in reverse order with the own root to make this in the final result
							SummaryResult sr_tmp_root = null;
							if (h_summaryresult.containsKey(sRoot_id))
							{
								sr_tmp_root = (SummaryResult)h_summaryresult.get(sRoot_id);
							}else
							{
								sr_tmp_root = new SummaryResult();
								h_summaryresult.put(sRoot_id, sr_tmp_root);
							}
							// Each root has its own seen set, so an object shared by two
							// independent roots is counted once under each of them.
							if (!sr_tmp_root.h_alreadySeenPhysicalID.contains(sPhysicalID))
							{
								sr_tmp_root.nbEntity += 1;
								countIRPCKind(sr_tmp_root, h_irpckind.get(sType));
								sr_tmp_root.nbDataManaged += 1;
								sr_tmp_root.h_alreadySeenPhysicalID.add(sPhysicalID);
							}
							
							if (!bhasvplmrel)
							{
								// Depth example: with the pair (A,0), the object at index 4 gives
								// (4+0)/2+1 = 3 levels. If root B was found at index 2 under A,
								// index 4 in B's own path gives (4+2)/2+1 = 4 levels for A.
								if (sr_tmp_root.structure_max_depth<(constructedDepth(index, iOffset_idx)+1))
								{
									sr_tmp_root.structure_max_depth = constructedDepth(index, iOffset_idx)+1;
								}
							}
						}
						
					}else
					{
						// Relations whose type starts with VPLMrel_ are counted in the totals but
						// never added to the dump or to the per-type counts.
						boolean bISVplmRel = sType.startsWith("VPLMrel_");
						
						if (!bAlreadySeen)
						{
							// As for object types, the relation kind is resolved once per relation
							// type, and a later matching check overrides an earlier one.
							if (!h_relwithinterfacescount.containsKey(sType) && !bISVplmRel)
							{
								Hashtable<String,Integer> h_relsandcount = new Hashtable<String,Integer>();
								h_relwithinterfacescount.put(sType, h_relsandcount);
								
								try {
									// CHECK if this type is an IRPC data kind
									String ssFinalCMD = "print rel $1 select $2 dump";
									String sOut_irpcentity = MqlUtil.mqlCommand(context, ssFinalCMD,new String[] {"PLMInstance","derivative["+sType+"]"});
									if ("TRUE".equalsIgnoreCase(sOut_irpcentity)) { h_irpckind.put(sType, IRPCkind.PLMInstance); }
									sOut_irpcentity = MqlUtil.mqlCommand(context, ssFinalCMD,new String[] {"PLMCoreRepInstance","derivative["+sType+"]"});
									if ("TRUE".equalsIgnoreCase(sOut_irpcentity)) { h_irpckind.put(sType, IRPCkind.PLMRepInstance); }
								}catch(Exception e) {}
							}
							
							sr_global.nbRelation += 1;
							countIRPCKind(sr_global, h_irpckind.get(sType));
							sr_global.nbDataManaged += 1;
							sr_global.h_alreadySeenPhysicalID.add(sPhysicalID);
							
							if (!bISVplmRel)
							{
								array_s.add(sobjinfo);
								Hashtable<String,Integer> h_relsandcount = h_relwithinterfacescount.get(sType);
								if (!h_relsandcount.containsKey(sPrimaryType))
								{
									h_relsandcount.put(sPrimaryType, 0);
								}
								int icount_r_p = (Integer)h_relsandcount.get(sPrimaryType);
								icount_r_p += 1;
								h_relsandcount.put(sPrimaryType, icount_r_p);
							}
						}
						
						// Relations are attributed to owning roots the same way as objects, but
						// they never change structure_max_depth.
						Iterator<Pair<String,Integer>> it_root_b = ((HashSet<Pair<String,Integer>>)h_root_branch.get(sRootDID)).iterator();
						 while(it_root_b.hasNext()) 
						 {
							Pair<String,Integer> ptmp = (Pair<String,Integer>)it_root_b.next();
							String sRoot_id = ptmp.first;
							// build the sr since some paths can lead to this object only in reverse order with the own root to make this in the final result
							SummaryResult sr_tmp_root = null;
							if (h_summaryresult.containsKey(sRoot_id))
							{
								sr_tmp_root = (SummaryResult)h_summaryresult.get(sRoot_id);
							}else
							{
								sr_tmp_root = new SummaryResult();
								h_summaryresult.put(sRoot_id, sr_tmp_root);
							}
							if (!sr_tmp_root.h_alreadySeenPhysicalID.contains(sPhysicalID))
							{
								sr_tmp_root.nbRelation += 1;
								countIRPCKind(sr_tmp_root, h_irpckind.get(sType));
								sr_tmp_root.nbDataManaged += 1;
								sr_tmp_root.h_alreadySeenPhysicalID.add(sPhysicalID);
							}
						}
						
						// once a VPLMrel_ relation is crossed, the depth is no longer tracked on this path
						if (bISVplmRel)
						{
							bhasvplmrel = true;
						}
					}
				}
				 
			}
		}
	}
	
	/**
	 * Adds one to the counter matching the kind. An unknown kind (null) counts nothing, so such
	 * types appear only in nbEntity or nbRelation.
	 */
	private void countIRPCKind(SummaryResult sr, IRPCkind kind)
	{
		if (kind == null) { return; }
		switch (kind) {
			case PLMInstance: sr.nbPLMInstance += 1; break;
			case PLMRepInstance: sr.nbPLMRepInstance += 1; break;
			case PLMReference: sr.nbPLMReference += 1; break;
			case PLMRepReference: sr.nbPLMRepReference += 1; break;
			case PLMPort: sr.nbPLMPort += 1; break;
			case PLMConnection: sr.nbPLMConnection += 1; break;
			default: break;
		}
	}
	
	/**
	 * Paths alternate object and relation, so halving the combined position gives the object
	 * level. For example, index 6 with offset 2 gives 4. Integer division rounds odd sums down.
	 */
	private int constructedDepth(int index, int iOffset)
	{
		int idepth = (index + iOffset)/2;
		return idepth;
	}
	
	/**
	 * Asks a navigation service for the items reachable from each given connection and puts into
	 * table_outputs a list of output physical ids for each input id. Timing goes to
	 * srs_elapse_time. Failures are reported in result_s the same way as in expandWithCloudView
	 * and leave table_outputs unfilled.
	 */
	private void navigateSRsWithCloudView(matrix.db.Context context, StringList physicalids, ReportResult result_s, Hashtable<String,StringList> table_outputs)throws Exception // hashtable(object_sr): ensemble de data object
	{
		JsonArrayBuilder jainputidArray = Json.createArrayBuilder();
		for(int iLoop=0; iLoop<physicalids.size(); iLoop++)
		{
			jainputidArray.add((String)physicalids.get(iLoop));
		}
		
		// option to control each primivite which is executed, for filtering, navigation options, etc. 
		JsonObjectBuilder joboptions = Json.createObjectBuilder();
		// The primitive is given id 1. The LINKS pattern below refers to that same id, so the
		// outputs of the primitive come back under "LINKS".
		joboptions.add("id", 1);
		joboptions.add("mode", "path");
		
		// Add the option on this primitive
		JsonObjectBuilder joblastprimitive = Json.createObjectBuilder();
		joblastprimitive.add("navigate_to_sr", joboptions);
		
		JsonArrayBuilder japrimitives = Json.createArrayBuilder();
		japrimitives.add(joblastprimitive);
		
		JsonObjectBuilder jolinks = Json.createObjectBuilder();
		jolinks.add("id", 1);
		
		JsonArrayBuilder jalinks = Json.createArrayBuilder();
		jalinks.add(jolinks);
		
		JsonObjectBuilder jopatterns = Json.createObjectBuilder();
		jopatterns.add("LINKS", jalinks);
		
		JsonArrayBuilder japattributes = Json.createArrayBuilder();
		
		// Only matches are requested, without thumbnails. The empty attribute lists mean only ids
		// such as physicalid are read back from the answer.
		JsonArrayBuilder japflags = Json.createArrayBuilder();
		japflags.add("returnMatches");
		japflags.add("noReturnThumbnails");
		
		JsonArrayBuilder japfileattributes = Json.createArrayBuilder();

		JsonObjectBuilder builder = Json.createObjectBuilder();
		builder.add("input_physical_ids", jainputidArray);
		builder.add("attributes", japattributes);
		builder.add("fileAttributes", japfileattributes);
		builder.add("primitives", japrimitives);
		builder.add("patterns", jopatterns);
		builder.add("flags", japflags);
		// The request states version 3 of the query format. The label combines the user and the
		// server time in the same way as for the expansion.
		builder.add("version", 3);
		builder.add("label", "DataAnalyzerRes_Navigate-"+context.getUser()+"-"+context.getServerTime()); 
		
		JsonObject ninputjo = builder.build();
		String workingJson = ninputjo.toString();
		
		String out_results = null;
		try {
			long t0_nav = System.currentTimeMillis();
			out_results = new CVNavigate(context).run(new java.io.ByteArrayInputStream(workingJson.getBytes(StandardCharsets.UTF_8)));
			long t1_nav = System.currentTimeMillis();
			result_s.srs_elapse_time = t1_nav-t0_nav;
		}catch(Exception e)
		{
			System.out.println("<<<******* DataAnalyzeResource navigateSRsWithCloudView failed\n\n<<<*******");
			result_s.computationFailed = true;
			result_s.errorMessages.add(NLSHelper.getNLSStringS("dataAnalyzeResource.query_to_index_failed", context));
			result_s.errorCodes.add("query_to_index_failed");
			return;
		}

		JsonObject jsonO_out = null;
		try {
			if(out_results!=null)
			{
				JsonReader attributesReqJsonReader = Json.createReader(new StringReader(out_results));
				jsonO_out = attributesReqJsonReader.readObject();
			}
		}catch(Exception e)
		{
			System.out.println("DataAnalyzeResource Exception " + e.toString());
			System.out.println(">>>******* DataAnalyzeResource navigateSRsWithCloudView returned invalid json data: "+out_results);
			e.printStackTrace();
		}
		
		// Error handling follows expandWithCloudView: a generic localized message, followed by any
		// coded errors found in the answer.
		if(jsonO_out==null || jsonO_out.containsKey("error"))
		{
			System.out.println("<<<******* DataAnalyzeResource navigateSRsWithCloudView failed\n"+ out_results + "\n<<<*******");
			result_s.computationFailed = true;
			result_s.errorMessages.add(NLSHelper.getNLSStringS("dataAnalyzeResource.query_to_index_failed", context));
			result_s.errorCodes.add("query_to_index_failed");
			if(jsonO_out!=null && jsonO_out.containsKey("error"))
			{
				JsonObject internalErrO = jsonO_out.getJsonObject("error");
	            if(internalErrO.containsKey("errorCode") && internalErrO.containsKey("errorGenericMessage"))
	            {
	            	result_s.errorMessages.add(internalErrO.getString("errorGenericMessage"));
					result_s.errorCodes.add(internalErrO.getString("errorCode"));
	            }
	            if(internalErrO.containsKey("errors"))
				{
	            	JsonArray ja_error = internalErrO.getJsonArray("errors");
					for(int iLoop=0; iLoop<ja_error.size(); iLoop++)
					{
						JsonObject josb_error = ja_error.getJsonObject(iLoop);
			            if(josb_error.containsKey("errorCode") && josb_error.containsKey("errorGenericMessage"))
			            {
			            	result_s.errorMessages.add(josb_error.getString("errorGenericMessage"));
							result_s.errorCodes.add(josb_error.getString("errorCode"));
			            }
					}
				}
	            
			}
			return;
		}

		// The navigation answer uses the key "result" (singular), unlike the "results" key of the
		// expansion.
		if(jsonO_out!=null && jsonO_out.containsKey("result"))
		{
			JsonArray array = jsonO_out.getJsonArray("result");
			for(int iLoop=0; iLoop<array.size(); iLoop++)
			{
				JsonObject objelem = array.getJsonObject(iLoop);
				if(objelem!=null)
				{
					// Entries without an input physical id cannot be tied back to a connection and
					// are skipped.
					String sInputPhysicalId = "";
					if (objelem.containsKey("input_object"))
					{
						JsonObject jo_in_object = objelem.getJsonObject("input_object");
						if(jo_in_object!=null && jo_in_object.containsKey("physicalid"))
						{
							sInputPhysicalId = jo_in_object.getString("physicalid");
						}
					}
					
					if (sInputPhysicalId.equalsIgnoreCase("")) { 
						continue; 
					}
					
					// The physical ids of all LINKS groups are gathered in a single list. An input
					// with no outputs still gets an entry with an empty list.
					StringList ol_sr_nav = new StringList();
					if (objelem.containsKey("outputs"))
					{
						JsonObject jo_outputs = objelem.getJsonObject("outputs");
						if(jo_outputs!=null && jo_outputs.containsKey("LINKS"))
						{
							JsonArray array_tmp = jo_outputs.getJsonArray("LINKS");
							for(int jLoop=0; jLoop<array_tmp.size(); jLoop++)
							{
								JsonObject jo_elem = array_tmp.getJsonObject(jLoop);
								if (jo_elem!=null && jo_elem.containsKey("elements"))
								{
									JsonArray array_output = jo_elem.getJsonArray("elements");
									for(int kLoop=0; kLoop<array_output.size(); kLoop++)
									{
										JsonObject jo_sr = array_output.getJsonObject(kLoop);
										if (jo_sr!=null && jo_sr.containsKey("physicalid"))
										{
											ol_sr_nav.add(jo_sr.getString("physicalid"));
										}
									}
								}
							}
						}
					}
					
					table_outputs.put(sInputPhysicalId, ol_sr_nav);
				}
			}
		}
	}
	
	/**
	 * Drives the full analysis of the roots. The roots are expanded in batches that share a
	 * configuration filter. Then the document-like connections found at path ends are navigated,
	 * and what they lead to is expanded once more. The counts of that second expansion are
	 * attributed back to the root that owned each connection. The tables created here are shared
	 * by every expandWithCloudView call in this request, so type lookups are cached across
	 * batches.
	 */
	private void expandIRPCRootwithCloudView(matrix.db.Context context, List<Pair<String,String>> ls_roots, DAROptions options, Hashtable<String,Hashtable<String,Integer>> h_typewithinterfacescount, Hashtable<String,Hashtable<String,Integer>> h_relwithinterfacescount, Hashtable<String,SummaryResult> h_summaryresult, ReportResult result_s, JsonArrayBuilder array_s)throws Exception
	{
		Hashtable<String,Pair<String,Integer>> h_connection_parent_to_notexpand = new Hashtable<String,Pair<String,Integer>>();
		// The global summary is registered under the reserved key "global". analyzeStructure takes
		// it out again and treats every other key as a root id.
		SummaryResult sr_global = new SummaryResult();
		h_summaryresult.put("global", sr_global);
		Hashtable<String,IRPCkind> h_irpckind = new Hashtable<String,IRPCkind>();
		Hashtable<String,Boolean> h_isdocumenttype = new Hashtable<String,Boolean>();
		Hashtable<String,Boolean> h_alreadyChecked = new Hashtable<String,Boolean>();
		
		ListIterator it= ls_roots.listIterator();
		// Batching stops as soon as any call has set computationFailed, so later batches are not
		// sent after an error.
		while (it.hasNext() && !result_s.computationFailed) {
			
			// Extract root ids into a structure
			StringList physicalids = new StringList();
			// Roots with no filter (null, an empty string or the text "null") are grouped
			// together. A root with a filter is always expanded alone with that filter. For
			// example, [A, B, C with f1, D] gives the batches [A,B], [C under f1] and [D].
			String config_filter = "";
			while (it.hasNext()) {
				Pair<String,String> elem = (Pair<String,String>)it.next();
				if (elem.second!=null && !elem.second.equalsIgnoreCase("null") && elem.second.length()>0)
				{
					// The filtered root is put back with previous() so that it starts the next
					// batch instead of joining the unfiltered ones already gathered.
					if (physicalids.size()>0) { it.previous(); break; }
					config_filter = elem.second;
				}
				physicalids.add(elem.first);
				if(config_filter.length()>0)
					break;
			}
			
			// The true flag marks this as the first expansion: its timing goes to
			// expand1_elapse_time, and summaries go straight into the caller's h_summaryresult.
			expandWithCloudView(context, physicalids, config_filter, options, true, h_typewithinterfacescount, h_relwithinterfacescount, h_irpckind, h_isdocumenttype, h_alreadyChecked, h_summaryresult,result_s,array_s,h_connection_parent_to_notexpand);
		}
		
		// The follow-up runs only if some path ended at a document-like connection. It also runs
		// after a failed batch, since that check is not repeated here.
		if (h_connection_parent_to_notexpand.size()>0) {
			StringList ls_parents_connections = new StringList();
			Enumeration enumKey = h_connection_parent_to_notexpand.keys();
			while(enumKey.hasMoreElements()) {
			    String elemkey = (String)enumKey.nextElement();
			    ls_parents_connections.add(elemkey);
			}
			
			Hashtable<String,StringList> h_navigateouputs = new Hashtable<String,StringList>();
			navigateSRsWithCloudView(context, ls_parents_connections,result_s,h_navigateouputs);
			
			// only keep 1level OUTPUT of navigation to complete the SR
			HashSet<String> all_G_srs = new HashSet<String>();
			// Outputs already counted globally are left out, so the second expansion only starts
			// from items not yet seen. all_G_srs also removes duplicates between connections.
			for ( Entry<String, StringList> entry : h_navigateouputs.entrySet()) {
				StringList ls_srs = (StringList)entry.getValue();
				for(int iLoop=0; iLoop<ls_srs.size(); iLoop++)
				{
					String ssId = (String)ls_srs.get(iLoop);
					if (!all_G_srs.contains(ssId) && !sr_global.h_alreadySeenPhysicalID.contains(ssId)) {
						all_G_srs.add(ssId);
					}
				}
			}
			
			// Prepare now the final list of owned objects
			StringList physicalids = new StringList();
			for(Iterator<String> ist = all_G_srs.iterator(); ist.hasNext(); ) {
			   String tmp_pid = ist.next();
			   physicalids.add(tmp_pid);
			}
			
			// The second expansion shares the real global summary, so its objects are still
			// counted once globally. Its per-root summaries, however, go into this separate table
			// keyed by the navigated ids.
			Hashtable<String,SummaryResult> h_temptabsummary = new Hashtable<String,SummaryResult>();
			h_temptabsummary.put("global", sr_global);
			if (physicalids.size()>0)
			{
				// No filter is applied to the follow-up expansion, and the false flag sends its
				// timing to expand2_elapse_time.
				String config_filter="";
				// expand to the final physical ids set to grab attributes
				expandWithCloudView(context, physicalids, config_filter, options, false, h_typewithinterfacescount, h_relwithinterfacescount, h_irpckind, h_isdocumenttype, h_alreadyChecked, h_temptabsummary,result_s,array_s, h_connection_parent_to_notexpand);
			}
			
			// merge into the final result:
			for ( Entry<String, StringList> entry : h_navigateouputs.entrySet()) // get each rooted summary
			{
				// Each navigated id whose temporary summary exists is merged into the summary of
				// the root that owned the connection leading to it.
				StringList ls_srs = (StringList)entry.getValue();
				for(int iLoop=0; iLoop<ls_srs.size(); iLoop++)
				{
					String ssId = (String)ls_srs.get(iLoop);
					SummaryResult stempresult = (SummaryResult)h_temptabsummary.get(ssId);
					if (stempresult==null) { continue; }
					
					// merge this value into the rooted summary
					Pair<String,Integer> pairres = (Pair<String,Integer>)h_connection_parent_to_notexpand.get(entry.getKey());
					// Merging only happens if that owning root already has a summary; otherwise
					// the counts stay out of every per-root result.
					if (pairres==null) { continue; }
					
					String sOwner = pairres.first;
					if (h_summaryresult.containsKey(sOwner))
					{
						SummaryResult sr_root = (SummaryResult)h_summaryresult.get(sOwner);
						sr_root.append(stempresult);
						// Removing the temporary summary after merging ensures that an id reached
						// from two connections is added to only one owner.
						h_temptabsummary.remove(ssId);
					}
				}
			}
		}
	}
	
	


	/**
	 * Computes relations between the data reachable from the given roots
	 */
	public JsonObject analyzeStructure(matrix.db.Context context, JsonObject jsonI_in)throws Exception
	{
		// The dictionary is used later to find each type's class, interface, parent and package
		// name for the type metadata.
		IPLMDictionaryPublicFactory dicFactory = new IPLMDictionaryPublicFactory();
		IPLMDictionaryPublicItf dicitf = dicFactory.getDictionary();

		// These builders and tables are filled by the expansion calls and read back when the
		// response is assembled.
		JsonArrayBuilder array_detail_data = Json.createArrayBuilder();
		JsonObjectBuilder mainjsonType = Json.createObjectBuilder();
		Hashtable<String,SummaryResult> r_summary = new Hashtable<String,SummaryResult>(); 
		ReportResult r_result = new ReportResult();

		Hashtable<String,Hashtable<String,Integer>> h_typewithinterfacescount = new Hashtable<String,Hashtable<String,Integer>>();
		Hashtable<String,Hashtable<String,Integer>> h_relwithinterfacescount = new Hashtable<String,Hashtable<String,Integer>>();
		
		DAROptions options = new DAROptions();
		
		// The global elapsed time covers option parsing, the expansions and the type-metadata
		// pass, up to the point just before the response is built.
		long t3_global = System.currentTimeMillis();

		// Options arrive as an array of objects, and a later entry overrides an earlier one for
		// the same key. Values must be JSON strings.
		if(jsonI_in.containsKey("options"))
		{
			JsonArray jarrayOptions = jsonI_in.getJsonArray("options");

			if(jarrayOptions!=null)
			for(int i = 0; i < jarrayOptions.size(); i++)
			{
				JsonObject option = jarrayOptions.getJsonObject(i);
				if (option!=null && option.containsKey("add_dump"))
				{
					String sAdd_Dump = option.getString("add_dump");
					// Boolean.parseBoolean returns true only for "true", ignoring case. Any other
					// string, such as "yes" or "1", turns the option off.
					boolean tmpboolean = Boolean.parseBoolean(sAdd_Dump);
					options.with_dump = tmpboolean;
				}
				
				if (option!=null && option.containsKey("add_types_info"))
				{
					String sAdd_TypesInfo = option.getString("add_types_info");
					boolean tmpboolean = Boolean.parseBoolean(sAdd_TypesInfo);
					options.with_types_info = tmpboolean;
				}
			}
		}
		
		// A request without "data" runs no expansion and ends with status failure and empty
		// counters.
		if(jsonI_in.containsKey("data"))
		{
			List<Pair<String,String>> ls_roots = new ArrayList<Pair<String,String>>();
			JsonArray jarray = jsonI_in.getJsonArray("data");
			
			if(jarray!=null)
			{
				for(int i = 0; i < jarray.size(); i++)
				{
					JsonObject objelem = jarray.getJsonObject(i);
					if (objelem==null) { continue; }
						
					// Each entry must carry a string physicalid. config_filter is optional and
					// defaults to an empty string, which means no filter.
					String dataobjectid = objelem.getString("physicalid");
					String sconfigfiltervalue = "";

					if (objelem.containsKey("config_filter"))
					{
						sconfigfiltervalue = objelem.getString("config_filter");
					}

					ls_roots.add(new Pair<>(dataobjectid,sconfigfiltervalue));
				}
			}

			expandIRPCRootwithCloudView(context, ls_roots, options, h_typewithinterfacescount, h_relwithinterfacescount, r_summary,r_result,array_detail_data);

		}

		// On failure only the messages are returned under status "error". Nothing computed before
		// the failure is included.
		if (r_result.computationFailed)
		{
			JsonArrayBuilder reporta = Json.createArrayBuilder();
			for(int i = 0; i < r_result.errorMessages.size(); i++)
			{
				JsonObjectBuilder errbuilder = Json.createObjectBuilder();
				errbuilder.add("message", (String)r_result.errorMessages.get(i));
				reporta.add(errbuilder);
			}

			JsonObjectBuilder jomain = Json.createObjectBuilder();
			jomain.add("status", "error");
			jomain.add("report", reporta);
			JsonObject outputjo = jomain.build();

			return outputjo;
		}
		
		// Holds one TypeData per key. The key is the type name, or type_primarytype when the
		// primary type differs, which is the same key used in map_typescount.
		Hashtable<String,TypeData> hTypeAndkeys = new Hashtable<String,TypeData>();
		// Groups keys by their count. Reading it in descending order later lists the most frequent
		// types first; for example, {Part:5, Doc:2} lists Part before Doc.
		TreeMap<Integer,List<String>> map_typescount = new TreeMap<Integer,List<String>>();
		// Entity types are loaded first and relation types second. If the same key occurs in both,
		// the relation entry replaces the entity one in hTypeAndkeys.
		for ( Entry<String, Hashtable<String,Integer>> entry : h_typewithinterfacescount.entrySet()) {
		    String type = (String)entry.getKey();
		    Hashtable<String,Integer> _hframe = (Hashtable<String,Integer>)entry.getValue();
		    for ( Entry<String, Integer> _entry : _hframe.entrySet()) {
		    	String primaryType = (String)_entry.getKey();
		    	int icount = (Integer)_entry.getValue();
		    	
		    	List<String> keys = null;
		    	// The list is created on first use of a count, and putting it back is harmless
		    	// when it already existed.
		    	if(map_typescount.containsKey(icount))
		    	{
		    		keys = map_typescount.get(icount);
		    	}else
		    	{
		    		keys = new ArrayList<String>();
		    	}
		    	map_typescount.put(icount, keys);
		    	
		    	TypeData k = new TypeData();
		        k.typename = type;
		        k.primarytype = primaryType;
		        k.er = "entity";
		        // do it only if something really differs to avoid other differences with standard DB aspects of this type
		        if (!type.equals(primaryType)) { 
		        	// A differing primary type gets its own composite key, for example
		        	// Part_MyInterface. A plain type keeps its bare name.
		        	hTypeAndkeys.put(type+"_"+primaryType, k);
		        }else { 
		        	hTypeAndkeys.put(type, k);
		        }
		        
		        if (!type.equals(primaryType))
		        {
		        	String fulltypename = type+"_"+primaryType;
		        	keys.add(fulltypename);
		        }else
		        {
		        	if (!keys.contains(type)) { keys.add(type); }
		        }
		    }
		}
		
		// Relations are registered exactly like entities above, except that they are marked
		// "relation".
		for ( Entry<String, Hashtable<String,Integer>> entry : h_relwithinterfacescount.entrySet()) {
		    String type = (String)entry.getKey();
		    Hashtable<String,Integer> _hframe = (Hashtable<String,Integer>)entry.getValue();
		    for ( Entry<String, Integer> _entry : _hframe.entrySet()) {
		    	String primaryType = (String)_entry.getKey();
		    	int icount = (Integer)_entry.getValue();
		    	
		    	List<String> keys = null;
		    	if(map_typescount.containsKey(icount))
		    	{
		    		keys = map_typescount.get(icount);
		    	}else
		    	{
		    		keys = new ArrayList<String>();
		    	}
		    	map_typescount.put(icount, keys);
		    	
		    	TypeData k = new TypeData();
		        k.typename = type;
		        k.primarytype = primaryType;
		        k.er = "relation";
		        // do it only if something really differs to avoid other differences with standard DB aspects of this type
		        if (!type.equals(primaryType)) { 
		        	hTypeAndkeys.put(type+"_"+primaryType, k);
		        }else { 
		        	hTypeAndkeys.put(type, k);
		        }
		        
		        if (!type.equals(primaryType))
		        {
		        	String fulltypename = type+"_"+primaryType;
		        	keys.add(fulltypename);
		        }else
		        {
		        	if (!keys.contains(type)) { keys.add(type); }
		        }
		    }
		}
		
		// post process to add root and type parent information
		ArrayList<String> ls_typekeys_keys = new ArrayList<String>();
		// The keys are copied into a list because the loop below appends parent keys as it finds
		// them. Index-based iteration then also visits those new keys.
		for(Enumeration enumKey = hTypeAndkeys.keys();enumKey.hasMoreElements();) {
		    String elemkey = (String)enumKey.nextElement();
		    ls_typekeys_keys.add(elemkey);
		}
		
		// The whole metadata pass is skipped when add_types_info is false. The summary still lists
		// counts, but the types carry no kind, icon, label or parent.
		for (int iLoopTE=0;iLoopTE<ls_typekeys_keys.size() && options.with_types_info; iLoopTE++)
		{
			String sTypeKey = (String)ls_typekeys_keys.get(iLoopTE);
			// For each type we add the root and parent information to make the graph of entities:
			if (sTypeKey==null) { continue; }
			
			TypeData kt = (TypeData)hTypeAndkeys.get(sTypeKey);
			if (kt==null) { continue; }
			if (kt.typename==null) { continue; }
			// Guards against treating the same TypeData twice.
			if (kt.alreadytreated) { continue; }
			kt.alreadytreated=true;
			
			// CHECK irpc aspects + GOOD grouping of entities under the representation and reference parents of iRPC data 
			boolean isinstance = false;
			boolean isrepinstance = false;
			boolean isreference = false;
			boolean isreprference = false;
			boolean isconnection = false;
			boolean isport = false;
			
			// Unlike the cached per-object checks, this test also matches a type equal to the base
			// name itself. Any failure leaves every flag false.
			try {
				String sOut_irpcentity = MqlUtil.mqlCommand(context, "print type $1 select $2 dump",new String[] {"PLMReference","derivative["+kt.typename+"]"});
				if (("TRUE".equalsIgnoreCase(sOut_irpcentity)) || kt.typename.equalsIgnoreCase("PLMReference")) {isreference=true;}
				sOut_irpcentity = MqlUtil.mqlCommand(context, "print type $1 select $2 dump",new String[] {"PLMCoreRepReference","derivative["+kt.typename+"]"});
				if (("TRUE".equalsIgnoreCase(sOut_irpcentity)) || kt.typename.equalsIgnoreCase("PLMCoreRepReference")) {isreprference=true;}
				
				sOut_irpcentity = MqlUtil.mqlCommand(context, "print type $1 select $2 dump",new String[] {"PLMConnection","derivative["+kt.typename+"]"});
				if (("TRUE".equalsIgnoreCase(sOut_irpcentity)) || kt.typename.equalsIgnoreCase("PLMConnection")) {isconnection=true;}
				sOut_irpcentity = MqlUtil.mqlCommand(context, "print type $1 select $2 dump",new String[] {"PLMPort","derivative["+kt.typename+"]"});
				if (("TRUE".equalsIgnoreCase(sOut_irpcentity)) || kt.typename.equalsIgnoreCase("PLMPort")) {isport=true;}
				
				sOut_irpcentity = MqlUtil.mqlCommand(context, "print rel $1 select $2 dump",new String[] {"PLMInstance","derivative["+kt.typename+"]"});
				if (("TRUE".equalsIgnoreCase(sOut_irpcentity)) || kt.typename.equalsIgnoreCase("PLMInstance")) {isinstance=true;}
				sOut_irpcentity = MqlUtil.mqlCommand(context, "print rel $1 select $2 dump",new String[] {"PLMCoreRepInstance","derivative["+kt.typename+"]"});
				if (("TRUE".equalsIgnoreCase(sOut_irpcentity)) || kt.typename.equalsIgnoreCase("PLMCoreRepInstance")) {isrepinstance=true;}
			}catch(Exception e) {}
			
			// When several flags are true, the last assignment wins, in the order instance, rep
			// instance, reference, rep reference, connection, port.
			if (isinstance) { kt.irpc = "PLMInstance"; }
			if (isrepinstance) { kt.irpc = "PLMRepInstance"; }
			if (isreference) { kt.irpc = "PLMReference"; }
			if (isreprference) { kt.irpc = "PLMRepReference"; }
			if (isconnection) { kt.irpc = "PLMConnection"; }
			if (isport) { kt.irpc = "PLMPort"; }
			
			// grab icon
			String sICONURL = "";
			// The icon of the primary type is preferred, and the base type's icon is used when it
			// is empty or missing.
			if (kt.primarytype!=null && kt.primarytype.length()>0)
			{
				sICONURL = ENOAttributesResourcesServices.getTypeIconProperty(context, kt.primarytype, ENOAttributesResourcesServices.IconSize.SMALL);
			}
			if (sICONURL==null || sICONURL.length()==0)
			{
				sICONURL = ENOAttributesResourcesServices.getTypeIconProperty(context, kt.typename, ENOAttributesResourcesServices.IconSize.SMALL);
			}
			
			// grab i18n
			String language = context.getLocale().toString(); // language EN or FR, etc.
			
			// grab dictionary information:
			IPLMDictionaryPublicClassItf dicclassitf =  dicitf.getClass(context, kt.typename);
			// The interface lookup is only done when a primary type exists. It takes precedence
			// over the class for the package name.
			IPLMDictionaryPublicInterfaceItf dicinterfaceitf = null;
			if (kt.primarytype!=null && kt.primarytype.length()>0)
			{
				dicinterfaceitf = dicitf.getInterface(context, kt.primarytype);
			}
			
			// grab the package info
			String packageNLS = null;
			if (dicinterfaceitf!=null)
			{
				packageNLS = dicinterfaceitf.getPackageName(context);
			}else if (dicclassitf!=null)
			{
				packageNLS = dicclassitf.getPackageName(context);
			}
			
			// grab the standard primarytype NLS
			String fullNLS = "";
			if (kt.primarytype!=null && kt.primarytype.length()>0)
			{
				fullNLS = EnoviaResourceBundle.getTypeI18NString(context, kt.primarytype, language);
				// A result equal to its own lookup key means no translation was found. The label
				// is then taken from the dictionary package message catalog, using the key
				// package.interfaceName.
				if (fullNLS!=null && fullNLS.equalsIgnoreCase("emxFramework.Type."+kt.primarytype))
				{
					fullNLS = "";
					if (dicinterfaceitf!=null)
					{
						String targetKey = packageNLS+"."+dicinterfaceitf.getName();
						try {
							fullNLS = MsgCatalog.getMessage(language, packageNLS, targetKey);
						}catch(Exception e) { fullNLS=""; }
					}
				}
			}
			
			// grab the type NLS from the dictionary package
			if (fullNLS==null || fullNLS.length()==0) {
				String typeNLS = EnoviaResourceBundle.getTypeI18NString(context, kt.typename, language);
				// The same lookup is used for the base type. The catalog is only tried when the
				// standard lookup found nothing and the type has a dictionary class; otherwise the
				// label is cleared.
				if (typeNLS!=null && typeNLS.equalsIgnoreCase("emxFramework.Type."+kt.typename) && dicclassitf!=null)
				{
					// this is not one of the standard MX types
					String targetKey = packageNLS+"."+dicclassitf.getName();
					try {
						fullNLS = MsgCatalog.getMessage(language, packageNLS, targetKey);
					}catch(Exception e) { fullNLS=""; }
				}else
				{
					fullNLS = "";
				}
			}
			
			// finally if nothing:
			if (fullNLS==null || fullNLS.length()==0)
			{
				// As a last resort the raw primary type name is shown, or the type name when there
				// is no primary type.
				if(kt.primarytype!=null && kt.primarytype.length()>0)
				{
					fullNLS = kt.primarytype;
				}else
				{
					fullNLS = kt.typename;
				}
			}
			
			// Grab the parent information:
			if (isinstance || isreference || isconnection || isport)
			{
				// for IRPC data the parent is the real dictionary parent
				String sParent = null;
				
				// The dictionary parent is used unless it is the common root PLMEntity, in which
				// case the type has no parent. The fixed table is only used when the type has no
				// dictionary class.
				if (dicclassitf!=null)
				{
					IPLMDictionaryPublicEntityItf dicentityitf = dicclassitf.getParent(context);
					if (dicentityitf!=null && !dicentityitf.getName().equalsIgnoreCase("PLMEntity"))
					{
						sParent = dicentityitf.getName();
					}
				}else
				{
					if (isreference) { sParent = "PLMCoreReference"; }
					if (isreprference) { sParent = "PLMCoreRepReference"; }
					if (isinstance) { sParent = "PLMCoreInstance"; }
					if (isrepinstance) { sParent = "PLMCoreRepInstance"; }
					if (isconnection) { sParent = "PLMConnection"; }
					if (isport) { sParent = "PLMPort"; }
				}
				
				if(sParent!=null)
				{
					kt.parent = sParent;
				}
				// A parent not yet known is registered and added to the loop's key list, so it
				// later gets its own kind, icon, label and possibly a parent of its own.
				if (sParent!=null && !hTypeAndkeys.containsKey(sParent))
				{
					TypeData kp = new TypeData();
			        kp.typename = sParent;
			        // A parent added for a rep instance or rep reference alone keeps a null er.
			        if (isreference || isconnection || isport) { kp.er = "entity"; }else
			        {
			        	if (isinstance) { kp.er = "relation"; }
			        }
			        hTypeAndkeys.put(sParent,kp);
			        
			        // add into possible element of the traversal loop
			        ls_typekeys_keys.add(sParent);
				}
			}else
			{
				// otherwise the parent is the generic entity or relation group
				if ((kt.er!=null) && kt.er.equalsIgnoreCase("entity") && !kt.typename.equals("entity"))
			    {
			    	// Types outside the structural kinds hang under a synthetic "entity" or
			    	// "relation" group. The synthetic node is created once and then processed like
			    	// any other key, which gives it the label "Other entity" or "Other relation".
			    	String _sKey = new String("entity");
			    	kt.parent = _sKey;
			    	if (!hTypeAndkeys.containsKey(_sKey))
			    	{
			    		TypeData kp = new TypeData();
			            kp.typename = _sKey;
			            kp.er = "entity";
				        hTypeAndkeys.put(_sKey,kp);
				        
				        // add into possible element of the traversal loop
				        ls_typekeys_keys.add(_sKey);
			    	}
			    }else if ((kt.er!=null) && kt.er.equalsIgnoreCase("relation") && !kt.typename.equals("relation"))
			    {
			    	String _sKey = new String("relation");
			    	kt.parent = _sKey;
			    	if (!hTypeAndkeys.containsKey(_sKey))
			    	{
			    		TypeData kp = new TypeData();
			            kp.typename = _sKey;
			            kp.er = "relation";
				        hTypeAndkeys.put(_sKey,kp);
				        
				        // add into possible element of the traversal loop
				        ls_typekeys_keys.add(_sKey);
			    	}
			    }
			}
			
			// fixed labels for some core and generic types
			if (kt.typename.equalsIgnoreCase("PGPRep")) { fullNLS = "Private Representation"; }
			else
			if (kt.typename.equalsIgnoreCase("LPPrivateRepInstance")) { fullNLS = "Private Representation Instance"; }
			else
			if (kt.typename.equalsIgnoreCase("PLMCoreInstance")) { fullNLS = "Reference Instance"; }
			else
			if (kt.typename.equalsIgnoreCase("PLMCoreRepInstance")) { fullNLS = "Representation Instance"; }
			else
			if (kt.typename.equalsIgnoreCase("PLMCoreReference")) { fullNLS = "Reference"; }
			else
			if (kt.typename.equalsIgnoreCase("PLMCoreRepReference")) { fullNLS = "Representation"; }
			else
			if (kt.typename.equalsIgnoreCase("PLMEntity")) { fullNLS = "Entity"; }
			else
			if (kt.typename.equalsIgnoreCase("PLMConnection")) { fullNLS = "Connection"; }
			else
			if (kt.typename.equalsIgnoreCase("PLMPort")) { fullNLS = "Port"; }
			else if (kt.typename.equalsIgnoreCase("entity"))
			{ fullNLS = "Other entity"; }
			else
			if (kt.typename.equalsIgnoreCase("relation"))
			{ fullNLS = "Other relation"; }
			
			// The resolved values are only stored once every lookup is done, so the fixed labels
			// above override translated ones.
			kt.icon = sICONURL;
			kt.nls = fullNLS;
			kt.packageName = packageNLS;
		}
		
		// This stays empty; on success the report array is always sent with no entries.
		JsonArrayBuilder array_error_detail = Json.createArrayBuilder();
		JsonObjectBuilder mainjsonTypeH = Json.createObjectBuilder();
		// Status becomes "success" only when the global summary counted at least one object.
		// Otherwise the summary object is sent empty.
		String sGlobalStatus = "failure";
		SummaryResult sr = r_summary.get("global");
		r_summary.remove("global");
		// Each counter is written only when non-zero, so clients must treat a missing key as zero.
		if (sr!=null && sr.nbDataManaged>0)
		{
			sGlobalStatus = "success";
			mainjsonTypeH.add("nbObjects", sr.nbDataManaged);
			if (sr.nbEntity>0) { mainjsonTypeH.add("nbEntities", sr.nbEntity); }
			if (sr.nbRelation>0) { mainjsonTypeH.add("nbRelations", sr.nbRelation); }
			if (sr.nbPLMReference>0) { mainjsonTypeH.add("nbPLMReference", sr.nbPLMReference); }
			if (sr.nbPLMRepReference>0) { mainjsonTypeH.add("nbPLMRepReference", sr.nbPLMRepReference); }
			if (sr.nbPLMInstance>0) { mainjsonTypeH.add("nbPLMInstance", sr.nbPLMInstance); }
			if (sr.nbPLMRepInstance>0) { mainjsonTypeH.add("nbPLMRepInstance", sr.nbPLMRepInstance); }
			if (sr.nbPLMConnection>0) { mainjsonTypeH.add("nbPLMConnection", sr.nbPLMConnection); }
			if (sr.nbPLMPort>0) { mainjsonTypeH.add("nbPLMPort", sr.nbPLMPort); }
			
			// Per-root blocks are only created when there is more than one root summary.
			JsonArrayBuilder jsonArrayTypeH = null;
			for(Enumeration enumKey = r_summary.keys();enumKey.hasMoreElements();) {
			    String elemkey = (String)enumKey.nextElement();
			    SummaryResult sr2 = (SummaryResult)r_summary.get(elemkey);
			    // Roots that ended up with no counted objects are left out of the output.
			    if (sr2!=null && sr2.nbDataManaged>0)
				{
			    	JsonObjectBuilder mainjsonTypeHBis = Json.createObjectBuilder();
			    	mainjsonTypeHBis.add("structure_root", elemkey);
			    	mainjsonTypeHBis.add("nbObjects", sr2.nbDataManaged);
		    		if (sr2.nbEntity>0) { mainjsonTypeHBis.add("nbEntities", sr2.nbEntity); }
		    		if (sr2.nbRelation>0) { mainjsonTypeHBis.add("nbRelations", sr2.nbRelation); }
		    		if (sr2.nbPLMReference>0) { mainjsonTypeHBis.add("nbPLMReference", sr2.nbPLMReference); }
		    		if (sr2.nbPLMRepReference>0) { mainjsonTypeHBis.add("nbPLMRepReference", sr2.nbPLMRepReference); }
		    		if (sr2.nbPLMInstance>0) { mainjsonTypeHBis.add("nbPLMInstance", sr2.nbPLMInstance); }
		    		if (sr2.nbPLMRepInstance>0) { mainjsonTypeHBis.add("nbPLMRepInstance", sr2.nbPLMRepInstance); }
		    		if (sr2.nbPLMConnection>0) { mainjsonTypeHBis.add("nbPLMConnection", sr2.nbPLMConnection); }
		    		if (sr2.nbPLMPort>0) { mainjsonTypeHBis.add("nbPLMPort", sr2.nbPLMPort); }
			    	mainjsonTypeHBis.add("max_depth", sr2.structure_max_depth);
			    	
			    	// With exactly one root summary, its depth goes directly into the top-level
			    	// summary and no "structures" array is sent. The size test counts entries even
			    	// when they are empty.
			    	if (r_summary.size()==1)
			    	{
			    		mainjsonTypeH.add("max_depth", sr2.structure_max_depth);
		    		}else
		    		{
		    			if (jsonArrayTypeH==null) { jsonArrayTypeH = Json.createArrayBuilder(); }
		    			jsonArrayTypeH.add(mainjsonTypeHBis);
		    		}
				}
			}
			
			// The structures array is only added when at least one root was collected.
			JsonArray structuresTypeH = jsonArrayTypeH!=null ? jsonArrayTypeH.build() : null;
			if (structuresTypeH!=null && structuresTypeH.size()>0)
			{
				mainjsonTypeH.add("structures", structuresTypeH);
		    }
			
			// Sort the types per count in order to display the most important first and the less important after
			JsonArrayBuilder jsData = Json.createArrayBuilder();
			// Keys with equal counts keep the order in which they were inserted into their list.
			for (Map.Entry<Integer,List<String>> entry : map_typescount.descendingMap().entrySet())
			{
				int icount = (int)entry.getKey();
				List<String> keys = entry.getValue();
				for (int i = 0; i < keys.size(); i++) { 
					String skey = keys.get(i);
						
					TypeData kt = hTypeAndkeys.get(skey);
					if (kt==null) { continue; }
					
					JsonObjectBuilder jsDataObj = Json.createObjectBuilder();
					
					// The displayed name is rebuilt from the TypeData rather than taken from the
					// key, and it gives the same type_primarytype form.
					if (kt.primarytype!=null && kt.primarytype.length()>0 && !kt.primarytype.equals(kt.typename))
					{
						jsDataObj.add("name", kt.typename+"_"+kt.primarytype);
					}else
					{
						jsDataObj.add("name", kt.typename);
					}
					
					jsDataObj.add("count", icount);
					jsData.add(jsDataObj);
				}
			}
			
			mainjsonTypeH.add("typescount", jsData);
			
			// typesinfo includes the synthetic and parent types added during the metadata pass, so
			// it can have more entries than typescount.
			if (options.with_types_info)
			{
				JsonObjectBuilder jsTypesInfoBuilder = Json.createObjectBuilder();
				for(Enumeration enumKey = hTypeAndkeys.keys();enumKey.hasMoreElements();) {
				    String elemkey = (String)enumKey.nextElement();
				    TypeData kt = (TypeData)hTypeAndkeys.get(elemkey);
				    if (kt!=null)
					{
				    	JsonObjectBuilder jsTypeInfoObjH = Json.createObjectBuilder();
				    	
				    	if(kt.typename!=null)
						{
				    		jsTypeInfoObjH.add("name", kt.typename);
					    }
				    	if(kt.primarytype!=null)
						{
				    		jsTypeInfoObjH.add("primarytype", kt.primarytype);
					    }
				    	if(kt.nls!=null && kt.nls.length()>0)
						{
				    		jsTypeInfoObjH.add("nls", kt.nls);
					    }
				    	// For synthetic or unclassified types the entity/relation marker takes the
				    	// place of the kind, so each type with either value gets an irpc entry.
				    	if (kt.irpc!=null)
				    	{
				    		jsTypeInfoObjH.add("irpc", kt.irpc);
				    	}else if (kt.er!=null)
				    	{
				    		// this is because we simulate entity and relation type for display but it is not a real data in the database... they are just gathering built/in real parent type
				    		jsTypeInfoObjH.add("irpc", kt.er);
				    	}
				    	if(kt.icon!=null && kt.icon.length()>0)
						{
				    		jsTypeInfoObjH.add("icon", kt.icon);
					    }
				    	if(kt.parent!=null && kt.parent.length()>0)
						{
				    		jsTypeInfoObjH.add("parent", kt.parent);
					    }
				    	if(kt.packageName!=null && kt.packageName.length()>0)
						{
				    		jsTypeInfoObjH.add("package", kt.packageName);
					    }
				    	
				    	// The key under typesinfo matches the name used in typescount, so clients
				    	// can join the two lists.
				    	if (kt.primarytype!=null && kt.primarytype.length()>0 && !kt.primarytype.equals(kt.typename))
			        	{
			        		jsTypesInfoBuilder.add(kt.typename+"_"+kt.primarytype, jsTypeInfoObjH);
			        	}else
			        	{
			        		jsTypesInfoBuilder.add(kt.typename, jsTypeInfoObjH);
			        	}
				    }
				}
				
				mainjsonTypeH.add("typesinfo", jsTypesInfoBuilder);
			}
		}

		// Measured before the response is built, so JSON serialization time is not included.
		r_result.global_elapse_time = System.currentTimeMillis() - t3_global;

		JsonObjectBuilder jomain = Json.createObjectBuilder();
		
		JsonObjectBuilder joderesult = Json.createObjectBuilder();
		joderesult.add("summary", mainjsonTypeH);
		// The per-object dump is omitted when add_dump is false, but the counts and timings are
		// always sent.
		if (options.with_dump)
		{
			joderesult.add("structure", array_detail_data);
		}
		joderesult.add("elapse_time", r_result.global_elapse_time);
		// The combined time is the sum of the three recorded durations. With several batches only
		// the last batch's first-pass time is included.
		joderesult.add("cloudview_elapse_time", r_result.expand1_elapse_time + r_result.expand2_elapse_time + r_result.srs_elapse_time);
		joderesult.add("expand1_elapse_time", r_result.expand1_elapse_time);
		joderesult.add("expand2_elapse_time", r_result.expand2_elapse_time);
		joderesult.add("srs_elapse_time", r_result.srs_elapse_time);

		// The "results" block is sent for both outcomes. On status failure it carries an empty
		// summary together with the timings.
		jomain.add("status", sGlobalStatus);
		jomain.add("results", joderesult);
		jomain.add("report", array_error_detail);
		
		JsonObject outputjo = jomain.build();

		return outputjo;
	}
}

/**
 * Metadata for one displayed type, filled in analyzeStructure. It starts with names and an
 * entity/relation marker, and the metadata pass adds kind, icon, label, parent and package.
 * alreadytreated makes sure each instance goes through that pass only once, even when its key is
 * seen again.
 */
class TypeData
{
	String typename = null;
	String primarytype = null;
	String parent = null;
	String nls=null;
	String irpc=null;
	String er=null;
	String icon=null;
	String packageName=null;
	
	boolean alreadytreated=false;
	
	TypeData()
	{}
}
