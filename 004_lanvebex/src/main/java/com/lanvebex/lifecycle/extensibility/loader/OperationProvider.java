/*
 * Pairs an operation provider with a type string. The provider counts as primary unless it
 * implements ISecondaryOperationProvider, and this is fixed at construction.
 */
package com.lanvebex.lifecycle.extensibility.loader;

import com.lanvebex.lifecycle.extensibility.IOperationProvider;
import com.lanvebex.lifecycle.extensibility.ISecondaryOperationProvider;

public class OperationProvider {
	public IOperationProvider provider;
	public String type;
    public boolean isPrimary;

    public OperationProvider(IOperationProvider provider, String type) {
    	this.provider = provider;
    	this.type = type;
    	this.isPrimary = !(provider instanceof ISecondaryOperationProvider);
    }
}
