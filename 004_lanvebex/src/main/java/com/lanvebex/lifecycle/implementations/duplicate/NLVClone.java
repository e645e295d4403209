/*
 * Duplicates a set of business objects through the versioning services in one batch `addVersions`
 * call and turns the outcome into clone results. `Clone` removes duplicate inputs by ID and builds
 * one add-version request per object, keyed by its physical id. Each request marks the object
 * itself as spinoff, everything else as duplicate, and copies only the object's non-owner
 * relations. Owner relations whose operation is duplicate or reuse are only collected. After the
 * batch call, copied DIFAttachedPresentation objects whose source is not among them are deleted
 * and dropped before results are built. `cloneOpts` is instance state shared by `setKeepConfig`
 * and every `Clone` call.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.enovia.versioning.factory.VersioningFactory;
import com.lanvebex.enovia.versioning.interfaces.IRequestAddVersion;
import com.lanvebex.enovia.versioning.interfaces.IVersioningServices;
import com.lanvebex.enovia.versioning.util.ENOVersioningAttribute;
import com.lanvebex.enovia.versioning.util.ENOVersioningOptions;
import com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneBO;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneIRPC;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneRel;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneResult;
import com.lanvebex.lifecycle.services.BOServices;
import com.lanvebex.lifecycle.utils.Logger;
import com.lanvebex.lifecycle.utils.PCSLogger;
import com.lanvebex.lifecycle.utils.StringUtil;
import com.matrixone.apps.domain.DomainObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class NLVClone implements ICloneIRPC {

    private Context _context;
    private Logger _logger = new Logger();
    /**
     * Kept across calls: the configuration option set by `setKeepConfig` stays until changed,
     * while `Clone` resets the prefix and the three copy options on every run.
     */
    protected ENOVersioningOptions cloneOpts = new ENOVersioningOptions();


    public NLVClone(Context context) {
        _context = context;
    }

    @Override
    public List<ICloneResult> Clone(Collection<ICloneBO> bos, Collection<ICloneRel> rels) throws Exception  {

        // Keyed by `getID`, so repeated inputs collapse and the last one with a given ID wins;
        // inputs A, A, B give three input and two distinct objects in the log below.
        Map<String, ICloneBO> bomap = new HashMap<>();

        List<DuplicationObject> duplicationObjects = new ArrayList<>();
        for(ICloneBO bo : bos) {
            bomap.put(bo.getID(), bo);
        }
        for(ICloneBO bo : bomap.values()) {
            // Every input's `getObject` must be a `DuplicationObject`, otherwise this cast throws
            // `ClassCastException` before anything is cloned.
            duplicationObjects.add((DuplicationObject) bo.getObject());
        }

        _logger.Log( "NLVClone.Clone - input BO count:%d", bos.size() );
        _logger.Log( "NLVClone.Clone - distinct BO count:%d", bomap.size() );
        PCSLogger perf = new PCSLogger("Duplicate - clone");
        try {
            IVersioningServices _vgServices = VersioningFactory.getVersioningServices();
            Map<String, IRequestAddVersion> requestMap = new HashMap<>();
            Set<String> ownerRelIds = new HashSet<>();

            for (DuplicationObject dupObj : duplicationObjects) {
                String pid = dupObj.physicalid.toString();
                Map<String, Character> typeIntents = new HashMap<>();

                typeIntents.put(null, ENOVersioningSemanticRelationType.DUPLICATE); // default values
                typeIntents.put(pid, ENOVersioningSemanticRelationType.SPINOFF);     // override default values for the object itself

                // One request per source object, carrying that object's intent map with a
                // null-keyed default and a per-object override.
                IRequestAddVersion addVersionRequest = _vgServices.newRequestAddVersion(null, typeIntents);

                StringList relIds = new StringList();
                for (DuplicationRelation dupRel : dupObj.relations) {
                    // The match is a substring test on the type, so any relation type containing
                    // this path counts as an owner relation; all other relations are copied
                    // whatever their operation.
                    if (dupRel.type.contains("VPLMrel/PLMConnection/V_Owner")) {
                        // owner relations are not copied; remember those whose operation is duplicate or reuse
                        if(dupRel.operation.equals("duplicate") || dupRel.operation.equals("reuse")) {                             
                            ownerRelIds.add(dupRel.physicalid.toString());
                        }
                    }else{
                        relIds.add(dupRel.physicalid.toString());    
                    }  
                }
                // Restricts the copy to the listed relation instances; an object whose relations
                // are all owner relations gets an empty list.
                addVersionRequest.onlyInstances(relIds);
                if(!StringUtil.isNullOrEmpty(dupObj.title)) {
                    setCloneTitle(dupObj.title, dupObj, addVersionRequest);
                }
                // Keyed by the source physical id, so two distinct input IDs that share a
                // physicalid leave only the later request.
                requestMap.put(pid, addVersionRequest);

                _logger.Log("NLVClone - cloning");
                _logger.Log("PID:%s", new String[] { pid });
                _logger.Log("AddVersionRequest:%s", addVersionRequest);
            }

            // These options are written on every run, after all requests are built, and apply to
            // the whole batch.
            cloneOpts.setPrefix(null);
            cloneOpts.setAuthoringOptionValue(ENOVersioningOptions.ENOVersioningAuthoringOption.WITH_FILE_COPY, true);
            cloneOpts.setAuthoringOptionValue(ENOVersioningOptions.ENOVersioningAuthoringOption.WITH_INITIALIZATION_BL, true);
            cloneOpts.setFormatOptionValue(ENOVersioningOptions.ENOVersioningFormatOption.WITH_COPY_FROM, true);

            _logger.Log("NLVClone - addVersions. pfx:%s opts:%s", new String[] { "", cloneOpts.toString() });
            
            
            logVGInput(requestMap);     
             
            // The steps that follow read each request's type, reason, copy-from id and new version
            // id from `requestMap`, so they must run after this call.
            _vgServices.addVersions(_context, cloneOpts, requestMap);
            _logger.Log("NLVClone - addVersions - completed ");
            // Runs before output logging and result building, so presentations deleted here appear
            // in neither.
            deletePLMConnectionsPatch(requestMap, ownerRelIds);
            logVGOutput(requestMap);
            List<ICloneResult> result = getResult(bomap, requestMap);
            perf.Stop();
            _logger.Log("CreateResult - count:%d",result.size());
            return result;

        } catch (Exception e) {
            _logger.catching(e);
            throw e;
        }
    }

    /**
     * Applies the title to the attribute that fits the object's type. It falls back to a database
     * lookup by physical id when the `DuplicationObject` carries no type. "Document" objects get
     * "Title" and every other type gets "PLMEntity.V_Name".
     */
    private void setCloneTitle(String title, DuplicationObject rootObj, IRequestAddVersion request) throws Exception {
        String type = rootObj.type;
        if(StringUtil.isNullOrEmpty(rootObj.type)) {
            BOServices service = new BOServices(_context);
            type = service.getType(rootObj.physicalid);
        }
        String attrName = "PLMEntity.V_Name";
        if(type.equals("Document"))
            attrName = "Title";

        Map<String, ENOVersioningAttribute> cloneAttributes = new HashMap<>();
        cloneAttributes.put(attrName, new ENOVersioningAttribute((short) 1,title ));
        request.putAttributeValues(cloneAttributes);
    }
    
    /**
     * Logs each request's source-to-target ids, type and reason, followed by its intent map, once
     * the batch call has filled them in.
     */
    private void logVGOutput(Map<String, IRequestAddVersion> requestMap) {

		if(requestMap.size() > 20) { // suppress large log entries
			return;
		}

		for(Map.Entry<String, IRequestAddVersion> entry : requestMap.entrySet()) {

			IRequestAddVersion addVersionRequest = entry.getValue();
			String sourcePid = addVersionRequest.getCopyFromId();
			String targetPid = addVersionRequest.getNewVersionId();
			char addVersionReason = addVersionRequest.getReason();
			char objectType = addVersionRequest.getType();    // B:bo, R:Relation

			_logger.Log("duplicated pid: " + sourcePid + " => " + targetPid + ", type: " + objectType + ", reason: " + addVersionReason);

			Map<String, Character> sourcePidAndRelTypeMap = addVersionRequest.getVersionIntents();

			for(Map.Entry<String, Character> itr : sourcePidAndRelTypeMap.entrySet()) {
				_logger.Log("                " + itr.getKey() + " - " + itr.getValue());
			}
		}
	}    

    
    /**
     * Logs the source pid and intent map of each request as built, before `addVersions` runs;
     * skipped like the output log above 20 requests.
     */
    private void logVGInput(Map<String, IRequestAddVersion> requestMap) {

		if(requestMap.size() > 20) { // suppress large log entries
			return;
		}

		for(Map.Entry<String, IRequestAddVersion> itr1 : requestMap.entrySet()) {

			_logger.Log("before pid: " + itr1.getKey());

			Map<String, Character> sourcePidAndRelTypeMap = itr1.getValue().getVersionIntents();

			for(Map.Entry<String, Character> itr2 : sourcePidAndRelTypeMap.entrySet()) {
				_logger.Log("            " + itr2.getKey() + " - " + itr2.getValue());
			}
		}
	}

    
    /**
     * A copied object is deleted only when all of these hold: its type is 'B', its reason is 'E'
     * or 'S', its "type" attribute equals DIFAttachedPresentation, and its source pid is not in
     * `ownerRelIds`. Any request failing one test is skipped.
     */
    private void deletePLMConnectionsPatch(Map<String, IRequestAddVersion> requestMap, Set<String> ownerRelIds) throws Exception {

        // deletes copied DIFAttachedPresentation objects whose source is not among the owner relation ids

        Set<String> deleteList = new HashSet<>();

        for (Map.Entry<String,IRequestAddVersion> addVersionRequests : requestMap.entrySet()){
           IRequestAddVersion request = addVersionRequests.getValue();     
           String sourcePid = request.getCopyFromId();  
           String targetPid = request.getNewVersionId(); 
           if(request.getType() != 'B') {       // interested in objects only
               continue;
           }
           char addVersionReason = request.getReason();
           if(addVersionReason != 'E' && addVersionReason != 'S') {
               continue;
           }
           Map<String, ENOVersioningAttribute> attrMap = request.getAttributeValues();
           if(attrMap == null) {
               continue;
           }
           ENOVersioningAttribute typeAttr = attrMap.get("type");
           if(typeAttr == null) {
               continue;
           }
           String type = typeAttr.getFirstValue();
           if(type == null || !type.equals("DIFAttachedPresentation")) {
               continue; // interested in presentations only
           } 
           if(!ownerRelIds.contains(sourcePid)) {
               deleteList.add(targetPid);
           }

        }
        if(!deleteList.isEmpty()) {
            _logger.Log("list of DIFAttachedPresentation to delete: " + deleteList.toString());
			String[] objectsToDelete = new String[deleteList.size()];
			deleteList.toArray(objectsToDelete);
            // Deletes the collected copies in one call with the session context; an exception here
            // propagates out of `Clone`.
            DomainObject.deleteObjects(_context, objectsToDelete);
            // `removeIf` on the values view removes the matching entries from `requestMap` itself,
            // so `getResult` never reports the deleted copies.
            requestMap.values().removeIf(r -> deleteList.contains(r.getNewVersionId()));
        } else {
            _logger.Log("NO DIFAttachedPresentation shared found ");
        }


    }


    @Override
    public List<ICloneResult> Clone(Collection<ICloneBO> bos) throws MatrixException {
        return null;
    }

    /**
     * Only stores the flag in `cloneOpts`; it affects the next `Clone` call and every later one
     * until set again.
     */
    @Override
    public void setKeepConfig(boolean keepIt){
        cloneOpts.setAuthoringOptionValue(ENOVersioningOptions.ENOVersioningAuthoringOption.WITH_CONFIGURATION,keepIt );


    }

    /**
     * Each request of type 'B' becomes a BO result and each of type 'R' a relation result;
     * requests of any other type are left out. The last argument is true when the reason is 'R' or
     * 'C'.
     */
    private List<ICloneResult> getResult(Map<String, ICloneBO> bomap, Map<String, IRequestAddVersion> requestMap) {
        _logger.Log("NLVClone - get results");
        List<ICloneResult> result = new ArrayList<>();
        for(Map.Entry<String, IRequestAddVersion> entry : requestMap.entrySet()) {
            IRequestAddVersion request = entry.getValue();
            // The lookup uses the input IDs, so null is passed on when a request's copy-from id is
            // not one of them.
            ICloneBO rootObj = bomap.get(request.getCopyFromId()); // rootObj is the clone BO passed in the clone method, not necessarily the root object
                    if(request.getType() == 'B') {
                result.add(new NLVCloneResultBO(rootObj, request.getCopyFromId(), request.getNewVersionId(), request.getReason() == 'R' || request.getReason() == 'C'));
            } else if(request.getType() == 'R') {
                result.add(new NLVCloneResultRel( rootObj, request.getCopyFromId(), request.getNewVersionId(), request.getReason() == 'R' || request.getReason() == 'C'));
            }
        }
        return result;
    }

}
