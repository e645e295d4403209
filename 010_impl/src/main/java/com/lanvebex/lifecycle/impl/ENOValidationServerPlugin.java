/*
 * Extends lifecycle commands on validation server data by adding to, or marking entries in, the
 * completion table carried by a CompletionObject. Preprocess reads each id already in the table
 * and looks up its type in the database and the knowledge dictionary. It sends Review kinds to
 * completeReview and Highlight kinds to completeHighlight. Those either add the review's linked
 * elements through complete or mark the object itself invalid through forbid, and each FORBIDDEN
 * result is counted. New entries go into a copy and are merged back at the end, and Preprocess
 * returns a small JSON string reporting success, partial or failure, while Postprocess changes
 * nothing.
 */
package com.lanvebex.lifecycle.impl;

import com.lanvebex.dmu.nav.factory.ENOValidationServerNavFactory;
import com.lanvebex.dmu.nav.interfaces.IENOValidationServerNav;
import com.lanvebex.dmu.nav.interfaces.IENOValidationServerNav.TYPES;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.lifecycle.itf.CompletionData;
import com.lanvebex.lifecycle.itf.CompletionObject;
import com.lanvebex.lifecycle.itf.ENOLifecycleExtensionItf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.ws.rs.core.Response;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Lifecycle extension for validation server data. For a Review object the
 * completion table is filled with the review's elements, depending on the
 * command; commands that are not supported on a Review or a Highlight are
 * marked as not valid, and a "failure" or "partial" result is returned.
 */
public class ENOValidationServerPlugin implements ENOLifecycleExtensionItf {

    /**
     * Origin tag set on every completion entry that this class creates.
     */
    private static final String OBJECT_ORIGIN_COMPLETION = "Completion";

    private static final XLogger LOGGER = XLoggerFactory.getXLogger(ENOValidationServerPlugin.class);

    /**
     * Returns a JSON result string instead of throwing: an exception inside the loop or the type
     * lookup becomes a "failure" result, and on such an early return the entries built so far are
     * dropped because the merge never runs. Only ids present on entry are examined; elements added
     * for a review are not checked again in this pass.
     */
    @Override
    public String Preprocess(Context context, String commandIdentifier, boolean isFromRest, CompletionObject complobj) {
        LOGGER.info("!!!!!!!!!!!--------Starting preprocess by ENOValidationServerPlugin "
                + "| Command : {}---------!!!!!!!!!", commandIdentifier);
        // When the completion object has no table, an empty local one is used, so the loop does
        // nothing and the result is success.
        Hashtable<String, CompletionData> completionTable = (complobj.getCompletionTable() != null
                ? (Hashtable<String, CompletionData>) complobj.getCompletionTable()
                : new Hashtable<String, CompletionData>());

        printDebug(context, commandIdentifier, completionTable, true, true);

        try {
            // The copy receives all additions while the loop walks the original; putting into the
            // Hashtable being iterated would make its fail-fast iterator throw
            // ConcurrentModificationException.
            Hashtable<String, CompletionData> newCompletionTable = new Hashtable<String, CompletionData>(completionTable);
            Iterator<Entry<String, CompletionData>> iterator = completionTable.entrySet().iterator();
            // These count only objects whose completion came back FORBIDDEN, that is, where the
            // command was marked unsupported.
            int reviewCount = 0;
            int highlightCount = 0;
            while (iterator.hasNext()) {
                Entry<String, CompletionData> entry = iterator.next();
                String id = entry.getKey();
                StringList selects = StringList.create(new String[] { "type" });
                // One id is queried per call, so the list holds at most that object; an id that
                // matches no object gives an empty list and is skipped.
                BusinessObjectWithSelectList withSelectList = BusinessObject.getSelectBusinessObjectData(context,
                        new String[] { id }, selects);
                // to make sure object exists
                if (false == withSelectList.isEmpty()) {
                    for (int i = 0; i < withSelectList.size(); i++) {
                        String type = ((BusinessObjectWithSelect) withSelectList.get(i)).getSelectData("type");
                        // A type unknown to the dictionary yields null, and the id is left as it
                        // is.
                        IKweType kweType = KweInterfacesServices.getKweDictionary().findType(context, type);

                        if (kweType != null) {
                            if (kweType.isaKindOf(TYPES.REVIEW.toString())) {
                                // This default is never read: if the call throws, the method
                                // returns before the status is checked.
                                Response.Status status = Response.Status.INTERNAL_SERVER_ERROR;
                                try {
                                    status = completeReview(context, id, commandIdentifier, newCompletionTable);
                                } catch (Exception e) {
                                    return "{\"result\": \"failure\", \"message\": \"Error in "
                                            + "review completion.\"}";
                                }
                                if (status.equals(Response.Status.FORBIDDEN)) {
                                    reviewCount++;
                                }
                            } else if (kweType.isaKindOf(TYPES.HIGHLIGHT.toString())) {
                                Response.Status status = Response.Status.INTERNAL_SERVER_ERROR;
                                try {
                                    status = completeHighlight(context, id, commandIdentifier, newCompletionTable);
                                } catch (Exception e) {
                                    return "{\"result\": \"failure\", \"message\": \"Error in "
                                            + "highlight completion.\"}";
                                }
                                if (status.equals(Response.Status.FORBIDDEN)) {
                                    highlightCount++;
                                }
                            }
                        }

                    }
                }
            }

            // add unsupported message
            if (Integer.sum(reviewCount, highlightCount) > 0) {
                // The result is "failure" when every id in the original table was forbidden and
                // "partial" otherwise; for example, three ids with one Review under "New Revision
                // From" give 1 of 3, so "partial". The size is taken before the merge, so added
                // elements do not change it.
                String result = (Integer.sum(reviewCount,
                        highlightCount) == completionTable.entrySet().size()) ? "failure" : "partial";
                // The message names which kind refused the command, e.g. "Delete not supported on
                // " followed by the highlight type name when only highlights were forbidden.
                String message = commandIdentifier;
                if (reviewCount > 0 && highlightCount > 0) {
                    message += " not supported on " + TYPES.REVIEW.toString() + " and "
                            + TYPES.HIGHLIGHT.toString();
                } else if (reviewCount > 0 && highlightCount == 0) {
                    message += " not supported on " + TYPES.REVIEW.toString();
                } else if (reviewCount == 0 && highlightCount > 0) {
                    message += " not supported on " + TYPES.HIGHLIGHT.toString();
                }
                // The merge runs on this path as well as the success path, so added and forbidden
                // entries reach the caller's table even when the result is not success; putAll
                // replaces existing keys, so forbid's entries override the originals.
                completionTable.putAll(newCompletionTable);
                return "{\"result\": \"" + result + "\", \"message\": \"" + message + "\"}";
            }
            completionTable.putAll(newCompletionTable);
        } catch (Exception e) {
            return "{\"result\": \"failure\", \"message\": \"Error retrieving completion key types.\"}";
        }

        printDebug(context, commandIdentifier, completionTable, false, true);
        LOGGER.info("!!!!!!!!!!!--------End preprocess by ENOValidationServerPlugin "
                + "| Command : {} ---------!!!!!!!!!", commandIdentifier);

        return "{\"result\": \"success\"}";
    }

