// Stand-in for the platform's JSON entity provider of its REST layer: writes a resource's returned object as JSON.
package com.lanvebex.platform.restServices;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.MessageBodyWriter;
import jakarta.ws.rs.ext.Provider;

/** An object is written with its public fields and public getters (as a bean), recursively. */
@Provider
@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
public class JsonEntityWriter implements MessageBodyWriter<Object> {

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return !(CharSequence.class.isAssignableFrom(type) || type == byte[].class || java.io.InputStream.class.isAssignableFrom(type)
                || java.io.Reader.class.isAssignableFrom(type) || jakarta.ws.rs.core.StreamingOutput.class.isAssignableFrom(type));
    }

    @Override
    public void writeTo(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders, OutputStream out) throws IOException {
        Object v = toJson(t);
        out.write((v instanceof JSONObject || v instanceof JSONArray ? v.toString() : JSONObject.valueToString(v)).getBytes(StandardCharsets.UTF_8));
    }

    static Object toJson(Object v) {
        if (v == null) return JSONObject.NULL;
        if (v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Character) return v;
        if (v instanceof Enum<?> || v instanceof java.util.UUID) return v.toString();
        if (v instanceof org.json.JSONString || v instanceof jakarta.json.JsonValue) return new JSONObject("{\"v\":" + (v instanceof org.json.JSONString ? ((org.json.JSONString) v).toJSONString() : v.toString()) + "}").get("v");
        if (v instanceof JSONObject || v instanceof JSONArray) return v;
        if (v instanceof Optional<?>) return toJson(((Optional<?>) v).orElse(null));
        if (v instanceof Map<?, ?>) {
            JSONObject o = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) o.put(String.valueOf(e.getKey()), toJson(e.getValue()));
            return o;
        }
        if (v instanceof Collection<?> || v.getClass().isArray()) {
            JSONArray a = new JSONArray();
            if (v instanceof Collection<?>) for (Object x : (Collection<?>) v) a.put(toJson(x));
            else for (int i = 0; i < Array.getLength(v); i++) a.put(toJson(Array.get(v, i)));
            return a;
        }
        JSONObject o = new JSONObject();
        for (Field f : v.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            try {
                o.put(f.getName(), toJson(f.get(v)));
            } catch (IllegalAccessException e) {
                // not readable: left out
            }
        }
        for (Method m : v.getClass().getMethods()) {
            String n = m.getName();
            if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || m.getDeclaringClass() == Object.class) continue;
            String p = n.startsWith("get") && n.length() > 3 ? n.substring(3) : (n.startsWith("is") && n.length() > 2 && m.getReturnType() == boolean.class ? n.substring(2) : null);
            if (p == null) continue;
            p = Character.toLowerCase(p.charAt(0)) + p.substring(1);
            if (o.has(p)) continue;
            try {
                o.put(p, toJson(m.invoke(v)));
            } catch (ReflectiveOperationException | RuntimeException e) {
                // a getter that fails is left out
            }
        }
        return o;
    }
}
