/*
 * Expands a business object into a flat list of IObject wrappers using
 * DomainObject.getRelatedObjects. The root always comes first and is read with its own attribute
 * call; children follow in query order. The two flags choose the relationship and type patterns
 * and the depth. Each child carries only its name and external id attributes.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IExpand;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IObject;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.ILogger;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MapList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class MQLExpand implements IExpand {

    private Context _context;
    private ILogger _logger;
    
    public MQLExpand(Context context, ILogger logger){
        _context = context;
        _logger = logger;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<IObject> expand(EnoviaID id, boolean wholeStructure, boolean expandRep) throws Exception {
        _logger.Log("MQLExpand - expanding:%s",id.toString());

        List<IObject> result = new ArrayList<IObject>();
        DomainObject rootObj = new DomainObject(new BusinessObject(id.toString()));

        // add root first
        result.add(createRootResult(rootObj));

        // With both flags false, only the root is returned and no related-object query runs.
        if(!wholeStructure && !expandRep){
            _logger.Log("MQLExpand - only root");
            return result;
        }

        StringList relSelects = new StringList();
        StringList busSelects = new StringList();

        // physicalid builds each child's id, and the two PLMEntity attributes become the child's
        // V_Name and PLM_ExternalID entries.
        busSelects.add("physicalid");
        busSelects.add("attribute[PLMEntity.V_Name]");
        busSelects.add("attribute[PLMEntity.PLM_ExternalID]");

        String relationshipPattern = null;
        String objectPattern = null;
        // Only the reps-only case changes this, setting level 1 to limit it to direct children;
        // the other two cases pass the initial 0.
        short expandLevel = 0;
        if(expandRep){

            if(wholeStructure){
                _logger.Log("MQLExpand - whole structure and reps");
                relationshipPattern = "VPMInstance,VPMRepInstance";
                objectPattern = "VPMReference,VPMRepReference";
            }
            else{
                _logger.Log("MQLExpand - only reps");
                relationshipPattern = "VPMRepInstance";
                objectPattern = "VPMRepReference";
                // This attribute is selected only in reps-only mode, where the filter in the loop
                // reads it.
                busSelects.add("attribute[PLMCoreRepReference.V_isOnceInstantiable]");
                expandLevel = 1;
            }
        }
        else{
            _logger.Log("MQLExpand - whole structure without reps");
            relationshipPattern = "VPMInstance";
            objectPattern = "VPMReference";
        }

        // Returns a MapList of Hashtables keyed by the select strings, which the loop below reads
        // row by row.
        MapList list = rootObj.getRelatedObjects(
                this._context,
                relationshipPattern, 
                objectPattern, 
                false, // no expansion toward parents
                true,  // expand toward children
                expandLevel, 
                busSelects, 
                relSelects, 
                null, 
                null, 
                0, 
                null,
                null,
                null);

        _logger.Log("num expand:%d",list.size());
        for (Iterator<Hashtable<String, String>> iterator = list.iterator(); iterator.hasNext();) {
            Hashtable<String, String> tab = iterator.next();

            // Only reps-only mode filters rows. A row is dropped when its relationship is
            // XCADAssemblyRepInstance or its once-instantiable value is not exactly TRUE, so a
            // missing value also drops it.
            if(expandRep && !wholeStructure){
                if(isXCadRepInst(tab)) continue; // ignore rep that are part of cad assy
                if(!isOnceInstantiable(tab)) continue; // ignore rep that are not once instantiable
            }

            EnoviaID cid = EnoviaID.parse(tab.get("physicalid"));
            _logger.Log("child:%s",cid.toString());

            result.add(createChildResult(cid, tab));

        }

        _logger.Log("MQLExpand - num:%d",result.size());

        return result;

    }

    /**
     * Returns true only when the row has a relationship key whose value is exactly
     * XCADAssemblyRepInstance. A row without that key counts as false.
     */
    private boolean isXCadRepInst(Hashtable<String,String> obj){

        if(obj.containsKey("relationship")){
            // XCADAssemblyRepInstance
            if(obj.get("relationship").equals("XCADAssemblyRepInstance")){
                return true;
            }
        }

        return false;
    }

    /**
     * The match is case-sensitive, so a value of "true" or an absent key returns false.
     */
    private boolean isOnceInstantiable(Hashtable<String,String> obj){

        if(obj.containsKey("attribute[PLMCoreRepReference.V_isOnceInstantiable]")){

            if(obj.get("attribute[PLMCoreRepReference.V_isOnceInstantiable]").equals("TRUE")){
                return true;
            }
        }

        return false;
    }

    /**
     * create a wrapper around MQL Hashatable and provide
     * the minimal info needed
     */
    private IObject createChildResult(EnoviaID id, Hashtable<String,String> obj){
        // Keys drop the PLMEntity prefix to match the root's map, so getAttributeValue("V_Name")
        // works for the root and children alike.
        Map<String,String> map = new HashMap<String,String>();
        map.put("V_Name", obj.get("attribute[PLMEntity.V_Name]"));
        map.put("PLM_ExternalID", obj.get("attribute[PLMEntity.PLM_ExternalID]"));
        return new MQLExpandObject(id, map);
    }

    @SuppressWarnings("unchecked")
    private IObject createRootResult(DomainObject obj) throws MatrixException{

        // The root is not part of the getRelatedObjects result, so its attributes are fetched by
        // name here.
        StringList attLst = new StringList();
        attLst.add("PLMEntity.V_Name");
        attLst.add("PLMEntity.PLM_ExternalID");

        AttributeList attlst = obj.getAttributes(_context,attLst);

        Map<String,String> map = new HashMap<String,String>();
        for (Iterator<Attribute> iterator = attlst.iterator(); iterator.hasNext();) {
            Attribute attribute = iterator.next();
            // Strips the leading PLMEntity prefix, so PLMEntity.V_Name becomes V_Name and the keys
            // match the child map.
            map.put(attribute.getName().replaceFirst("^PLMEntity.", ""), attribute.getValue());
        }

        // The root's id comes from getObjectId, while the children use the physicalid select.
        return new MQLExpandObject(EnoviaID.parse(obj.getObjectId(_context)), map);
    }
    
}
