package com.lanvebex.vplm.xcad.ec.nav.impl.v1;

import com.lanvebex.vplm.xcad.ec.nav.interfaces.IVPLMXCADECNav;
import com.lanvebex.vplm.xcad.ec.nav.utility.VPLMXCADECException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Navigates XCADComposition links between products and the embedded components or virtual parts
 * they compose. Each call runs one batched select over all given ids. Maps are keyed by
 * physicalid. A null context or id list, or a MatrixException, ends in VPLMXCADECException.
 */
public class VPLMXCADECNav implements IVPLMXCADECNav{

    /**
     * Link referencing the composition of Part and Embedded Components
     */
    protected static final String COMPOSITION_LINK_TYPE = "XCADComposition";

    /**
     * Link referencing a Part Related to EC
     */
    protected static final String INSTANCE_LINK_TYPE = "VPMInstance";

    /**
     * Link referencing a Reference Representation Related to VP
     */
    protected static final String REPINSTANCE_LINK_TYPE = "VPMRepInstance";

    /**
     *  Direction key for navigation : from
     */
    protected static final String FROM = "from";

    /**
     *  Direction key for navigation : to
     */
    protected static final String TO = "to";

    /**
     * Compared with attribute PLMEntity.V_usage. An object with this usage is reported as a
     * Virtual Part rather than an EC.
     */
    protected static final String s3DPartUsage = "3DPart";
    /**
     * Only rep instances whose target has this usage are collected as aggregated representations.
     */
    protected static final String sInternalShapeUsage = "Internal3DShape";
    /**
     * Logger.
     */
    private static final XLogger mlogger = XLoggerFactory.getXLogger(VPLMXCADECNav.class);

    /**
     * This method verify if given IDs are EC or VP or not.
     *
     * @param context The user context.
     * @param ids The IDs to look for in the context.
     * @return A map of each ID to "VirtualPart", "EmbeddedComponent" or an empty string.
     * @throws VPLMXCADECException Hold errors from Business and technical layer.
     */
    public Map<String,String> isECorVP(Context context, List<String> ids) throws VPLMXCADECException {

        // Each value is "VirtualPart", "EmbeddedComponent" or "", as built by verifyECs.
        return verifyECs(context, ids);
    }

	/**
     * This method verify if given IDs are EC or not.
     *
	 * @param context The user context.
	 * @param ids The IDs to look for in the context.
	 * @return A map of each ID to {@code true} if it is an EC or a VP, {@code false} otherwise.
     * @throws VPLMXCADECException Hold errors from Business and technical layer.
	 */
	@Override
	public Map<String,Boolean> isEC(Context context, List<String> ids) throws VPLMXCADECException {

		mlogger.entry("isEC called for :" + ids);

		// Call the generic method
		Map<String,String> verifyResults = verifyECs(context, ids);

		// Create the result type with correct type of return
		Map<String,Boolean> results = new HashMap<>();

		// Flag EC and VP entries of the map
		for (Map.Entry<String,String> entry : verifyResults.entrySet()) {
			// VirtualPart and EmbeddedComponent both map to true, so this method cannot tell a
			// Virtual Part from an EC.
			results.put(entry.getKey(), (entry.getValue().equals("EmbeddedComponent") || entry.getValue().equals("VirtualPart")));
		}

		mlogger.exit(results);

		return results;
	}

	/**
	 * Returns product pid to composed EC pids. Virtual Parts are not separated from ECs here.
	 */
	@Override
	public Map<String,List<String>> GetECsFromProducts( Context context, List<String> ids) throws VPLMXCADECException{

		return getComposedObjects(context, ids);
	}

    /**
     * Same navigation as GetECsFromProducts, but Virtual Parts and Internal3DShape representations
     * are split into their own maps.
     */
    public Map<String,Map<String,List<String>>> GetECsAndVPsFromProducts( Context context, List<String> ids) throws VPLMXCADECException{

        return getComposedObjectsWithVP(context, ids);
    }

