/*
 * Serves GET /history/links, which builds a graph of an object's revision and derivation history
 * and returns it as JSON with "nodes" and "connections" arrays. PLMEntity objects climb the
 * derived-from chain to the furthest existing ancestor and then search level by level for objects
 * derived from each node. Other objects start from a clone source or a revision and search for
 * clones and next revisions. Each request resets the shared fields historicChildren (node rows),
 * historicLinks (edge maps) and the nodeId counter, and every node row gets an "nId" that edges
 * point to. isIRPC and baseURL are exposed through overridden getters.
 */
package com.lanvebex.rest.service.lifecycle;

import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;
import com.matrixone.servlet.Framework;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

@Path("/history")
public class HistoricalLinksResource extends AttributesHelper {
	
	/**
	 * Key for the "nId" of the node an edge starts at, used both in the edge maps and in the
	 * output JSON.
	 */
	private static final String LINK_SOURCE = "src";
	
	/**
	 * Key for the "nId" of the node an edge ends at.
	 */
	private static final String LINK_TARGET = "trg";
	
	/**
	 * Key for the edge kind, whose value is one of the LINK_TYPE_* strings below.
	 */
	private static final String LINK_TYPE = "typ";
	
	private static final String LINK_TYPE_REVISION_MINOR = "minorRevision";
	
	private static final String LINK_TYPE_REVISION_MAJOR = "revision";
	
	private static final String LINK_TYPE_REVISION_FROM_MAJOR = "revisionFrom";
	
	private static final String LINK_TYPE_REVISION_FROM_MINOR = "minorRevisionFrom";
	
	private static final String LINK_TYPE_EVOLUTION = "evolution";
	
	private static final String LINK_TYPE_DUPLICATE = "duplicate";
	
	/**
	 * Key under which each row map and its node JSON carry the node's number; edges refer to nodes
	 * only through this value.
	 */
	private static final String NODE_ID = "nId";
	
	/**
	 * Set per request from whether the start object has a non-blank next major sequence; it
	 * changes which link type the two search methods choose.
	 */
	private volatile boolean isMajorRevisionAvailable=true;
	private volatile boolean isMinorRevisionAvailable=true;
	
	/**
	 * Row maps of all nodes found so far, filled level by level and turned into the "nodes" array.
	 */
	private HashSet historicChildren = null;
	
	/**
	 * Edge maps with src, trg and typ keys; because this is a set of HashMaps, edges with equal
	 * contents are kept once.
	 */
	private HashSet historicLinks = null;
	
	/**
	 * Next number to give a node; reset to 1 per request and incremented each time a row gets an
	 * "nId".
	 */
	private volatile int nodeId = 0;
	
	private volatile boolean isIRPC = false;
	
	private String baseURL;

