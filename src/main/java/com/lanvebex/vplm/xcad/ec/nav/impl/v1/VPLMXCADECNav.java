/*
 * Navigates XCAD composition links in the Matrix database, in both directions. It sorts items into
 * embedded components and virtual parts, and finds either the children composed under given
 * products or the products composing given items. Each public method delegates to one of four
 * private helpers. Each helper copies the input ids into an array, issues one
 * getSelectBusinessObjectData call with a list of select expressions, and walks the returned rows,
 * reading parallel select lists by index. A null context or input list raises an INVALID_PARAMETER
 * exception, and a MatrixException from the query is rethrown as UNKNOWN_ERROR.
 */
package com.lanvebex.vplm.xcad.ec.nav.impl.v1;

import com.lanvebex.vplm.xcad.ec.nav.interfaces.IVPLMXCADECNav;
import com.lanvebex.vplm.xcad.ec.nav.utility.VPLMXCADECException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Holds no instance fields; every call works only from its arguments, the static constants below
 * and the shared logger.
 */
public class VPLMXCADECNav implements IVPLMXCADECNav
{
    /**
     * These relationship type names and the from/to direction keywords are spliced into select
     * expressions such as from[XCADComposition].to.physicalid.
     */
    protected static final String  COMPOSITION_LINK_TYPE   = "XCADComposition"; 
    protected static final String  INSTANCE_LINK_TYPE   = "VPMInstance"; 
    protected static final String  REPINSTANCE_LINK_TYPE   = "VPMRepInstance"; 
    protected static final String  FROM                    = "from";
    protected static final String  TO                      = "to";
    /**
     * These are values of the PLMEntity.V_usage attribute: 3DPart marks a composed child as a
     * virtual part, and Internal3DShape marks a rep instance target as an aggregated rep.
     */
    protected static final String  s3DPartUsage            = "3DPart";
    protected static final String  sInternalShapeUsage     = "Internal3DShape";

    private static final XLogger   mlogger                 = XLoggerFactory.getXLogger(VPLMXCADECNav.class);
    

    
    /**
     * Checks if a list of connector items are EC or VP items.
     * 
     * @param context                  VPLMContext.
     * @param chConnectorItems          List of Connector Item Physical IDs to verify.
     * @return Map of Physical ID and item kind: "VirtualPart", "EmbeddedComponent" or empty if unknown.
     * @throws VPLMXCADECException      Java exception.
     */
    public Map<String, String> isECorVP(Context context, List<String> chConnectorItems)
            throws VPLMXCADECException
    {
        // Returns the kind map from verifyECs unchanged, so callers see the empty string for items
        // whose embedded-component flag is not TRUE.
        return verifyECs(context, chConnectorItems);
    }
    
    /**
     * Checks if a list of items contains embedded components or virtual parts.
     * 
     * @param context                  VPLMContext.
     * @param chConnectorItems          List of Item Physical IDs to verify.
     * @return Map of Item Physical ID and Boolean result. True if EC or VP, False if unknown.
     * @throws VPLMXCADECException      Java exception.
     */
    @Override
    public Map<String, Boolean> isEC(Context context, List<String> chConnectorItems) throws VPLMXCADECException
    {   
        mlogger.entry("isEC called for :" + chConnectorItems);
        // Only ids that verifyECs put into its map appear in the boolean result below.
        Map<String, String> ecMap =  verifyECs(context, chConnectorItems);
        
        Map<String, Boolean> result = new HashMap<String, Boolean>();
        for (Entry<String, String>  currentEntry : ecMap.entrySet())
        {
            // EmbeddedComponent and VirtualPart both become true, and the empty kind becomes
            // false, so this method cannot tell the two kinds apart.
            result.put(currentEntry.getKey(), currentEntry.getValue().equals("EmbeddedComponent") || currentEntry.getValue().equals("VirtualPart"));
        }
        
        mlogger.exit(result);
        return result;
    }

