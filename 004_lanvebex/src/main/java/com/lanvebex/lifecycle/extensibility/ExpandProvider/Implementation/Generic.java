/*
 * Provides a generic expand: it logs the requested selects, appends three internal bus selects
 * when the selection allows it, and then takes one of two paths. In authoring mode it delegates to
 * ProductExpand and fills icon attributes through the base class; otherwise it runs an index
 * expand per root, parses the text with ExpandParser, and completes each parsed node with a
 * design-table BOExpand. setBusAtts and setRelAtts translate UI tags through TagToAttribute into
 * the attribute and value lists of the BOExpand options. Failures are caught and returned as an
 * empty ExpandResult, as parsed partial nodes, or as an error result carrying code 3.
 */
package com.lanvebex.lifecycle.extensibility.ExpandProvider.Implementation;

import com.lanvebex.cv.query.exception.PartialAnswerException;
import com.lanvebex.lifecycle.expand.BOExpand;
import com.lanvebex.lifecycle.expand.ExpandSelectClauseGroup;
import com.lanvebex.lifecycle.expand.Index;
import com.lanvebex.lifecycle.expand.tagsToAttributes.AttributeName;
import com.lanvebex.lifecycle.expand.tagsToAttributes.AttributeType;
import com.lanvebex.lifecycle.expand.tagsToAttributes.TagToAttribute;
import com.lanvebex.lifecycle.extensibility.ExpandOption;
import com.lanvebex.lifecycle.extensibility.ExpandOptionValue;
import com.lanvebex.lifecycle.extensibility.ExpandOptions;
import com.lanvebex.lifecycle.extensibility.ExpandResult;
import com.lanvebex.lifecycle.extensibility.IAttributeSelect;
import com.lanvebex.lifecycle.extensibility.IEditableNode;
import com.lanvebex.lifecycle.extensibility.IExpandNode;
import com.lanvebex.lifecycle.extensibility.IExpandProvider;
import com.lanvebex.lifecycle.extensibility.expand.IAttributeSelectAppend;
import com.lanvebex.lifecycle.extensibility.expand.parser.ExpandParser;
import com.lanvebex.lifecycle.extensibility.implementation.expand.DesignTableExpandProfile;
import com.lanvebex.lifecycle.extensibility.implementation.expand.ProductExpand;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.ILogger;
import com.lanvebex.lifecycle.utils.Logger;
import com.lanvebex.lifecycle.utils.NullAutoCloseable;
import com.lanvebex.lifecycle.utils.ReadOnlyTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import matrix.db.Context;

public class Generic extends ExpandProviderBase implements IExpandProvider {
    /**
     * Separate from the inherited pcsLogger: this one writes messages, while pcsLogger brackets
     * timed sections.
     */
    ILogger logger = new Logger();

    @Override
    public ExpandResult expand(Context context, List<String> roots, ExpandOptions expandOptions, IAttributeSelect attributeSelect, List<ExpandOptionValue> options) {
        logger.Log("Generic expand of %d root(s)", roots.size());
        logger.Log("Authored:%b Levels:%d Filter:%s OpContext:%s", expandOptions.isAuthoringMode, expandOptions.expandLevels, expandOptions.filter, expandOptions.operationType);
        // These builders only feed the two log lines below; each entry keeps a trailing ", "
        // separator.
        StringBuilder busAtts = new StringBuilder();
        StringBuilder relAtts = new StringBuilder();
        busAtts.append("busAtts: ");
        List<String> busAttributeList = attributeSelect.selectBO();
        for(String att : busAttributeList)
        {
            busAtts.append(att + ", ");
        }
        relAtts.append("relAtts: ");
        List<String> relAttributeList = attributeSelect.selectRel();
        for(String att : relAttributeList)
        {
            relAtts.append(att + ", ");
        }
        logger.Log(busAtts.toString());
        logger.Log(relAtts.toString());

        // internal attributes added to the bus selects when the selection can be extended
        IAttributeSelectAppend selectAppend = (attributeSelect instanceof IAttributeSelectAppend ? (IAttributeSelectAppend)attributeSelect : null);
        if (selectAppend != null) {
            selectAppend.appendBO("ds6wg:XCADEmbeddedCmp.V_IsEmbeddedComponent");
            selectAppend.appendBO("bo.PLMEntity.V_usage");
            selectAppend.appendBO("bo.PLMCoreRepReference.V_isOnceInstantiable");
        }

        ExpandResult result;
        // Start and Stop bracket whichever branch runs; the StartSub/StopSub sections inside the
        // branches nest under this timer.
        pcsLogger.Start("ExpandProvider.Implementation.Generic");
        if (expandOptions.isAuthoringMode)
        {
            // Call ProductExpand expand implementation:
            result = expandDb(context, roots, expandOptions, attributeSelect, options);
        }
        else 
        {
            // index based implementation:
            result = expandIndex(context, roots, expandOptions, attributeSelect, options);
        }
        pcsLogger.Stop();
        return result;
    }

