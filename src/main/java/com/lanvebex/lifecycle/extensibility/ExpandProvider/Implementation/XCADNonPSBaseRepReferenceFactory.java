/*
 * Factory with a fixed UUID that creates a new XCADNonPSBaseRepReference on each call.
 */
package com.lanvebex.lifecycle.extensibility.ExpandProvider.Implementation;

import com.lanvebex.lifecycle.extensibility.IExpandProvider;
import com.lanvebex.lifecycle.extensibility.IExpandProviderFactory;
import com.lanvebex.lifecycle.extensibility.IServiceLocator;

import java.util.UUID;

public class XCADNonPSBaseRepReferenceFactory implements IExpandProviderFactory
{
	final public static UUID id = UUID.fromString("c4018669-9692-4ead-a91a-3fcb1a9658b9");
	
	@Override
	public UUID getId()
	{
		return id;
	}

	@Override
	public IExpandProvider create(IServiceLocator serviceLocator)
	{
		// The service locator is not passed on, because this provider's constructor takes no
		// arguments.
		return new XCADNonPSBaseRepReference();
	}	
}
