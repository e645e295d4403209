/*
 * Expands roots by delegating to ProductExpand with expandLevels forced to 0. It then refreshes
 * the returned nodes through updateNodes, using the computed bus selects and no per-node callback.
 * expand logs the requested selections and sends every request to expandDb, in authoring mode or
 * not.
 */
package com.lanvebex.lifecycle.extensibility.ExpandProvider.Implementation;

import com.lanvebex.lifecycle.expand.IStructureObject;
import com.lanvebex.lifecycle.extensibility.ExpandOption;
import com.lanvebex.lifecycle.extensibility.ExpandOptionValue;
import com.lanvebex.lifecycle.extensibility.ExpandOptions;
import com.lanvebex.lifecycle.extensibility.ExpandResult;
import com.lanvebex.lifecycle.extensibility.IAttributeSelect;
import com.lanvebex.lifecycle.extensibility.IExpandProvider;
import com.lanvebex.lifecycle.extensibility.implementation.expand.ProductExpand;
import com.lanvebex.lifecycle.utils.ILogger;
import com.lanvebex.lifecycle.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import matrix.db.Context;

/**
 * Holds no state beyond its logger, so one instance can serve repeated expand calls.
 */
public class XCADNonPSBaseRepReference extends ExpandProviderBase implements IExpandProvider
{
	ILogger logger = new Logger();

	public ExpandResult expand(Context context, List<String> rootPIDs, ExpandOptions options, IAttributeSelect attributeSelect, List<ExpandOptionValue> customOptions)
	{
		logger.Log("XCADNonPSBaseRepReference expand of %d root(s)", rootPIDs.size());
		logger.Log("Authored:%b Levels:%d Filter:%s", options.isAuthoringMode, options.expandLevels, options.filter);
		StringBuilder builder = new StringBuilder();
		StringBuilder builderRels = new StringBuilder();
		builder.append("busAtts: ");
		for(String bo : attributeSelect.selectBO())
		{
			builder.append(bo + ", ");
		}
		builderRels.append("relAtts: ");
		for(String rel : attributeSelect.selectRel())
		{
			builderRels.append(rel + ", ");
		}
		
		logger.Log(builder.toString());
		logger.Log(builderRels.toString());
		
		try
		
		{
			if(options.isAuthoringMode)
				return expandDb(context, rootPIDs, options, attributeSelect, customOptions);
			else
				return expandDb(context, rootPIDs, options, attributeSelect, customOptions);
		}
		catch(Exception ex)
		{
			// Any exception from expandDb is rethrown wrapped in a RuntimeException, so failures
			// reach the caller instead of becoming an empty result.
			throw new RuntimeException(ex);
		}
	}

	@Override
	public Optional<List<ExpandOption>> getCustomOptions()
	{
		return Optional.empty();
	}
	
	private ExpandResult expandDb(Context context, List<String> rootPIDs, ExpandOptions options, IAttributeSelect attributeSelect, List<ExpandOptionValue> customOptions) throws Exception
	{
		ProductExpand expand = new ProductExpand();
		// This changes the caller's options object, so the caller's expandLevels reads 0 after the
		// call.
		options.expandLevels = 0;
		
		// Custom options are not forwarded; ProductExpand receives null for them.
		ExpandResult result = expand.expand(context, rootPIDs, options, attributeSelect, null);
		// A null callback means updateNodes applies the computed selects but sets no per-node
		// action.
		updateNodes(context, result.nodes, attributeSelect.computeSelectBO(), null);
		return result;
	}

	private ExpandResult expandIndex(Context context, List<String> rootPIDs, ExpandOptions options, IAttributeSelect attributeSelect, List<ExpandOptionValue> customOptions)
	{
		return new ExpandResult(new ArrayList<IStructureObject>(), -1);
	}
}
