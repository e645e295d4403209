/*
 * Outcome of an expand call: either the nodes plus the number of levels expanded, or an error flag
 * with a code and an optional message. The list constructor leaves error false; every other
 * constructor sets it true, and the no-argument and message-only ones use ExpandErrors.Generic.
 */
package com.lanvebex.lifecycle.extensibility;

import java.util.List;
import java.util.Optional;

public class ExpandResult {
	public List<? extends IExpandNode> nodes;
	public int levelsExpanded;
	public boolean isFiltered;
	public boolean error;
	public int errorCode;
	
	public ExpandResult(List<? extends IExpandNode> nodes, int levelsExpanded) {
		this.nodes = nodes;
		this.levelsExpanded = levelsExpanded;
	}
	
	public ExpandResult() {
		this.error = true;
		this.errorCode = ExpandErrors.Generic;
	}
	
	
	public ExpandResult(int errorCode) {
		this.error = true;
		this.errorCode = errorCode;
	}
	
	public ExpandResult(String errorMessage) {
		this.error = true;
		this.errorCode = ExpandErrors.Generic;
		this.errorMessage = Optional.of(errorMessage);
	}
	
	public ExpandResult(int errorCode, String errorMessage) {
		this.error = true;
		this.errorCode = errorCode;
		this.errorMessage = Optional.of(errorMessage);
	}

	/**
	 * Although declared last, this initialiser runs before any constructor body, so the message
	 * constructors' assignment stays; Optional.of there throws NullPointerException on a null
	 * message.
	 */
	public Optional<String> errorMessage = Optional.empty();
}
