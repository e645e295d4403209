/*
 * Computes, for each given object, the version code that the versioning services would assign to a
 * new version added after it. getNextRevisions builds one add-version request per id, linked to
 * that id by a LAST semantic relation, passes all requests to computeVersionNumbers in one batch,
 * then reads each request's new version code. The single-id method and the two-argument overload
 * both delegate to the three-argument form, with derive validity checking turned on.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.enovia.versioning.factory.VersioningFactory;
import com.lanvebex.enovia.versioning.interfaces.IRequestAddVersion;
import com.lanvebex.enovia.versioning.interfaces.IVersioningServices;
import com.lanvebex.enovia.versioning.util.ENOVersioningException;
import com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType;
import com.lanvebex.lifecycle.utils.EnoviaID;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

public class VersionGraphUtil {
	
	/**
	 * Returns "-" when the id has no entry, which happens when the versioning call failed before
	 * its code was read.
	 */
	public static String getNextRevision(Context context, EnoviaID id) throws ENOVersioningException {
        Map<EnoviaID, String> revisions = getNextRevisions(context, Arrays.asList(id));
        if (revisions.containsKey(id)) {
        	return revisions.get(id);
        }
        return "-";		
	}
	
	static public Map<EnoviaID, String> getNextRevisions(Context context, List<EnoviaID> listOfIds) throws ENOVersioningException {
		return getNextRevisions(context, listOfIds, true);
	}
	
    static public Map<EnoviaID, String> getNextRevisions(Context context, 
															List<EnoviaID> listOfIds,
															boolean checkDeriveValidity) throws ENOVersioningException {
		
		Map<EnoviaID, String> revisions = new HashMap<EnoviaID, String>();
		
		try {
			IVersioningServices vs=VersioningFactory.getVersioningServices();
	        // Requests are keyed by the id's string form, so duplicate ids in the list share one
	        // request.
	        Map<String, IRequestAddVersion> requests = new HashMap<String, IRequestAddVersion>();
            for ( EnoviaID anId : listOfIds)
            {
                Map<String,ENOVersioningSemanticRelationType> semRels = new HashMap<String,ENOVersioningSemanticRelationType>();

                semRels.put(anId.toString(), ENOVersioningSemanticRelationType.LAST);
                IRequestAddVersion request = vs.newRequestAddVersion(null, semRels); 
                requests.put(anId.toString(), request);
            }
            
            // Fills in the new version codes of all requests at once; the lookup below reads them
            // only after this call has returned.
            vs.computeVersionNumbers(context, null, requests, checkDeriveValidity);
                                
            for ( EnoviaID anId : listOfIds) {                    
            	revisions.put(anId, requests.get(anId.toString()).getNewVersionCode());
            }
		} catch (ENOVersioningException e)
		{
			// on versioning failure, return the revisions computed so far
		}
		
		return revisions;
	}
}