    /**
     * Finds the embedded components corresponding to a list of input products.
     * 
     * @param context                   Matrix Context
     * @param chProductItems            List of Product Physical IDs, to search children from.
     * @return                          Map of Input Product Physical ID and their embedded component (list).
     */
    @Override
    public Map<String, List<String>> GetECsFromProducts(Context context, List<String> chProductItems)
            throws VPLMXCADECException
    {
        // Products with no non-empty composition link get no key in the returned map, rather than
        // an empty list.
        return getComposedObjects(context, chProductItems);
    }
    
    /**
     * Finds the embedded components and virtual parts corresponding to a list of input products.
     * 
     * @param context                    Matrix Context
     * @param chProductItems             List of Product Physical IDs, to search children from.
     * @return                           Map of : ( Key Embedded Component List and Value: EC Physical IDs by product,
     *                                            Key Virtual Part List and Value: VP Physical IDs by product,
     *                                            Key Aggregated Reps List and Value: Rep and Rep Instance Physical IDs by product).
     */
    public Map<String, Map<String, List<String> > > GetECsAndVPsFromProducts(Context context, List<String> chProductItems)
            throws VPLMXCADECException
    {
        // The outer map always holds the three list keys, even when no links are found; the inner
        // maps may be empty.
        return getComposedObjectsWithVP(context, chProductItems);
    }    

    /**
     * Find the parents of the embedded components (Multi Parent case is not handled)
     * 
     * @param context                   Matrix Context.
     * @param chECItems                 List of EC to search parents from
     * @return                          Map of Input EC Physical ID and their parent.
     * @throws VPLMXCADECException     Java Exception.
     */
    public Map<String, String> GetProductFromECs(Context context, List<String> chECItems)
            throws VPLMXCADECException
    {
        mlogger.entry("Get Product From ECs called for :" + chECItems);
        Map<String, String> result = new HashMap<String, String>();

        // Every list from getComposingObjects holds at least one parent, because a key is created
        // only when a parent is added.
        Map<String, List<String>> mParentECs = getComposingObjects(context, chECItems);

        Iterator<Entry<String, List<String>>> iterator = mParentECs.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry<String, List<String>> entry = iterator.next();
            String strECPhyID = entry.getKey();
            List<String> chects = entry.getValue();

            // A single parent is stored as a plain string. If any EC has two or more parents, the
            // whole call fails and results already gathered are discarded; for example, an EC
            // composed under P1 and P2 gives a list of size 2 and throws.
            if (chects.size() == 1)
            {
                result.put(strECPhyID, chects.get(0));
            }
            else
            {
                // Multi parent case
                throw new VPLMXCADECException("Multi Parent case not handled by GetProductFromECs !",VPLMXCADECException.ExceptionType.UNKNOWN_ERROR);
            }
        }