	/**
	 * The depth parameter caps how many levels of descendants are searched after the root (2 by
	 * default); the search also stops early once a level finds nothing.
	 */
	@GET
	@Path("/links")
	@Consumes({ "application/json", "application/ds-json" })
	/**
	 * Gives a response with a JSON string.
	 * "nodes" has list of objects with their attributes.
	 * "connections" has list of links between the nodes.
	 */
	public Response getHistoryLinks(@Context HttpServletRequest request,
			@Context HttpServletResponse response,
			@QueryParam("physicalid") String physicalId,
			@DefaultValue("2") @QueryParam("depth") int depth) {
		
		String workingPhysicalId = null, parentPhysicalId = null;
		JSONObject object = new JSONObject();
		MapList historicSiblings = null;
		// Fresh sets for each call, so nodes and links from an earlier request do not show up in
		// this response.
		this.historicChildren = new HashSet();
		this.historicLinks = new HashSet();
		try {
			matrix.db.Context context = getMatrixContext(request);
			this.baseURL = Framework.getFullClientSideURL(request,
					response, "");
			BusinessObject checkInObject = new BusinessObject(physicalId);
			DomainObject checkInDO = new DomainObject(checkInObject);
			workingPhysicalId = checkInDO.getInfo(context, "physicalid");
			// Id of the object this one was derived from; only the PLMEntity branch uses it, as
			// the first step of the climb.
			parentPhysicalId = checkInDO.getInfo(context, V_DERIVEDFROM_ATTRIBUTE);
			
			// Whether the object is a PLMEntity picks which of the two graph-building branches
			// runs.
			this.isIRPC = checkInDO.isKindOf(context, "PLMEntity");
			historicSiblings = new MapList();
			this.nodeId = 1;
			if(isIRPC){
				
				//get current ID revision information
				String nextMajorSequence = checkInDO.getNextMajorSequence(context);
				String nextSequence = checkInDO.getNextSequence(context);
				// A blank next sequence is read as "no further major revision", and this flag then
				// steers link typing in the search methods.
				isMajorRevisionAvailable = !nextMajorSequence.trim().isEmpty();
				
				isMinorRevisionAvailable = !nextSequence.trim().isEmpty();
				
				String rootId = null;
				// Walks derived-from links upward, keeping the last parent that exists in rootId;
				// the walk stops at a blank link or a parent that does not exist, so if even the
				// first parent is missing, rootId stays null.
				while(parentPhysicalId != null && !parentPhysicalId.trim().isEmpty()){
					DomainObject parentDO = new DomainObject(parentPhysicalId);
					if(parentDO != null && parentDO.exists(context)){
						rootId = parentPhysicalId;
						parentPhysicalId = parentDO.getInfo(context, V_DERIVEDFROM_ATTRIBUTE);
						if(parentPhysicalId == null || parentPhysicalId.trim().isEmpty()){
							break;
						}
					}
					else {
						break;
					}
				}
				
				// With no existing ancestor the working object itself is the root and gets nId 1.
				if(rootId == null || rootId.trim().isEmpty()){
					historicSiblings = getIRPCDerivedFromParent(context, workingPhysicalId);
				}else{
					historicSiblings = getIRPCDerivedFromParent(context, rootId);
				}
				
				this.historicChildren.addAll(historicSiblings);
				// Each pass replaces the frontier with the objects derived from it; for example,
				// with depth 2, the root's children and grandchildren are searched.
				for (int i = 0; historicSiblings != null
						&& historicSiblings.size() > 0 && i < depth; i++) {
					historicSiblings = this.getIRPCNodesAndConnections(context,
							historicSiblings);
					this.historicChildren.addAll(historicSiblings);
				}
				
				object.put("nodes", this.getNodesJSON(context));
				object.put("connections", this.getConnectionsJSON(context));
				
			}else{
				// Boolean.valueOf is true only for the text "true" in any case, so a missing
				// attribute counts as not a version object.
				boolean isVersionObject= Boolean.valueOf(checkInDO
						.getInfo(context, "attribute[Is Version Object]"));
				
				if (isVersionObject) {
					// A version object is swapped for the object it is a version of, and history
					// is built from that one.
					String iterationParentPhysicalId = this.getIterationParentPhysicalId(context,checkInDO);
					checkInDO = new DomainObject(iterationParentPhysicalId);
					checkInDO.open(context);
				}
				
				String nextMajorSequence = checkInDO.getNextMajorSequence(context);
				String nextSequence = checkInDO.getNextSequence(context);
				isMajorRevisionAvailable = !nextMajorSequence.trim().isEmpty();
				
				isMinorRevisionAvailable = !nextSequence.trim().isEmpty();
				
				String clonedFrom = null,previousRevId = null;
				DomainObject cloneObject = null;
				
				if(  MCADINTEG_SOURCE_OBJECT_ATTRIBUTE!= null && !MCADINTEG_SOURCE_OBJECT_ATTRIBUTE.isEmpty()){
					String sourceObjectInfo = checkInDO.getInfo(context, MCADINTEG_SOURCE_OBJECT_ATTRIBUTE);
					if(sourceObjectInfo != null && !sourceObjectInfo.trim().isEmpty()){
						// The source attribute may hold several pipe-separated parts; only the
						// first part is taken as the clone source, e.g. "a|b" gives "a".
						String[] sourceInfo = sourceObjectInfo.split("[|]");
						if(sourceInfo!= null && sourceInfo.length > 0){
							clonedFrom = sourceInfo[0];
						}
					}
				}
				
				if(clonedFrom != null && !clonedFrom.isEmpty()){
					cloneObject = new DomainObject(clonedFrom);
				}
				
				BusinessObjectList revisionList = null;
				// Without an existing clone source, the object's own revisions list is used;
				// otherwise the clone source's list is used.
				if(cloneObject == null || !cloneObject.exists(context)){
					revisionList = checkInDO.getRevisions(context);
					if(revisionList.size() > 0){
						// The first entry of the revisions list, when it exists, becomes the root
						// of the graph.
						BusinessObject previousRevision = (BusinessObject)revisionList.elementAt(0);
						if(previousRevision != null && previousRevision.exists(context)){
							checkInDO = new DomainObject(previousRevision);
							previousRevId = checkInDO.getInfo(context, "physicalid");
						}
					}
				}else{
					// Reassigned so that if the clone source has no usable revision, the clone
					// source itself becomes the root.
					physicalId = clonedFrom;
					revisionList = cloneObject.getRevisions(context);
					if(revisionList.size() > 0){
						BusinessObject previousRevision = (BusinessObject)revisionList.elementAt(0);
						if(previousRevision != null && previousRevision.exists(context)){
							checkInDO = new DomainObject(previousRevision);
							previousRevId = checkInDO.getInfo(context, "physicalid");
						}
					}
				}
				
				// The root is looked up by physical id, and getERParent gives it the first nId.
				if(previousRevId != null && !previousRevId.isEmpty()){
					historicSiblings = getERParent(context, previousRevId);
				}else{
					historicSiblings = getERParent(context, physicalId);
				}
				
				this.historicChildren.addAll(historicSiblings);
				for (int i = 0; historicSiblings != null
						&& historicSiblings.size() > 0 && i < depth; i++) {
					historicSiblings = this.getERNodesAndConnections(context,
							historicSiblings);
					
					this.historicChildren.addAll(historicSiblings);
				}
				
				object.put("nodes", this.getNodesJSON(context));
				object.put("connections", this.getConnectionsJSON(context));
			}
		} catch (Exception exception) {
			// Any failure, including a bad order number in a row, ends in a 500 reply whose JSON
			// carries the exception message.
			Response.ResponseBuilder responseBuilder = Response.serverError().entity(
					new String("{\"status\":\"error\", \"message\":\""
							+ exception.getMessage() + "\"}"));
			responseBuilder.header("Cache-Control", "max-age=0, no-cache, no-store, must-revalidate");
			responseBuilder.header("Pragma", "no-cache");
			// An expiry date of epoch zero, along with the headers above, keeps clients from
			// caching the result.
			responseBuilder.expires(new Date(0L));
			return responseBuilder.build();
		}
		// The success reply gets the same no-cache headers as the error reply.
		Response.ResponseBuilder responseBuilder = Response.ok(object.toString());
		responseBuilder.header("Cache-Control", "max-age=0, no-cache, no-store, must-revalidate");
		responseBuilder.header("Pragma", "no-cache");
		responseBuilder.expires(new Date(0L));
		return responseBuilder.build();
	}
	
