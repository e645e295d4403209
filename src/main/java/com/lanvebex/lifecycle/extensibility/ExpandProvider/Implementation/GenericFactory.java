/*
 * Registers the Generic expand provider under a fixed UUID; create ignores the service locator and
 * returns a new Generic instance on every call.
 */
package com.lanvebex.lifecycle.extensibility.ExpandProvider.Implementation;

import com.lanvebex.lifecycle.extensibility.IExpandProvider;
import com.lanvebex.lifecycle.extensibility.IExpandProviderFactory;
import com.lanvebex.lifecycle.extensibility.IServiceLocator;

import java.util.UUID;

public class GenericFactory implements IExpandProviderFactory{

	public static final UUID id = UUID.fromString("a895831e-841a-43c5-b78f-09f3812a8cf3");
	
	@Override
	public UUID getId() {
		return id;
	}

	@Override
	public IExpandProvider create(IServiceLocator serviceLocator) {
		return new Generic();
	}

}
