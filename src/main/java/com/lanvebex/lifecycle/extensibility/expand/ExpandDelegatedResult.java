package com.lanvebex.lifecycle.extensibility.expand;

import com.lanvebex.lifecycle.extensibility.IExpandNode;

import java.util.ArrayList;
import java.util.List;

/**
 * This class result when expand is asking to delegate expand to other providers
 *
 */
public class ExpandDelegatedResult {
	/**
	 * This is the expand provider where expand should be delegated to
	 */
	public String expandProviderUUID = null;
	/**
	 * Set when the expand provider to delegate to is missing
	 */
	public boolean expandProviderMissing = false;
	/**
	 * This collection has nodes to use as starting point to forward the expand to next provider
	 */
	public List<? extends IExpandNode> nodes = new ArrayList<>();
}