	/**
	 * Follows the VersionOf relationship one level from the given object and returns the
	 * physicalid of the first related row, or null if there is none.
	 */
	private String getIterationParentPhysicalId(matrix.db.Context context, DomainObject iterationDO) throws Exception {
		String parentPhysicalId = null;
		StringList selectStmts = new StringList("physicalid");
		MapList relatedObjects = iterationDO.getRelatedObjects(context,
				"VersionOf", "*", selectStmts, DomainConstants.EMPTY_STRINGLIST,
				false, true, (short) 1, "", "", 0);
		Iterator listIterator = relatedObjects.iterator();
		if (listIterator.hasNext()) {
			Hashtable parentData = (Hashtable) listIterator.next();
			parentPhysicalId = (String) parentData
					.get("physicalid");
		}
		return parentPhysicalId;
	}
	
	/**
	 * Turns each edge map into a small JSON object with src, trg and typ; the set gives no fixed
	 * order.
	 */
	private JSONArray getConnectionsJSON(matrix.db.Context context) throws Exception {
		JSONArray connections = new JSONArray();
		for (Iterator iterator = this.historicLinks.iterator();iterator.hasNext();) {
			HashMap<String, String> connectionInfo = (HashMap<String, String>) iterator.next();
			JSONObject connectionJSON = this.getConnectionAttributeListJSON(context, connectionInfo);
			connections.put(connectionJSON);
		}
		return connections;
	}

