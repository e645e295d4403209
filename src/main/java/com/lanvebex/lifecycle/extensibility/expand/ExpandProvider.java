/*
 * Pairs an expand provider with its primary flag and the UUID of its factory, all held in public
 * mutable fields.
 */
package com.lanvebex.lifecycle.extensibility.expand;

import com.lanvebex.lifecycle.extensibility.IExpandProvider;

import java.util.UUID;

class ExpandProvider {
	public IExpandProvider p;
	public boolean isPrimary;
	public UUID factoryId;

	public ExpandProvider(IExpandProvider provider, boolean isPrimary, UUID factoryId) {

		this.p = provider;
		this.isPrimary = isPrimary;
		this.factoryId = factoryId;
	}
}
