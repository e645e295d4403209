/*
 * Serves a GET endpoint that builds a history graph for one object and returns it as JSON, with a
 * "nodes" array and a "connections" array whose links are typed as revision, minor revision,
 * revision-from, evolution or duplicate. One of three paths runs. If non-linear versioning is
 * enabled for the object's type, the versioning service's graph is flattened into indexed nodes
 * and CnxData links. For PLMEntity objects, the code walks back along the derived-from attribute
 * to a root and then expands forward level by level with findObjects queries. For all other
 * objects, it climbs Clone and source links to a root and expands over Clone/Derived
 * relationships, cloned-from matches and next revisions. Each node map gets its nId from the
 * shared CallParams counter when it is recorded, and link maps reference those numbers.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.enovia.versioning.factory.VersioningFactory;
import com.lanvebex.enovia.versioning.util.ENOVersioningAncestor;
import com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType;
import com.lanvebex.enovia.versioning.util.ENOVersioningVersion;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.FrameworkUtil;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;
import com.matrixone.servlet.Framework;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectList;
import matrix.db.ExpansionWithSelect;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/*****************************************************************************************************************
 *  Purpose: API to get the links of a Part including  Minor Revision / Revision/ Revision From / Minor Revision From / eEvolution /Duplicate links 
 *  API : /history/links
 *  Method GET
 *  
 *  Parameters:
 *  physicalid : pyshical Id of the part using which history links to be find out
 *  depth: Number of time you need to traverse backward to grab historical links
 *  custAttribs: These are optional custom attributes are used to display on node on UI while rendering Historical link UI. These are part of Part.
 *
 *****************************************************************************************************************/

@Path("/history")
public class HistoricalLinksResource extends AttributesHelper {

    public static final Marker lOGGERMARKER = MarkerFactory.getMarker("ENOLifecycleWebServices");
    private final XLogger _logger = XLoggerFactory.getXLogger(getClass().getName());

    /**
     * Keys shared by the link maps built during expansion and by the connection JSON objects: the
     * source node id, the target node id and the link type.
     */
    private static final String LINK_SOURCE = "src";
    private static final String LINK_TARGET = "trg";
    private static final String LINK_TYPE = "typ";
    /**
     * Link type strings are written unchanged into the "typ" value of each connection.
     */
    private static final String LINK_TYPE_REVISION_MINOR = "minorRevision";
    private static final String LINK_TYPE_REVISION_MAJOR = "revision";
    private static final String LINK_TYPE_REVISION_FROM_MAJOR = "revisionFrom";
    private static final String LINK_TYPE_REVISION_FROM_MINOR = "minorRevisionFrom";
    private static final String LINK_TYPE_EVOLUTION = "evolution";
    private static final String LINK_TYPE_DUPLICATE = "duplicate";

    /**
     * Key under which each node map stores its 1-based node number; link maps refer to nodes by
     * this number, not by array position.
     */
    private static final String NODE_ID = "nId";
    /**
     * Vault name whose objects are dropped from the children found during PLMEntity expansion; the
     * match ignores case.
     */
    private static final String VPLM_ARCHIVE = "vplm_archive";

    /**
     * Per-request mutable state threaded through the helpers. The two availability flags choose
     * between "majororder" and "minororder" and affect link types. nodeId is the next node number:
     * it starts at 1, and every helper that tags a node map increments it. depth counts PLMEntity
     * expansion levels.
     */
    private class CallParams {
        public boolean isMajorRevisionAvailable = true;
        public boolean isMinorRevisionAvailable = true;
        public int nodeId = 1;
        public boolean isIRPC;
        public boolean isMCAD;
        /**
         * Incremented once per getIRPCNodesAndConnections call, so the first expansion level sees
         * 1 and can use a different query.
         */
        public int depth = 0;
    }

    /*
    * Object exchanging data
    */
    private class CnxData {
        /**
         * phys1 is the zero-based position of the version and phys2 that of its ancestor in
         * sortedIds; getConnectionsJSON later turns the ancestor into the source and the version
         * into the target.
         */
        public Integer phys1;
        public Integer phys2;
        public String kind;

        public CnxData(Integer p1, Integer p2, String k) {
            phys1 = p1;
            phys2 = p2;
            kind = k;
        }
    }

    /**
     * Parsed from the "type" query parameter and consulted only on the PLMEntity path.
     */
    private enum HistoryType {
        All,
        DerivedFromOnly
    }