	/**
	 * Builds one JSON object per collected row through getAttributeListJSON, opening a
	 * DomainObject from the row's physicalid.
	 */
	private JSONArray getNodesJSON(matrix.db.Context context) throws Exception {
		JSONArray nodes = new JSONArray();
		String physicalId = null;
		DomainObject domainObject = null;
		JSONObject nodeJSON = null;

		for (Iterator iterator = this.historicChildren.iterator();iterator.hasNext();) {
			HashMap<String, String> node = (HashMap<String, String>) iterator.next();
			physicalId = (String) node.get("physicalid");
			domainObject = new DomainObject(physicalId);
			nodeJSON = this.getAttributeListJSON(context, node, physicalId, domainObject);
			nodes.put(nodeJSON);
		}
		return nodes;
	}
	
	/**
	 * Copies only the three edge keys; the source and target stay the integers that were stored.
	 */
	private JSONObject getConnectionAttributeListJSON(matrix.db.Context context,Map id) throws Exception {
		JSONObject attributes = new JSONObject();
		attributes.put(LINK_SOURCE, id.get(LINK_SOURCE));
		attributes.put(LINK_TARGET, id.get(LINK_TARGET));
		attributes.put(LINK_TYPE, (String) id.get(LINK_TYPE));
		return attributes;
	}
	
