/*
 * Serves POST /routes/hasIncompleteRoutes, which reports whether a set of objects has incomplete
 * routes for a given lifecycle transition. The handler parses a JSON body with a comma-separated
 * "physicalids" string and a "targetTransition" name. It uses translateTransitionToState on the
 * first id alone to turn the transition into a target state name. It then asks
 * LifeCycleUtil.hasIncompleteRoutes about every id for that state. The answer is returned as JSON,
 * and any exception becomes the error response built by
 * LifecycleServices.getResponseFromException.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.framework.lifecycle.LifeCyclePolicyDetails;
import com.matrixone.apps.framework.lifecycle.LifeCycleUtil;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import matrix.db.Signature;
import matrix.db.SignatureList;
import matrix.db.State;
import matrix.db.StateBranch;
import matrix.db.StateBranchList;
import matrix.db.StateList;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/routes")
public class LifecycleRoutes extends RestService {
	
	public static final Marker lOGGERMARKER = MarkerFactory.getMarker("ENOLifecycleWebServices");
	private final XLogger _logger = XLoggerFactory.getXLogger(getClass().getName());
	
	@POST
	@Path("/hasIncompleteRoutes")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response hasIncompleteRoutes(@Context HttpServletRequest request, @Context HttpServletResponse response, String input) {
	
		matrix.db.Context context = null;
		JsonObject result = null;
		
		_logger.info("hasIncompleteRoutes - > start");
		
		try {
			
			// The context must be authenticated before any database call below, because both the
			// state lookup and the route check run under it.
			context = getAuthenticatedContext(request, true);
			
			boolean hasIncompleteRoutes = false;
			
			String targetState = null;
			
			// Both keys are required string members; a missing key or a non-string value makes
			// getString throw, which the catch turns into an error response.
			JsonObject object = Json.createReader(new StringReader(input)).readObject();
			String physicalids = object.getString("physicalids");
			String targetTransition = object.getString("targetTransition");
			// For example, "A,B" gives ids A and B. An empty string still splits into one empty
			// id, which translateTransitionToState answers with null, so the reply is "false"
			// rather than an error.
			List<String> physicalIds = Arrays.asList(physicalids.split(","));
			
			if(!physicalIds.isEmpty()) {
				// Only the first object's policy and current state decide the target state, which
				// is then applied to every id in the list.
				targetState = translateTransitionToState(context, physicalIds.get(0), targetTransition); 
				if(targetState != null && !targetState.isEmpty() && LifeCycleUtil.hasIncompleteRoutes(context, physicalIds, targetState)) {
					hasIncompleteRoutes = true;
				}
			}
		
			// The flag is written as the string "true" or "false", not as a JSON boolean.
			result = Json.createObjectBuilder().add("hasIncompleteRoutes", Boolean.valueOf(hasIncompleteRoutes).toString()).build();
			
		} catch (Exception e) {
			
			_logger.error(e.getMessage());
			return LifecycleServices.getResponseFromException(e);
			
		}
		
		_logger.info("hasIncompleteRoutes - > end");
		
		return Response.ok(result.toString(), MediaType.APPLICATION_JSON_TYPE).build();
	
	}
	
	
	/**
	 * Resolves a signature (transition) name to the name of the state it leads to. It finds the
	 * object's current state in its policy's state list, scans that state's branches, and takes
	 * the name of a branch whose signatures include signatureName. It returns null when the id is
	 * empty, when nothing matches, or when the current state is not found.
	 */
	private String translateTransitionToState(matrix.db.Context context, String physicalId, String signatureName) throws Exception {
		String stateName = null;
		StateList stateList = null;
		if (!physicalId.isEmpty()) {
			DomainObject obj = new DomainObject(physicalId);
			State fromState = null;
			fromState = obj.getCurrentState(context);
			if (obj.exists(context)) {
				stateList = LifeCyclePolicyDetails.getStateList(context, obj, obj.getPolicy(context).getName());
			}
			State state = null;
			SignatureList signatureList = null;
			StateBranchList branchList = null;
			if (!stateList.isEmpty()) {
				for (Iterator<?> iterator = stateList.iterator(); iterator.hasNext();) {
				    state = (State)iterator.next();
				    if(fromState != null && state.getName().equals(fromState.getName())) {
					    branchList = state.getBranches();
					    if (!branchList.isEmpty()) {
						    for (Iterator<?> branchiterator = branchList.iterator(); branchiterator.hasNext();) {
						    	StateBranch branch = (StateBranch)branchiterator.next();
						    	signatureList = branch.getSignatures();
						    	if(!signatureList.isEmpty()) {
					    			for (Iterator<?> signatureiterator = signatureList.iterator(); signatureiterator.hasNext();) {
					    				Signature signature = (Signature)signatureiterator.next();
					    				if (signature.getName().equals(signatureName)) {
					    					stateName = branch.getName();
					    					// This break leaves only the signature loop, so the
					    					// branch loop goes on and a later branch with the same
					    					// signature name overwrites stateName; the last
					    					// matching branch wins.
					    					break;
					    				}
					    			}
						    	}
						    }
					    }
					    // The current state is the only one that matters, so the scan stops here
					    // whether or not a branch matched.
					    break;
				    }
				}
			}
		}
		return stateName;
	}
}
