/*
 * Extends a lifecycle command's completion table before the command runs. Preprocess walks the
 * object ids already in the table and reads each object's type. For Review kinds it adds related
 * elements found through the validation-server navigation, or marks the review as not valid for
 * the command. For Highlight kinds it either accepts the command or marks the highlight as not
 * valid. New entries go into a copy of the table and are merged back only after iteration, and the
 * outcome is returned as a small JSON string with result success, partial or failure.
 */
package com.lanvebex.lifecycle.impl;

import com.lanvebex.dmu.nav.factory.ENOValidationServerNavFactory;
import com.lanvebex.dmu.nav.interfaces.IENOValidationServerNav;
import com.lanvebex.dmu.nav.interfaces.IENOValidationServerNav.TYPES;
import com.lanvebex.knowledge_itfs.IKweDictionary;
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

import jakarta.ws.rs.core.Response;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * @brief Class implementing Completion linked to Preprocess by implementing ENOLifecycleExtensionItf.<br>
 *        The completion is associated with the types <b>Review</b> and <b>Highlight</b><br>
 *        <br>
 *        If Command == Change Status, Revise, Share the Completion function uses getElementsFromReview to retrieve all bizContainers found in the given <b>Review</b><br>
 *        <br>
 *        If Command == Transfer, Change Owner the Completion function uses getElementsFromReview to retrieve all bizContainers, connections and ports found in the given <b>Review</b><br>
 *        <br>
 *        If Command == Delete, Duplicate,Advance Duplicate the Completion function uses getElementsFromReview to retrieve all bizContainers found in the given <b>Review</b><br>
 *        <br>
 *        If Command == Lock the Completion function uses getElementsFromReview to retrieve all connections in the given <b>Review</b><br>
 *        <br>
 *        If Command == New Revision From, Change Control, NewBranch the Completion function adds a CompletionData element to the completion list saying that this command is not supported<br>
 * @sa ENOValidationServerNavFactory
 *
 */
public class ENOValidationServerPlugin implements ENOLifecycleExtensionItf {

    /** Value set as objectOrigin of the completion data */
    private static final String OBJECT_ORIGIN_COMPLETION = "Completion";
    private static final XLogger LOGGER = XLoggerFactory.getXLogger(ENOValidationServerPlugin.class);