	/**
	 * Runs one level of the PLMEntity search: for each frontier row, it finds objects whose
	 * derived-from attribute equals that row's physicalid. Each row found gets the next nId and an
	 * edge from the frontier row's nId. The found rows are returned as the next frontier.
	 */
	private MapList getIRPCNodesAndConnections(matrix.db.Context context, MapList mapList) throws MatrixException{
		MapList historicSiblings = new MapList();
		MapList connections = new MapList();
		
		String physicalId = null;
		String versionId = null;
		String logicalId = null;
		String majorId = null;
		
		int currentId = -1;
		int previousId = -1;
		StringList selectStmts = getRevisionsSelectClause();

		for (java.util.Iterator iterator = mapList.iterator(); iterator.hasNext();) {
			HashMap mlRow = (HashMap) iterator.next();
			physicalId = (String) mlRow.get("physicalid");
			versionId = (String) mlRow.get("versionid");
			logicalId =	(String) mlRow.get("logicalid");
			majorId = (String)mlRow.get("majorid");
			// The frontier row must already carry an integer nId, set either by
			// getIRPCDerivedFromParent or by an earlier level.
			previousId = (int)mlRow.get(NODE_ID);
			String whereCondition = V_DERIVEDFROM_ATTRIBUTE+"=="+physicalId;
			if(physicalId != null && !physicalId.isEmpty()){
				MapList derivedFromParent = DomainObject.findObjects(context, "*", "*", whereCondition, selectStmts);
				historicSiblings.addAll(derivedFromParent);
				for (java.util.Iterator itr = derivedFromParent.iterator(); itr.hasNext();) {
					currentId = -1;
					HashMap mapMinor = (HashMap) itr.next();
					if(!mapMinor.containsKey("physicalid")){
						continue;
					}
					String derivedPhysicalId = (String) mapMinor.get("physicalid");
					String derivedVersionId = (String) mapMinor.get("versionid");
					String derivedLogicalId = (String) mapMinor.get("logicalid");
					String derivedMajorId = (String)mapMinor.get("majorid");
					// Both order values must be numeric text; anything else throws
					// NumberFormatException, and the caller turns that into an error reply.
					int majorOrder = Integer.parseInt((String) mapMinor.get("majororder"));
					int minorOrder = Integer.parseInt((String) mapMinor.get("minororder"));
					currentId = this.nodeId;

						if (derivedPhysicalId != null && !derivedPhysicalId.isEmpty()) {

							HashMap connection = new HashMap();
							mapMinor.put(NODE_ID, this.nodeId);
							this.nodeId++;

							// Edge type rules: same versionid gives minorRevision when the majorid
							// also matches and both sequences are available, otherwise revision.
							// Same logicalid gives evolution. Otherwise the orders decide:
							// majororder 0 with minororder 0 is duplicate, majororder 0 with
							// minororder 3 is revisionFrom, and majororder 2 is minorRevisionFrom.
							if (versionId.equals(derivedVersionId)) {
								if (majorId.equals(derivedMajorId)
										&& isMinorRevisionAvailable
										&& isMajorRevisionAvailable) {
									connection.put(LINK_TYPE,
											LINK_TYPE_REVISION_MINOR);
								} else {
									connection.put(LINK_TYPE,
											LINK_TYPE_REVISION_MAJOR);
								}
							} else if (logicalId.equals(derivedLogicalId)) {
								connection.put(LINK_TYPE, LINK_TYPE_EVOLUTION);
							} else {
								if (majorOrder == 0 && minorOrder==0) {
									connection.put(LINK_TYPE,
											LINK_TYPE_DUPLICATE);
								} else if (majorOrder == 0) {
									connection.put(LINK_TYPE,
											LINK_TYPE_REVISION_FROM_MAJOR);
								} else {
									connection.put(LINK_TYPE,
											LINK_TYPE_REVISION_FROM_MINOR);
								}
							}
							connection.put(LINK_SOURCE, previousId);
							connection.put(LINK_TARGET, currentId);
							this.historicLinks.add(connection);
						}
					}
				}
			}
			historicSiblings.trimToSize();
			return historicSiblings;
		}

	
	/**
	 * Runs one level of the non-PLMEntity search: for each frontier row, it collects objects whose
	 * cloned-from value starts with that row's physicalid, plus that row's next revision. Each one
	 * gets a new nId and a typed edge from the frontier row.
	 */
	private MapList getERNodesAndConnections(matrix.db.Context context,
			MapList mapList) throws Exception {
		MapList historicSiblings = new MapList();
		MapList connections = new MapList();

		String physicalId = null;
		String versionId = null;

		String clonedFrom = null,revisedFrom = null,previousVersionId = null;
		boolean isParentRevised = false;
		int currentId = -1;
		int previousId = -1;
		StringList selectStmts = getRevisionsSelectClause();
		for (java.util.Iterator iterator = mapList.iterator(); iterator
				.hasNext();) {
			HashMap mlRow = (HashMap) iterator.next();
			physicalId = (String) mlRow.get("physicalid");
			previousId = (int)mlRow.get(NODE_ID);
			String parentRevisedFrom = null;
			// The frontier row's own revised-from value is kept here to compare with each child's
			// value when choosing between minorRevisionFrom and minorRevision.
			if(mlRow.containsKey(IEF_NEW_REVISED_FROM_ATTRIBUTE)){
				revisedFrom = (String)mlRow.get(IEF_NEW_REVISED_FROM_ATTRIBUTE);
				if(revisedFrom != null && !revisedFrom.trim().isEmpty()){
					parentRevisedFrom = revisedFrom;
				}
			}
			// Matches clones whose cloned-from value begins with this physicalid and that are not
			// version objects; the firstminor==minorrevision test keeps only rows where these two
			// values are equal.
			String whereCondition = MCADINTEG_CLONED_FROM_ATTRIBUTE+" ~~ '"+physicalId+"*"+"' and " +
					"attribute[Is Version Object]==False && "+"firstminor"+"=="+"minorrevision";
			if(physicalId != null && !physicalId.isEmpty()){
				MapList clonedObjects = DomainObject.findObjects(context, "*", "*", whereCondition, selectStmts);
				DomainObject domainObject = new DomainObject(physicalId);
				BusinessObject nextRevBO = domainObject.getNextRevision(context);
				if(nextRevBO != null && nextRevBO.exists(context)){
					DomainObject nextRevDO = new DomainObject(nextRevBO);
					// The next revision is read with the same selects as the search rows, so the
					// node JSON can treat it like any other row.
					Map nextRev = new HashMap(nextRevDO.getInfo(context, selectStmts));
					if(nextRev != null && nextRev.size() > 0)
						clonedObjects.add(nextRev);
				}
				historicSiblings.addAll(clonedObjects);
				for (java.util.Iterator itr = clonedObjects.iterator(); itr.hasNext();) {
					isParentRevised = false;
					clonedFrom = null;
					revisedFrom = null;
					currentId = -1;
					HashMap map = (HashMap) itr.next();
					if(!map.containsKey("physicalid")){
						continue;
					}
					previousVersionId = (String) map.get("firstminor");
					versionId = (String) map.get("minorrevision");
					currentId = this.nodeId;
					
					if(map.containsKey(MCADINTEG_CLONED_FROM_ATTRIBUTE)){
						clonedFrom = (String)map.get(MCADINTEG_CLONED_FROM_ATTRIBUTE);
						if(clonedFrom != null && !clonedFrom.trim().isEmpty()){
							String[] sourceInfo = clonedFrom.split("[|]");
							if(sourceInfo!= null && sourceInfo.length > 0){
								clonedFrom = sourceInfo[0];
							}
						}
							
					}
					if(map.containsKey(IEF_NEW_REVISED_FROM_ATTRIBUTE)){
						revisedFrom = (String)map.get(IEF_NEW_REVISED_FROM_ATTRIBUTE);
						if(revisedFrom != null && !revisedFrom.trim().isEmpty()){
							isParentRevised = true;
						}
					}
					HashMap connection = new HashMap();
					map.put(NODE_ID, this.nodeId);
					this.nodeId++;
					
					// A clone of this very object whose firstminor equals its minorrevision is
					// marked duplicate, and its cloned-from value is cut down to the first
					// pipe-separated part.
					if(physicalId.equals(clonedFrom) && Objects.equals(previousVersionId, versionId)){
						connection.put("typ", "duplicate");
						if(map.containsKey(MCADINTEG_CLONED_FROM_ATTRIBUTE)){
							map.put(MCADINTEG_CLONED_FROM_ATTRIBUTE, clonedFrom);
						}
					}else{
						if(this.isMajorRevisionAvailable && this.isMinorRevisionAvailable){
							if(isParentRevised){
								connection.put(LINK_TYPE,LINK_TYPE_REVISION_FROM_MAJOR);
							}else{
								connection.put(LINK_TYPE,LINK_TYPE_REVISION_MAJOR);
							}
						}else{
							// isParentRevised is true only when revisedFrom is non-empty, so this
							// equals always has a value to compare. Since getERParent sets the
							// root's revised-from to the text "null", a revised child of the root
							// has a different value and gets minorRevisionFrom.
							if(isParentRevised && (parentRevisedFrom == null || !revisedFrom.equals(parentRevisedFrom))){
								connection.put(LINK_TYPE,LINK_TYPE_REVISION_FROM_MINOR);
							}else{
								connection.put(LINK_TYPE,LINK_TYPE_REVISION_MINOR);
							}
						}
						if(map.containsKey(MCADINTEG_CLONED_FROM_ATTRIBUTE)){
							// For non-duplicate links, the row's cloned-from value is rewritten to
							// the frontier node's physicalid before the row becomes a node.
							map.put(MCADINTEG_CLONED_FROM_ATTRIBUTE, physicalId);
						}
					}
					connection.put(LINK_SOURCE, previousId);
					connection.put(LINK_TARGET, currentId);
					this.historicLinks.add(connection);
				}
			}
		}
		historicSiblings.trimToSize();
		return historicSiblings;
	}