	/**
	 * Returns each EC's single composing product and fails if any EC has several.
	 */
	public Map<String,String> GetProductFromECs( Context context, List<String> ids) throws VPLMXCADECException{

		mlogger.entry("Get Product From ECs called for :" + ids);

		// Retrieve all parents of ECs
		Map<String,List<String>> parentECs = getComposingObjects(context, ids);

		// Init result
		Map<String,String> results = new HashMap<>();

		for (Map.Entry<String,List<String>> ec : parentECs.entrySet()) {

			// Check if the EC has only one parent
			if(ec.getValue().size() != 1){
				// Throw an exception if not
				throw new VPLMXCADECException("Multi Parent case not handled by GetProductFromECs !",VPLMXCADECException.ExceptionType.UNKNOWN_ERROR);
			}

			// Get only the parent (should be one anyway)
			results.put(ec.getKey(),ec.getValue().get(0));
		}

		mlogger.exit(results);

		return results;
	}

	/**
	 * Unlike GetProductFromECs, this keeps every parent of each EC.
	 */
	@Override
	public Map<String,List<String>> GetProductsFromECs( Context context, List<String> ids) throws VPLMXCADECException{

		return getComposingObjects(context, ids);

	}

	/********************************
	 * Private
	 ********************************/
    private Map<String,String> verifyECs(Context context, List<String> ids) throws VPLMXCADECException{

        mlogger.entry("Verify ECs called for :" + ids);

        // ////////////////////////////////////
        // check if given parameters are correct
        // ////////////////////////////////////
        if(null==context || null==ids){
            // Only null is rejected here; an empty id list passes through to the query.
            throw new VPLMXCADECException( "Navigation failed on " +  "EC/Product" ,VPLMXCADECException.ExceptionType.INVALID_PARAMETER);
        }

        Map<String,String> results = new HashMap<>();

        String[]  objectIds = new String[ids.size()];

        ids.toArray(objectIds);

        Map<String, StringList> returnValues = null;

        // Prepare selectList
        List<String> slBOselects = new ArrayList<>();

        // Get properties from business object
        slBOselects.add("physicalid");
        slBOselects.add("interface[XCADEmbeddedCmp]");
        slBOselects.add("attribute[PLMEntity.V_usage]");

        /** Query the selects on all objects. */
        try {
            List<BusinessObjectWithSelect> busInfoWithSelectList =
                    BusinessObject.getSelectBusinessObjectData(context, objectIds, StringList.create(slBOselects));
            StringList pidList;
            StringList embeddedCmpItfList;
            StringList usageList;


            for (BusinessObjectWithSelect busObj : busInfoWithSelectList) {
                // Get important objects
                pidList = busObj.getSelectDataList(slBOselects.get(0));
                embeddedCmpItfList = busObj.getSelectDataList(slBOselects.get(1));
                usageList = busObj.getSelectDataList(slBOselects.get(2));

                // Chech if we have as many physicalid as interface
                if(null != pidList && null != embeddedCmpItfList ){
                    // The interface and usage lists are read at the same index as pidList, so they
                    // must be at least as long as pidList.
                    for (int i = 0; i < pidList.size(); i++) {
                        // Keys are the selected physicalid values, not the strings passed in ids.
                        String pid = pidList.get(i);
                        String isEmbeddedCmp = embeddedCmpItfList.get(i);
                        // A Virtual Part needs both the EC interface and usage "3DPart"; the usage
                        // alone never marks an object. A null usage list still allows the
                        // EmbeddedComponent result.
                        if(null != usageList && s3DPartUsage.equals(usageList.get(i)) && isEmbeddedCmp.equals("TRUE")){
                            results.put(pid,"VirtualPart");
                        }
                        else if(isEmbeddedCmp.equals("TRUE")){
                            results.put(pid,"EmbeddedComponent");
                        }
                        else{
                            // An object without the interface still gets an entry, with an empty
                            // string, which isEC turns into false. An object whose physicalid or
                            // interface list is null gets no entry at all. Callers must therefore
                            // not assume every input id is a key.
                            results.put(pid,"");
                        }
                    }
                }
             }
        }
        catch (MatrixException e) {
            e.printStackTrace();
            // The thrown exception does not carry the MatrixException, so this printed stack trace
            // is the only record of its cause.
            throw new VPLMXCADECException( "Retrieve dependency link failed", VPLMXCADECException.ExceptionType.UNKNOWN_ERROR);
        }

        mlogger.exit(results);

        return results;
    }