    /** Implementation of ENOLifecycleExtensionItf method */
    @Override
    public String Preprocess(Context context, String command, boolean isServerSide, CompletionObject completionObject) {
        LOGGER.debug("!!!!!!!!!!!--------Starting preprocess by ENOValidationServerPlugin | Command : {}---------!!!!!!!!!", command);
        // A null table is replaced by an empty one, so the loop below runs zero times and the
        // method returns success.
        Hashtable<String, CompletionData> ct = (completionObject.getCompletionTable() != null) ? completionObject.getCompletionTable() : new Hashtable<>();

        printDebug(context, command, ct, true, true);

        try {
            /*
             * completionData allows to store datas returned by the completion
             * IMPORTANT NOTE : IT'S ABSOLUTELY FORBIDDEN TO WRITE IN THE SAME HASHTABLE AS THE ITERATOR WHICH PASSED THROUGH THE HASHTABLE OTHERWISE A CONCURRENTEXCEPTION IS THROWN
             */
            Hashtable<String, CompletionData> completionData = new Hashtable<>(ct);
            // Keys are read from ct while every write goes to the completionData copy, so the
            // entry-set iterator of ct is never disturbed.
            Iterator<?> it = ct.entrySet().iterator();
            // These counters record how many sources came back FORBIDDEN, and they later decide
            // between partial and failure.
            int resultNotAllowedReviewPluginCallCount = 0;
            int resultNotAllowedHighlightPluginCallCount = 0;

            while (it.hasNext()) {
                String objectSourceId = (String) ((Map.Entry<?, ?>) it.next()).getKey();

                // One query per id that selects only "type", and its iterator is closed in the
                // finally block below, including when a return leaves the loop early.
                QueryParams getSourceType = QueryParams.getParams().setIds(StringList.create(objectSourceId));
                getSourceType = getSourceType.setSelectStatements(StringList.create("type"));
                QueryIterator currentSourceCompletionObjectIterator = getSourceType.exec(context);

                try {
                    for (BusinessObjectWithSelect currentSourceCompletionObject : currentSourceCompletionObjectIterator) {
                        // A null row yields an empty type, and the MQL command and the dictionary
                        // lookup are then not run for it.
                        String sourceObjectType = (currentSourceCompletionObject != null) ? currentSourceCompletionObject.getSelectData("type") : "";
                        IKweType sourceType = null;

                        String mqlCommand = "print type $1 select package";
                        MQLCommand mqlc = new MQLCommand();

                        if (sourceObjectType != null && !sourceObjectType.isEmpty())
                            mqlc.executeCommand(context, mqlCommand, new String[] { sourceObjectType });

                        String mqlCommandResult = mqlc.getResult();
                        // The dictionary lookup is attempted only when the type printout mentions
                        // a package; if the dictionary is unavailable or the lookup fails,
                        // sourceType stays null and the object is skipped without any completion.
                        if (mqlCommandResult != null && mqlCommandResult.contains("package")) {
                            IKweDictionary myDic = KweInterfacesServices.getKweDictionary();
                            sourceType = (myDic != null) ? myDic.findType(context, sourceObjectType) : null;
                        }

                        if (sourceType != null) {
                            // isaKindOf also accepts subtypes, and Review is tested first, so a
                            // type that is a kind of both is handled only as a review.
                            if (sourceType.isaKindOf(IENOValidationServerNav.TYPES.REVIEW.toString())) {
                                Response.Status res = Response.Status.INTERNAL_SERVER_ERROR;
                                try {
                                    res = completeReview(context, objectSourceId, command, completionData);
                                } catch (Exception e) {
                                    // Returning here abandons the whole table: nothing from
                                    // completionData is merged into ct.
                                    return "{\"result\": \"failure\", \"message\": \"Error in review completion.\"}";
                                }

                                // Only FORBIDDEN is counted; OK, UNSUPPORTED_MEDIA_TYPE and
                                // INTERNAL_SERVER_ERROR all leave the counters unchanged, so such
                                // sources do not affect the final result.
                                if (res.equals(Response.Status.FORBIDDEN))
                                    resultNotAllowedReviewPluginCallCount += 1;

                            } else if (sourceType.isaKindOf(IENOValidationServerNav.TYPES.HIGHLIGHT.toString())) {
                                Response.Status res = Response.Status.INTERNAL_SERVER_ERROR;
                                try {
                                    res = completeHighlight(context, objectSourceId, command, completionData);
                                } catch (Exception e) {
                                    return "{\"result\": \"failure\", \"message\": \"Error in highlight completion.\"}";
                                }

                                if (res.equals(Response.Status.FORBIDDEN))
                                    resultNotAllowedHighlightPluginCallCount += 1;
                            }
                        }
                    }
                } finally {
                    //ALWAYS CLOSE QUERY ITERATOR
                    if (currentSourceCompletionObjectIterator != null)
                        currentSourceCompletionObjectIterator.close();
                }
            }

            // We add to the current completion table the new completion information
            ct.putAll(completionData);

            // failure or partial case
            if (Integer.sum(resultNotAllowedReviewPluginCallCount, resultNotAllowedHighlightPluginCallCount) > 0) {
                // The count is compared with the size of ct after the merge, which also includes
                // added elements. Example: ct holds only one review and the command is
                // "NewBranch". forbid overwrites that same key, so the size stays 1, the count is
                // 1, and the result is failure. With one forbidden review and one other source,
                // the count is 1 and the size is at least 2, so the result is partial.
                String status = "partial";
                if (Integer.sum(resultNotAllowedReviewPluginCallCount,
                        resultNotAllowedHighlightPluginCallCount) == ct.entrySet().size()) {
                    status = "failure";
                }

                String errorMessageComplement = "";
                // Names the type or types that refused the command, for example "Lock" refused by
                // highlights gives nothing here because Lock returns OK for highlights.
                if (resultNotAllowedReviewPluginCallCount > 0 && resultNotAllowedHighlightPluginCallCount > 0) {
                    errorMessageComplement = " not supported on " + IENOValidationServerNav.TYPES.REVIEW.toString() + " and "
                            + IENOValidationServerNav.TYPES.HIGHLIGHT.toString();
                }
                else if (resultNotAllowedReviewPluginCallCount > 0 && resultNotAllowedHighlightPluginCallCount == 0)
                    errorMessageComplement = " not supported on " + IENOValidationServerNav.TYPES.REVIEW.toString();
                else if (resultNotAllowedReviewPluginCallCount == 0 && resultNotAllowedHighlightPluginCallCount > 0)
                    errorMessageComplement = " not supported on " + IENOValidationServerNav.TYPES.HIGHLIGHT.toString();

                // Builds a message such as {"result": "failure", "message": "NewBranch not
                // supported on <Review type name>"}, with the command text inserted verbatim.
                return "{\"result\": \"" + status + "\", \"message\": \"" + command + errorMessageComplement + "\"}";
            }

        } catch (Exception e) {
            // Catches any failure from the type query, the MQL command or the dictionary, and
            // reports it with one generic message.
            return "{\"result\": \"failure\", \"message\": \"Error retrieving completion key types.\"}";
        }

        // debug
        printDebug(context, command, ct, false, true);
        LOGGER.debug("!!!!!!!!!!!--------End preprocess by ENOValidationServerPlugin | Command : {} ---------!!!!!!!!!", command);
        // Reached when no source was FORBIDDEN, even if some sources were skipped or completed
        // with a non-OK status.
        return "{\"result\": \"success\"}";
    }