    /**
     * Reads physicalid, depth (default 2), type (default "all") and custAttribs (default empty).
     * The start object must exist and be accessible. Any exception thrown anywhere in the method
     * ends in a 500 response instead of the graph.
     */
    @GET
    @Path("/links")
    @Consumes({"application/json", "application/ds-json"})
    public Response getHistoryLinks(@Context HttpServletRequest httpRequest,
                                    @Context HttpServletResponse httpResponse,
                                    @QueryParam("physicalid") String objectId,
                                    @DefaultValue("2") @QueryParam("depth") int depth,
                                    @DefaultValue("all") @QueryParam("type") String sType,
                                    @DefaultValue("") @QueryParam("custAttribs") String customAttribs
                                    ) {

        _logger.info("getHistoryLinks - enter");

        matrix.db.Context _context = null;
        DomainObject topLevelObj = null;
        JSONObject data = new JSONObject();

 		try {
            // Splits on the literal "~~~", so "a~~~b" gives ["a", "b"]; an empty value leaves
            // customAttributes as it was.
            if (customAttribs.length() > 0) {
                customAttributes = customAttribs.split("~~~");
            }

            _context = getMatrixContext(httpRequest);
            // Stored in the baseURL field and handed back by the getBaseURL override at the end of
            // the class.
            baseURL = Framework.getFullClientSideURL(httpRequest, httpResponse, "");

            BusinessObject startObject = new BusinessObject(objectId);
            topLevelObj = new DomainObject(startObject);
            boolean isNonLinearVersioningSupported = false;
            String badPartMessage = NLSHelper.getNLSStringS("family.error.notFound", _context);
            // A missing or inaccessible start object raises the localized not-found text, which
            // the catch block returns as the error message.
            if (!startObject.exists(_context) || !startObject.checkAccess(_context, (short) 0)) {
                throw new MatrixException(badPartMessage);
            }

            // The availability status for the object's type decides whether the non-linear
            // versioning path runs.
            String sAvailability = LifecycleServices.getNonLinearVersioningAvailabilityStatus(_context, topLevelObj.getInfo(_context, "type"));
            isNonLinearVersioningSupported = LifecycleServices.isNlvEnabled(sAvailability);

            // We are not storing full object having duplicates
            HashSet allNodes = new HashSet();
            HashSet allLinks = new HashSet();

            CallParams p1 = new CallParams();
            // isIRPC chooses the PLMEntity path, picks the select clause for revision data and is
            // copied as "isPLMEntity" into every placeholder node of the versioning path.
            p1.isIRPC = topLevelObj.isKindOf(_context, "PLMEntity");
            boolean isMCADModelObject = topLevelObj.isKindOf(_context, "MCAD Model");
            boolean isMCADDrawingObject = topLevelObj.isKindOf(_context, "MCAD Drawing");
            p1.isMCAD = isMCADModelObject || isMCADDrawingObject;

            // Historical links Custom Object
            MapList resultRecordParent = new MapList();

            // Non Linear versioning details always take the precedence
            if (isNonLinearVersioningSupported) {
                // Each entry is a version whose primary version graph lists its ancestors together
                // with the semantic relation type of each.
                List versioningGraph = VersioningFactory.getVersioningServices().getGraph(_context, objectId);

                // sortedIds gives each physical id a zero-based position in first-seen order, and
                // nodePositions maps id to that position; a version and its ancestors share one
                // numbering.
                StringList sortedIds = new StringList();
                HashMap<String, Integer> nodePositions = new HashMap<String, Integer>();
                HashMap<String, HashMap<String, String>> tmpAllNodes = new HashMap<String, HashMap<String, String>>();

                List tmpLinks = new ArrayList<CnxData>();

                for (Object o1 : versioningGraph) {
                    ENOVersioningVersion n1 = (ENOVersioningVersion) o1;
                    String id1 = n1.getPhysicalId();

                    List revisions = n1.getPrimaryVersionGraph();
                    // A version with no ancestor list is skipped entirely, so it becomes a node
                    // only if another version names it as an ancestor.
                    if (revisions == null) { continue; }

                    if (!nodePositions.containsKey(id1)) {
                        sortedIds.add(id1);

                        // This object is optional
                        HashMap<String, String> data1 = new HashMap<String, String>();
                        data1.put("physicalid", id1);
                        data1.put("isPLMEntity", p1.isIRPC ? "true" : "false");

                        tmpAllNodes.put(id1, data1);
                        nodePositions.put(id1, sortedIds.size() - 1);
                    }
                    int idx1 = nodePositions.get(id1);
                    boolean mergeFound = false;

                    // Pre-scan: if any ancestor of this version is an INTEGRATE relation, the
                    // version is treated as a merge, and its EVOLUTION links are typed
                    // revisionFrom instead of revision.
                    for (Object o2 : revisions) {
                        ENOVersioningAncestor n2 = (ENOVersioningAncestor) o2;
                        if (n2.getType() == ENOVersioningSemanticRelationType.INTEGRATE) {
                            mergeFound = true;
                        }
                    }

                    for (Object o2 : revisions) {
                        ENOVersioningAncestor n2 = (ENOVersioningAncestor) o2;
                        String id2 = n2.getAncestorPhyId();

                        // SPINOFF ancestors produce no link, and they are not added as nodes
                        // unless reached some other way.
                        if (n2.getType() == ENOVersioningSemanticRelationType.SPINOFF) { continue; }

                        if (!nodePositions.containsKey(id2)) {
                            sortedIds.add(id2);

                            // This object is optional
                            HashMap<String, String> data2 = new HashMap<String, String>();
                            data2.put("physicalid", id2);
                            data2.put("isPLMEntity", p1.isIRPC ? "true" : "false");

                            tmpAllNodes.put(id2, data2);
                            nodePositions.put(id2, sortedIds.size() - 1);
                        }
                        int idx2 = nodePositions.get(id2);
                        // Relation mapping: EVOLUTION gives revision, or revisionFrom for a merge;
                        // MINOR gives minorRevision; DERIVATIVE, STUDY and FIX give evolution; any
                        // other type, INTEGRATE included, stays duplicate. For example, a version
                        // with ancestors A (EVOLUTION) and B (INTEGRATE) yields a revisionFrom
                        // link from A and a duplicate link from B.
                        String linkType = LINK_TYPE_DUPLICATE; // default case

                        if (n2.getType() == ENOVersioningSemanticRelationType.EVOLUTION) {
                            linkType = LINK_TYPE_REVISION_MAJOR;
                        }
                        if (n2.getType() == ENOVersioningSemanticRelationType.EVOLUTION && mergeFound) {
                            linkType = LINK_TYPE_REVISION_FROM_MAJOR;
                        }

                        if (n2.getType() == ENOVersioningSemanticRelationType.MINOR) {
                            linkType = LINK_TYPE_REVISION_MINOR;
                        }

                        if (n2.getType() == ENOVersioningSemanticRelationType.DERIVATIVE ||
                            n2.getType() == ENOVersioningSemanticRelationType.STUDY ||
                            n2.getType() == ENOVersioningSemanticRelationType.FIX) {
                            linkType = LINK_TYPE_EVOLUTION;
                        }

                        // The version's position comes first and the ancestor's second. For
                        // example, a version at 0 and its ancestor at 1 give CnxData(0, 1), which
                        // is emitted as src 2, trg 1.
                        tmpLinks.add(new CnxData(idx1, idx2, linkType));
                    }
                }

                // This path ignores depth and emits the whole graph the versioning service
                // returned.
                data.put("nodes", getNodesJSON(_context, sortedIds, tmpAllNodes, nodePositions));
                data.put("connections", getConnectionsJSON(_context, tmpLinks));
            } else {
                // PLM Entity are handled differently
                if (p1.isIRPC) {
                    HistoryType eHistType = _parseHistoryType(sType);
                    String nextMajorRevision = topLevelObj.getNextMajorSequence(_context);
                    String nextMinorRevision = topLevelObj.getNextSequence(_context);

                    // An empty next major sequence means major revisions are unavailable. Ordering
                    // then falls back to "minororder", and link classification treats revisions
                    // differently.
                    p1.isMajorRevisionAvailable = !nextMajorRevision.trim().isEmpty();
                    p1.isMinorRevisionAvailable = !nextMinorRevision.trim().isEmpty();

                    String sDerivedFrom = null;
                    DomainObject nextDomObj = topLevelObj;

                    // Only a DerivedFromOnly request skips the backward walk and starts from the
                    // requested object itself.
                    if (eHistType != HistoryType.DerivedFromOnly && startObject != null) {
                        String prevIdToUse = objectId;
                        // Backward walk: each pass lists the revision family of nextDomObj and
                        // follows the derived-from value of its entries. A pass ends on the first
                        // entry whose derived-from is empty and which is accessible, or on the
                        // first accessible parent. An inaccessible parent clears prevIdToUse, but
                        // the scan moves on, and the next entry's derived-from value replaces it.
                        // The outer loop stops once a pass leaves prevIdToUse null or empty.
                        while (prevIdToUse != null && !prevIdToUse.trim().isEmpty()) {
                            Iterator iterator = getIRPCMajorRevisionsFamilyV2(_context, nextDomObj).iterator();
                            prevIdToUse = null;

                            // Reset on every pass, so it holds only the family entries scanned so
                            // far in the current pass.
                            StringList physicalIdsAlreadySearched = new StringList();
                            DomainObject firstRevisionDomObj = null;

                            while (iterator.hasNext()) {
                                HashMap pInfo = (HashMap) iterator.next();
                                String pid = (String) pInfo.get("physicalid");
                                prevIdToUse = (String) pInfo.get(V_DERIVEDFROM_ATTRIBUTE);

                                physicalIdsAlreadySearched.add(pid);
                                // Remembers the first accessible entry of this pass as the
                                // fallback root for the loop case below.
                                if (firstRevisionDomObj == null) {
                                    firstRevisionDomObj = new DomainObject(pid);

                                    //Check for object existence and user has access or not
                                    if (firstRevisionDomObj != null && firstRevisionDomObj.exists(_context) && firstRevisionDomObj.checkAccess(_context, (short) 0)) {
                                        //object exists and its present before trying access
                                        //do nothing.
                                    } else {
                                        firstRevisionDomObj = null;
                                    }
                                }

                                // No derived-from source: use this revision itself when accessible
                                if (prevIdToUse.isEmpty()) {
                                    DomainObject firstRevision = new DomainObject(pid);
                                    if (firstRevision != null && firstRevision.exists(_context) && firstRevision.checkAccess(_context, (short) 0)) {
                                        //object exists and its present before trying access
                                        nextDomObj = firstRevision;
                                        sDerivedFrom = pid;
                                        prevIdToUse = null;
                                        break;
                                    }
                                } else {
                                    DomainObject parentRevisionObject = new DomainObject(prevIdToUse);
                                    //Check for object existence and user has access or not
                                    if (parentRevisionObject != null && parentRevisionObject.exists(_context) && parentRevisionObject.checkAccess(_context, (short) 0)) {
                                        //object exists and its present before trying access
                                        nextDomObj = parentRevisionObject;
                                        sDerivedFrom = prevIdToUse;
                                        // A parent that is already among this pass's entries would
                                        // lead back into the same family, so the walk stops and
                                        // uses the first accessible revision of the pass as the
                                        // root.
                                        if (physicalIdsAlreadySearched.contains(prevIdToUse)) {
                                            prevIdToUse = null;
                                            nextDomObj = firstRevisionDomObj;
                                            sDerivedFrom = firstRevisionDomObj.getPhysicalId(_context);
                                        }
                                        break;
                                    } else {
                                        //Object doesn't exists or user doesn't have access
                                        prevIdToUse = null;
                                    }
                                }
                            }
                        }
                    }

                    // The root is the last accessible derived-from target reached, or else the
                    // requested object; getIRPCDerivedFromParent tags it with the first node
                    // number, 1.
                    if (sDerivedFrom != null && !sDerivedFrom.trim().isEmpty()) {
                        resultRecordParent.add(getIRPCDerivedFromParent(_context, nextDomObj, p1));
                    } else {
                        resultRecordParent.add(getIRPCDerivedFromParent(_context, topLevelObj, p1));
                    }

                    allNodes.addAll(resultRecordParent);

                    // Each iteration expands the whole frontier by one level and stops early when
                    // a level yields nothing. With the default depth 2, at most two levels below
                    // the root are added; a depth of 0 or less returns the root alone.
                    for (int i=0; resultRecordParent != null && resultRecordParent.size() > 0 && i < depth; i++) {
                        resultRecordParent = getIRPCNodesAndConnections(_context, resultRecordParent, allLinks, p1, eHistType);
                        allNodes.addAll(resultRecordParent);
                    }

                    // Nodes come out in set iteration order; the client relies on nId, not on
                    // array position, to match links to nodes.
                    data.put("nodes", getNodesJSON(_context, allNodes, p1.isIRPC));
                    data.put("connections", getConnectionsJSON(_context, allLinks));
                } else {
                    /* Check whether input object is iteration Object, if yes then use version object instead */
                    DomainObject tmpTopObject = topLevelObj;

                    // Boolean.valueOf accepts "true" in any letter case; any other value, or a
                    // missing one, counts as false.
                    boolean isVersionObject = Boolean.valueOf(topLevelObj.getInfo(_context, "attribute[Is Version Object]"));
                    if (isVersionObject) {
                        //Input object is iteration object and we have to use its version object for history links functionality
                        String parentId = getIterationParentPhysicalId(_context, tmpTopObject);

                        // From here on, the version object reached through VersionOf replaces the
                        // iteration for all lookups.
                        topLevelObj = new DomainObject(parentId);
                        topLevelObj.open(_context);
                    }

                    String nextMajorRevision = topLevelObj.getNextMajorSequence(_context);
                    String nextMinorRevision = "";

                    // If getNextSequence throws, the value stays empty, which later counts as no
                    // minor revisions.
                    try {
                        nextMinorRevision = topLevelObj.getNextSequence(_context);
                    } catch (MatrixException e) {
                        // No next minor sequence: keep the empty value
                    }
                    p1.isMajorRevisionAvailable = !nextMajorRevision.trim().isEmpty();
                    p1.isMinorRevisionAvailable = !nextMinorRevision.trim().isEmpty();

                    // In case of MCAD check source object attribute
                    DomainObject sourceObject = null;
                    DomainObject currentObject = null;
                    String currentId = null;

                    // Find ancestor and related attribute
                    if (MCADINTEG_SOURCE_OBJECT_ATTRIBUTE != null && !MCADINTEG_SOURCE_OBJECT_ATTRIBUTE.isEmpty()) {

                        String info = topLevelObj.getInfo(_context, MCADINTEG_SOURCE_OBJECT_ATTRIBUTE);
                        if (info != null && !info.trim().isEmpty()) {
                            String[] excelList = info.split("[|]");
                            if (excelList != null && excelList.length > 0) {
                                currentId = excelList[0];
                                if (currentId != null && !currentId.isEmpty()) {
                                    sourceObject = new DomainObject(currentId);

                                    //Check for object existence and user has access or not
                                    if (sourceObject != null && sourceObject.exists(_context) && sourceObject.checkAccess(_context, (short) 0)) {
                                        //object exists and its present before trying access
                                        //do nothing.
                                    } else {
                                        currentId = null;
                                        sourceObject = null;
                                    }
                                }
                            }
                        }
                    }

                    // With a source object, its first listed revision becomes the starting point.
                    // Otherwise the earliest revision of the top object is used, meaning entry 0
                    // of getERRevisions' ascending order.
                    if (sourceObject != null) {
                        String previousId = currentId;

                        BusinessObjectList allRevisions = sourceObject.getRevisions(_context);
                        if (allRevisions.size() > 0) {
                            BusinessObject parentObj = (BusinessObject) allRevisions.elementAt(0);
                            if (parentObj != null && parentObj.exists(_context)) {
                                currentObject = new DomainObject(parentObj);
                            }
                        }
                    } else {
                        MapList listofObjects = getERRevisions(_context, topLevelObj, p1);
                        if (listofObjects.size() > 0) {
                            currentId = (String) ((Map) listofObjects.get(0)).get("physicalid");
                            BusinessObject parentObj = new BusinessObject(currentId);
                            DomainObject parentDomObj = new DomainObject(parentObj);

                            currentObject = parentDomObj;
                        }
                    }
                    // now find its parent

                    if (currentObject != null && currentObject.exists(_context)) {
                        String previousId = currentId;
                        String currentRev = null;
                        MapList parentRecords = getERParent(_context, currentObject, p1);
                        while (parentRecords != null && parentRecords.size() > 0) {
                            resultRecordParent = parentRecords;
                            currentId = (String) ((Map) parentRecords.get(0)).get("physicalid");
                            // If getERRevisions returns nothing, parentRecords is left unchanged,
                            // so the next pass sees the same id and stops here.
                            if (currentId.equals(previousId)) {
                                break;
                            }
                            previousId = currentId;
                            BusinessObject parentObj = new BusinessObject(currentId);
                            DomainObject parentDomObj = new DomainObject(parentObj);
                            if (parentDomObj != null && parentDomObj.exists(_context)) {
                                MapList listofObjects = getERRevisions(_context, parentDomObj, p1);
                                if (listofObjects.size() > 0) {
                                    currentId = (String) ((Map) listofObjects.get(0)).get("physicalid");
                                    BusinessObject firstParentObj = new BusinessObject(currentId);
                                    DomainObject firstParentDomObj = new DomainObject(firstParentObj);

                                    // getERParent always consumes a node number. Stepping the
                                    // counter back first means the final root again gets 1: the
                                    // counter goes 1 → tag 1 → 2, then 1 → tag 1 → 2 on each later
                                    // climb.
                                    p1.nodeId--;
                                    parentRecords = getERParent(_context, firstParentDomObj, p1);
                                }
                            } else {
                                break;
                            }
                        }
                    }

                    allNodes.addAll(resultRecordParent);

                    // Same level-by-level expansion as the PLMEntity path, using the Clone/Derived
                    // and next-revision rules.
                    for (int i=0; resultRecordParent != null && resultRecordParent.size() > 0 && i < depth; i++) {
                        resultRecordParent = getERNodesAndConnections(_context, resultRecordParent, allLinks, p1);
                        allNodes.addAll(resultRecordParent);
                    }

                    data.put("nodes", getNodesJSON(_context, allNodes, p1.isIRPC));
                    data.put("connections", getConnectionsJSON(_context, allLinks));
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            // The exception message is placed in a JSON body with status "error". The same
            // no-cache headers as a success are set, and the expiry is the epoch.
            Response.ResponseBuilder response = Response.serverError().entity(new String("{\"status\":\"error\", \"message\":\"" + ex.getMessage() + "\"}"));
            response.header("Cache-Control", "max-age=0, no-cache, no-store, must-revalidate");
            response.header("Pragma", "no-cache");
            response.expires(new Date(0));

            return response.build();
        }

        // Caching is disabled by the headers and by an expiry at the epoch, so each call reflects
        // the current database state.
        Response.ResponseBuilder response = Response.ok(data.toString());
        response.header("Cache-Control", "max-age=0, no-cache, no-store, must-revalidate");
        response.header("Pragma", "no-cache");
        response.expires(new Date(0));
        Response result = response.build();

        _logger.info("getHistoryLinks - exit");

        return result;
    }

    private HistoryType _parseHistoryType(String sType) {
        // Only an exact, case-sensitive "derivedFrom" selects DerivedFromOnly; "all" and any other
        // value select All.
        return sType.equals("derivedFrom") ? HistoryType.DerivedFromOnly : HistoryType.All;
    }

    /**
     * Returns the object's revisions sorted as integers, ascending, by majororder, or by
     * minororder when no major revision exists, so entry 0 is the earliest. Integer sorting puts
     * "2" before "10".
     */
    private MapList getERRevisions(matrix.db.Context _context, DomainObject partObj, CallParams p1) throws FrameworkException {
        MapList listofObjects = null;
        listofObjects = partObj.getRevisionsInfo(_context, getRevisionsSelectClause(p1.isIRPC), new StringList());
        listofObjects.addSortKey(p1.isMajorRevisionAvailable ? "majororder" : "minororder", "ascending", "integer");
        listofObjects.sort();
        return listofObjects;
    }

    /**
     * Expands VersionOf one level and returns the physical id of the first related object, or null
     * when there is none.
     */
    private String getIterationParentPhysicalId(matrix.db.Context context, DomainObject obj) throws Exception {
        String sParentObjectPhysicalId = null;
        Iterator iterator = obj.getRelatedObjects(context, "VersionOf", "*", new StringList("physicalid"), DomainConstants.EMPTY_STRINGLIST, false, true, (short) 1, "", "", 0).iterator();

        if (iterator.hasNext()) {
            Hashtable objectData = (Hashtable) iterator.next();
            sParentObjectPhysicalId  = (String)objectData.get("physicalid");
        }

        return sParentObjectPhysicalId;
    }

    /**
     * Each link map becomes one JSON object with src, trg and typ; output order follows the set's
     * iteration.
     */
    private JSONArray getConnectionsJSON(final matrix.db.Context _context, final HashSet _allLinks) throws Exception {
        JSONArray jaConnectionList = new JSONArray();

        for (Iterator itr = _allLinks.iterator(); itr.hasNext(); ) {
            Map map = (Map) itr.next();
            JSONObject jo = getConnectionAttributeListJSON(_context, map);
            jaConnectionList.put(jo);
        }

        return jaConnectionList;
    }

    /**
     * Each node map goes through the overridden getAttributeListJSON, which adds its nId on top of
     * the base attributes.
     */
    private JSONArray getNodesJSON(final matrix.db.Context _context, final HashSet _allNodes, boolean isPLM) throws Exception {
        JSONArray jaObjectList = new JSONArray();
        HashSet resultNodes = null;
        DomainObject obj = null;

        for (Iterator itr2 = _allNodes.iterator(); itr2.hasNext(); ) {
            Map map2 = (Map) itr2.next();
            String id2 = (String) map2.get("physicalid");
            obj = new DomainObject(id2);

            JSONObject jo2 = getAttributeListJSON(_context, map2, id2, obj, isPLM);
            jaObjectList.put(jo2);
        }

        return jaObjectList;
    }

    /**
     * Versioning-path nodes: each object's data is reread from the database with the revision
     * select clause, and nId is set to position plus 1. Because iteration follows sortedIds, nId
     * equals the array index plus 1.
     */
    private JSONArray getNodesJSON(final matrix.db.Context _context, final StringList _allNodes, HashMap<String, HashMap<String, String>> tmpAllNodes, HashMap<String, Integer> nodePositions) throws Exception {
        JSONArray jaObjectList = new JSONArray();

        for (Iterator itr2 = _allNodes.iterator(); itr2.hasNext(); ) {
            String id2 = (String) itr2.next();

            HashMap<String, String> data2 = tmpAllNodes.get(id2);
            int idx2 = nodePositions.get(id2);

            // The flag comes from the placeholder map, which recorded the top object's PLMEntity
            // kind for every node.
            boolean isPLM = (data2.get("isPLMEntity") != null && data2.get("isPLMEntity").equals("true"));
            DomainObject obj = new DomainObject(id2);
            obj.openObject(_context);

            Map map2 = obj.getInfo(_context, getRevisionsSelectClause(isPLM));
            map2.put(NODE_ID, idx2 + 1);

            JSONObject jo2 = getAttributeListJSON(_context, map2, id2, obj, isPLM);
            jaObjectList.put(jo2);
        }

        return jaObjectList;
    }

    /**
     * Swaps the pair so the ancestor is the source and the version the target, and adds 1 to match
     * the 1-based nId of the nodes.
     */
    private JSONArray getConnectionsJSON(final matrix.db.Context _context, final List<CnxData> _allLinks) throws Exception {
        JSONArray jaConnectionList = new JSONArray();

        for (CnxData data : _allLinks) {
           JSONObject jo = new JSONObject();
           jo.put(LINK_SOURCE, data.phys2 + 1);
           jo.put(LINK_TARGET, data.phys1 + 1);
           jo.put(LINK_TYPE, data.kind);
           jaConnectionList.put(jo);
        }

        return jaConnectionList;
    }

    private JSONObject getConnectionAttributeListJSON(final matrix.db.Context context, Map attributeInfoMap) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(LINK_SOURCE, attributeInfoMap.get(LINK_SOURCE));
        jsonObject.put(LINK_TARGET, attributeInfoMap.get(LINK_TARGET));
        jsonObject.put(LINK_TYPE, (String) attributeInfoMap.get(LINK_TYPE));
        return jsonObject;
    }

    /**
     * Lists, through a database query command, the best-so-far ids of the object's major
     * revisions, split on "~". It scans them in order for relatedSourceID. When the order
     * attribute is "minororder", a revision with the same minororder as the object also counts as
     * a match. It returns the majororder of the first existing revision after the match, or -1.
     * For example, with ids [a, b, c] and related id b, it returns c's majororder; with related id
     * c, it returns -1.
     */
    public int getIRPCNextSourceMajorOrder(matrix.db.Context context, DomainObject object, String relatedSourceID, String compareWithOrderAttribute) throws Exception {
        int srcMajorOrder = -1;

        try {
            String value = "";
            boolean useValueComparison = compareWithOrderAttribute.compareTo("minororder") == 0;
            String id = object.getObjectId(context);

            String cmd = "PRINT BUS $1 SELECT $2 DUMP $3";
            String cmdResult = MqlUtil.mqlCommand(context, cmd, new String[]{id, "majorids[].bestsofar.id", "~"});
            StringList revisansPhysicalIdList = FrameworkUtil.split(cmdResult, "~");
            int revisionSize = revisansPhysicalIdList.size();

            boolean foundValue = false;

            for (int i=0; i<revisionSize; i++) {
                String rid = (String) revisansPhysicalIdList.get(i);
                if (!foundValue) {
                    if (rid.compareTo(relatedSourceID) == 0) {
                        foundValue = true;
                    } else {
                        if (useValueComparison) {
                            if (value.isEmpty()) {
                                // The object's own order value is read once, lazily, and reused
                                // for every later comparison.
                                value = object.getInfo(context, compareWithOrderAttribute);
                            }
                            DomainObject idObject = DomainObject.newInstance(context, rid);
                            String ridMinor = idObject.getInfo(context, compareWithOrderAttribute);
                            if (ridMinor.compareTo(value) == 0) {
                                foundValue = true;
                            }
                        }
                    }
                } else {
                    DomainObject majorObj = DomainObject.newInstance(context, rid);
                    if (foundValue && majorObj != null && majorObj.exists(context)) {
                        return Integer.parseInt(majorObj.getInfo(context, "majororder"));
                    }
                }
            }
        } catch (Exception ex) {
            // Printed and rethrown, so the failure ends the request through the outer catch.
            ex.printStackTrace();
            throw ex;
        }

        return srcMajorOrder;
    }

    /**
     * Expands one PLMEntity level. For each frontier node, it queries objects of the same type and
     * vault that are either first versions derived from the node or the next major order of the
     * same versionid. Each result gets a new node number and a link from the node's nId. The
     * results form the next frontier.
     */
    private MapList getIRPCNodesAndConnections(matrix.db.Context _context, MapList nodeList, HashSet linkIDs, CallParams p1, HistoryType eHistType) throws matrix.util.MatrixException, Exception {
        p1.depth += 1;
        MapList resultRecords = new MapList();
        MapList children = new MapList();

        String physicalId = null;
        String versionId = null;
        String logicalId = null;
        String majorId = null;
        int nId = -1;
        String _id = null;
        int majorOrder = -1;

        DomainObject partObj;
        BusinessObject busObject;

        StringList selectList = getRevisionsSelectClause(p1.isIRPC);
        StringList sortKeys = new StringList();
        sortKeys.add("majororder");
        sortKeys.add("minororder");

        for (Iterator itr = nodeList.iterator(); itr.hasNext();) {
            Map map = (Map) itr.next();

            physicalId = (String) map.get("physicalid");
            versionId = (String) map.get("versionid");
            logicalId = (String) map.get("logicalid");
            majorId = (String) map.get("majorid");
            nId = (Integer) map.get(NODE_ID);
            _id = (String) map.get("id");
            // The default is the node's own majororder plus one, so "3" gives 4. A revision order
            // found by getIRPCNextSourceMajorOrder replaces it.
            majorOrder = Integer.parseInt((String) map.get("majororder")) + 1;

            busObject = new BusinessObject(physicalId);

            partObj = new DomainObject(busObject);
            partObj.open(_context);

            int sourceMajorOrder = getIRPCNextSourceMajorOrder(_context, partObj, _id,
                    p1.isMajorRevisionAvailable ? "majororder" : "minororder");

            if (sourceMajorOrder >= 0) {
                majorOrder = sourceMajorOrder;
            }

            if (physicalId == null || physicalId.isEmpty()) { continue; }

            String sWhereClause = "";

            // Example with node P, versionid V and next order 4. All gives
            // "(derivedFrom==P&&majororder==0&&minororder==0)||(versionid==V&&majororder==4)".
            // DerivedFromOnly keeps only the first part at depth 1; at deeper levels it requires
            // both the derived-from match and the versionid/order match.
            if (eHistType == HistoryType.DerivedFromOnly) {
                if (p1.depth == 1) {
                    sWhereClause = "(" + V_DERIVEDFROM_ATTRIBUTE + "==" + physicalId  + "&&majororder==0&&minororder==0)";
                } else {
                    sWhereClause = "((" + V_DERIVEDFROM_ATTRIBUTE + "==" + physicalId  + ")&&(versionid==" + versionId + "&&majororder==" + majorOrder + "))";
                }
            } else {
                sWhereClause  = "(" + V_DERIVEDFROM_ATTRIBUTE + "==" + physicalId  + "&&majororder==0&&minororder==0)";
                sWhereClause += "||(versionid==" + versionId + "&&majororder==" + majorOrder + ")";
            }

            // Results come back sorted by majororder and then minororder, so the child node
            // numbers follow revision order.
            children = DomainObject.findObjects(_context, partObj.getInfo(_context, "type"), partObj.getInfo(_context, "vault"), sWhereClause, selectList, (short) 99, sortKeys);

            for (Iterator childItr = children.iterator(); childItr.hasNext();) {
                HashMap children1 = null;
                String physicalId1 = null;
                String versionId1 = null;
                String logicalId1 = null;
                String majorId1 = null;
                int nodeId1 = -1;
                int majorOrder1 = -1;
                int minorOrder1 = -1;

                Map map1 = (Map) childItr.next();
                if (map1.containsKey("physicalid")) {
                    physicalId1 = (String) map1.get("physicalid");
                    versionId1 = (String) map1.get("versionid");
                    logicalId1 = (String) map1.get("logicalid");
                    majorId1 = (String) map1.get("majorid");
                    String vault = (String) map1.get("vault");
                    majorOrder1 = Integer.parseInt((String) map1.get("majororder"));
                    minorOrder1 = Integer.parseInt((String) map1.get("minororder"));
                    String sDerivedFrom = (String) map1.get(V_DERIVEDFROM_ATTRIBUTE);

                    nodeId1 = p1.nodeId;
                    // Children with no physical id, those in the archive vault, and the node
                    // itself are dropped before any number is assigned.
                    if (physicalId1 == null || physicalId1.isEmpty()) { continue; }
                    if (vault.equalsIgnoreCase(VPLM_ARCHIVE)) { continue; }
                    if (physicalId1.equals(physicalId)) { continue; }

                    // A kept child always joins the next frontier and always gets a link, even
                    // when no type can be chosen for it below.
                    resultRecords.add(map1);

                    String connectionType = null;
                    Map linkInfoMap = new HashMap();
                    map1.put(NODE_ID, p1.nodeId);
                    p1.nodeId += 1;

                    // Within one versionid, a child derived from some other object is a
                    // revision-from link, major when minororder is 0 and minor otherwise. A child
                    // derived from this node is minorRevision when it shares the majorid and both
                    // flags are set, and revision otherwise. Across versionids, only first
                    // versions are typed: evolution for the same logicalid, duplicate for a
                    // different one.
                    if (versionId.equals(versionId1)) {
                        if (!sDerivedFrom.equals(physicalId)) {
                            if (minorOrder1 == 0) {
                                connectionType = LINK_TYPE_REVISION_FROM_MAJOR;
                            } else {
                                connectionType = LINK_TYPE_REVISION_FROM_MINOR;
                            }
                        } else {
                            if (majorId.equals(majorId1) && p1.isMinorRevisionAvailable && p1.isMajorRevisionAvailable) {
                                connectionType = LINK_TYPE_REVISION_MINOR;
                            } else {
                                connectionType = LINK_TYPE_REVISION_MAJOR;
                            }
                        }
                    } else {
                        if (majorOrder1 == 0 && minorOrder1 == 0) {
                            if (logicalId.equals(logicalId1)) {
                                connectionType = LINK_TYPE_EVOLUTION;
                            } else {
                                connectionType = LINK_TYPE_DUPLICATE;
                            }
                        }
                    }

                    // When no rule matched, the link map has no type key at all.
                    if (connectionType != null) {
                        linkInfoMap.put(LINK_TYPE, connectionType);
                    }
                    linkInfoMap.put(LINK_SOURCE, nId);
                    linkInfoMap.put(LINK_TARGET, nodeId1);

                    linkIDs.add(linkInfoMap);
                }
            }
        }

        resultRecords.trimToSize();

        return resultRecords;
    }

    /**
     * Expands one level for non-PLMEntity objects. Children are MCAD clones matched on the
     * cloned-from attribute, or Clone/Derived relationship targets, plus the first existing
     * revision after the node. Each child gets a new node number and a typed link from the node.
     */
    private MapList getERNodesAndConnections(matrix.db.Context _context, MapList nodeList, HashSet linkIDs, CallParams p1) throws Exception {
        MapList resultRecords = new MapList();

        String physicalId = null;
        int nId = -1;

        DomainObject domFrom;
        String id = null;

        int nodeId = -1;
        String currentId = null;
        String matchValue = "";
        StringList selectList = getRevisionsSelectClause(p1.isIRPC);

        for (Iterator itr = nodeList.iterator(); itr.hasNext();) {
            MapList children = new MapList();
            Map map = (Map) itr.next();
            physicalId = (String) map.get("physicalid");
            nId = (Integer) map.get(NODE_ID);

            domFrom = new DomainObject(new BusinessObject(physicalId));
            domFrom.openObject(_context);

            if (physicalId != null && !physicalId.isEmpty() && domFrom.exists(_context) && domFrom != null) {
                String expressionFilter = "";
                if (p1.isMCAD) {
                    // The "~=" pattern with a trailing "*" matches cloned-from values that start
                    // with the node's id, such as "id|extra". Only non-version objects whose
                    // firstminor equals their minorrevision qualify.
                    String expressionPart = MCADINTEG_CLONED_FROM_ATTRIBUTE + " ~= '" + physicalId + "*' and attribute[Is Version Object]==False && firstminor==minorrevision";

                    children = DomainObject.findObjects(_context, domFrom.getInfo(_context, "type"), domFrom.getInfo(_context, "vault"), expressionPart, selectList);
                } else {
                    StringList sObjectSelect = new StringList();

                    StringList relSelects = new StringList();
                    short expand_level = 1;
                    relSelects.add("physicalid");

                    // Expands one level over Clone and Derived relationships, from the node
                    // outward, with physicalid as the relationship select.
                    ExpansionWithSelect expandResult = domFrom.expandSelect(_context, "Clone,Derived", "*", sObjectSelect, relSelects, false, true, expand_level);
                    String domKey = domFrom.getObjectId(_context);

                    Iterator related = expandResult.getRelationships().iterator();
                    while (related.hasNext()) {
                        RelationshipWithSelect rel = (RelationshipWithSelect) related.next();

                        String relType = rel.getTypeName();
                        if ("Clone".equals(relType) || "Derived".equals(relType)) {
                            BusinessObject business = rel.getTo();
                            DomainObject partChild = new DomainObject(business);

                            if (partChild != null && partChild.exists(_context)) {
                                StringList cloneSelectList = new StringList();
                                for (int i = 0; i < selectList.size(); i++) {
                                    cloneSelectList.addElement((String) selectList.get(i));
                                }

                                Map partInfo = partChild.getInfo(_context, cloneSelectList);
                                children.add(partInfo);
                            }
                        }
                    }
                }

                DomainObject fromPart = new DomainObject(physicalId);
                fromPart.openObject(_context);

                // Finds the node's own order value in the ordered revision list, then adds the
                // first later revision that still exists. For example, with orders 0, 1 and 2 and
                // the node at 1, revision 2 is added if it exists.
                String m_majorOrder = fromPart.getInfo(_context, p1.isMajorRevisionAvailable ? "majororder" : "minororder");

                MapList listOfObjects = getERRevisions(_context, fromPart, p1);

                boolean foundFlag = false;
                for (Iterator itr2 = listOfObjects.iterator(); itr2.hasNext();) {
                    Map attributes = (Map) itr2.next();
                    if (!foundFlag) {
                        String majorOrder = (String) attributes.get(p1.isMajorRevisionAvailable ? "majororder" : "minororder");
                        if (majorOrder.compareTo(m_majorOrder) == 0) {
                            foundFlag = true;
                        }
                    } else {
                        String nextPhysicalId = (String) attributes.get("physicalid");

                        DomainObject nextDom = new DomainObject(nextPhysicalId);
                        if (nextDom != null && nextDom.exists(_context)) {
                            children.add(attributes);
                            break;
                        }
                    }
                }

                resultRecords.addAll(children);

                Iterator itr1 = children.iterator();
                while (itr1.hasNext()) {
                    int nodeId1 = -1;
                    int nodeId2 = -1;
                    HashMap children1 = null;
                    String physicalId1 = null;
                    String minorRevision1 = null;
                    String otherFrom = null;
                    String otherFromOther = null;
                    String otherTo = null;
                    String otherToOther = null;
                    String currentMinorRevision = null;
                    String currentMajorRevision = null;
                    String currentFirstMinorRevision = null;

                    String ief_othermm = null;

                    String ief_otherm = null;
                    String ief_othermRevFrom = null;

                    Map map1 = (Map) itr1.next();
                    if (map1.containsKey("physicalid")) {
                        currentMinorRevision = (String) map1.get("revision");
                        currentFirstMinorRevision = (String) map1.get("firstminor");
                        minorRevision1 = (String) map1.get("minorrevision");
                        currentMajorRevision = (String) map1.get("majorrevision");
                        nodeId1 = p1.nodeId;

                        // The origin comes from the first "|" part of the cloned-from attribute
                        // or, failing that, from the Clone relationship's from-side id. A
                        // non-empty revised-from attribute marks a revision-from link.
                        if (map1.containsKey(MCADINTEG_CLONED_FROM_ATTRIBUTE)) {
                            String cloneFrom = (String) map1.get(MCADINTEG_CLONED_FROM_ATTRIBUTE);
                            if (cloneFrom != null && !cloneFrom.trim().isEmpty()) {
                                String[] excelList = cloneFrom.split("[|]");
                                if (excelList != null && excelList.length > 0) {
                                    otherFrom = excelList[0];
                                }
                            }
                        }
                        if (otherFrom == null) {
                            if (map1.containsKey("to[Clone].from.physicalid")) {
                                String cloneFrom = (String) map1.get("to[Clone].from.physicalid");
                                if (cloneFrom != null && !cloneFrom.trim().isEmpty()) {
                                    otherFrom = cloneFrom;
                                }
                            }
                        }

                        if (map1.containsKey(IEF_NEW_REVISED_FROM_ATTRIBUTE)) {
                            String revisedFrom = (String) map1.get(IEF_NEW_REVISED_FROM_ATTRIBUTE);
                            if (revisedFrom != null && !revisedFrom.trim().isEmpty()) {
                                ief_otherm = revisedFrom;
                            }
                        }

                        String connectionType = null;
                        Map linkInfoMap = new HashMap();
                        map1.put(NODE_ID, p1.nodeId);
                        p1.nodeId += 1;

                        // A child cloned from this node is a duplicate when its firstminor equals
                        // its minorrevision, or when its revision equals its majorrevision.
                        // Otherwise the link is a revision kind: minor when both flags are set,
                        // major when not, and "From" when revised-from is set. The cloned-from
                        // value is overwritten with this node's id in that case.
                        if (physicalId.equals(otherFrom) && Objects.equals(currentFirstMinorRevision, minorRevision1)) {
                            connectionType = LINK_TYPE_DUPLICATE;
                            if (map1.containsKey(MCADINTEG_CLONED_FROM_ATTRIBUTE)) {
                                map1.put(MCADINTEG_CLONED_FROM_ATTRIBUTE, otherFrom);
                            }
                        } else if (physicalId.equals(otherFrom) && Objects.equals(currentMinorRevision, currentMajorRevision)) {
                            connectionType = LINK_TYPE_DUPLICATE;
                        } else {
                            if (p1.isMajorRevisionAvailable && p1.isMinorRevisionAvailable) {
                                if (ief_otherm != null) {
                                    connectionType = LINK_TYPE_REVISION_FROM_MINOR;
                                } else {
                                    connectionType = LINK_TYPE_REVISION_MINOR;
                                }
                            } else {
                                if (ief_otherm != null) {
                                    connectionType = LINK_TYPE_REVISION_FROM_MAJOR;
                                } else {
                                    connectionType = LINK_TYPE_REVISION_MAJOR;
                                }
                            }
                            if (map1.containsKey(MCADINTEG_CLONED_FROM_ATTRIBUTE)) {
                                map1.put(MCADINTEG_CLONED_FROM_ATTRIBUTE, physicalId);
                            }
                        }

                        linkInfoMap.put(LINK_TYPE, connectionType);
                        linkInfoMap.put(LINK_SOURCE, nId);
                        linkInfoMap.put(LINK_TARGET, nodeId1);

                        linkIDs.add(linkInfoMap);
                    }
                }
            }
        }

        resultRecords.trimToSize();

        return resultRecords;
    }

    /**
     * Reads the object with the PLMEntity select clause, then tags the map with the next node
     * number and advances the counter.
     */
    private Map getIRPCDerivedFromParent(matrix.db.Context _context, DomainObject partObj, CallParams p1) throws FrameworkException {
        BusinessObject busObject = null;
        DomainObject obj = null;
        String sWhere = null;
        Map attributeInfoMap = null;
        StringList selectList = getRevisionsSelectClause(true);

        partObj.openObject(_context);
        attributeInfoMap = partObj.getInfo(_context, selectList);

        if (attributeInfoMap != null) {
            attributeInfoMap.put(NODE_ID, p1.nodeId);
            p1.nodeId += 1;
        }

        return attributeInfoMap;
    }

    /**
     * Finds the object by its physicalid within its type and vault. It then repeatedly follows the
     * Clone from-side id to the last object that still exists, and that object's data replaces the
     * result. It clears the cloned-from and revised-from values to the text "null" and tags the
     * map with the next node number.
     */
    private MapList getERParent(matrix.db.Context _context, DomainObject partObj, CallParams p1) throws Exception {
        BusinessObject busObject = null;
        DomainObject obj = null;
        String sWhere = null;
        MapList listofObjects = null;

        matrix.util.StringList selectList = getRevisionsSelectClause(false);
        sWhere = "physicalid==" + partObj.getInfo(_context, "physicalid");
        listofObjects = DomainObject.findObjects(_context, partObj.getInfo(_context, "type"), partObj.getInfo(_context, "vault"), sWhere, selectList);

        if (listofObjects != null && listofObjects.size() > 0) {
            String otherFrom = "";
            matrix.util.StringList clonesSelectList = new matrix.util.StringList();

            Map map = (Map) listofObjects.get(0);

            // The select list for chained lookups is filled only when the first record carries a
            // Clone source; otherwise the loop below never runs.
            if (map.containsKey("to[Clone].from.physicalid")) {
                otherFrom = (String) map.get("to[Clone].from.physicalid");
                for (int i = 0; i < selectList.size(); i++) {
                    clonesSelectList.addElement((String) selectList.get(i));
                }
            }

            // The chain ends when the object reached has no Clone source or does not exist; in
            // both cases the last readable record is kept.
            while (!otherFrom.isEmpty()) {
                busObject = new BusinessObject(otherFrom);

                DomainObject partChild = new DomainObject(busObject);

                if (partChild != null && partChild.exists(_context)) {
                    Map partInfo = partChild.getInfo(_context, clonesSelectList);

                    if (partInfo.containsKey("to[Clone].from.physicalid")) {
                        otherFrom = (String) partInfo.get("to[Clone].from.physicalid");
                        listofObjects.clear();
                        listofObjects.add(partInfo);
                    } else {
                        listofObjects.clear();
                        listofObjects.add(partInfo);
                        otherFrom = "";
                    }
                } else {
                    otherFrom = "";
                }
            }

            map = (Map) listofObjects.get(0);

            if (map.containsKey(MCADINTEG_CLONED_FROM_ATTRIBUTE)) {
                // Setting these to the text "null" keeps the root from carrying cloned-from or
                // revised-from values in the node output.
                map.put(MCADINTEG_CLONED_FROM_ATTRIBUTE, "null");
            }
            if (map.containsKey(IEF_NEW_REVISED_FROM_ATTRIBUTE)) {
                map.put(IEF_NEW_REVISED_FROM_ATTRIBUTE, "null");
            }

            map.put(NODE_ID, p1.nodeId);
            p1.nodeId += 1;
        }

        return listofObjects;
    }

    /**
     * Adds nId to the base JSON only when the map holds a positive Integer under that key;
     * otherwise the base output is returned unchanged.
     */
    @Override
    protected JSONObject getAttributeListJSON(matrix.db.Context _context, Map map, String physicalId, DomainObject obj, boolean isPLMEntity) throws Exception {
        int nodeId = -1;

        JSONObject newdata = super.getAttributeListJSON(_context, map, physicalId, obj, isPLMEntity);

        if (map.get(NODE_ID) != null && map.get(NODE_ID) instanceof Integer) {
            nodeId = ((Integer)map.get(NODE_ID)).intValue();
            if (nodeId > 0) {
                newdata.put(NODE_ID, nodeId);
            }
        }

        return newdata;
    }

    /**
     * Set from the request at the start of getHistoryLinks and read back through getBaseURL.
     */
    private String baseURL;

    @Override
    protected synchronized String getBaseURL() {
        return baseURL;
    }
}
