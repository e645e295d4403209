/*
 * Registers the RFL expand provider under its own fixed UUID; create ignores the service locator
 * and returns a new RFL instance on every call.
 */
package com.lanvebex.lifecycle.extensibility.ExpandProvider.Implementation;

import com.lanvebex.lifecycle.extensibility.IExpandProvider;
import com.lanvebex.lifecycle.extensibility.IExpandProviderFactory;
import com.lanvebex.lifecycle.extensibility.IServiceLocator;

import java.util.UUID;

public class RFLFactory implements IExpandProviderFactory{
	
	public static final UUID id = UUID.fromString("bf3f0dcb-c62e-4a7f-b7eb-b520eab90164");

	@Override
	public UUID getId() {
		return id;
	}

	@Override
	public IExpandProvider create(IServiceLocator serviceLocator) {
		return new RFL();
	}

}
