/*
 * Exposes POST endpoints under /product that read object attributes through the matrix database
 * API and return them as JSON. The /attributes endpoint runs its own findObjects queries for one
 * object and its revision chain. The /attributeList and /getAllValidObjFromStack endpoints first
 * widen the requested select list with addContentIdAttributes and pass it to
 * LifecycleAttributes.getAttributes. They then normalise every returned element with
 * flattenAttributes, so that content-id objects report branch values, a localized status and a
 * display name. The stack endpoints keep only ids whose BusinessObject exists, two small endpoints
 * report flags, and each endpoint turns a caught exception into a 500 response and releases its
 * context in finally or try-with-resources.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.basicServicesClasses.ENONavUtils;
import com.lanvebex.basicServicesClasses.ENOResourcesServices;
import com.lanvebex.basicServicesClasses.beans.Icon;
import com.lanvebex.basicServicesClasses.itf.ObjectWrapperAbstract;
import com.lanvebex.lifecycle.services.LifecycleAttributes;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.apps.domain.util.PropertyUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Resource mounted at /product. Every endpoint is a POST that consumes and produces
 * application/json or application/ds-json and receives the request body as a raw JSON string.
 */
@Path("/product")
public class ProductAttributesResource extends RestService {

    /**
     * Reset to empty at the start of each getAttributes call and appended to while that method
     * walks the major and minor revisions. It builds text of the form
     * {"majororder":"1","revisions": ["A","B"]} closed by ]}, and no other method touches it.
     */
    private StringBuilder responseString;
   