    /**
     *  Description :
     *  Get all Embedded Component following composition Link
     *
     * @param ids : The object IDs.
     * @param context : The user context.
     * @return Information about the related Part
     * @throws VPLMXCADECException Hold errors from Business and technical layer.
     */
    private Map<String,List<String>> getComposedObjects(Context context, List<String> ids) throws VPLMXCADECException {

        // ////////////////////////////////////
        // check if given parameters are correct
        // ////////////////////////////////////
        if(null==context || null==ids){
            throw new VPLMXCADECException( "Navigation failed on " +  "Product/EC" ,VPLMXCADECException.ExceptionType.INVALID_PARAMETER);
        }

        mlogger.entry("Get composed objects called for :" + ids);

        /** result: relating pid to its related pids. */
        Map<String,List<String>> expandedComposedObjects = new HashMap<>();

        String[] objectIds = new String[ids.size()];

        ids.toArray(objectIds);

        /** the relationships to expand. */
        String[] relTypeArrayToExpand = {FROM, TO};

        Map<String, StringList> returnValues = null;

        /** the relationship selects. */
        List<String> slRELselects = new ArrayList<>();

        // Configure selectList

        // Relationship to from get properties
        slRELselects.add(relTypeArrayToExpand[0] + "[" + COMPOSITION_LINK_TYPE + "]." + "physicalid");

        // Attributes to get
        slRELselects.add(relTypeArrayToExpand[0] + "[" + COMPOSITION_LINK_TYPE + "]." + relTypeArrayToExpand[1] + "."
                + "physicalid");
        // With FROM then TO, the selects are "from[XCADComposition].physicalid",
        // "from[XCADComposition].to.physicalid" and "from[XCADComposition].from.physicalid". The
        // get(0), get(1) and get(2) reads below depend on this order.
        slRELselects.add(relTypeArrayToExpand[0] + "[" + COMPOSITION_LINK_TYPE + "]." + relTypeArrayToExpand[0] + "."
                + "physicalid");

        /** Query the selects on all objects. */
        try {
            List<BusinessObjectWithSelect> busInfoWithSelectList =
                    BusinessObject.getSelectBusinessObjectData(context, objectIds, StringList.create(slRELselects));
            StringList compoPidList;
            StringList toPidList;
            StringList fromPidList;

            for (BusinessObjectWithSelect busObj : busInfoWithSelectList) {
                // Get important objects
                compoPidList = busObj.getSelectDataList(slRELselects.get(0));
                toPidList = busObj.getSelectDataList(slRELselects.get(1));
                fromPidList = busObj.getSelectDataList(slRELselects.get(2));

                if (mlogger.isDebugEnabled()) {
                    mlogger.debug("Processing a new composition EC...");
                    mlogger.debug("Composition Rel Pid List : {}", compoPidList);
                    mlogger.debug("Related Pid List : {}", toPidList);
                    mlogger.debug("Relating Pid List : {}", fromPidList);
                }

                // Chech if we have as many physicalid in composition link than related/relating
                if( null != compoPidList && null != toPidList ){
                    for (int i = 0; i < compoPidList.size(); i++) {
                        String compoPid = compoPidList.get(i);
                        String toPid = toPidList.get(i);
                        String fromPid = fromPidList.get(i);

                        //don't add link if composition pid is absent can due to a third part flattening/filtering
                        if(!compoPid.isEmpty()){

                            // Keys are the from side, which is the queried product. A product with
                            // no composition link gets no key at all. An EC linked twice from the
                            // same product appears twice in its list.
                            if (expandedComposedObjects.get(fromPid)== null){
                                    expandedComposedObjects.put(fromPid, new ArrayList<String>());
                            }

                            expandedComposedObjects.get(fromPid).add(toPid);
                        }else{
                            // compoPid is always empty on this branch, so its placeholder prints
                            // nothing.
                            mlogger.error("[ERROR] composition [{}] links is missing for Product[{}] and EC [{}] => data corruption!!!", compoPid, fromPid, toPid);

                        }
                     }
                }


             }
        }
        catch (MatrixException e) {
            // Callers get only this message and UNKNOWN_ERROR; the MatrixException is not
            // attached.
            throw new VPLMXCADECException( "Retrieve dependency link failed", VPLMXCADECException.ExceptionType.UNKNOWN_ERROR);
        }

        mlogger.exit(expandedComposedObjects);

        return expandedComposedObjects;
    }

