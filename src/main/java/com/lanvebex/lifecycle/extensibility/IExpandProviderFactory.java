/*
 * Identified by UUID, builds an IExpandProvider, handing it an IServiceLocator for looking up
 * services.
 */
package com.lanvebex.lifecycle.extensibility;

import java.util.UUID;

public interface IExpandProviderFactory {
	UUID getId();
	IExpandProvider create(IServiceLocator serviceLocator);
}
