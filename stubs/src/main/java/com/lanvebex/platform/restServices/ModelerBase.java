// Stand-in for the platform's com.lanvebex.platform.restServices.ModelerBase: a small working replacement, not the platform's code.
package com.lanvebex.platform.restServices;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/** Base of a JAX-RS application: the application's resources are the classes its subclass lists. */
public abstract class ModelerBase extends jakarta.ws.rs.core.Application {

    public ModelerBase() {}

    /** The resource classes of the application. */
    public abstract Class<?>[] getServices();

    @Override
    public Set<Class<?>> getClasses() {
        Class<?>[] services = getServices();
        return services == null ? new LinkedHashSet<>() : new LinkedHashSet<>(Arrays.asList(services));
    }
}
