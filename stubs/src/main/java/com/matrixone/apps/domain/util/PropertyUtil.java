// Stand-in for the platform's com.matrixone.apps.domain.util.PropertyUtil: a small working replacement, not the platform's code.
package com.matrixone.apps.domain.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;
import standin.Store;

/** Symbolic schema names and the per-thread environment (RPE) values. */
public class PropertyUtil {
    private static final ThreadLocal<Map<String, String>> ENV = ThreadLocal.withInitial(HashMap::new);

    /** An environment value set on this thread, else the system property of that name, else "". */
    public static String getEnvironmentProperty(Context context, String name) throws FrameworkException {
        String v = ENV.get().get(name);
        if (v == null) {
            v = System.getProperty(name, "");
        }
        return v;
    }

    /**
     * The schema name for a symbolic name ("type_PnOProject", "relationship_Employee", "attribute_Title"...): the
     * data file's "properties" entry for it when there is one, else the store's name of that kind that equals the
     * part after the prefix (ignoring spaces), else that part itself.
     */
    public static String getSchemaProperty(Context context, String symbolicName) {
        if (symbolicName == null) {
            return "";
        }
        Store s = Store.get();
        String mapped = s.properties.get(symbolicName);
        if (mapped != null) {
            return mapped;
        }
        int i = symbolicName.indexOf('_');
        if (i < 0) {
            return symbolicName;
        }
        String kind = symbolicName.substring(0, i);
        String name = symbolicName.substring(i + 1);
        Collection<String> names;
        switch (kind) {
            case "type":
                names = s.types.keySet();
                break;
            case "relationship":
                names = s.relTypes.keySet();
                break;
            case "attribute":
                names = s.attributeDefs.keySet();
                break;
            case "policy":
                names = s.policies.keySet();
                break;
            case "role":
                names = s.roles.keySet();
                break;
            case "interface":
                names = s.interfaces.keySet();
                break;
            case "expression":
                names = s.expressions.keySet();
                break;
            default:
                names = java.util.List.of();
        }
        String bare = name.replace(" ", "");
        for (String n : names) {
            if (n.equals(name) || n.replace(" ", "").equalsIgnoreCase(bare)) {
                return n;
            }
        }
        return name;
    }

    public static void setGlobalRPEValue(Context context, String name, String value) throws FrameworkException {
        ENV.get().put(name, value == null ? "" : value);
    }
}
