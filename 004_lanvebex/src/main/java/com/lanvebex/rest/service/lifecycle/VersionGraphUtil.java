/*
 * Computes, for each given id, the version name that the versioning service reports as its next
 * one. One add-version request is built per id and linked to that id with a LAST semantic
 * relation. All requests are then computed together in a single computeVersionNumbers call, and
 * each request's new version name is read back into a map keyed by the original id. The single-id
 * form wraps the list form and falls back to "-" when no name was recorded.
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
	
	@SuppressWarnings("unchecked")
	public static String getNextRevision(Context context, EnoviaID fromId) throws ENOVersioningException {
		// Arrays.asList gives a one-element list, so the returned map holds at most this id.
		Map<EnoviaID, String> map = VersionGraphUtil.getNextRevisions(context, Arrays.asList(fromId));
		// The id can be missing only when an ENOVersioningException stopped the list form before
		// its result loop reached it, and in that case "-" is returned.
		if(map.containsKey(fromId)) {
			return map.get(fromId);
		} 
		return "-";
	}
	
	@SuppressWarnings("unchecked")
	public static Map<EnoviaID, String> getNextRevisions(Context context, List<EnoviaID> fromIds) throws ENOVersioningException {
		// Passes bIsAuthored as true through to computeVersionNumbers.
		return getNextRevisions(context, fromIds, true);
	}
	
	@SuppressWarnings("unchecked")
	public static Map<EnoviaID, String> getNextRevisions(Context context, List<EnoviaID> fromIds, boolean bIsAuthored) throws ENOVersioningException {
		Map<EnoviaID, String> result = new HashMap<EnoviaID, String>();
		try {
		   //-------------------------------------------------
		   // 0. Get the service of Versioning
		   IVersioningServices versioningServices = VersioningFactory.getVersioningServices();

		   // Requests are keyed by the id's string form, so duplicate ids in fromIds share one
		   // request and one computed name.
		   Map<String, IRequestAddVersion> versionRequests = new HashMap<String, IRequestAddVersion>();
		   for(EnoviaID fromId : fromIds) {
			   Map<String,ENOVersioningSemanticRelationType> semanticRelation = new HashMap<String, ENOVersioningSemanticRelationType>();
		       semanticRelation.put(fromId.toString(), ENOVersioningSemanticRelationType.LAST);
		       //-------------------------------------------------
		       // 1. Create a new version request for this id
		       IRequestAddVersion myNewObjectRequest = versioningServices.newRequestAddVersion(null,semanticRelation);
		       versionRequests.put(fromId.toString(), myNewObjectRequest);
		   }	  
		   // All requests are computed in this one call, and each request's new version name is
		   // read only after it, in the loop below.
		   versioningServices.computeVersionNumbers(context,null,versionRequests, bIsAuthored);
		   
		    //--------------------------------------------------
		    // B. Interpret the result
		   for(EnoviaID fromId : fromIds) {
			    IRequestAddVersion res = versionRequests.get(fromId.toString());
			    result.put(fromId, res.getNewVersionName( ));
		   }
		} catch(ENOVersioningException ex) {
			// The exception is swallowed: the map comes back holding whatever ids were already
			// filled, which is empty if the failure came before the result loop.
			return result;
		}
		return result;
	}
	
}
