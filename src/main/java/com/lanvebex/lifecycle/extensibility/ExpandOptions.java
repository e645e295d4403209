/*
 * Settings handed to IExpandProvider.expand.
 */
package com.lanvebex.lifecycle.extensibility;

public class ExpandOptions {
	/**
	 * Defaults to -1; both filters default to non-null strings, while operationType defaults to
	 * null.
	 */
	public int expandLevels = -1; 
	public String filter = "";
	public String filterV2 = "";
	public boolean isAuthoringMode;
	public OperationType operationType;
	public boolean isRoot;
}