    @Override
    public Optional<List<ExpandOption>> getCustomOptions() {
        // no custom options
        return Optional.empty();
    }

    private ExpandResult expandIndex(Context mxContext, List<String> roots, ExpandOptions expandOptions, IAttributeSelect attributeSelect, List<ExpandOptionValue> providerOptions) {
        Index index = new Index(mxContext);
        // The caller's filter is applied only to root requests; other expands run on the index
        // unfiltered.
        if (expandOptions.isRoot) {
            index.setFilter(expandOptions.filter);
        }
        try {
            List<IExpandNode> nodes = new ArrayList<IExpandNode>();
            // Issues one index expand per root and concatenates the parsed nodes in root order.
            for (String aRoot : roots) {
                ExpandSelectClauseGroup filter = new ExpandSelectClauseGroup();
                filter.addRoot(aRoot);
                filter.addSelectBO(attributeSelect.selectBO());
                // physicalid is added to both bus and rel selects on top of the caller's, so it is
                // requested even when the caller did not ask for it.
                filter.addSelectBO("physicalid");
                filter.addSelectRel(attributeSelect.selectRel());
                filter.addSelectRel("physicalid");
                // computed attributes are added to ExpandNodes as Attributes
                filter.addComputeSelectBO(attributeSelect.computeSelectBO());
                // only documents and parts are expanded further, XCADBaseDependency rel is not type-filtered
                filter.addExpandParameter("iterative_filter_query_bo", "[ds6w:globalType]:\"ds6w:Document\" OR [ds6w:globalType]:\"ds6w:Part\"");
                filter.addNoTypeFilterRel("XCADBaseDependency");
                pcsLogger.StartSub("CVExpand");
                String expandResult = index.expand(filter);
                pcsLogger.StopSub("CVExpand");
                // A parse or design-table failure for any root returns an empty result, which
                // drops the nodes already gathered from earlier roots.
                try {
                    List<IExpandNode> theNodes = ExpandParser.parse(expandResult, expandOptions.operationType);
                    theNodes = completeDesignTables(mxContext, theNodes, attributeSelect);
                    nodes.addAll(theNodes);
                } catch (Exception e) {
                    logger.catching(e);
                    return new ExpandResult();
                }
            }
            return new ExpandResult(nodes, -1);
        } catch (PartialAnswerException e) {
            logger.catching(e);
            logger.Log("PartialAnswer error: %s", e.getPartialAnswer());
            try {
                List<IExpandNode> theNodes = ExpandParser.parse(e.getPartialAnswer(), expandOptions.operationType);
                if (!theNodes.isEmpty()) {
                    theNodes = completeDesignTables(mxContext, theNodes, attributeSelect);
                    return new ExpandResult(theNodes, -1);
                }
            } catch (Exception inner) {
                logger.catching(inner);
                return new ExpandResult();
            }
            // Reached when the partial answer parses to no nodes; the error result carries code 3
            // and the exception message.
            return new ExpandResult(3, e.getLocalizedMessage());
        } catch (Exception e) {
            logger.catching(e);
            return new ExpandResult();
        }
    }

    /**
     * Authoring path. updateNodes receives computeSelectBO as its attribute list, so icon
     * attributes (thumbnail_2d, icon, type_icon_url) are filled only when requested there, and
     * nothing is updated when that list is empty.
     */
    private ExpandResult expandDb(Context mxContext, List<String> roots, ExpandOptions expandOptions, IAttributeSelect attributeSelect, List<ExpandOptionValue> providerOptions) {
        // Call ProductExpand implementation and fill node icons:
        ProductExpand provider = new ProductExpand();
        pcsLogger.StartSub("ProductExpand");
        ExpandResult expandResult = provider.expand(mxContext, roots, expandOptions, attributeSelect, providerOptions);
        pcsLogger.StopSub("ProductExpand");
        updateNodes(mxContext, expandResult.nodes, attributeSelect.computeSelectBO(), null);
        return expandResult;
    }

