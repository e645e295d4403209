/*
 * Expands drawing roots by logging the request, then running one ProductExpand call and filling
 * icon selects on the returned nodes through the inherited updateNodes. expand is the entry point
 * and expandDb does the work; any exception from expandDb reaches the caller wrapped in a
 * RuntimeException.
 */
package com.lanvebex.lifecycle.extensibility.ExpandProvider.Implementation;

import com.lanvebex.lifecycle.extensibility.ExpandOption;
import com.lanvebex.lifecycle.extensibility.ExpandOptionValue;
import com.lanvebex.lifecycle.extensibility.ExpandOptions;
import com.lanvebex.lifecycle.extensibility.ExpandResult;
import com.lanvebex.lifecycle.extensibility.IAttributeSelect;
import com.lanvebex.lifecycle.extensibility.IExpandNode;
import com.lanvebex.lifecycle.extensibility.IExpandProvider;
import com.lanvebex.lifecycle.extensibility.implementation.expand.ProductExpand;
import com.lanvebex.lifecycle.utils.ILogger;
import com.lanvebex.lifecycle.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import matrix.db.Context;

public class Drawing extends ExpandProviderBase implements IExpandProvider {

    ILogger logger = new Logger();

    public Drawing() {
    }

    @Override
    public ExpandResult expand(Context context, List<String> objectIDs, ExpandOptions options, IAttributeSelect busAndRelSelectable, List<ExpandOptionValue> options2) {
        // Log start of expand with request information
        logger.Log("Drawing expand of %d root(s)", objectIDs.size());
        // Logged before expandDb overwrites expandLevels, so this shows the level count the caller
        // asked for.
        logger.Log("Authored:%b Levels:%d Filter:%s", options.isAuthoringMode, options.expandLevels, options.filter);

        // Log attributes
        StringBuilder sb = new StringBuilder();
        // Each selectable is followed by ", ", so the line ends with a trailing separator. These
        // are the selectBO and selectRel lists, whereas the node update later uses
        // computeSelectBO.
        sb.append("busAtts: ");
        for (var att : busAndRelSelectable.selectBO()) {
            sb.append(att + ", ");
        }
        StringBuilder sb2 = new StringBuilder();
        sb2.append("relAtts: ");
        for (var att : busAndRelSelectable.selectRel()) {
            sb2.append(att + ", ");
        }
        logger.Log(sb.toString());
        logger.Log(sb2.toString());

        try {
            return (expandDb(context, objectIDs, options, busAndRelSelectable, options2));
        } catch (Exception e) {
            // expand declares no checked exceptions, so anything thrown is wrapped, with the
            // original kept as the cause.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Optional<List<ExpandOption>> getCustomOptions() {
        // This provider offers no options of its own.
        return Optional.empty();
    }

    private ExpandResult expandDb(Context context, List<String> objectIDs, ExpandOptions options, IAttributeSelect busAndRelSelectable, List<ExpandOptionValue> options2) throws Exception {
        ProductExpand productExpand = new ProductExpand();
        // Do a simple driver expand
        options.expandLevels = 0;
        // expandLevels was just set to 0 on the caller's own options object, so the change is
        // still there after expand returns. The extra option values are not forwarded; null is
        // passed instead.
        ExpandResult results = productExpand.expand(context, objectIDs, options, busAndRelSelectable, null);

        // Now do some expand nodes updates based on the selected bus attributes
        updateNodes(context, results.nodes, busAndRelSelectable.computeSelectBO(), null);

        // By this point the nodes carry icon values for whichever computed bus selects are icon
        // selects; no per-node callback is given.
        return results;
    }

    /**
     * Ignores all its arguments and returns an empty node list with -1 as the result's second
     * value.
     */
    private ExpandResult expandIndex(Context context, List<String> objectIDs, ExpandOptions options, IAttributeSelect busAndRelSelectable, List<ExpandOptionValue> options2) {
        List<IExpandNode> nodes = new ArrayList<>();

        return new ExpandResult(nodes, -1);
    }
}