      /**
     *  Description :
     *  Get all Embedded Component and Virtual Part following composition Link
     *
     * @param ids : The object IDs.
     * @param context : The user context.
     * @return Information about the related to Part
     * @throws VPLMXCADECException Hold errors from Business and technical layer.
     */
    private Map<String,Map<String,List<String>>> getComposedObjectsWithVP(Context context, List<String> ids) throws VPLMXCADECException {

        // ////////////////////////////////////
        // check if given parameters are correct
        // ////////////////////////////////////
        if(null==context || null==ids){
            throw new VPLMXCADECException( "Navigation failed on " +  "Product/EC" ,VPLMXCADECException.ExceptionType.INVALID_PARAMETER);
        }

        mlogger.entry("Get composed objects wiht VP called for :" + ids);

        /** result maps, each from relating pid to its related pids. */
        Map<String,Map<String,List<String>>> results = new HashMap<>();
        Map<String,List<String>> expandedComposedObjects = new HashMap<>();
        Map<String,List<String>> virtualParts = new HashMap<>();
        Map<String,List<String>> representations = new HashMap<>();

        // All three keys are always present, even when their maps are empty. For example, product
        // P with composition links to E1 (no usage) and V1 (usage "3DPart"), and a rep instance to
        // R1 ("Internal3DShape"), gives Embedded Component List {P:[E1]}, Virtual Part List
        // {P:[V1]} and Aggregated Reps List {P:[R1]}.
        results.put("Embedded Component List", expandedComposedObjects);
        results.put("Virtual Part List", virtualParts);
        results.put("Aggregated Reps List", representations);

        String[] objectIds = new String[ids.size()];

        ids.toArray(objectIds);

        /** the relationships to expand. */
        String[] relTypeArrayToExpand = {FROM, TO};

        Map<String, StringList> returnValues = null;

        /** the relationship selects. */
        List<String> slRELselects = new ArrayList<>();

        // Configure selectList

        // Composition link
        // Relationship to from get properties
        slRELselects.add(relTypeArrayToExpand[0] + "[" + COMPOSITION_LINK_TYPE + "]." + "physicalid");

        // Attributes to get
        slRELselects.add(relTypeArrayToExpand[0] + "[" + COMPOSITION_LINK_TYPE + "]." + relTypeArrayToExpand[1] + "."
                + "physicalid");
        slRELselects.add(relTypeArrayToExpand[0] + "[" + COMPOSITION_LINK_TYPE + "]." + relTypeArrayToExpand[0] + "."
                + "physicalid");
        slRELselects.add(relTypeArrayToExpand[0] + "[" + COMPOSITION_LINK_TYPE + "]." + relTypeArrayToExpand[1] + "."
                + "attribute[PLMEntity.V_usage]");


        // Instance link
        // Relationship to from get properties
        slRELselects.add(relTypeArrayToExpand[0] + "[" + REPINSTANCE_LINK_TYPE + "]." + "physicalid");

        // Attributes to get
        slRELselects.add(relTypeArrayToExpand[0] + "[" + REPINSTANCE_LINK_TYPE + "]." + relTypeArrayToExpand[1] + "."
                + "physicalid");
        slRELselects.add(relTypeArrayToExpand[0] + "[" + REPINSTANCE_LINK_TYPE + "]." + relTypeArrayToExpand[0] + "."
                + "physicalid");
        slRELselects.add(relTypeArrayToExpand[0] + "[" + REPINSTANCE_LINK_TYPE + "]." + relTypeArrayToExpand[1] + "."
                + "attribute[PLMEntity.V_usage]");

        /** Query the selects on all objects. */
        try {
            List<BusinessObjectWithSelect> busInfoWithSelectList =
                    BusinessObject.getSelectBusinessObjectData(context, objectIds, StringList.create(slRELselects));
            StringList compoPidList;
            StringList toPidList;
            StringList fromPidList;
            StringList usageList;

            StringList instancePidList;
            StringList instanceToPidList;
            StringList instanceFromPidList;
            StringList instanceUsageList;

            for (BusinessObjectWithSelect busObj : busInfoWithSelectList) {
                // Get important objects
                // Composition/Modeling
                compoPidList = busObj.getSelectDataList(slRELselects.get(0));
                toPidList = busObj.getSelectDataList(slRELselects.get(1));
                fromPidList = busObj.getSelectDataList(slRELselects.get(2));
                usageList = busObj.getSelectDataList(slRELselects.get(3));
                // Instance/Representation
                instancePidList = busObj.getSelectDataList(slRELselects.get(4));
                instanceToPidList = busObj.getSelectDataList(slRELselects.get(5));
                instanceFromPidList = busObj.getSelectDataList(slRELselects.get(6));
                instanceUsageList = busObj.getSelectDataList(slRELselects.get(7));

                if (mlogger.isDebugEnabled()) {
                    mlogger.debug("Processing a new composition EC...");
                    mlogger.debug("Composition Rel Pid List : {}", compoPidList);
                    mlogger.debug("Related Pid List : {}", toPidList);
                    mlogger.debug("Relating Pid List : {}", fromPidList);
                    mlogger.debug("Instance Rel Pid List : {}", instancePidList);
                    mlogger.debug("Instance Rel To Pid List : {}", instanceToPidList);
                    mlogger.debug("Instance Rel From Pid List : {}", instanceFromPidList);
                    mlogger.debug("Instance Rel Usage List : {}", instanceUsageList);
                }
                // Chech if we have as many physicalid in composition link than related/relating
                if( null != compoPidList && null != toPidList ){
                    for (int i = 0; i < compoPidList.size(); i++) {
                        String compoPid = compoPidList.get(i);
                        String toPid = toPidList.get(i);
                        String fromPid = fromPidList.get(i);

                        // usageList is read without a null check and must be aligned with
                        // compoPidList.
                        String usage = usageList.get(i);

                        // Don't add link if composition pid is absent can due to a third part flattening/filtering
                        if(!compoPid.isEmpty()){

                            // The split uses the usage of the composed ("to") object. "3DPart"
                            // goes to the Virtual Part list. Any other value, including an empty
                            // one, goes to the Embedded Component list.
                            if(s3DPartUsage.equals(usage)){
                                if (virtualParts.get(fromPid)== null){
                                    virtualParts.put(fromPid, new ArrayList<String>());
                                }
                                virtualParts.get(fromPid).add(toPid);
                            }
                            else{

                                if (expandedComposedObjects.get(fromPid)== null){
                                    expandedComposedObjects.put(fromPid, new ArrayList<String>());
                                }
                                expandedComposedObjects.get(fromPid).add(toPid);
                            }

                        }else{
                            mlogger.error("[ERROR] composition [{}] links is missing for Product[{}] and EC [{}] => data corruption!!!", compoPid, fromPid, toPid);

                        }
                     }
                }
                //instance
                // Chech if we have as many physicalid in instance link than related/relating
                if( null != instancePidList && null != instanceToPidList ){
                    // instanceFromPidList and instanceUsageList are read at the same index without
                    // a null check. They must be as long as instancePidList.
                    for (int i = 0; i < instancePidList.size(); i++) {
                        String instanceRelPid = instancePidList.get(i);
                        String instanceToPid = instanceToPidList.get(i);
                        String instanceFromPid = instanceFromPidList.get(i);
                        String usage = instanceUsageList.get(i);
                        //don't add link if instance pid is absent can due to a third part flattening/filtering
                        if(!instanceRelPid.isEmpty()){
                            // Only representation instances whose target usage is
                            // "Internal3DShape" are kept. Other usages are dropped without a log
                            // line.
                            if(sInternalShapeUsage.equals(usage)){
                                if (representations.get(instanceFromPid)== null){
                                    representations.put(instanceFromPid, new ArrayList<String>());
                                }
                                representations.get(instanceFromPid).add(instanceToPid);
                            }
                        }else{
                            mlogger.error("VPMRepInstance [{}] links is missing for Product[{}] and AR [{}] => data corruption!!!", instanceRelPid, instanceFromPid, instanceToPid);
                        }
                     }
                }
             }
        }
        catch (MatrixException e) {
            throw new VPLMXCADECException( "Retrieve dependency link failed", VPLMXCADECException.ExceptionType.UNKNOWN_ERROR);
        }

        mlogger.exit(results);

        return results;
    }