    /**
     * Mutates and returns the same list it was given. Non-root design-table results are gathered
     * separately and appended only after the loop, because adding to expandNodes while iterating
     * it would break the for-each.
     */
    private List<IExpandNode> completeDesignTables(Context context, List<IExpandNode> expandNodes, IAttributeSelect attributeSelect) throws Exception {
        pcsLogger.StartSub("completeDesignTables");
        List<IExpandNode> gtReferences = new ArrayList<IExpandNode>();
        // One read-only transaction spans the expands of all nodes; try-with-resources closes it
        // even when an expand throws, and the exception then propagates to expandIndex.
        try (ReadOnlyTransaction tx = new ReadOnlyTransaction(context)) {
            for (IExpandNode node : expandNodes) {
                // Nodes that cannot take children are logged and kept in the list without
                // design-table completion.
                if (!(node instanceof IEditableNode)) {
                    logger.Log("completeDesignTables error, node with pid:%s is unkown type", node.getPid());
                    continue;
                }
                // A new BOExpand and a new profile options object are built for each node, so the
                // attribute lists added below start from the profile's contents every time.
                BOExpand expand = new BOExpand(context, new Logger());
                // we use options from DesignTableExpandProfile
                com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions expandOptions = (new DesignTableExpandProfile()).getExpandOptions();
                // we won't use a transaction in which to rollback
                expandOptions.transaction = new NullAutoCloseable();
                setBusAtts(expandOptions, attributeSelect.selectBO());
                setRelAtts(expandOptions, attributeSelect.selectRel());
                List<IExpandNode> desTables = expand.expand(EnoviaID.parse(node.getPid()), expandOptions, true);
                IEditableNode thisNode = (IEditableNode)node;
                for (IExpandNode desTable : desTables) {
                    // The root result stands for the expanded node itself, so its children are
                    // grafted onto the parsed node; every other result is added to the returned
                    // list later.
                    if (desTable.isRoot()) {
                        thisNode.addChildren(desTable.getChildren());
                    } else {
                        gtReferences.add(desTable);
                    }
                }
            }
        }
        expandNodes.addAll(gtReferences);
        pcsLogger.StopSub("completeDesignTables");
        return expandNodes;
    }

    /**
     * Tags for Attribute entries go to busAttributes, and tags for Basic entries go to busValues.
     * For example, "ds6w:label" adds "PLMEntity.V_Name" to busAttributes, while "ds6w:status" adds
     * "current" and "policy" to busValues. The contains checks keep each name only once, and
     * unknown tags add nothing.
     */
    private void setBusAtts(com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions options, List<String> tags) {
        for (String tag : tags) {
            List<AttributeName> attributes = TagToAttribute.lookup(tag);
            for (AttributeName attribute : attributes) {
                if (attribute.Type == AttributeType.Attribute) {
                    if (!options.busAttributes.contains(attribute.Name)) {
                        options.busAttributes.add(attribute.Name);
                    }
                }
                else {
                    if (!options.busValues.contains(attribute.Name)) {
                        options.busValues.add(attribute.Name);
                    }
                }
            }
        }
    }

    /**
     * Relationship counterpart of setBusAtts. For example, "ro.plminstance.V_treeorder" adds
     * "PLMInstance.V_TreeOrder" to relAttributes, while any other "ro." tag that is missing from
     * the table adds nothing.
     */
    private void setRelAtts(com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions options, List<String> tags) {
        for (String tag : tags) {
            List<AttributeName> attributes = TagToAttribute.lookup(tag);
            for (AttributeName attribute : attributes) {
                if (attribute.Type == AttributeType.Attribute) {
                    if (!options.relAttributes.contains(attribute.Name)) {
                        options.relAttributes.add(attribute.Name);
                    }
                }
                else {
                    if (!options.relValues.contains(attribute.Name)) {
                        options.relValues.add(attribute.Name);
                    }
                }
            }
        }
    }

}