	/**
	 * Finds the single object with the given physicalid and gives its first row the next nId,
	 * making it the root of the PLMEntity graph.
	 */
	private MapList getIRPCDerivedFromParent(matrix.db.Context context,
			String workingPhysicalId) throws FrameworkException {
		MapList nextRevision = null;
		StringList selectStmts = getRevisionsSelectClause();
		String whereCondition = "physicalid" + "=="
				+ workingPhysicalId;
		nextRevision = DomainObject.findObjects(
				context, "*", "*", whereCondition, selectStmts);
		if(nextRevision != null && nextRevision.size() > 0){
			Map revision = (Map) nextRevision.get(0);
			revision.put(NODE_ID, this.nodeId);
			this.nodeId++;
		}
		return nextRevision;
	}
	
	/**
	 * Like getIRPCDerivedFromParent, but it also replaces the root's cloned-from and revised-from
	 * values with the text "null", so the root shows no source and its children compare against
	 * that text.
	 */
	private MapList getERParent(matrix.db.Context context,
			String workingPhysicalId) throws Exception {
		MapList nextRevision = null;
		StringList selectStmts = getRevisionsSelectClause();
		String whereCondition = "physicalid" + "=="
				+ workingPhysicalId;
		nextRevision = DomainObject.findObjects(
				context, "*", "*", whereCondition, selectStmts);
		if(nextRevision!= null && nextRevision.size() > 0){
			Map revision = (Map) nextRevision.get(0);
			if(revision.containsKey(MCADINTEG_CLONED_FROM_ATTRIBUTE)){
				revision.put(MCADINTEG_CLONED_FROM_ATTRIBUTE, "null");
			}
			if(revision.containsKey(IEF_NEW_REVISED_FROM_ATTRIBUTE)){
				revision.put(IEF_NEW_REVISED_FROM_ATTRIBUTE, "null");
			}
			revision.put(NODE_ID, this.nodeId);
			this.nodeId++;
		}
		
		return nextRevision;
	}
	
	
	/**
	 * Adds the row's nId to the attributes built by the superclass, but only when it is an Integer
	 * above zero; numbering starts at 1, so every numbered node qualifies.
	 */
	@Override
	protected JSONObject getAttributeListJSON(matrix.db.Context context,
			Map mlRow, String physicalId, DomainObject changeActionObject)
			throws Exception {
		int nodeId=-1;
		JSONObject attrsJSON = super.getAttributeListJSON(context, mlRow,
				physicalId, changeActionObject);

		if (mlRow.get(NODE_ID) != null
				&& mlRow.get(NODE_ID) instanceof Integer) {
			nodeId = (int)mlRow.get(NODE_ID);
			if(nodeId >0){
				attrsJSON.put(NODE_ID, nodeId);
			}
		}
		return attrsJSON;
	}
	
	@Override
	protected synchronized boolean isIRPC() {
		return this.isIRPC;
	}

	@Override
	protected synchronized String getBaseURL() {
		return this.baseURL;
	}
	
}
