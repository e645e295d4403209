/*
 * Registers the Drawing expand provider under a fixed UUID. Each create call returns a new Drawing
 * and ignores the supplied service locator.
 */
package com.lanvebex.lifecycle.extensibility.ExpandProvider.Implementation;

import com.lanvebex.lifecycle.extensibility.IExpandProvider;
import com.lanvebex.lifecycle.extensibility.IExpandProviderFactory;
import com.lanvebex.lifecycle.extensibility.IServiceLocator;

import java.util.UUID;

public class DrawingFactory implements IExpandProviderFactory {
    public static final UUID id = UUID.fromString("6638cd2f-210d-42e3-a44b-d50051b37316");

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public IExpandProvider create(IServiceLocator svcLocator) {
        return new Drawing();
    }
}
