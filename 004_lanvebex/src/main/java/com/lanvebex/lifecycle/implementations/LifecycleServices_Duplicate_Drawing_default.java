/*
 * Extends the PLMReference duplicate options with drawing-specific entries. GetOptions starts from
 * the parent's result, then walks the selected ids and, for each object whose database type is
 * "Drawing", records whether it carries the XCADRepExtension interface and whether its CAD file
 * origin appears in either of two lazily created sets. These flags, gathered over the whole
 * selection, decide whether a whole-structure option, an advanced option and a related-objects
 * option are appended to the parent's options array. Both Duplicate overloads end in the parent's
 * duplication.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.implementations.duplicate.DuplicationInput;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IDuplicate;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IOperationResult;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.JSONPathParser;
import com.lanvebex.lifecycle.utils.StringUtil;
import com.lanvebex.lifecycle.utils.SvcContainer;
import com.lanvebex.rest.service.lifecycle.payload.getOptions;
import com.matrixone.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

import matrix.db.Context;

public class LifecycleServices_Duplicate_Drawing_default extends LifecycleServices_Duplicate_PLMReference_default implements IDuplicate {

    public LifecycleServices_Duplicate_Drawing_default(Context context, NLSHelper nls) {
        super(context, nls);
    }

    public LifecycleServices_Duplicate_Drawing_default(SvcContainer container) {
        super(container);
    }

    /**
     * Sets of CAD file origin values, created on first lookup by the getOrCreate methods below and
     * kept for the life of this instance.
     */
    private Set<String> XCADBlackList = null;
    private Set<String> XCADBlackListRelObj = null;

    @Override
    public JSONObject GetOptions(Context context, String ids) throws Exception {
        JSONObject superjo =  super.GetOptions(context, ids);
        // The same ids string is parsed again here into a getOptions payload so the selection can
        // be walked id by id.
        getOptions getOptions = JSONPathParser.parse(ids, getOptions.class);
        //gather info on selection
        if(getOptions.ids.length > 0) {
            boolean hasXCADRep = false;
            boolean isNonXCADRep = false;
            boolean isXCADBlackListed = false;
            boolean isXCADRelObjBlackListed = false;
            for (int i = 0; i < getOptions.ids.length; i++) {
                final EnoviaID enoviaID = getOptions.ids[i].id;
                String type = this._BOServices.getType(enoviaID);
                // Only objects whose type is exactly "Drawing" affect the flags; any other type,
                // or an empty one, is skipped.
                if(StringUtil.isNullOrEmpty(type) || !type.equals("Drawing")) continue;
                if (this._BOServices.hasInterface(getOptions.ids[i].id, "XCADRepExtension")){
                    hasXCADRep = true;
                }else{
                    isNonXCADRep = true;
                }
                //check if blacklisted
                String origin = this._BOServices.getAttributeValue(getOptions.ids[i].id, "XCADRepExtension.V_CADFileOrigin");
                if(isBlackListed(origin)){
                    isXCADBlackListed= true;
                }
                if(isBlackListedRelObj(origin)){
                    isXCADRelObjBlackListed= true;
                }
            }

            // Example: two drawings, both with the interface and origin "SOLIDWORKS", not in
            // XCADBlackList, give hasXCADRep true and isNonXCADRep false, so the whole-structure
            // and advanced options are added, but the related-objects option is left out.
            if(hasXCADRep) {
                // if we have at least one XCAD rep let's add the wholeStructure option
                JSONObject wholeStructure = CreateWholeStructureOption("duplicate.options.wholeStructureDrw",false);
                wholeStructure.put("variation","drawing");
                // Relies on the parent's result already carrying an "options" array.
                superjo.getJSONArray("options").put(wholeStructure);
                //advanced option only when no drawing is blacklisted and all drawings are XCAD reps
                if(!isXCADBlackListed && !isNonXCADRep){
                    superjo.getJSONArray("options").put(CreateAdvancedOption());
                    if(!isXCADRelObjBlackListed) {
                        superjo.getJSONArray("options").put(CreateRelatedObjectsOption());
                    }
                }
            }
        }
        return superjo;
    }

    private boolean isBlackListed(String attribute){
        return this.getOrCreateBlacklist().contains(attribute);
    }
    private boolean isBlackListedRelObj(String attribute){
        return this.getOrCreateBlacklistRelObj().contains(attribute);
    }

    private Set<String> getOrCreateBlacklist(){
        if(this.XCADBlackList == null){
            XCADBlackList = new HashSet<>();
        }
        return XCADBlackList;
    }
    /**
     * "SOLIDWORKS" is the one origin put into this set, so drawings from that origin suppress only
     * the related-objects option.
     */
    private Set<String> getOrCreateBlacklistRelObj(){
        if(this.XCADBlackListRelObj == null){
            XCADBlackListRelObj = new HashSet<>();
            XCADBlackListRelObj.add("SOLIDWORKS");
        }
        return XCADBlackListRelObj;
    }

    @Override
    public IOperationResult Duplicate(Context context, JSONObject ids, String pid) throws Exception {
        // Parses the raw JSON into a DuplicationInput and passes both the parsed and the raw form
        // on.
        return this.Duplicate(context, JSONPathParser.parse(ids, DuplicationInput.class),ids,pid);
    }

    @Override
    public IOperationResult Duplicate(Context context, DuplicationInput request, JSONObject ids, String pid) throws Exception {
        return super.Duplicate(context,request,ids,pid);
    }
}
