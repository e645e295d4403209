/*
 * Expand result holding the aggregate nodes. By default it reports success, error code zero and an
 * empty message, and the protected constructor lets the error subclass start from these defaults.
 */
package com.lanvebex.lifecycle.extensibility.expand;

import java.util.ArrayList;
import java.util.List;

/**
 * This result will be expand when result is successful
 *
 */
public class ExpandFederatedResult {

	public List<IAggregateExpandNode> nodes = new ArrayList<>();
	public boolean success = true;
	public int errorcode = 0;
	public String errorMessage = "";

	public ExpandFederatedResult(List<IAggregateExpandNode> nodes) {

		this.nodes = nodes;
	}

	protected ExpandFederatedResult() {

	}
}
