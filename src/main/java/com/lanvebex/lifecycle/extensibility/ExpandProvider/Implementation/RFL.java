/*
 * Expands each root physical id with the Db expander, passing the requested business and
 * relationship selects and the options straight through, and returns all nodes in one
 * ExpandResult.
 */
package com.lanvebex.lifecycle.extensibility.ExpandProvider.Implementation;

import com.lanvebex.lifecycle.expand.Db;
import com.lanvebex.lifecycle.extensibility.ExpandOption;
import com.lanvebex.lifecycle.extensibility.ExpandOptionValue;
import com.lanvebex.lifecycle.extensibility.ExpandOptions;
import com.lanvebex.lifecycle.extensibility.ExpandResult;
import com.lanvebex.lifecycle.extensibility.IAttributeSelect;
import com.lanvebex.lifecycle.extensibility.IExpandNode;
import com.lanvebex.lifecycle.extensibility.IExpandProvider;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.ILogger;
import com.lanvebex.lifecycle.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import matrix.db.Context;

public class RFL extends ExpandProviderBase implements IExpandProvider{
	
	ILogger logger = new Logger();

	@Override
	public ExpandResult expand(Context context, List<String> pids, ExpandOptions options, IAttributeSelect attributes, List<ExpandOptionValue> customOptions) {
		return expandDb(context, pids, options, attributes, customOptions);
	}
	@Override
	public Optional<List<ExpandOption>> getCustomOptions(){
		return Optional.empty();
	}
	private ExpandResult expandDb(Context context, List<String> pids, ExpandOptions options, IAttributeSelect attributes, List<ExpandOptionValue> customOptions){
		Db emx = new Db(context);
		try {
			List<IExpandNode> nodes = new ArrayList<>();
			for(String pid :pids) {
				// updateNodes runs after each root over the whole list gathered so far, so nodes
				// from earlier roots pass through it again on later iterations.
				nodes.addAll(emx.expand(EnoviaID.parse(pid), attributes.selectBO(), attributes.selectRel(), options));
				updateNodes(context, nodes, attributes.computeSelectBO(), null);
			}
			return new ExpandResult(nodes, -1);
		} catch (Exception e) {
			logger.catching(e);
			return null;
		}
	}

}
