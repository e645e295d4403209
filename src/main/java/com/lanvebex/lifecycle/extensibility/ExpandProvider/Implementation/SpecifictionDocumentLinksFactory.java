/*
 * Factory with a fixed UUID that creates a SpecifictionDocumentLinksExpand and hands it the
 * service locator, which that provider uses to look up the expand parser.
 */
package com.lanvebex.lifecycle.extensibility.ExpandProvider.Implementation;

import com.lanvebex.lifecycle.extensibility.IExpandProvider;
import com.lanvebex.lifecycle.extensibility.IExpandProviderFactory;
import com.lanvebex.lifecycle.extensibility.IServiceLocator;

import java.util.UUID;

public class SpecifictionDocumentLinksFactory implements IExpandProviderFactory
{
	final public static UUID id = UUID.fromString("2ba476fc-e381-4ca1-a6f9-4c719e43635d");
	
	@Override
	public UUID getId()
	{
		return id;
	}

	@Override
	public IExpandProvider create(IServiceLocator serviceLocator)
	{
		// Each call returns a new provider instance.
		return new SpecifictionDocumentLinksExpand(serviceLocator);
	}	
}