    /**
     * Nothing happens after the command runs; the table stays as Preprocess left it.
     */
    @Override
    public String Postprocess(Context context, String commandIdentifier, boolean isFromRest, CompletionObject complobj) {
        return "{\"result\": \"success\"}";
    }

    /**
     * Accepts every object type.
     * 
     * @param context       user context for database access.
     * @param objectTypeIdn object type to be checked.
     * @return always true;
     */
    @Override
    public boolean isValidType(Context context, String objectTypeIdn) {
        return true;
    }

    /**
     * Completes the table with the review's elements for the given command.
     * 
     * @param context           user context for database access
     * @param reviewObjectId    object's review id
     * @param functionCommand   function command
     * @param reviewElementsIds gathering all elements to complete
     * @return status
     * @throws Exception on error
     */
    private Response.Status completeReview(Context context, String reviewObjectId, String functionCommand,
            Hashtable<String, CompletionData> reviewElementsIds) throws Exception {
        // An empty id or a command not listed below keeps this status, which Preprocess does not
        // count as forbidden.
        Response.Status status = Response.Status.INTERNAL_SERVER_ERROR;

        if (reviewObjectId.isEmpty()) {
            return status;
        }

        // Commands must match exactly and case-sensitively. The set of reference kinds decides
        // which linked elements complete adds: references and representations for status change,
        // revise and transfer; references only for delete and the duplicate variants; connections
        // only for lock.
        switch (functionCommand) {
        case "Change Status":
        case "Revise":
        case "Transfer":
            status = complete(context, reviewObjectId, TYPES.REVIEW, TYPES.allReviewRefsandReps(), reviewElementsIds);
            break;
        case "Delete":
        case "Duplicate":
        case "Advance Duplicate":
            status = complete(context, reviewObjectId, TYPES.REVIEW, TYPES.allReviewRefs(), reviewElementsIds);
            break;
        case "Lock":
            status = complete(context, reviewObjectId, TYPES.REVIEW, TYPES.allReviewCnxs(), reviewElementsIds);
            break;
        case "New Revision From":
            // forbid always returns OK, which is turned into FORBIDDEN so that Preprocess counts
            // the review as refusing the command.
            status = forbid(context, reviewObjectId, functionCommand, TYPES.REVIEW, reviewElementsIds);
            status = (status == Response.Status.OK) ? Response.Status.FORBIDDEN : status;
            break;
        default:
            break;
        }

        return status;
    }