        mlogger.exit(result);
        return result;
    }

    /**
     * Find the parents of the embedded components
     * 
     * @param context                   Matrix Context.
     * @param chECItems                 List of EC to search parents from
     * @return                          Map of Input EC Physical ID and their parents.
     * @throws VPLMXCADECException     Java Exception.
     */
    @Override
    public Map<String, List<String>> GetProductsFromECs(Context context, List<String> chECItems)
            throws VPLMXCADECException
    {
        return getComposingObjects(context, chECItems);
    }
    
    /**
     * @param context                           Matrix Context
     * @param chConnectorItems                  List of Connector Physical IDs to verify
     * @return                                  Map of Input Connector Physical ID and its kind:
     *                                          "VirtualPart", "EmbeddedComponent" or empty.
     */
    private Map<String, String> verifyECs(Context context, List<String> chConnectorItems)
            throws VPLMXCADECException
    {
        mlogger.entry("Verify ECs called for :" + chConnectorItems);
        // Both arguments must be non-null; an empty list still runs the query, with a zero-length
        // id array.
        if (null != context && null != chConnectorItems)
        {

            Map<String, String> result = new HashMap<String, String>();

            // The list is copied into an array because the query call takes physical ids as a
            // String array.
            String[] aPhysicalIds = new String[chConnectorItems.size()];
            chConnectorItems.toArray(aPhysicalIds);

            Object connectorIter = null;

            // Each select is read back by its position in this list: index 0 is the physical id, 1
            // the XCADEmbeddedCmp interface flag and 2 the usage attribute.
            List<String> busSelect = new ArrayList<String>();
            busSelect.add("physicalid");
            busSelect.add("interface[" + "XCADEmbeddedCmp" +"]");
            busSelect.add("attribute["+"PLMEntity.V_usage"+"]");
            // Retrieve Connector data     
            BusinessObjectWithSelectList connectorsList;
            try
            {
                connectorsList = BusinessObject.getSelectBusinessObjectData(context, aPhysicalIds,
                        StringList.create(busSelect));
    
                for (connectorIter = connectorsList.iterator(); ((Iterator<?>) connectorIter).hasNext();)
                {
                    BusinessObjectWithSelect vo = (BusinessObjectWithSelect) ((Iterator<?>) connectorIter).next();
                    StringList slECphysicalidlist = vo.getSelectDataList(busSelect.get(0));
                    StringList slECisEbeddedlist = vo.getSelectDataList(busSelect.get(1));
                    StringList slECUsage = vo.getSelectDataList(busSelect.get(2));
                    
                    // Rows missing the id list or the flag list are skipped, whereas a missing
                    // usage list only rules out the VirtualPart kind below.
                    if (null == slECphysicalidlist || null == slECisEbeddedlist)
                    {
                        continue;
                    }
                    
                    // The three lists are parallel, so index i of each describes the same item.
                    for (int i = 0; i < slECphysicalidlist.size(); i++) {
                        String ecPhysicalId = slECphysicalidlist.get(i);
                        String isECFlag = slECisEbeddedlist.get(i);
                        // An item with flag TRUE and usage 3DPart is a VirtualPart. Flag TRUE with
                        // any other usage, or with no usage list, gives EmbeddedComponent. Any
                        // flag other than exactly TRUE gives the empty string. For example, TRUE
                        // with Internal3DShape yields EmbeddedComponent.
                        if (null != slECUsage && s3DPartUsage.equals(slECUsage.get(i)) && isECFlag.equals("TRUE"))
                            result.put(ecPhysicalId,"VirtualPart");
                        else if (isECFlag.equals("TRUE"))
                            result.put(ecPhysicalId,"EmbeddedComponent");
                        else
                            result.put(ecPhysicalId,"");
                    }
                }
            }
            catch (MatrixException e)
            {
                // The original MatrixException appears only in the printed stack trace; the
                // exception thrown next carries just a fixed message and type.
                e.printStackTrace();
                throw new VPLMXCADECException("Retrieve dependency link failed",VPLMXCADECException.ExceptionType.UNKNOWN_ERROR);
            }

            mlogger.exit(result);
            return result;
        }
        else
        {
            throw new VPLMXCADECException("Navigation failed on EC/Product",VPLMXCADECException.ExceptionType.INVALID_PARAMETER);
        }
    }
    

    /**
     * @param context                           Matrix Context
     * @param chProductItems                        List of Product Physical IDs, to search children from
     * @return                                  Map of Input Product Physical ID and their embedded component (list).
     */
    private Map<String, List<String>> getComposedObjects(Context context, List<String> chProductItems)
            throws VPLMXCADECException
    {
        if (null != context && null != chProductItems)
        {
            mlogger.entry("Get composed objects called for :" + chProductItems);
            Map<String, List<String>> result = new HashMap<String, List<String>>();

            String[] aPhysicalIds = new String[chProductItems.size()];
            chProductItems.toArray(aPhysicalIds);
            // rel holds from then to, so the selects below expand to
            // from[XCADComposition].physicalid, from[XCADComposition].to.physicalid and
            // from[XCADComposition].from.physicalid. These are the link id, the child at the
            // link's to end and the product at its from end.
            String[] rel = {FROM, TO};
            Object productIter = null;

            List<String> busSelect = new ArrayList<String>();
            busSelect.add(rel[0] + "[" + COMPOSITION_LINK_TYPE + "].physicalid");
            busSelect.add(rel[0] + "[" + COMPOSITION_LINK_TYPE + "]." + rel[1] + ".physicalid");
            busSelect.add(rel[0] + "[" + COMPOSITION_LINK_TYPE + "]." + rel[0] + ".physicalid");
            
            BusinessObjectWithSelectList productsList;
            try
            {
                productsList = BusinessObject.getSelectBusinessObjectData(context, aPhysicalIds,
                        StringList.create(busSelect));

                // One row comes back per queried product, and each row can list several
                // composition links.
                for (productIter = productsList.iterator(); ((Iterator<?>) productIter).hasNext();)
                {
                    BusinessObjectWithSelect vo = (BusinessObjectWithSelect) ((Iterator<?>) productIter).next();
                    StringList slCompositionPhysicalIds = vo.getSelectDataList(busSelect.get(0));
                    StringList slRelatedPhysicalIds = vo.getSelectDataList(busSelect.get(1));
                    StringList slRelatingPhysicalIds = vo.getSelectDataList(busSelect.get(2));

                    if(mlogger.isDebugEnabled()) {
                        mlogger.debug("Processing a new composition EC...");
                        mlogger.debug("Composition Rel Pid List : {}", slCompositionPhysicalIds);
                        mlogger.debug("Related Pid List : {}", slRelatedPhysicalIds);
                        mlogger.debug("Relating Pid List : {}", slRelatingPhysicalIds);
                    }

                    // Rows without composition link ids or child ids are skipped. Otherwise index
                    // i of the three lists describes the same link.
                    if ((null == slCompositionPhysicalIds) || (null == slRelatedPhysicalIds)){
                        continue;
                    }

                    for (int i = 0; i < slCompositionPhysicalIds.size(); i++) {
                        String pidCompositionLink = slCompositionPhysicalIds.get(i);
                        String pidRelatedItem = slRelatedPhysicalIds.get(i);
                        String pidRelatingItem = slRelatingPhysicalIds.get(i);
                        
                        // A link with an empty physical id is logged as corrupt data, and its
                        // child is not recorded.
                        if (!pidCompositionLink.isEmpty()) {
                            // Children accumulate under the product at the from end of each link,
                            // so a product P linked to EC1 and EC2 ends up as P mapped to a list
                            // of EC1 and EC2. A child reached through two links is listed twice.
                            if(result.get(pidRelatingItem) == null) {
                                result.put(pidRelatingItem, new ArrayList<String>());
                            }
                            
                            result.get(pidRelatingItem).add(pidRelatedItem);
                        } else {
                            mlogger.error("[ERROR] composition [{}] links is missing for Product[{}] and EC [{}] => data corruption!!!", pidCompositionLink, pidRelatingItem, pidRelatedItem);
                        }
                    }
                }
            }
            catch (MatrixException e)
            {
                throw new VPLMXCADECException("Retrieve dependency link failed",VPLMXCADECException.ExceptionType.UNKNOWN_ERROR);
            }

            mlogger.exit(result);
            return result;
        }
        else
        {
            throw new VPLMXCADECException("Navigation failed on Product/EC",VPLMXCADECException.ExceptionType.INVALID_PARAMETER);
        }
    }
    

    /**
     * @param context                           Matrix Context
     * @param chProductItems                        List of Product Physical IDs, to search children from
     * @return                                  Map of list name ("Embedded Component List", "Virtual Part List",
     *                                          "Aggregated Reps List") and the matching children (list) by Product Physical ID.
     */
    private Map<String, Map<String, List<String> >> getComposedObjectsWithVP(Context context, List<String> chProductItems)
            throws VPLMXCADECException
    {
        if (null != context && null != chProductItems)
        {
            mlogger.entry("Get composed objects wiht VP called for :" + chProductItems);
            // The three inner maps are placed in the result before the query, so their keys exist
            // even when nothing is found; they are then filled in place.
            Map< String, Map<String, List<String> >> result = new HashMap<String, Map<String, List<String> >>();
            Map<String, List<String>> mapEC = new HashMap<String, List<String>>();
            Map<String, List<String>> mapVP = new HashMap<String, List<String>>();
            Map<String, List<String>> mapAggregatedReps = new HashMap<String, List<String>>();
            result.put("Embedded Component List",mapEC);
            result.put("Virtual Part List",mapVP);
            result.put("Aggregated Reps List",mapAggregatedReps);            

            String[] aPhysicalIds = new String[chProductItems.size()];
            chProductItems.toArray(aPhysicalIds);
            String[] rel = {FROM, TO};
            Object productIter = null;

            List<String> busSelect = new ArrayList<String>();
            // Indexes 0 to 3 read each composition link, its child, its product and the child's
            // usage. Indexes 4 to 7 read the same four values for VPMRepInstance links.
            busSelect.add(rel[0] + "[" + COMPOSITION_LINK_TYPE + "].physicalid");
            busSelect.add(rel[0] + "[" + COMPOSITION_LINK_TYPE + "]." + rel[1] + ".physicalid");
            busSelect.add(rel[0] + "[" + COMPOSITION_LINK_TYPE + "]." + rel[0] + ".physicalid");
            busSelect.add(rel[0] + "[" + COMPOSITION_LINK_TYPE + "]." + rel[1]+ ".attribute[" +"PLMEntity.V_usage"+"]");
            busSelect.add(rel[0] + "[" + REPINSTANCE_LINK_TYPE + "].physicalid");
            busSelect.add(rel[0] + "[" + REPINSTANCE_LINK_TYPE + "]." + rel[1] + ".physicalid");
            busSelect.add(rel[0] + "[" + REPINSTANCE_LINK_TYPE + "]." + rel[0] + ".physicalid");
            busSelect.add(rel[0] + "[" + REPINSTANCE_LINK_TYPE + "]." + rel[1]+ ".attribute[" +"PLMEntity.V_usage"+"]");
            
            BusinessObjectWithSelectList productsList;
            try
            {
                productsList = BusinessObject.getSelectBusinessObjectData(context, aPhysicalIds,
                        StringList.create(busSelect));

                for (productIter = productsList.iterator(); ((Iterator<?>) productIter).hasNext();)
                {
                    BusinessObjectWithSelect vo = (BusinessObjectWithSelect) ((Iterator<?>) productIter).next();
                    StringList slCompositionPhysicalIds = vo.getSelectDataList(busSelect.get(0));
                    StringList slRelatedPhysicalIds = vo.getSelectDataList(busSelect.get(1));
                    StringList slRelatingPhysicalIds = vo.getSelectDataList(busSelect.get(2));
                    StringList slRelatedUsage = vo.getSelectDataList(busSelect.get(3));
                    StringList slRepInstanceCompositionPhysicalIds = vo.getSelectDataList(busSelect.get(4));
                    StringList slRepInstanceRelatedPhysicalIds = vo.getSelectDataList(busSelect.get(5));
                    StringList slRepInstanceRelatingPhysicalIds = vo.getSelectDataList(busSelect.get(6));
                    StringList slRepInstanceRelatedUsage = vo.getSelectDataList(busSelect.get(7));

                    if(mlogger.isDebugEnabled()) {
                        mlogger.debug("Processing a new composition EC...");
                        mlogger.debug("Composition Rel Pid List : {}", slCompositionPhysicalIds);
                        mlogger.debug("Related Pid List : {}", slRelatedPhysicalIds);
                        mlogger.debug("Relating Pid List : {}", slRelatingPhysicalIds);
                        mlogger.debug("Instance Rel Pid List : {}", slRepInstanceCompositionPhysicalIds);
                        mlogger.debug("Instance Rel To Pid List : {}", slRepInstanceRelatedPhysicalIds);
                        mlogger.debug("Instance Rel From Pid List : {}", slRepInstanceRelatingPhysicalIds);
                        mlogger.debug("Instance Rel Usage List : {}", slRepInstanceRelatedUsage);
                    }

                    // Composition links are handled only when present, but the row is not skipped,
                    // so the rep instance section below still runs for products without
                    // compositions.
                    if (null != slCompositionPhysicalIds && null != slRelatedPhysicalIds){
                        for (int i = 0; i < slCompositionPhysicalIds.size(); i++) {
                            String pidCompositionLink = slCompositionPhysicalIds.get(i);
                            String pidRelatedItem = slRelatedPhysicalIds.get(i);
                            String pidRelatingItem = slRelatingPhysicalIds.get(i);
                            String usage = slRelatedUsage.get(i);
                            
                            if (!pidCompositionLink.isEmpty()) {
                                // Child usage 3DPart files the child under the virtual part map,
                                // and any other usage, including the empty string, files it under
                                // the embedded component map.
                                if (s3DPartUsage.equals(usage)) {
                                    if(mapVP.get(pidRelatingItem) == null) {
                                        mapVP.put(pidRelatingItem, new ArrayList<String>());
                                    }
                                    mapVP.get(pidRelatingItem).add(pidRelatedItem);
                                } else {
                                    if(mapEC.get(pidRelatingItem) == null) {
                                        mapEC.put(pidRelatingItem, new ArrayList<String>());
                                    }                                
                                    mapEC.get(pidRelatingItem).add(pidRelatedItem);
                                }
                            } else {
                                mlogger.error("[ERROR] composition [{}] links is missing for Product[{}] and EC [{}] => data corruption!!!", pidCompositionLink, pidRelatingItem, pidRelatedItem);
                            }
                        }
                    }

                    // A row without rep instance ids or targets stops here, and its composition
                    // results are already stored.
                    if (null == slRepInstanceCompositionPhysicalIds || null == slRepInstanceRelatedPhysicalIds ){
                        continue;
                    }

                    for (int i = 0; i < slRepInstanceCompositionPhysicalIds.size(); i++) {
                        String pidRepInstanceLink = slRepInstanceCompositionPhysicalIds.get(i);
                        String pidRepInstanceRelatedItem = slRepInstanceRelatedPhysicalIds.get(i);
                        String pidRepInstanceRelatingItem = slRepInstanceRelatingPhysicalIds.get(i);
                        String usage = slRepInstanceRelatedUsage.get(i);
                        
                        // An empty rep instance link id is logged as corruption, while a valid
                        // link whose target usage is not Internal3DShape is dropped without a log.
                        if (!pidRepInstanceLink.isEmpty()) {
                            if (sInternalShapeUsage.equals(usage)) {
                                if(mapAggregatedReps.get(pidRepInstanceRelatingItem) == null) {
                                    mapAggregatedReps.put(pidRepInstanceRelatingItem, new ArrayList<String>());
                                }
                                // Each aggregated rep adds two entries in order: the rep id, then
                                // the rep instance link id. So product P with rep R1 on link L1
                                // and rep R2 on link L2 gets the list R1, L1, R2, L2, and readers
                                // must take it in pairs.
                                mapAggregatedReps.get(pidRepInstanceRelatingItem).add(pidRepInstanceRelatedItem);
                                mapAggregatedReps.get(pidRepInstanceRelatingItem).add(pidRepInstanceLink);
                            }
                        } else {
                            mlogger.error("VPMRepInstance [{}] links is missing for Product[{}] and AR [{}] => data corruption!!!", pidRepInstanceLink, pidRepInstanceRelatingItem,pidRepInstanceRelatedItem);
                        }
                    }     
                }
            }
            catch (MatrixException e)
            {
                throw new VPLMXCADECException("Retrieve dependency link failed",VPLMXCADECException.ExceptionType.UNKNOWN_ERROR);
            }


            mlogger.exit(result);
            return result;
        }
        else
        {
            throw new VPLMXCADECException("Navigation failed on Product/EC",VPLMXCADECException.ExceptionType.INVALID_PARAMETER);
        }
    }    
    

    /**
     * @param context                           Matrix Context
     * @param chECItems                         List of EC Physical IDs, to search parent from
     * @return                                  Map of Input EC Physical ID and their parent products (list).
     */
    private Map<String, List<String>> getComposingObjects(Context context, List<String> chECItems)
            throws VPLMXCADECException
    {
        if (null != context && null != chECItems)
        {
            mlogger.entry("Get composing objects called for :" + chECItems);
            Map<String, List<String>> result = new HashMap<String, List<String>>();

            String[] aPhysicalIds = new String[chECItems.size()];
            chECItems.toArray(aPhysicalIds);
            // Direction is reversed from the composed lookups: rel is to then from. The selects
            // therefore expand to to[XCADComposition].physicalid,
            // to[XCADComposition].from.physicalid, to[XCADComposition].to.physicalid and
            // to[VPMInstance].physicalid, giving the link, the product at its from end, the
            // queried item itself and its instance links.
            String[] rel = {TO, FROM};
            Object productIter = null;

            List<String> busSelect = new ArrayList<String>();
            busSelect.add(rel[0] + "[" + COMPOSITION_LINK_TYPE + "].physicalid");
            busSelect.add(rel[0] + "[" + COMPOSITION_LINK_TYPE + "]." + rel[1] + ".physicalid");
            busSelect.add(rel[0] + "[" + COMPOSITION_LINK_TYPE + "]." + rel[0] + ".physicalid");
            busSelect.add(rel[0] + "[" + INSTANCE_LINK_TYPE + "].physicalid");

            BusinessObjectWithSelectList productsList;
            try
            {
                productsList = BusinessObject.getSelectBusinessObjectData(context, aPhysicalIds,
                        StringList.create(busSelect));

                for (productIter = productsList.iterator(); ((Iterator<?>) productIter).hasNext();)
                {
                    BusinessObjectWithSelect vo = (BusinessObjectWithSelect) ((Iterator<?>) productIter).next();
                    StringList slCompositionPhysicalIds = vo.getSelectDataList(busSelect.get(0));
                    StringList slRelatedPhysicalIds = vo.getSelectDataList(busSelect.get(1));
                    StringList slRelatingPhysicalIds = vo.getSelectDataList(busSelect.get(2));
                    StringList slInstancePhysicalIds = vo.getSelectDataList(busSelect.get(3));

                    if(mlogger.isDebugEnabled()) {
                        mlogger.debug("Processing a new composition EC...");
                        mlogger.debug("Composition Rel Pid List : {}", slCompositionPhysicalIds);
                        mlogger.debug("Related Pid List : {}", slRelatedPhysicalIds);
                        mlogger.debug("Relating Pid List : {}", slRelatingPhysicalIds);
                        mlogger.debug("Instance Rel Pid List : {}", slInstancePhysicalIds);
                    }
                    
                    if (slRelatedPhysicalIds != null 
                            && !slRelatedPhysicalIds.isEmpty()) {
                        mlogger.error("[ERROR] Instance links is missing for EC [{}] => data corruption!!!", (Object) slRelatedPhysicalIds.get(0));
                    }
                    
                    // Rows lacking the composition, product or VPMInstance list are skipped before
                    // any parent is recorded.
                    if (null == slCompositionPhysicalIds || null == slRelatedPhysicalIds || null == slInstancePhysicalIds)
                    {
                        continue;
                    }

                    for (int i = 0; i < slCompositionPhysicalIds.size(); i++) {
                        String pidCompositionLink = slCompositionPhysicalIds.get(i);
                        String pidRelatingItem = slRelatingPhysicalIds.get(i); // EC
                        String pidRelatedItem = slRelatedPhysicalIds.get(i); // product
                        
                        // Links with an empty physical id are skipped silently here, unlike in the
                        // composed lookups, which log them.
                        if (!pidCompositionLink.isEmpty()) {
                            // Results are keyed by the to end, which is the queried item itself,
                            // and collect the product at the from end of each link. An item
                            // composed under P1 and P2 maps to the list P1, P2, which
                            // GetProductsFromECs returns as is and GetProductFromECs rejects.
                            if (!result.containsKey(pidRelatingItem)) {
                                result.put(pidRelatingItem, new ArrayList<String>());
                            }

                            result.get(pidRelatingItem).add(pidRelatedItem);                        
                        }
                    }
                }
            }
            catch (MatrixException e)
            {
                throw new VPLMXCADECException("Retrieve dependency link failed",VPLMXCADECException.ExceptionType.UNKNOWN_ERROR);
            }

            mlogger.exit(result);
            return result;
        }
        else
        {
            throw new VPLMXCADECException("Navigation failed on EC/Product",VPLMXCADECException.ExceptionType.INVALID_PARAMETER);
        }
    }
    
}
