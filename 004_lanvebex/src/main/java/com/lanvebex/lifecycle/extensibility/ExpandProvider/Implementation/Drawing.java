/*
 * Expands a list of root identifiers. It first logs the request: the root count, the authoring
 * flag, the levels, the filter, and the business-object and relationship attributes selected by
 * the attribute selector. It then sends the request to a database path in authoring mode and to an
 * index path otherwise. Any exception from that call is printed and replaced by a result holding
 * an empty list and -1. The provider declares no custom options.
 */
package com.lanvebex.lifecycle.extensibility.ExpandProvider.Implementation;

import com.lanvebex.lifecycle.extensibility.ExpandOption;
import com.lanvebex.lifecycle.extensibility.ExpandOptionValue;
import com.lanvebex.lifecycle.extensibility.ExpandOptions;
import com.lanvebex.lifecycle.extensibility.ExpandResult;
import com.lanvebex.lifecycle.extensibility.IAttributeSelect;
import com.lanvebex.lifecycle.extensibility.IExpandProvider;
import com.lanvebex.lifecycle.utils.ILogger;
import com.lanvebex.lifecycle.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import matrix.db.Context;

public class Drawing extends ExpandProviderBase implements IExpandProvider {
    ILogger logger = new Logger();

    @Override
    public ExpandResult expand(Context context, List<String> roots, ExpandOptions expandOptions, IAttributeSelect attributeSelect, List<ExpandOptionValue> options) {
        logger.Log("Drawing expand of %d root(s)", roots.size());
        logger.Log("Authored:%b Levels:%d Filter:%s", expandOptions.isAuthoringMode, expandOptions.expandLevels, expandOptions.filter);
        // Each list becomes one log line in which every attribute is followed by ", ", so
        // ["a","b"] logs "busAtts: a, b, ".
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
        try {
            // The authoring flag alone picks the path; levels and filter are only logged here and
            // passed through.
            if (expandOptions.isAuthoringMode) 
            {
                return expandDb(context, roots, expandOptions, attributeSelect, options);
            }
            else 
            {
                return expandIndex(context, roots, expandOptions, attributeSelect, options);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when either path threw.
        return new ExpandResult(new ArrayList<>(), -1);
    }

    @Override
    public Optional<List<ExpandOption>> getCustomOptions() {
        // no custom options
        return Optional.empty();
    }

    /**
     * Any exception declared here is caught by expand.
     */
    private ExpandResult expandDb(Context mxContext, List<String> roots, ExpandOptions expandOptions, IAttributeSelect attributeSelect, List<ExpandOptionValue> providerOptions) throws Exception {
        return new ExpandResult(new ArrayList<>(), -1);
    }

    private ExpandResult expandIndex(Context mxContext, List<String> roots, ExpandOptions expandOptions, IAttributeSelect attributeSelect, List<ExpandOptionValue> providerOptions) {
        return new ExpandResult(new ArrayList<>(), -1);
    }
}
