// Stand-in for the platform's com.lanvebex.platform.restServices.ModelerBase: a small working replacement, not the platform's code.
package com.lanvebex.platform.restServices;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base of a JAX-RS application: the application's resources are the classes its subclass lists, and the
 * platform's writer of JSON-P values (resources answer jakarta.json objects and arrays as entities).
 */
public abstract class ModelerBase extends jakarta.ws.rs.core.Application {

    public ModelerBase() {}

    /** The resource classes of the application. */
    public abstract Class<?>[] getServices();

    @Override
    public Set<Class<?>> getClasses() {
        Class<?>[] services = getServices();
        Set<Class<?>> classes = services == null ? new LinkedHashSet<>() : new LinkedHashSet<>(Arrays.asList(services));
        classes.add(JsonValueWriter.class);
        classes.add(JsonEntityWriter.class); // other returned objects (beans) as JSON
        return classes;
    }

    /** Writes a jakarta.json value entity as its JSON text. */
    @jakarta.ws.rs.ext.Provider
    public static class JsonValueWriter implements jakarta.ws.rs.ext.MessageBodyWriter<jakarta.json.JsonValue> {
        @Override
        public boolean isWriteable(Class<?> type, java.lang.reflect.Type genericType, java.lang.annotation.Annotation[] annotations, jakarta.ws.rs.core.MediaType mediaType) {
            return jakarta.json.JsonValue.class.isAssignableFrom(type);
        }

        @Override
        public void writeTo(jakarta.json.JsonValue value, Class<?> type, java.lang.reflect.Type genericType, java.lang.annotation.Annotation[] annotations,
                jakarta.ws.rs.core.MediaType mediaType, jakarta.ws.rs.core.MultivaluedMap<String, Object> headers, java.io.OutputStream out) throws java.io.IOException {
            out.write(value.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
    }
}
