/*
 * Resolves services by UUID, either from registered instances or from factories that build them
 * with the locator's current context.
 */
package com.lanvebex.lifecycle.extensibility;

import com.lanvebex.lifecycle.services.IContext;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

public class ServiceLocator implements IServiceLocator {
    IContext context = null;
    Map<UUID, Object> instanceMap = new HashMap<>();
    Map<UUID, Function<IContext, Object>> factoryMap = new HashMap<>();

    @Override
    public Object getService(UUID id) {
        // An instance registered under an id wins over a factory for the same id. A factory runs
        // again on every call, and an unknown id gives null.
        if (instanceMap.containsKey(id)) {
            return instanceMap.get(id);
        } else if (factoryMap.containsKey(id)) {
            return factoryMap.get(id).apply(context);
        }

        // Not found
        return null;
    }

    /**
     * Registering again under the same id replaces the earlier entry.
     */
    public void registerFactory(UUID id, Function<IContext, Object> svcFactory) {
        factoryMap.put(id, svcFactory);
    }

    public void registerInstance(UUID id, Object svcInstance) {
        instanceMap.put(id, svcInstance);
    }

    public void setContext(IContext newContext) {
        context = newContext;
    }

    @Override
    public ServiceLocator clone() {
        // The clone shares both maps with this locator, so registrations made on either are
        // visible to both. setContext changes only the locator it is called on.
        ServiceLocator c = new ServiceLocator();
        c.context = context;
        c.instanceMap = instanceMap;
        c.factoryMap = factoryMap;
        return c;
    }
}
