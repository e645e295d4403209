/*
 * Implements IExpandParser by delegating to ExpandParser's static parse and wrapping the optional
 * rel-to-rel action.
 */
package com.lanvebex.lifecycle.extensibility.expand.parser;

import com.lanvebex.lifecycle.extensibility.IExpandNode;
import com.lanvebex.lifecycle.extensibility.IExpandParser;
import com.lanvebex.lifecycle.extensibility.OperationType;

import java.util.List;
import java.util.Optional;

public class ExpandParserService implements IExpandParser {

	@Override
	public List<IExpandNode> parse(String json,
			OperationType defaultOperation) {
		return ExpandParser.parse(json, defaultOperation, Optional.empty());
	}

	@Override
	public List<IExpandNode> parse(String json,
			OperationType defaultOperation,
			Integer defaultRel2RelAction) {
		// Optional.of throws NullPointerException on a null action, so callers without one use the
		// two-argument overload.
		return ExpandParser.parse(json, defaultOperation, Optional.of(defaultRel2RelAction));
	}

}
