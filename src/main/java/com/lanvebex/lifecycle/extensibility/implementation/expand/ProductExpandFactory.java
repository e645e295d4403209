package com.lanvebex.lifecycle.extensibility.implementation.expand;

import com.lanvebex.lifecycle.extensibility.IExpandProvider;
import com.lanvebex.lifecycle.extensibility.IExpandProviderFactory;
import com.lanvebex.lifecycle.extensibility.IServiceLocator;

import java.util.UUID;

/**
 *  This factory is used to provide a consistent entry point into this particular expand implement
 */
public class ProductExpandFactory implements IExpandProviderFactory {
    /**
     * Fixed value, so getId returns the same id on every call.
     */
    public static final UUID id = UUID.fromString("a6e0d8a5-bf40-4d09-8dee-d318653efb30");
    @Override
    public UUID getId() {
        return id;
    }

    /**
     * The service locator is not used; each call returns a new provider with the full structure
     * profile.
     */
    @Override
    public IExpandProvider create(IServiceLocator serviceLocator) {
        return new ProductExpand();
    }
    
}