    /** Implementation of ENOLifecycleExtensionItf method */
    @Override
    public String Postprocess(Context context, String command, boolean isServerSide, CompletionObject completionObject) {
        // Does nothing after the command and always reports success.
        return "{\"result\": \"success\"}";
    }

    /** Implementation of ENOLifecycleExtensionItf method */
    @Override
    public boolean isValidType(Context context, String objectSourceType) {
        // Accepts every type, so the Review/Highlight filtering happens only inside Preprocess.
        return true;
    }

    /**
     * Maps a command on a review to the element set to collect, and returns FORBIDDEN for commands
     * refused on reviews. An empty id returns INTERNAL_SERVER_ERROR, which Preprocess does not
     * count, so that source is ignored.
     */
    private Response.Status completeReview(Context context, String objectSourceId, String command, Hashtable<String, CompletionData> ct) throws Exception {
        Response.Status res = Response.Status.INTERNAL_SERVER_ERROR;
        if (objectSourceId.isEmpty())
            return res;

        // Matching is exact and case-sensitive, so any other spelling falls to default and keeps
        // INTERNAL_SERVER_ERROR.
        switch (command) {
            case "Change Status":
            case "Revise":
            case "Share":
                res = this.complete(context, objectSourceId, IENOValidationServerNav.TYPES.REVIEW,
                        IENOValidationServerNav.TYPES.allReviewRefsandReps(), ct);
                break;
            case "Transfer":
            case "Change Owner":
                res = this.complete(context, objectSourceId, IENOValidationServerNav.TYPES.REVIEW,
                        IENOValidationServerNav.TYPES.allReviewRefsandRepsandCnxandPorts(), ct);
                break;
            case "Delete":
            case "Duplicate":
            case "Advance Duplicate":
                res = this.complete(context, objectSourceId, IENOValidationServerNav.TYPES.REVIEW,
                        IENOValidationServerNav.TYPES.allReviewRefs(), ct);
                break;
            case "Lock":
                res = this.complete(context, objectSourceId, IENOValidationServerNav.TYPES.REVIEW,
                        IENOValidationServerNav.TYPES.allReviewCnxs(), ct);
                break;
            case "New Revision From":
            case "Change Control":
            case "NewBranch":
                // forbid always returns OK, and that OK is turned into FORBIDDEN so that
                // Preprocess counts the refusal.
                res = this.forbid(context, objectSourceId, command, IENOValidationServerNav.TYPES.REVIEW, ct);
                if (res == Response.Status.OK)
                    res = Response.Status.FORBIDDEN;
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * Highlights either refuse the command, which is recorded as FORBIDDEN on the highlight
     * itself, or accept it without adding any elements; an empty id or an unlisted command yields
     * INTERNAL_SERVER_ERROR.
     */
    private Response.Status completeHighlight(Context context, String objectSourceId, String command, Hashtable<String, CompletionData> ct) throws Exception {
        Response.Status res = Response.Status.INTERNAL_SERVER_ERROR;
        if (objectSourceId.isEmpty())
            return res;

        switch (command) {
            case "Revise":
            case "Change Status":
            case "Duplicate":
            case "Delete":
            case "Advance Duplicate":
            case "New Revision From":
            case "Change Control":
            case "NewBranch":
                res = this.forbid(context, objectSourceId, command, IENOValidationServerNav.TYPES.HIGHLIGHT, ct);
                if (res == Response.Status.OK)
                    res = Response.Status.FORBIDDEN;
                break;
            case "Transfer":
            case "Change Owner":
            case "Lock":
            case "Share":
                // Accepted commands add nothing to the table, and control falls through into
                // default's break.
                res = Response.Status.OK;
            default:
                break;
        }
        return res;
    }

    /**
     * Asks the navigation service for elements reachable from the source, limited to the given
     * TYPES set, and adds one completion entry per element id. Only REVIEW sources are navigated;
     * any other type leaves the map null and yields UNSUPPORTED_MEDIA_TYPE.
     */
    private Response.Status complete(Context context, String objectSourceId, TYPES objectSourceType, EnumSet<TYPES> types, Hashtable<String, CompletionData> ct)
            throws Exception {
        Response.Status res = Response.Status.INTERNAL_SERVER_ERROR;

        IENOValidationServerNav iENOValidationServerNav = ENOValidationServerNavFactory.getIENOValidationServerNav();
        Map<String, List<String>> elementsToAdd = null;

        // TODO : Ajouter l'ouverture selon le type d'objet source
        if (objectSourceType == TYPES.REVIEW) {
            try {
                // The returned map is keyed by the element each listed id was found from, and that
                // key becomes the entry's objectSource.
                elementsToAdd = iENOValidationServerNav.getElementsFromReview(context, objectSourceId, types);
            } catch (Exception e) {
                e.printStackTrace();
                // The navigation error is logged and replaced by a generic exception carrying an
                // "UNKNOWN_ERROR" cause, which Preprocess turns into a failure response.
                Throwable set = new Throwable("UNKNOWN_ERROR");
                throw new Exception("Error getElementsFromReview", set);
            }
        }
        if (elementsToAdd == null)
            return Response.Status.UNSUPPORTED_MEDIA_TYPE;

        for (Map.Entry<String, List<String>> currentElement : elementsToAdd.entrySet()) {
            for (String elementToAdd : currentElement.getValue()) {
                // Null ids, ids already in the table and the source itself are skipped, so
                // existing entries (including caller-supplied ones) are never overwritten and
                // duplicates across lists keep their first entry.
                if (elementToAdd != null && ct.get(elementToAdd) == null && !elementToAdd.equalsIgnoreCase(objectSourceId)) {
                    CompletionData completionData = new CompletionData();
                    completionData.setObjectOrigin(OBJECT_ORIGIN_COMPLETION);
                    completionData.setObjectSource(new ArrayList<>(Arrays.asList(currentElement.getKey())));
                    // The entry records the source's type, not the added element's own type.
                    completionData.setObjectType(objectSourceType.toString());
                    ct.put(elementToAdd, completionData);
                }
            }
        }
        // OK is returned even when no element was added.
        return Response.Status.OK;
    }

    /**
     * Marks the source object itself as not valid for the command, with the message "<command> not
     * supported on this data". Any existing entry under that id is replaced, and the method always
     * returns OK.
     */
    private Response.Status forbid(Context context, String objectSourceId, String command, TYPES objectSourceType, Hashtable<String, CompletionData> ct) throws Exception {
        Response.Status res = Response.Status.INTERNAL_SERVER_ERROR;
        CompletionData completionData = new CompletionData();
        completionData.setObjectOrigin(OBJECT_ORIGIN_COMPLETION);
        completionData.setObjectSource(new ArrayList<>(Arrays.asList(objectSourceId)));
        completionData.setObjectType(objectSourceType.toString());
        completionData.setValidForCommand(false);
        completionData.setValidForCommandMessage(command + " not supported on this data");
        ct.put(objectSourceId, completionData);

        return Response.Status.OK;
    }

    private void printDebug(Context context, String command, Hashtable<String, CompletionData> completionTable, boolean beforeThirdAVSLogic, boolean fromENOValidationServer) {}
}