    /**
     * Marks the highlight as not valid for unsupported commands.
     * 
     * @param context            user context for database access
     * @param highlightObjectId  object's highlight id
     * @param functionCommand    function command
     * @param highlightElementId gathering the highlighted to complete
     * @return status
     * @throws Exception on error
     */
    private Response.Status completeHighlight(Context context, String highlightObjectId, String functionCommand,
            Hashtable<String, CompletionData> highlightElementId) throws Exception {
        Response.Status status = Response.Status.INTERNAL_SERVER_ERROR;

        if (highlightObjectId.isEmpty()) {
            return status;
        }

        // A highlight is never expanded with other elements: for six commands it is only marked
        // invalid, and Lock and Transfer return OK without touching the table.
        switch (functionCommand) {
        case "Revise":
        case "Change Status":
        case "Duplicate":
        case "Delete":
        case "Advance Duplicate":
        case "New Revision From":
            status = forbid(context, highlightObjectId, functionCommand, TYPES.HIGHLIGHT, highlightElementId);
            status = (status == Response.Status.OK) ? Response.Status.FORBIDDEN : status;
            break;
        case "Lock": // nothing to do
            status = Response.Status.OK;
            break;
        case "Transfer": // nothing to do
            status = Response.Status.OK;
            break;
        default:
            break;
        }
        return status;

    }

    /**
     * Adds each element linked to a review as a new completion entry and returns OK. For any
     * objectType other than REVIEW no lookup runs and UNSUPPORTED_MEDIA_TYPE is returned, as it is
     * when the navigation returns null. Each map key is used as the source of the ids listed under
     * it.
     */
    private Response.Status complete(Context context, String reviewObjectId, TYPES objectType,
            EnumSet<TYPES> referenceTypes, Hashtable<String, CompletionData> reviewElementsIds) throws Exception {
        Response.Status status = Response.Status.INTERNAL_SERVER_ERROR;
        IENOValidationServerNav validationServerNav = ENOValidationServerNavFactory.getIENOValidationServerNav();
        Map<String, List<String>> allElements = null;
        if (objectType == TYPES.REVIEW) {
            try {
                allElements = validationServerNav.getElementsFromReview(context, reviewObjectId, referenceTypes);
            } catch (Exception e) {
                e.printStackTrace();
                // Navigation failures are printed and rethrown as a generic Exception whose cause
                // is a new Throwable rather than the caught one; Preprocess turns this into a
                // "failure" result.
                java.lang.Throwable t = new Throwable("UNKNOWN_ERROR");
                throw new Exception("Error getElementsFromReview", t);
            }
        }

        if (allElements == null) {
            return Response.Status.UNSUPPORTED_MEDIA_TYPE;
        }

        for (Entry<String, List<String>> elt : allElements.entrySet()) {
            for (String uid : elt.getValue()) {
                // Null ids and ids already in the table are skipped, so an entry that was present
                // before, or was added under an earlier key, keeps its data; with keys A→[u1,u2]
                // and B→[u2], u2 gets source [A] only if A is iterated first.
                if (uid != null && reviewElementsIds.get(uid) == null) { // not already added
                    // The review itself is never added as one of its own elements; the ids are
                    // compared case-insensitively.
                    if (!uid.equalsIgnoreCase(reviewObjectId)) {
                        CompletionData data = new CompletionData();
                        data.setObjectOrigin(OBJECT_ORIGIN_COMPLETION);
                        List<String> list = new ArrayList<String>(Arrays.asList(elt.getKey()));
                        data.setObjectSource(list);
                        // Each element is tagged with the objectType passed in, not with the
                        // element's own type.
                        data.setObjectType(objectType.toString());
                        reviewElementsIds.put(uid, data);
                    }
                }
            }
        }
        return Response.Status.OK;
    }

    /**
     * Overwrites any existing entry for the object with one marked not valid for the command and
     * naming the object as its own source. The message stays generic per object, while Preprocess
     * builds the summary message. The method always returns OK, and the callers map that to
     * FORBIDDEN.
     */
    private Response.Status forbid(Context context, String objectId, String functionCommand, TYPES objectType,
            Hashtable<String, CompletionData> completionTable) throws Exception {
        Response.Status status = Response.Status.INTERNAL_SERVER_ERROR;
        CompletionData data = new CompletionData();
        data.setObjectOrigin(OBJECT_ORIGIN_COMPLETION);
        List<String> list = new ArrayList<String>(Arrays.asList(objectId));
        data.setObjectSource(list);
        data.setObjectType(objectType.toString());
        data.setValidForCommand(false);
        data.setValidForCommandMessage(functionCommand + " not supported on this data");
        completionTable.put(objectId, data);
        return Response.Status.OK;
    }

    /**
     * Debug hook for the completion table; currently does nothing.
     * 
     * @param context:         user context for database access
     * @param commandName:     command to debug
     * @param completionTable: completion table to debug
     * @param bPre:            true if pre completion table
     * @param bWarningLevel    true if WARNING_LEVEL
     */
    private void printDebug(Context context, String commandName, Hashtable<String, CompletionData> completionTable,
            boolean bPre, boolean bWarningLevel) {
    }
}