    /**
     * Reads a body whose data member is a string holding a JSON array, and uses only element 0 for
     * physicalid, versionid, logicalid and revision. It locates one object with a where clause,
     * copies its selected values into the output under their select keys, derives categoryType
     * from its type and runs a second pair of queries for its revision chain. Only the out object
     * is sent back.
     */
    @POST
    @Path("/attributes")
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response getAttributes(@Context HttpServletRequest httpRequest, String jsonParamString) {
        Response returnResponse = null;
        responseString = new StringBuilder();
        matrix.db.Context ctx = null;
        MapList mapList = null;
        // Each of these strings is used three ways: as the select expression, as the key read back
        // from the result map, and as the key written to the output JSON.
        String id = "id";
        String owner = "owner";
        String locked = "locked";
        String locker = "locker";
        String type = "type";
        String revision = "revision";
        String name = "name";
        // Attribute select expressions built by DomainObject.getAttributeSelect. Like the basic
        // selects, they double as result-map and output keys, so the output carries these keys in
        // the same select form.
        String vName 		= DomainObject.getAttributeSelect ("PLMEntity.V_Name");
        String 		description 		= DomainObject.getAttributeSelect ("PLMEntity.V_description");
        String majorOrder = "majororder";
        String minorOrder = "minororder";
        String versionId = "versionid";
        String physicalid = "physicalid";
        String logicalId = "logicalid";
        String majorId = "majorid";
        String context = "context";
        String isLocking = "islockingenforced";
        String minorrevision = "minorrevision";
        String majorrevision = "majorrevision";
        String policy = "policy";
        // Output-only key. It is never selected and is filled from PersonUtil.getFullName using
        // the selected owner.
        String ownerFullName = "ownerFullName";
        String externalID       = DomainObject.getAttributeSelect ("PLMEntity.PLM_ExternalID");
        String project = "project";
        String organization = "organization";
        String current = "current";
        String current_copy = "current";
        String usage        = DomainObject.getAttributeSelect ("PLMEntity.V_usage");
        String fromExternalID  = DomainObject.getAttributeSelect ("PLMReference.V_fromExternalID");    
        String isOnceInstantiable  = DomainObject.getAttributeSelect ("PLMCoreRepReference.V_isOnceInstantiable");
        
        
        try	{
            JSONObject out = new JSONObject();
            // The context comes from getAuthenticatedContext through getMatrixContext and is
            // closed in finally on both success and failure.
            ctx = getMatrixContext(httpRequest);
            
            // reading the input Json Object from the request 
            JSONObject oJsonObj = new JSONObject( jsonParamString);
            // data stays an empty string when the body has no data member, and is then parsed as
            // JSON array text. Only its first element is read.
            String data = "";
            if(oJsonObj.contains("data")){
                data = oJsonObj.getString("data");
            }
            JSONArray dataArray = new JSONArray(data);
            JSONObject dataJson = dataArray.getJSONObject(0);
            // Each id stays null when the first data element lacks it, which makes it skipped in
            // the where-clause choice below.
            String physicalId = null;
            if(dataJson.contains("physicalid")){
                physicalId = dataJson.getString("physicalid");
            }
            String versionid = null;
            if(dataJson.contains("versionid")){
                versionid = dataJson.getString("versionid");
            }
            String indexRevision = null;
            if(dataJson.contains("revision")){
                indexRevision = dataJson.getString("revision");
            }
            String logicalid = null;
            if(dataJson.contains("logicalid")){
                logicalid = dataJson.getString("logicalid");
            }
            String 		  wherestatement         = null ;
            // Selects requested for the matched object. A key read from the result map below that
            // is missing from this list simply yields null from map.get.
            StringList list = new StringList();
            list.addElement(id);
            list.addElement(name);
            list.addElement(vName);
            list.addElement(description);            
            list.addElement(minorrevision);
            list.addElement(majorrevision);
            list.addElement(majorOrder);
            list.addElement(minorOrder);
            list.addElement(physicalid);
            list.addElement(versionId);
            list.addElement(majorId);
            list.addElement(context);
            list.addElement(type);
            list.addElement(owner);
            list.addElement(locked);
            list.addElement(locker);
            list.addElement(revision);
            list.addElement(isLocking);
            list.addElement(logicalId);
            list.addElement(policy);
            list.addElement(project);
            list.addElement(organization);
            list.addElement(current);
            list.addElement(usage);
            list.addElement(fromExternalID);
            list.addElement(isOnceInstantiable);
            list.addElement(externalID);
            
            
            // Priority is physicalid, then versionid, then logicalid, and revision narrows only
            // the versionid and logicalid searches. For example, versionid V1 with revision B
            // gives versionid=="V1" && revision=="B", while a physicalid ignores any revision.
            // When none of the three is non-empty, wherestatement stays null and is passed that
            // way.
            if (null != physicalId && ! physicalId.isEmpty()) {
                wherestatement = "physicalid==" + quoteWhereValue(physicalId);
            } else if (null != versionid && ! versionid.isEmpty()) {
                wherestatement = "versionid==" + quoteWhereValue(versionid);
                if (null != indexRevision && ! indexRevision.isEmpty()) {
                    wherestatement += " && revision==" + quoteWhereValue(indexRevision);
                }
            }else if (null != logicalid && ! logicalid.isEmpty()) {
                wherestatement = "logicalid==" + quoteWhereValue(logicalid);
                if (null != indexRevision && ! indexRevision.isEmpty()) {
                    wherestatement += " && revision==" + quoteWhereValue(indexRevision);
                }
            }
                
            
            
            mapList = null;    	
            // Searches all types and names with the where clause. The select list fixes which keys
            // each result map carries.
            mapList = DomainObject.findObjects(ctx,"*","*",wherestatement,list);

            // next() is called without hasNext(), so an empty result throws NoSuchElementException
            // under the Iterator contract. The catch below turns that into a 500 response.
            Iterator objIteratorName = mapList.iterator();
            // only the first matching object is used
            Map map = (Map) objIteratorName.next();
            String var_id = (String) map.get("id");
            String var_vName = (String) map.get(vName);
            String var_name = (String) map.get(name);
            String var_description = (String) map.get(description);
            String var_minorrevision = (String) map.get(minorrevision);
            String var_majorrevision = (String) map.get(majorrevision);
            String var_majorOrder = (String) map.get(majorOrder);
            String var_minorOrder = (String) map.get(minorOrder);
            String var_physicalid = (String) map.get(physicalid);
            String var_logicalid = (String) map.get(logicalId);
            String var_versionid = (String) map.get(versionId);
            String var_majorid = (String) map.get(majorId);
            String var_type = (String) map.get(type);
            String var_owner = (String) map.get(owner);
            String var_locked = (String) map.get(locked);
            String var_locker = (String) map.get(locker);
            String var_revision = (String) map.get(revision);
            String var_islockingenforced = (String) map.get(isLocking);
            String var_policy = (String) map.get(policy);
            String var_project = (String) map.get(project);
            String var_organization = (String) map.get(organization);
            String var_current = (String) map.get(current);
            String var_usage = (String) map.get(usage);
            String var_fromExternalID = (String) map.get(fromExternalID);
            String var_isOnceInstantiable = (String) map.get(isOnceInstantiable);
            String var_externalID = (String) map.get(externalID);
        
            // The output name prefers the V_Name attribute and falls back to the basic name when
            // V_Name is empty.
            if(var_vName.equals("")){
                out.put("name",var_name);
            }else{
                out.put("name", var_vName);
            }
            // categoryType becomes the symbolic name type_MCADModel when the object is kind of the
            // type that symbolic name resolves to in the schema. Otherwise it becomes PLMEntity
            // when the object is kind of PLMEntity. If neither matches, it stays null and the key
            // is left out of the output.
            String categoryType = null;
            String POLModelType = "type_MCADModel";
            DomainObject dom = new DomainObject(var_id);
            if (null != dom && dom.exists(ctx)) {
                if (dom.isKindOf(ctx, PropertyUtil.getSchemaProperty(ctx, POLModelType))){
                    categoryType = "type_MCADModel";
                } else if (dom.isKindOf(ctx, "PLMEntity")){
                    categoryType = "PLMEntity";
                }                    
            }
            out.put("id", var_id);
            out.put (description,var_description);
            out.put(minorrevision, var_minorrevision);
            out.put(majorrevision, var_majorrevision);
            out.put(majorOrder, var_majorOrder);
            out.put(minorOrder, var_minorOrder);
            out.put(physicalid, var_physicalid);
            out.put(logicalId, var_logicalid);
            out.put(versionId,var_versionid);
            out.put(majorId, var_majorid);             
            out.put(type, var_type);
            out.put(owner, var_owner);
            // Resolves the selected owner name to a full name for display.
            out.put(ownerFullName, PersonUtil.getFullName(ctx, var_owner));
            out.put(locked, var_locked);
            out.put(locker, var_locker);
            out.put(revision, var_revision);
            out.put(isLocking, var_islockingenforced);
            out.put(policy, var_policy);
            out.put(project, var_project);
            out.put(organization, var_organization);
            out.put(current, var_current);
            out.put(usage, var_usage);
            out.put(fromExternalID, var_fromExternalID);
            out.put(isOnceInstantiable, var_isOnceInstantiable);
            out.put(externalID, var_externalID);
            if(null != categoryType){
                out.put("categoryType", categoryType);
            }
            // First revision-chain query: objects of the same type that share the versionid and
            // have isbestsofar TRUE, selecting only majororder. Each resulting map drives one
            // iteration of the loop below.
            StringList objectSelects = new StringList();
            objectSelects.addElement(majorOrder);
            String     calcWhere          = versionId+"=="+var_versionid+" && isbestsofar==TRUE"; 
            MapList mapList2 =  null;
            mapList2 = DomainObject.findObjects (ctx, var_type, "*", calcWhere, objectSelects);
            if(null!=mapList2) {
            Iterator objIteratorMajorChain = mapList2.iterator();
            while(objIteratorMajorChain.hasNext()) {
                Map tempMap = (Map) objIteratorMajorChain.next();
                if(null!=tempMap) {
                    JSONObject inst_majorChain = new JSONObject();
                    String inst_majorOrder= (String)tempMap.get(majorOrder);
                    // For each major order found, lists every object with the same versionid and
                    // that majororder, selecting revision and minororder.
                    calcWhere = versionId+"==" + var_versionid +" &&majororder==" +inst_majorOrder;
                    objectSelects = new StringList();
                    objectSelects.addElement(revision);objectSelects.addElement(minorOrder);
                    MapList mapRev = null;
                    mapRev = DomainObject.findObjects (ctx, var_type, "*", calcWhere, objectSelects);
                    
                    // inst_majorChain is rebuilt per major and receives that major's order.
                    inst_majorChain.put(majorOrder, inst_majorOrder);
                    // Opens the text entry for this major, for example
                    // {"majororder":"2","revisions": [ before its revisions are appended.
                    responseString.append("{\""+majorOrder+"\":\""+inst_majorOrder+"\",\"revisions\": [");
                    if(null!=mapRev) {
                        Iterator objIteratorRevisionChain = mapRev.iterator();
                        while(objIteratorRevisionChain.hasNext()){
                            Map tempMapRevisionChain = (Map) objIteratorRevisionChain.next();
                            if(null!=tempMapRevisionChain) {
                                String inst_revision= (String)tempMapRevisionChain.get(revision);
                                // The minororder key receives each revision value in turn, so it
                                // ends holding the revision of the last map iterated for this
                                // major.
                                inst_majorChain.put(minorOrder, inst_revision);
                                // Revisions are comma-separated and the last one closes the array.
                                // For example, revisions A then B append "A", then "B"].
                                if(objIteratorRevisionChain.hasNext()){
                                    responseString.append("\""+inst_revision+"\",");
                                }else{
                                    responseString.append("\""+inst_revision+"\"]");
                                }
                            }
                        }
                        // Closes this major's entry, adding a comma only when more majors remain
                        // in the outer iterator.
                        if(objIteratorMajorChain.hasNext()){
                            responseString.append("},");
                        }else{
                            responseString.append("}");
                        }
                        // Replaces any earlier revisions entry, so the output keeps the chain
                        // object of the last major whose revision query returned a non-null list.
                        out.put("revisions",inst_majorChain);
                    }else{
                        // Written into the text when the revision query for a major returns null.
                        responseString.append("\"revision\":\"ERROR : Can't find any minor in this Major familly\"}");
                    }
                    
                }
                }
            }
            

            // Joins V_Name and the revision with one space; for example, Bracket with A.1 gives
            // Bracket A.1. Unlike the name key above, it uses V_Name even when V_Name is empty.
            out.put("displayName",var_vName+" "+var_revision);
            
            
            // Closes the text opened for the revision chain.
            responseString.append("]}");
            returnResponse = Response.ok(out.toString()).build();

        }catch (Exception e) {
            // Any failure, including a missing data member or no match, answers 500 with the
            // exception text as the body.
            returnResponse = Response.serverError().entity(e.toString()).build();
        } finally {
            // Close failures are only printed, so they never replace the response already chosen.
            if (null != ctx) {
                try {
                    ctx.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return returnResponse;
    }

    /**
     * Passes the body, with its attributes list widened by addContentIdAttributes, to
     * LifecycleAttributes.getAttributes and normalises each returned element. It answers with
     * results, plus an expressions array only when at least one expression was evaluated.
     */
    @POST
    @Path("/attributeList")
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response getAttributesList(@Context HttpServletRequest httpRequest, String jsonParamString) {
        Response returnResponse = null;
        JSONObject out = new JSONObject();
        // Try-with-resources closes the context, and the VPLM application is set before the
        // transaction starts.
        try (matrix.db.Context ctx = getAuthenticatedContext(httpRequest, true)) {
            ctx.setApplication("VPLM");
            
            // Opens a transaction with start(false) around the reads. It is ended with abort
            // rather than commit once results and expressions are gathered.
            ctx.start (false);
            
            JSONObject oJsonObj = new JSONObject( jsonParamString);
            // Must run before getAttributes so that the branch, content and reserved selects that
            // flattenAttributes reads come back with each element.
            addContentIdAttributes(oJsonObj);
            JSONArray results = new JSONArray();
            LifecycleAttributes service = new LifecycleAttributes();
            results = service.getAttributes(ctx, oJsonObj);
            int lenght = results.length();
            for (int i=0; i<lenght; i++) {
                JSONObject currentElem = new JSONObject();
                currentElem = results.getJSONObject(i);
                // options defaults to a fresh object when the element has none, so the type label
                // and status always have somewhere to go.
                JSONObject options = new JSONObject();
                if (currentElem.contains("options")){
                    options = currentElem.getJSONObject("options");
                }
                // objectId resolution order: an existing objectId is kept, and one containing cid:
                // marks a content id. Otherwise contenturl plus a branch builds one. A blank
                // result then falls back to physicalid.
                String objectId = "";
                boolean isCid = false;
                if (currentElem.contains("objectId")){
                    objectId = currentElem.getString("objectId");
                    // Content ids are mirrored into physicalid so both keys carry the same id.
                    if (null != objectId && objectId.contains("cid:")){
                        isCid = true;
                        currentElem.put("objectId", objectId);
                        currentElem.put("physicalid", objectId);
                    }
                }else if (currentElem.contains("contenturl")){
                    String contentFederatedId = "";
                    String contentBranchId = "";
                    
                    String contentBranchUuid = currentElem.getString("branch.uuid");                    
                    contentBranchId = currentElem.getString("branch");                    
                    contentFederatedId = currentElem.getString("contenturl");
                    if (null != contentBranchUuid && null != contentFederatedId && !contentBranchUuid.trim().isEmpty() && !contentFederatedId.trim().isEmpty()){
                        isCid = true;
                        if (LifecycleServices.isDecoratedCID(ctx)){
                            objectId = contentFederatedId + "/" + contentBranchUuid;
                        }else{
                            objectId = contentFederatedId + "/" + contentBranchId;
                        }
                        
                        currentElem.put("objectId", objectId);
                        currentElem.put("physicalid", objectId);
                    }
                }
                
                // Elements without an objectId or content id take physicalid as their objectId.
                if (null == objectId || objectId.trim().isEmpty()){
                    if (currentElem.contains("physicalid")){
                        objectId = currentElem.getString("physicalid");
                        currentElem.put("objectId", objectId);
                        currentElem.put("physicalid", objectId);
                    }
                }
                String type = "";
                // The display label of the type is stored in options as ds6w:type only when the
                // element has a type.
                if (currentElem.contains("type")){
                    type = currentElem.getString("type");
                    options.put("ds6w:type", service.getDisplayTypeforType(ctx, type));
                }
                
                // isCid decides whether branch values override object values inside
                // flattenAttributes.
                flattenAttributes(ctx, currentElem, options, isCid);
            }
            
            // Expressions are evaluated while the transaction is still open.
            JSONArray expArray = getExpressions(ctx, oJsonObj);            

            ctx.abort ();
            out.put("results", results);
            if (null != expArray && expArray.length() > 0){
                out.put("expressions", expArray);
            }
            returnResponse = Response.ok(out.toString()).build();
        } catch (Exception e) {
            returnResponse = Response.serverError().entity(e.toString()).build();
        }
        return returnResponse;
    }

    /**
     * Rewrites one result element in place. For content ids, branch values replace object values,
     * and reserved and reserver values feed locked and locker. A localized status goes into
     * options as ds6w:status, and displayName is chosen from the name attributes. Apart from
     * displayName, which is always set, only keys already present are overwritten, and a blank
     * replacement value never overwrites.
     */
    private void flattenAttributes(matrix.db.Context ctx, JSONObject obj, JSONObject options, boolean isCid) throws MatrixException{
        // branch.policy replaces policy for every element, content id or not, as long as it is not
        // blank.
        if(obj.contains("policy") && obj.contains("branch.policy")){
            String branchPolicy = obj.getString("branch.policy");
            if (null != branchPolicy && !branchPolicy.trim().isEmpty()){
                obj.put("policy", branchPolicy);
            }
        }
        
        if (obj.contains("current")){
            String currentState = "";
            // Content ids prefer branch.current and write it back into current. When it is blank,
            // the object's own current is used and left as is.
            if (true == isCid){
                if (obj.contains("branch.current")){
                    currentState = obj.getString("branch.current");
                }
                if (null == currentState || currentState.trim().isEmpty()){

                    if (obj.contains("current")){
                        currentState = obj.getString("current");
                    }
                } else {
                    obj.put("current", currentState);                    
                }
            } else {
                // Non content ids use their own current state unchanged.
                currentState = obj.getString("current");
            }
            String policy = "";
            if (obj.contains("policy")){
                policy = obj.getString("policy");                
            }
            
            // Personal Workspace is looked up under the Personal Folder keys.
            if (policy.equals("Personal Workspace")){
                policy = "Personal Folder";
            }
            // Builds the resource key from policy and state with every space turned into an
            // underscore. For example, Personal Folder with In Work gives
            // emxFramework.State.Personal_Folder.In_Work.
            String stateValue = NLSHelper.getNLSStringFrameworkS((("emxFramework.State."+policy+"."+currentState).replace(" ", "_")), ctx);
            
            // A result still starting with emxFramework.State. is treated as a failed lookup, so
            // the raw state name is shown instead.
            if (stateValue.startsWith("emxFramework.State.")){
                stateValue = currentState;
            }
            options.put("ds6w:status", stateValue);            
        }
        
        // The basic name is the default display name, and it is replaced below only when one of
        // the name attributes is non-empty.
        String displayName = "";
        if (obj.contains("name")){
            displayName = obj.getString("name");
            if (null == displayName){
                displayName = "";
            }
        }
                
        // Candidate display-name attributes. An absent or null value is kept as an empty string so
        // the priority checks below can skip it.
        String vNameAttr = "";
        String dTitleAttr = "";
        String titleAttr = "";
        String mNameAttr = "";
        String dNameAttr = "";
        String synAttr = "";
        if (obj.contains("attribute[PLMEntity.V_Name]")){
            vNameAttr = obj.getString("attribute[PLMEntity.V_Name]");
            if(null == vNameAttr){
                vNameAttr = "";
            }
        }
        if (obj.contains("attribute[DOCUMENTS.Title]")){
            dTitleAttr = obj.getString("attribute[DOCUMENTS.Title]");
            if(null == dTitleAttr){
                dTitleAttr = "";
            }
        }
        if (obj.contains("attribute[Title]")){
            titleAttr = obj.getString("attribute[Title]");
            if(null == titleAttr){
                titleAttr = "";
            }
        }
        if (obj.contains("attribute[Display Name]")){
            dNameAttr = obj.getString("attribute[Display Name]");
            if(null == dNameAttr){
                dNameAttr = "";
            }
        }
        if (obj.contains("attribute[Marketing Name]")){
            mNameAttr = obj.getString("attribute[Marketing Name]");
            if(null == mNameAttr){
                mNameAttr = "";
            }
        }
        if (obj.contains("attribute[Synopsis]")){
            synAttr = obj.getString("attribute[Synopsis]");
            if(null == synAttr){
                synAttr = "";
            }
        }
        
        // Content ids take their branch values for revision, organization, project, owner,
        // ownership, originated, originator and the project and organization titles. Each override
        // applies only when both keys are present and the branch value is not blank.
        if (true == isCid){            
            // For content ids, the branch key holds the revision value that replaces revision.
            if (obj.contains("revision") && obj.contains("branch")){
                String branchRev = obj.getString("branch");
                if (null != branchRev && !branchRev.trim().isEmpty()){
                    obj.put("revision", branchRev);
                }
            }
            if (obj.contains("organization") && obj.contains("branch.organization")) {
                String branchRev = obj.getString("branch.organization");
                if (null != branchRev && !branchRev.trim().isEmpty()) {
                    obj.put("organization", branchRev);
                }
            }
            if (obj.contains("project") && obj.contains("branch.project")) {
                String branchRev = obj.getString("branch.project");
                if (null != branchRev && !branchRev.trim().isEmpty()) {
                    obj.put("project", branchRev);
                }
            }
            if (obj.contains("owner") && obj.contains("branch.owner")) {
                String branchRev = obj.getString("branch.owner");
                if (null != branchRev && !branchRev.trim().isEmpty()) {
                    obj.put("owner", branchRev);
                }
            }
            if (obj.contains("ownership") && obj.contains("branch.ownership")) {
                String branchRev = obj.getString("branch.ownership");
                if (null != branchRev && !branchRev.trim().isEmpty()) {
                    obj.put("ownership", branchRev);
                }
            }

            if (obj.contains("originated") && obj.contains("branch.originated")) {
                String branchRev = obj.getString("branch.originated");
                if (null != branchRev && !branchRev.trim().isEmpty()) {
                    obj.put("originated", branchRev);
                }
            }
            if (obj.contains(DomainObject.SELECT_ORIGINATOR) && obj.contains("branch." + DomainObject.SELECT_ORIGINATOR)) {
                String branchRev = obj.getString("branch." + DomainObject.SELECT_ORIGINATOR);
                if (null != branchRev && !branchRev.trim().isEmpty()) {
                    obj.put(DomainObject.SELECT_ORIGINATOR, branchRev);
                }
            }
            if (obj.contains(PROJECT_TITLE) && obj.contains(BRANCH_PROJECT_TITLE)) {
                String branchRev = obj.getString(BRANCH_PROJECT_TITLE);
                if (null != branchRev && !branchRev.trim().isEmpty()) {
                    obj.put(PROJECT_TITLE, branchRev);
                }
            }
            if (obj.contains(ORG_TITLE) && obj.contains(BRANCH_ORG_TITLE)) {
                String branchRev = obj.getString(BRANCH_ORG_TITLE);
                if (null != branchRev && !branchRev.trim().isEmpty()) {
                    obj.put(ORG_TITLE, branchRev);
                }
            }

            // The branch reserved value feeds both locked and reserved, whichever are present.
            // When that value is blank, contentreserved is used instead, provided it is not blank.
            if ((obj.contains("locked") || obj.contains(RESERVED)) && obj.contains(BRANCH_RESERVED)){
                String branchRev = obj.getString(BRANCH_RESERVED);
                if (null != branchRev && !branchRev.trim().isEmpty()){
                    if (obj.contains("locked")) {
                        obj.put("locked", branchRev);
                    }
                    if (obj.contains(RESERVED)) {
                        obj.put(RESERVED, branchRev);
                    }
                } else {
                    if (obj.contains(CONTENT_RESERVED)) {// no branch value, fall back to content reserved
                        String contentRev = obj.getString(CONTENT_RESERVED);
                        if (null != contentRev && !contentRev.trim().isEmpty()) {
                            if (obj.contains("locked")) {
                                obj.put("locked", contentRev);
                            }
                            if (obj.contains(RESERVED)) {
                                obj.put(RESERVED, contentRev);
                            }
                        }
                    }
                }
            }
                                        
            // The same branch-then-content fallback for the reserver, written into locker and
            // reservedby where present.
            if ((obj.contains("locker") || obj.contains(RESERVED_BY)) && obj.contains(RESERVED_BY)){
                String branchRev = obj.getString(BRANCH_RESERVED_BY);
                if (null != branchRev && !branchRev.trim().isEmpty()){
                    if (obj.contains("locker")) {
                        obj.put("locker", branchRev);
                    }
                    if (obj.contains(RESERVED_BY)) {
                        obj.put(RESERVED_BY, branchRev);
                    }
                }else {
                    if (obj.contains(CONTENT_RESERVED_BY)) {// no branch value, fall back to content reserver
                        String contentRev = obj.getString(CONTENT_RESERVED_BY);
                        if (null != contentRev && !contentRev.trim().isEmpty()) {
                            if (obj.contains("locker")) {
                                obj.put("locker", contentRev);
                            }
                            if (obj.contains(RESERVED_BY)) {
                                obj.put(RESERVED_BY, contentRev);
                            }
                        }
                    }
                }
            }
        } else {
            // For ordinary objects, the reserved and reservedby selects, when not blank, replace
            // locked and locker.
            if ((obj.contains("locked") && obj.contains(RESERVED))) {
                String rev = obj.getString(RESERVED);
                if (null != rev && !rev.trim().isEmpty()) {
                    obj.put("locked", rev);
                }

            }

            if ((obj.contains("locker") && obj.contains(RESERVED_BY))) {
                String rev = obj.getString(RESERVED_BY);
                if (null != rev && !rev.trim().isEmpty()) {
                    obj.put("locker", rev);
                }
            }
        }
        
        // Display-name priority is V_Name, DOCUMENTS.Title, Title, Marketing Name, Display Name,
        // then Synopsis. For example, an empty V_Name with Title Cover gives Cover, and all empty
        // keeps the basic name.
        if (null != vNameAttr && !vNameAttr.isEmpty()){
            displayName = vNameAttr;
        }else if (null != dTitleAttr && !dTitleAttr.isEmpty()){
            displayName = dTitleAttr;
        }else if (null != titleAttr && !titleAttr.isEmpty()){
            displayName = titleAttr;
        }else if (null != mNameAttr && !mNameAttr.isEmpty()){
            displayName = mNameAttr;
        }else if (null != dNameAttr && !dNameAttr.isEmpty()){
            displayName = dNameAttr;
        }else if (null != synAttr && !synAttr.isEmpty()){
            displayName = synAttr;
        }
        
        obj.put("displayName", displayName);
    }
    /**
     * Returns the first entry whose BusinessObject exists, or null when none does. An entry that
     * throws, such as one that is not a string or cannot open as an object, is skipped silently.
     */
    private String getFirtsValidObjFromStack(matrix.db.Context ctx, JSONArray stack){
        for (int i = 0; i < stack.length(); i++) {
            try {                
                String str = stack.getString(i);
                BusinessObject obj = new BusinessObject(str);
                if (obj.exists(ctx)){
                    return str;
                }                
            } catch (Exception ex) {
                
            }
        }
        return null;
    }
    
    /**
     * Collects every entry whose BusinessObject exists, keeping stack order and duplicates.
     * Entries that throw are skipped and an empty list is returned when none exist.
     */
    private ArrayList<String> getAllValidObjFromStack(matrix.db.Context ctx, JSONArray stack) {
        ArrayList<String> resArr = new ArrayList<>();
        for (int i = 0; i < stack.length(); i++) {
            try {
                String str = stack.getString(i);
                BusinessObject obj = new BusinessObject(str);
                if (obj.exists(ctx)) {
                    resArr.add(str);
                }
            } catch (Exception ex) {

            }
        }
        return resArr;
    }
    
    /**
     * Filters the ids in stack (or in data when stack is absent) down to existing objects and
     * fetches the requested attributes for them. Each element is normalised as in
     * getAttributesList, and an icons array of small and large URLs is added to its options.
     */
    @POST
    @Path("/getAllValidObjFromStack")
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response getAllValidObjFromStack(@Context HttpServletRequest httpRequest, @Context HttpServletResponse response, String jsonParamString) {
        matrix.db.Context ctx = null;
        try{
            // The context locale is taken from the request, so localized labels and states follow
            // the caller's language.
            ctx = getAuthenticatedContext(httpRequest, true);
            
            ctx.setApplication("VPLM");
            LifecycleServices.setContextLocaleFromRequest(ctx, httpRequest);
            
            JSONObject oJsonObj = new JSONObject( jsonParamString);
            ArrayList<String> validItems = new ArrayList<>();
            // stack wins over data. With neither key, validItems stays empty and the attribute
            // query is given an empty data array.
            if (oJsonObj.contains("stack")) {
                JSONArray stack = (JSONArray) oJsonObj.get("stack");

                validItems = getAllValidObjFromStack(ctx, stack);
            } else if (oJsonObj.contains("data")) {
                validItems = getAllValidObjFromStack(ctx, (JSONArray) oJsonObj.get("data"));
            }
            JSONArray results = new JSONArray();
            JSONObject out = new JSONObject();
            JSONArray data = new JSONArray();
            // Each existing id becomes an {objectId: id} entry in the data array handed to the
            // attribute service.
            for (int i = 0; i < validItems.size(); i++){
                String item = validItems.get(i);
                if (item != null){
                    JSONObject temp = new JSONObject();
                    temp.put("objectId", item);
                    data.put(temp);
                }
            }
            out.put("data", data);
            // The requested attributes are copied into the new request and then widened by
            // addContentIdAttributes.
            out.put("attributes", (JSONArray) oJsonObj.get("attributes"));
            LifecycleAttributes service = new LifecycleAttributes();
            addContentIdAttributes(out);
            // The transaction wraps only the attribute query, which is called with a third
            // argument of true.
            ctx.start (false);
            results = service.getAttributes(ctx, out, true);
            // Aborted right after the query, so the type label, status, display-name and icon
            // lookups in the loop run outside any transaction started here.
            ctx.abort ();
            int lenght = results.length();
            for (int i=0; i<lenght; i++) {
                JSONObject currentElem = new JSONObject();
                currentElem = results.getJSONObject(i);
                JSONObject options = new JSONObject();
                if (currentElem.contains("options")){
                    options = currentElem.getJSONObject("options");
                }
                String objectId = "";
                boolean isCid = false;
                // Same objectId resolution as in getAttributesList: an existing id, then
                // contenturl with a branch, then physicalid.
                if (currentElem.contains("objectId")){
                    objectId = currentElem.getString("objectId");
                    if (null != objectId && objectId.contains("cid:")){
                        isCid = true;
                        currentElem.put("objectId", objectId);
                        currentElem.put("physicalid", objectId);
                    }
                }else if (currentElem.contains("contenturl")){
                    String contentFederatedId = "";
                    String contentBranchId = "";
                    
                    String contentBranchUuid = currentElem.getString("branch.uuid");                    
                    contentBranchId = currentElem.getString("branch");                    
                    contentFederatedId = currentElem.getString("contenturl");
                    if (null != contentBranchUuid && null != contentFederatedId && !contentBranchUuid.trim().isEmpty() && !contentFederatedId.trim().isEmpty()){
                        if (LifecycleServices.isDecoratedCID(ctx)){
                            objectId = contentFederatedId + "/" + contentBranchUuid;
                        }else{
                            objectId = contentFederatedId + "/" + contentBranchId;
                        }
                        isCid = true;
                        currentElem.put("objectId", objectId);
                        currentElem.put("physicalid", objectId);
                    }
                }
                
                if (null == objectId || objectId.trim().isEmpty()){
                    if (currentElem.contains("physicalid")){
                        objectId = currentElem.getString("physicalid");
                        currentElem.put("objectId", objectId);
                        currentElem.put("physicalid", objectId);
                    }
                }
                String type = "";
                if (currentElem.contains("type")){
                    type = currentElem.getString("type");
                    options.put("ds6w:type", service.getDisplayTypeforType(ctx, type));
                }
                
                flattenAttributes(ctx, currentElem, options, isCid);
                JSONArray thumbnail_info = new JSONArray();
                // Icons are looked up only for elements that ended with a non-empty objectId. For
                // those, icons is always written, even if it stays empty.
                if (!objectId.isEmpty()) {
                    // Minimal ObjectWrapperAbstract that carries only the type for the icon
                    // lookup. url and modified stay empty when it is built from a type, and
                    // getAttribute returns null for every name.
                    final class ThumbnailInfo extends ObjectWrapperAbstract {
                        public String url;
                        public String modified;

                        public ThumbnailInfo(String url, String modified, String type) {
                            super(type);
                            this.url = url;
                            this.modified = modified;
                        }

                        public ThumbnailInfo(String url, String modified) {
                            this(url, modified, "");
                        }

                        public ThumbnailInfo(String type) {
                            this("", "", type);
                        }

                        @Override
                        public List<String> getAttribute(String name) {
                            return null;
                        }
                    }

                    // A single-entry map keyed by objectId is passed to getIcons, and the map it
                    // returns replaces the one sent.
                    Map ids = new HashMap();
                    ids.put(objectId, new ThumbnailInfo(type));
                    ids = ENOResourcesServices.getIcons(ctx, ids, ENONavUtils.ElementType.BUSINESSOBJECT);

                    // URLs are read only when exactly one entry comes back, with the small URL
                    // first and the large URL second. Otherwise icons is an empty array.
                    if (ids.size() == 1) {
                        Icon icons = (Icon) ids.get(objectId);
                        thumbnail_info.put(icons.getSmallUrl(""));
                        thumbnail_info.put(icons.getLargeUrl(""));
                    }

                    options.put("icons", thumbnail_info);
                }
            }
            // A new object is built so that the response carries only results and not the data and
            // attributes sent to the service.
            out = new JSONObject();
            out.put("results", results);
            return Response.ok (out.toString ()).build();
        }catch (Exception e) {
            // When the message contains either code in INVALID_CREDENTIAL_ERROR_ONE or
            // INVALID_CREDENTIAL_ERROR_TWO, the body is {"error": message}. Every other failure
            // returns the exception text.
            String restErrMessage = e.getMessage();
            if (restErrMessage.contains(INVALID_CREDENTIAL_ERROR_ONE) || restErrMessage.contains(INVALID_CREDENTIAL_ERROR_TWO)){
                try {
                    JSONObject oRespObj = new JSONObject();
                    oRespObj.put("error", restErrMessage.toString());
                    return Response.serverError().entity(oRespObj.toString()).build();
                } catch (MatrixException ex) {
                    return Response.serverError().entity(ex).build();
                }
            }
            return Response.serverError().entity(e.toString()).build();
        } finally {
            // Aborts a transaction still open because of a failure between start and abort, then
            // closes the context. Errors here are only printed.
            if (null != ctx) {
                try {
                    if (ctx.isTransactionActive()) {
                        ctx.abort();
                    }
                    ctx.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        
    }

    
    /**
     * Widens the attributes list in place with the extra selects flattenAttributes needs. For
     * example, name and current become name, current, branch, branch.uuid, branch.current, policy
     * and branch.policy. A body without an attributes key is left unchanged.
     */
    private void addContentIdAttributes (JSONObject json) throws Exception {
        if (json.contains ("attributes")) {
            JSONArray attributes = json.getJSONArray ("attributes");
            
            JSONArray newAttributes = new JSONArray();
            
            // Every check reads this set of the original names, so selects added along the way
            // never suppress later ones. Duplicates in the original list are kept.
            HashSet oldAttrs = new HashSet ();
            
            if (null != attributes) {
                for (int i = 0; i < attributes.length (); i ++) {
                    String tempAttr = attributes.getString (i);
                    oldAttrs.add (tempAttr);
                    
                    newAttributes.put (tempAttr);
                }
            }
            
            // branch and branch.uuid are always requested because they are needed to build a
            // content id from contenturl.
            if (!oldAttrs.contains ("branch")) {
                newAttributes.put ("branch");
            }
            
            if (!oldAttrs.contains ("branch.uuid")) {
                newAttributes.put ("branch.uuid");
            }
            
            // contenturl is requested only when physicalid was asked for.
            if (oldAttrs.contains ("physicalid") && !oldAttrs.contains ("contenturl")) {
                newAttributes.put ("contenturl");
            }
            
            // A requested current also brings branch.current. When policy was not requested, it
            // brings policy and branch.policy, and the later policy check fires only when policy
            // was requested, so branch.policy is never added twice.
            if ( oldAttrs.contains ("current")) {
                if (!oldAttrs.contains ("branch.current")) {
                    newAttributes.put ("branch.current");
                }   
               
                if (!oldAttrs.contains ("policy")) {
                    newAttributes.put ("policy");
                    newAttributes.put ("branch.policy");
                }                
            }
            
            if (oldAttrs.contains("state") && !oldAttrs.contains("branch.state")) {
                newAttributes.put("branch.state");
            }
            
            if (oldAttrs.contains("organization") && !oldAttrs.contains("branch.organization")) {
                newAttributes.put("branch.organization");
            }
            if (oldAttrs.contains("project") && !oldAttrs.contains("branch.project")) {
                newAttributes.put("branch.project");
            }
            if (oldAttrs.contains("owner") && !oldAttrs.contains("branch.owner")) {
                newAttributes.put("branch.owner");
            }
            if (oldAttrs.contains("ownership") && !oldAttrs.contains("branch.ownership")) {
                newAttributes.put("branch.ownership");
            }
            if (oldAttrs.contains("policy") && !oldAttrs.contains("branch.policy")) {
                newAttributes.put("branch.policy");
            }
            if (oldAttrs.contains("originated") && !oldAttrs.contains("branch.originated")) {
                newAttributes.put("branch.originated");
            }
            if (oldAttrs.contains(DomainConstants.SELECT_ORIGINATOR) && !oldAttrs.contains("branch." + DomainConstants.SELECT_ORIGINATOR)) {
                newAttributes.put("branch." + DomainConstants.SELECT_ORIGINATOR);
            }
            if (oldAttrs.contains(PROJECT_TITLE) && !oldAttrs.contains(BRANCH_PROJECT_TITLE)) {
                newAttributes.put(BRANCH_PROJECT_TITLE);
            }
            if (oldAttrs.contains(ORG_TITLE) && !oldAttrs.contains(BRANCH_ORG_TITLE)) {
                newAttributes.put(BRANCH_ORG_TITLE);
            }
            
            // Asking for locker or reservedby brings all three reserver selects that
            // flattenAttributes falls back through.
            if (oldAttrs.contains("locker") || oldAttrs.contains(RESERVED_BY)){
                if (!oldAttrs.contains(RESERVED_BY)){
                    newAttributes.put(RESERVED_BY);
                }
                
                if (!oldAttrs.contains(BRANCH_RESERVED_BY)) {
                    newAttributes.put(BRANCH_RESERVED_BY);
                }

                if (!oldAttrs.contains(CONTENT_RESERVED_BY)) {
                    newAttributes.put(CONTENT_RESERVED_BY);
                }
            }

            // Asking for locked or reserved brings the object, branch and content reserved flags.
            if (oldAttrs.contains("locked") || oldAttrs.contains(RESERVED)) {
                if (!oldAttrs.contains(RESERVED)) {
                    newAttributes.put(RESERVED);
                }
                if (!oldAttrs.contains(BRANCH_RESERVED)) {
                    newAttributes.put(BRANCH_RESERVED);
                }
                if (!oldAttrs.contains(CONTENT_RESERVED)) {
                    newAttributes.put(CONTENT_RESERVED);
                }
            
            }
            // Replaces the original attributes array with the widened copy.
            json.put ("attributes", newAttributes);
        }
    }
    
    /**
     * Finds the first existing id in the stack array and fetches the requested attributes for it.
     * The results are returned as the service gives them, without widening or flattening.
     */
    @POST
    @Path("/getFirtsValidObjFromStack") 
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response getFirtsValidObjFromStack(@Context HttpServletRequest httpRequest, String jsonParamString) {
        Response returnResponse = null;
        matrix.db.Context ctx = null;
        try{
            ctx = getAuthenticatedContext(httpRequest, true);
            ctx.setApplication("VPLM");
            JSONObject oJsonObj = new JSONObject( jsonParamString);
            JSONArray stack = (JSONArray)oJsonObj.get("stack");
            String str = getFirtsValidObjFromStack(ctx, stack);
            JSONArray results = new JSONArray();
            
            // When no stack entry exists, results stays an empty array and the response is
            // {"results": []}.
            if (str != null){
                JSONObject jsForinLcAtt = new JSONObject();
                JSONArray dataArray = new JSONArray();
                JSONObject data = new JSONObject();
                // The found id is sent to the service as the physicalid of a single data element.
                data.put("physicalid", str);
                dataArray.put(data);
                jsForinLcAtt.put("data", dataArray);
                jsForinLcAtt.put("attributes", (JSONArray)oJsonObj.get("attributes"));
                LifecycleAttributes service = new LifecycleAttributes();
                results = service.getAttributes(ctx,jsForinLcAtt);
            }
            JSONObject result = new JSONObject();
            result.put("results", results);
            return Response.ok (result.toString ()).build();
        }catch (Exception e) {	        
            returnResponse = Response.serverError().entity(e.toString()).build();
        } finally {
            if (null != ctx) {
                try {
                    ctx.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return returnResponse;
    }


    
    /**
     * Reports a folder-enforcement setting from LifecycleServices as the string true or false
     * rather than a JSON boolean. The context comes from authenticate and is shut down in finally.
     */
    @POST
    @Path("/getEnforceFolderSetting")
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response getEnforceFolderSetting(@Context HttpServletRequest httpRequest, String jsonParamString) {
        Response returnResponse = null;
        matrix.db.Context iContext = null;
        try{
            iContext = authenticate(httpRequest);
            iContext.setApplication("VPLM");
            JSONObject result = new JSONObject();
            boolean settingResult = LifecycleServices.getEnforceFolderSetting(iContext);
            if (settingResult){
                result.put("result", "true");
            }else{
                result.put("result", "false");
            }
            returnResponse = Response.ok (result.toString ()).build();
        }catch (Exception e) {
            returnResponse = Response.serverError().entity(e.toString()).build();
        } finally{
            if (null != iContext){
                try {
                    iContext.shutdown();
                } catch (MatrixException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return returnResponse;
    }
    
    /**
     * Answers the string false for result whenever authentication succeeds. The body is not read.
     */
    @POST
    @Path("/isLogicalDeleteActivated")
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response isLogicalDeleteActivated(@Context HttpServletRequest httpRequest, String jsonParamString) {
        Response returnResponse = null;
        matrix.db.Context iContext = null;
        try{
            iContext = authenticate(httpRequest);
            iContext.setApplication("VPLM");
            JSONObject result = new JSONObject();
            result.put("result", "false");
            returnResponse = Response.ok (result.toString ()).build();
        }catch (Exception e) {
            returnResponse = Response.serverError().entity(e.toString()).build();
        } finally{
            if (null != iContext){
                try {
                    iContext.shutdown();
                } catch (MatrixException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return returnResponse;
    }



    /**
     * Thin wrapper that always requests the authenticated context with true as its second
     * argument.
     */
    private matrix.db.Context getMatrixContext (final HttpServletRequest httpRequest) throws IOException {
        return getAuthenticatedContext(httpRequest, true);
    }

    /**
     * Wraps a value in double quotes for a where clause, doubling backslashes before escaping
     * quotes. For example, a"b\c becomes "a\"b\\c". Escaping quotes first would double the
     * backslash just inserted, turning a"b into a\\"b with the quote left open.
     */
    private static String quoteWhereValue(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }


    /**
     * Matched as substrings of the exception message in getAllValidObjFromStack to choose the JSON
     * error body.
     */
    private static final String  INVALID_CREDENTIAL_ERROR_ONE = "1501009";
    private static final String  INVALID_CREDENTIAL_ERROR_TWO = "1500178";

    /**
     * Select keys for the project and organization titles and their branch variants. The branch
     * variants are requested by addContentIdAttributes and copied over by flattenAttributes for
     * content ids.
     */
    private static final String PROJECT_TITLE = "project.property[Title].value";
    private static final String ORG_TITLE = "organization.property[Title].value";
    private static final String BRANCH_PROJECT_TITLE = "branch.project.property[Title].value";
    private static final String BRANCH_ORG_TITLE = "branch.organization.property[Title].value";

    /**
     * Reserver keys at object, branch and content level, used as a fallback chain for locker.
     */
    private static final String BRANCH_RESERVED_BY = "branch.reservedby";
    private static final String RESERVED_BY = "reservedby";
    private static final String CONTENT_RESERVED_BY = "contentreservedby";

    /**
     * Reserved-flag keys at object, branch and content level, used as a fallback chain for locked.
     */
    private static final String BRANCH_RESERVED = "branch.reserved";
    private static final String RESERVED = "reserved";
    private static final String CONTENT_RESERVED = "contentreserved";

    /**
     * Evaluates each name in the expressions array with LifecycleServices.getExpressionValue and
     * returns one {name, value} object per name, with a boolean value.
     */
    private JSONArray getExpressions(matrix.db.Context ctx, JSONObject oJsonObj) {
        JSONArray exp = new JSONArray();
        try {
            // With no expressions key, or a null array, the result is an empty array, and
            // getAttributesList then leaves expressions out.
            if (null != oJsonObj && oJsonObj.contains("expressions")) {
                JSONArray expressions = (JSONArray) oJsonObj.get("expressions");
                if (null != expressions) {
                    for (int h = 0; h < expressions.length(); h++) {
                        String expName = expressions.getString(h);                        
                        if (null != expName) {
                            boolean resultVal = LifecycleServices.getExpressionValue(ctx, expName);
                            JSONObject temp = new JSONObject();
                            temp.put("name", expName);
                            temp.put("value", resultVal);
                            exp.put(temp);

                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure stops the loop and is only printed, so the expressions evaluated before it
            // are still returned.
            e.printStackTrace();
        }
        return exp;
    }


}