    /**
     *  Description :
     *  Get all Parent that composed the Embedded Component
     *
     * @param ids : The object IDs.
     * @param context : The user context.
     * @return Information about the related Part
     * @throws VPLMXCADECException Hold errors from Business and technical layer.
     */
    private Map<String,List<String>> getComposingObjects(Context context, List<String> ids) throws VPLMXCADECException {

        // ////////////////////////////////////
        // check if given parameters are correct
        // ////////////////////////////////////
        if(null==context || null==ids){
            throw new VPLMXCADECException( "Navigation failed on " +  "EC/Product" ,VPLMXCADECException.ExceptionType.INVALID_PARAMETER);
        }

        mlogger.entry("Get composing objects called for :" + ids);

        /** result: composed pid to its composing pids. */
        Map<String,List<String>>  expandedComposingObjects = new HashMap<>();

        String[]  objectIds = new String[ids.size()];

        ids.toArray(objectIds);

        /** the relationships to expand. */
        String[] relTypeArrayToExpand = {TO, FROM};

        Map<String, StringList> returnValues = null;

        /** the relationship selects. */
        List<String> slRELselects = new ArrayList<>();

        // Configure selectList

        // Composition link
        // Relationship to from get properties
        slRELselects.add(relTypeArrayToExpand[0] + "[" + COMPOSITION_LINK_TYPE + "]." + "physicalid");

        // Attributes to get
        slRELselects.add(relTypeArrayToExpand[0] + "[" + COMPOSITION_LINK_TYPE + "]." + relTypeArrayToExpand[1] + "."
                + "physicalid");
        slRELselects.add(relTypeArrayToExpand[0] + "[" + COMPOSITION_LINK_TYPE + "]." + relTypeArrayToExpand[0] + "."
                + "physicalid");

        // Instance link
        // Relationship to from get properties
        slRELselects.add(relTypeArrayToExpand[0] + "[" + INSTANCE_LINK_TYPE + "]." + "physicalid");

        /** Query the selects on all objects. */
        try {
            List<BusinessObjectWithSelect> busInfoWithSelectList =
                    BusinessObject.getSelectBusinessObjectData(context, objectIds, StringList.create(slRELselects));
            StringList compoPidList;
            StringList toPidList;
            StringList fromPidList;

            StringList instancePidList;

            for (BusinessObjectWithSelect busObj : busInfoWithSelectList) {
                // Get important objects
                // Composition/Modeling
                compoPidList = busObj.getSelectDataList(slRELselects.get(0));
                toPidList = busObj.getSelectDataList(slRELselects.get(1));
                fromPidList = busObj.getSelectDataList(slRELselects.get(2));
                // Instance/Representation
                instancePidList = busObj.getSelectDataList(slRELselects.get(3));

                if (mlogger.isDebugEnabled()) {
                    mlogger.debug("Processing a new composition EC...");
                    mlogger.debug("Composition Rel Pid List : {}", compoPidList);
                    mlogger.debug("Related Pid List : {}", toPidList);
                    mlogger.debug("Relating Pid List : {}", fromPidList);
                    mlogger.debug("Instance Rel Pid List : {}", instancePidList);
                 }

                if(toPidList != null && !toPidList.isEmpty() ){
                    mlogger.error("[ERROR] Instance links is missing for EC [{}] => data corruption!!!", toPidList.get(0));
                }
                // Chech if we have as many physicalid in composition link and instance link than related/relating
                if( null != compoPidList && null != toPidList && null != instancePidList ){
                    for (int i = 0; i < compoPidList.size(); i++) {
                        String compoPid = compoPidList.get(i);
                        // These are crossed to match the reversed selects: toPid is the queried EC
                        // and fromPid its composing parent. The result therefore maps an EC pid to
                        // the list of its parent pids.
                        String toPid = fromPidList.get(i);
                        String fromPid = toPidList.get(i);

                        //don't add link if composition pid is absent can due to a third part flattening/filtering
                        if(!compoPid.isEmpty()){
                            if(!expandedComposingObjects.containsKey(toPid)){
                                expandedComposingObjects.put(toPid, new ArrayList<String>());
                            }
                            expandedComposingObjects.get(toPid).add(fromPid);
                        }

                    }
                }
             }
        }
        catch (MatrixException e) {
            throw new VPLMXCADECException( "Retrieve dependency link failed", VPLMXCADECException.ExceptionType.UNKNOWN_ERROR);
        }

        mlogger.exit(expandedComposingObjects);

        return expandedComposingObjects;
    }

}
